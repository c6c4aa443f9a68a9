package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.Logger;

public class Applilink
{
    private static final String     APP_ID                          =   "113";
    
    private static final String     LOG_PREFIX                      =   "Applilink / ";
    private static final String     LOG_TAG                         =   "PesApplication";
    
    private static final int        BIT_CHECKING_APP_LIST_STATUS    =   0x01;
    private static final int        BIT_CHECKING_UNREAD_COUNT       =   0x02;
    private static final int        BIT_CHECKING_AD_STATUS          =   0x04;
    
    private static final int        BIT_CHECKING_ALL                =   0x07;
    
    private static final int        m_adAreaBgColor                 =   Color.argb(0x00, 0x00, 0x00, 0x00);
    private static Applilink        s_instance                      =   null;
    
    private LinearLayout            m_linearLayoutForAdArea;
    private PopupWindow             m_popupWindowForAdArea;
    private int                     m_isCheckingInformation;
    private AtomicBoolean           m_canDisplayAppList;
    private AtomicBoolean           m_canDisplayAdArea;
    private AtomicBoolean           m_isDisplayingAdArea;
    private int                     m_unreadCount;
    
    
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
    
    
    
    public static void onCreate(Context context)
    {
        
    }
    
    
    
    public static void onResume()
    {
        
    }
    
    
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        
    }
    
    
    
    public final void setUserId(int UserId)
    {
        
    }
    
    public final void openAppList(Activity activity, String adLocation)
    {
        
    }
    
    
    
    public final void openAdArea(Activity activity, int x, int y, int w, int h)
    {
        
    }
    
    
    
    private static void onDisappearAdArea(Activity activity)
    {
        
    }
    
    
    public final void closeAdArea(Activity activity)
    {
        
    }
    
    
    
    public final void setAdAreaVisible(Activity activity, boolean visible)
    {
        
    }
    
    
    
    public final void startUpdateInformation(Activity activity)
    {
        
    }
    
    
    
    public final boolean isCheckingInformation()
    {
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
        return m_unreadCount;
    }
}
