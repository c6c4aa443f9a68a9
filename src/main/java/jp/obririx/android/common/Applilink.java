/*
 * Wraps the CrossPromotion library in one process-wide instance, created by the static onCreate
 * and returned by getInstance. startUpdateInformation asks the library for app-list status, unread
 * count and ad status; the answers fill the atomic flags and the counter, and a bit mask tracks
 * which answers are still pending. openAdArea, closeAdArea and setAdAreaVisible post their work to
 * the UI thread and manage one PopupWindow holding the library's ad view. The static lifecycle
 * methods pass resume and activity-result events on to the library.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.concurrent.atomic.AtomicBoolean;

import crosspromotion.CrossPromotion;

import jp.obririx.Logger;

public class Applilink
{
    private static final String     APP_ID                          =   "113";
    
    private static final String     LOG_PREFIX                      =   "Applilink / ";
    private static final String     LOG_TAG                         =   "PesApplication";
    
    /**
     * One bit per pending answer; BIT_CHECKING_ALL is 0x01 | 0x02 | 0x04.
     */
    private static final int        BIT_CHECKING_APP_LIST_STATUS    =   0x01;
    private static final int        BIT_CHECKING_UNREAD_COUNT       =   0x02;
    private static final int        BIT_CHECKING_AD_STATUS          =   0x04;
    
    private static final int        BIT_CHECKING_ALL                =   0x07;
    
    /**
     * Alpha 0 makes the background fully transparent, so only the ad view shows.
     */
    private static final int        m_adAreaBgColor                 =   Color.argb(0x00, 0x00, 0x00, 0x00);
    /**
     * Null until onCreate; onCreate must run before any ad area is opened or closed, because
     * onDisappearAdArea reads fields through this reference.
     */
    private static Applilink        s_instance                      =   null;
    
    private LinearLayout            m_linearLayoutForAdArea;
    private PopupWindow             m_popupWindowForAdArea;
    private int                     m_isCheckingInformation;
    private AtomicBoolean           m_canDisplayAppList;
    private AtomicBoolean           m_canDisplayAdArea;
    private AtomicBoolean           m_isDisplayingAdArea;
    private int                     m_unreadCount;
    
    
    /**
     * All three helpers put LOG_PREFIX in front and format with String.format, so the arguments
     * must match the format's specifiers.
     */
    private static void LogV(String fmt, Object ... obj)
    {
        Logger.v(LOG_TAG, LOG_PREFIX + String.format(fmt, obj));
    }
    
    
    
    private static void LogW(String fmt, Object ... obj)
    {
        Logger.w(LOG_TAG, LOG_PREFIX + String.format(fmt, obj));
    }
    
    
    
    private static void LogE(String fmt, Object ... obj)
    {
        Logger.e(LOG_TAG, LOG_PREFIX + String.format(fmt, obj));
    }
    
    
    
    public static Applilink getInstance()
    {
        return s_instance;
    }
    
    
    
    public static void onCreate(Context context)
    {
        // Each call replaces the singleton with a new instance whose flags are false and count is
        // 0; popup fields of an earlier instance are not carried over.
        Applilink instance                  =   new Applilink();
        instance.m_isCheckingInformation    =   0;
        instance.m_canDisplayAppList        =   new AtomicBoolean(false);
        instance.m_canDisplayAdArea         =   new AtomicBoolean(false);
        instance.m_isDisplayingAdArea       =   new AtomicBoolean(false);
        instance.m_unreadCount              =   0;
        s_instance                          =   instance;
        
        CrossPromotion.start(context, APP_ID);
        LogV("onCreate (app id %s)", APP_ID);
    }
    
    
    
    public static void onResume()
    {
        CrossPromotion.onResume();
    }
    
    
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        CrossPromotion.onActivityResult(requestCode, resultCode, data);
    }
    
    
    
    public final void setUserId(int UserId)
    {
        CrossPromotion.setUserId(UserId);
        LogV("setUserId %d", UserId);
    }
    
    public final void openAppList(Activity activity, String adLocation)
    {
        // Because of the short-circuit, CrossPromotion.openAppList is called only after the status
        // answer allowed the list; a refusal from either side logs a warning.
        if (!m_canDisplayAppList.get() || !CrossPromotion.openAppList(activity, adLocation))
        {
            LogW("openAppList: the app list can't be shown (%s)", adLocation);
        }
    }
    
    
    
    public final void openAdArea(final Activity activity, final int x, final int y, final int w, final int h)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Any popup already shown is dismissed first, so at most one ad area exists at a
                // time.
                if (null != m_popupWindowForAdArea)
                {
                    onDisappearAdArea(activity);
                }
                m_linearLayoutForAdArea     =   new LinearLayout(activity);
                m_linearLayoutForAdArea.setBackgroundColor(m_adAreaBgColor);
                m_linearLayoutForAdArea.addView(CrossPromotion.createAdView(activity),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                m_popupWindowForAdArea      =   new PopupWindow(m_linearLayoutForAdArea, w, h);
                // w and h set the popup size, and with LEFT | TOP gravity x and y are offsets from
                // the top-left corner of the decor view.
                m_popupWindowForAdArea.showAtLocation(activity.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x, y);
                m_isDisplayingAdArea.set(true);
                LogV("openAdArea (%d, %d, %d, %d)", x, y, w, h);
            }
        });
    }
    
    
    
    private static void onDisappearAdArea(Activity activity)
    {
        // This static method works on s_instance, not on the caller, and always leaves both view
        // fields null and the displaying flag false, so it also runs when nothing is shown.
        Applilink instance = s_instance;
        if (null != instance.m_popupWindowForAdArea)
        {
            instance.m_popupWindowForAdArea.dismiss();
        }
        instance.m_popupWindowForAdArea     =   null;
        instance.m_linearLayoutForAdArea    =   null;
        instance.m_isDisplayingAdArea.set(false);
    }
    
    
    public final void closeAdArea(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDisappearAdArea(activity);
            }
        });
    }
    
    
    
    public final void setAdAreaVisible(Activity activity, final boolean visible)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null == m_linearLayoutForAdArea)
                {
                    LogE("setAdAreaVisible: no ad area");
                    return;
                }
                // Only the layout inside the popup changes; the popup stays in place and INVISIBLE
                // hides its content.
                m_linearLayoutForAdArea.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
    
    
    
    public final void startUpdateInformation(Activity activity)
    {
        // All three bits are set before the requests go out, so isCheckingInformation stays true
        // until every callback has cleared its bit: 0x07, then 0x06 after the app list, 0x04 after
        // the unread count, 0x00 after the ad status.
        m_isCheckingInformation = BIT_CHECKING_ALL;
        CrossPromotion.requestAppListStatus(new CrossPromotion.Answer<Boolean>()
        {
            @Override
            public void onAnswer(Boolean value)
            {
                m_canDisplayAppList.set(value);
                m_isCheckingInformation &= ~BIT_CHECKING_APP_LIST_STATUS;
            }
        });
        CrossPromotion.requestUnreadCount(new CrossPromotion.Answer<Integer>()
        {
            @Override
            public void onAnswer(Integer value)
            {
                m_unreadCount = value;
                m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT;
            }
        });
        CrossPromotion.requestAdStatus(new CrossPromotion.Answer<Boolean>()
        {
            @Override
            public void onAnswer(Boolean value)
            {
                m_canDisplayAdArea.set(value);
                m_isCheckingInformation &= ~BIT_CHECKING_AD_STATUS;
            }
        });
    }
    
    
    
    public final boolean isCheckingInformation()
    {
        // Also false before startUpdateInformation is first called, since the mask starts at 0.
        return (0 != m_isCheckingInformation);
    }
    
    
    
    public final boolean canDisplayAppList()
    {
        return m_canDisplayAppList.get();
    }
    
    
    
    public final boolean canDisplayAdArea()
    {
        return m_canDisplayAdArea.get();
    }
    
    
    
    public final int getUnreadCount()
    {
        // Stays 0 until the unread-count answer arrives.
        return m_unreadCount;
    }
}
