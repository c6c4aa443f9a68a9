/*
 * Keeps one Wi-Fi multicast lock in a static field, so the device receives multicast packets
 * between EnableBroadcasting and DisableBroadcasting.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.net.wifi.WifiManager;

import jp.obririx.Logger;

/**
 * マルチキャストロック取得クラス
 */
public final class BroadcastPermitter {

	static final String TAG = "PESAM_" + BroadcastPermitter.class.getSimpleName();

	// 取得したロックを解除時まで保持する
	private static WifiManager.MulticastLock sMulticastLock = null;

	/**
	 * マルチキャストのロック
	 * @param context
	 */
	public static void EnableBroadcasting(Context context) 
	{
		WifiManager wifi 			= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		try {
			
			Log( "Enable Broacasting" );
			
			// The lock is created once and reused; acquire runs on every call, while
			// DisableBroadcasting releases once per call and only while the lock is held.
			if ( sMulticastLock == null ) {
				sMulticastLock = wifi.createMulticastLock(BroadcastPermitter.TAG);
			}
			Log( "multicastLock.acquire" );
		    sMulticastLock.acquire();
		 
		} catch (NullPointerException e) {
			Log( " multicastLock.acquire nullexception!" );
		}
	} 
	/**
	 * マルチキャストのロック解除
	 * @param context
	 */
	public static void DisableBroadcasting(Context context) 
	{
		try {

			Log( "Disacle Broacasting" );
			
			if ( sMulticastLock != null && sMulticastLock.isHeld() ) {
				Log( "multicastLock.release" );
			    sMulticastLock.release();
			}
		 
		} catch (NullPointerException e) {
			Log( " multicastLock.acquire nullexception!" );
		}
	} 

	
	/**
	 * ログの出力を行います.
	 * @param str // ログ文字列
	 */
	private static void Log( String str ){
		Logger.d( BroadcastPermitter.TAG, "[NET]" + str + "\n" );
	}


}
