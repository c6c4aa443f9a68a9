/*
 * Performs one HTTP GET or POST on its own thread through HttpURLConnection and keeps the response
 * body in memory. SendRequest stores the request settings, parses the URL and starts the thread.
 * run then goes through SendRequestThread, which calls SetupConnection, HttpConnect and HttpRecv
 * in turn, stopping at the first failure. The caller polls IsEnd, then reads IsError,
 * GetReceivedData and GetReceivedDataLength. Cancel and the volatile flags are the only links
 * between the two threads while the request runs, and all logging goes through AddLog, which does
 * nothing unless mUseLog is set.
 */
package jp.obririx.android.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

/**
 * ＨＴＴＰ通信用のクラス
 * HttpURLConnectionを使用しhttpプロトコルで送付を行う。
 *
 */
public class HttpImpl extends Thread
{
	/**
	 * SetupConnection applies this connect timeout of 60 seconds directly, while the read timeout
	 * here only seeds mReadTimeoutMsec.
	 */
	static final int		CONNECT_TIMEOUT_MSEC	= (60 * 1000);						// 接続時間
	static final int		READ_TIMEOUT_MSEC		= (60 * 1000);						// 読み込み待機時間
	static final String		DEFAULT_HTTP_USER_AGENT	= "PESAM";

	HttpURLConnection		mConnection;		// URLコネクション
	BufferedInputStream	mIn;				// 入力ストリーム
	URL			mUrl;
	boolean		mUseGzip;
	boolean		mIsPost;
	/**
	 * These flags are written on the worker thread and read on the caller's thread, so they are
	 * volatile.
	 */
	volatile boolean	mIsEnd;
	volatile boolean	mIsCanceled;
	volatile boolean	mIsError;
	boolean		mUseLog;
	boolean		mAcceptEncodingGzip;
	/**
	 * Holds the POST body, and is set only when SendRequest gets non-null data with isPost true.
	 */
	byte[]		mData;
	byte[]		mRecvBuffer;
	/**
	 * Counts the valid bytes in mRecvBuffer, which is usually longer than the data it holds.
	 */
	int			mReceivedDataLength;
	int			mReadTimeoutMsec;
	String		mUserAgent;
	String		mCookie;

	/**
	 * コンストラクタ
	 */
	public HttpImpl( boolean useLog )
	{
		AddLog( "HTTP", "+++ HttpImpl() +++" );
		mConnection	= null;
		mUrl		= null;
		mUseGzip	= false;
		mIsPost		= false;
		mIsEnd		= false;
		mIsCanceled	= false;
		mIsError	= false;
		mUseLog		= useLog;
		mAcceptEncodingGzip = true;
		mData		= null;
		mRecvBuffer	= null;
		mReceivedDataLength	= 0;
		mReadTimeoutMsec	= READ_TIMEOUT_MSEC;
		mUserAgent	= DEFAULT_HTTP_USER_AGENT;
		mCookie		= null;
	}

	/**
	 * リクエストの送信
	 *
	 * @param uri		送信先URI
	 * @param useGzip	gzip使用有無
	 * @param cookie	Cookie情報
	 * @param data		送信データ
	 * @param isPost	POST使用有無
	 *
	 * @return 処理結果
	 *    0 : 成功 ==> スレッドを起動。
	 *   -1 : 失敗 ==> スレッドを起動せず。
	 */
	public int SendRequest( String uri, boolean useGzip, String cookie, byte[] data, boolean isPost )
	{
		CloseConnection();
		AddLog( "HTTP", "--- SendRequest() ---------------------------" );
		AddLog( "HTTP", "  uri     = " + uri );
		AddLog( "HTTP", "  useGzip = " + useGzip );
		AddLog( "HTTP", "  cookie  = " + cookie );
		AddLog( "HTTP", "  isPost  = " + isPost );

		mUseGzip = useGzip;
		mIsPost = isPost;

		if( data != null )
		{
			if( !mIsPost )
			{
				String param = new String( data );
				uri = uri + "?" + param;
			}
			else
			{
				mData = data;
			}
		}
		// A null cookie keeps whatever mCookie already held.
		if( cookie != null ) mCookie = cookie;

		try
		{
			// The thread starts only after the URL parses, so on a malformed URL this returns -1
			// and IsEnd stays false.
			mUrl = new URL( uri );
			start();
		}
		catch( MalformedURLException e )
		{
			AddExceptionLog( "HTTP", e );
			return -1;
		}

		return 0;
	}

	/**
	 * 通信のキャンセルをします。
	 *
	 */
	public void Cancel()
	{
		AddLog( "HTTP", "Cancel() called." );
		// HttpRecv checks this flag only after each read, so it does not stop a connect or a
		// blocked read, and a canceled request ends with IsError true.
		mIsCanceled = true;
	}

	/**
	 * 利用するUser-Agentを設定する
	 *
	 * @param uaStr		User-Agent
	 */
	public void SetUserAgent( String uaStr )
	{
		mUserAgent = uaStr;
	}

	/**
	 * 通信が完了したかどうかを取得します。
	 *
	 * @return true = 通信完了 / false = 通信中
	 */
	public boolean IsEnd()
	{
		return mIsEnd;
	}

	/**
	 * 通信の結果を返します。
	 *
	 * @return true = エラー / false = 正常終了
	 */
	public boolean IsError()
	{
		if( !IsEnd() ) AddLog( "HTTP", "[IsError] !!! 受信処理が完了していません !!!" );
		return mIsError;
	}

	/**
	 * 通信の結果を取得します。
	 *
	 * @return 結果データ
	 */
	public byte[] GetReceivedData()
	{
		// Null until HttpRecv allocates it, and its length can exceed the data, so use
		// GetReceivedDataLength for the valid count.
		return mRecvBuffer;
	}

	/**
	 * 通信の結果データ長を取得します。
	 *
	 * @return 結果データ長
	 */
	public int GetReceivedDataLength()
	{
		return mReceivedDataLength;
	}

	/**
	 * データ長を取得
	 *
	 */
	public int GetContentLength()
	{
		int retLength = -1;
		if( mConnection != null )
		{
			retLength = mConnection.getContentLength();
		}

		return retLength;
	}

	/**
	 * result codeを取得する
	 *
	 * @return コード。 -1のときはエラー
	 */
	public int GetStatusCode()
	{
		int ret = -1;
		try
		{
			if( mConnection != null )
			{
				ret = mConnection.getResponseCode();
			}
		}
		catch( IOException e )
		{
			AddExceptionLog( "HTTP", e );
		}

		return ret;
	}

	/**
	 * 圧縮形式を取得する
	 *
	 * @return		圧縮形式文字列。
	 */
	public String GetContentEncoding()
	{
		String ret = "";
		if( mConnection != null )
		{
			// getContentEncoding returns null when the header is absent, so the empty string comes
			// back only when there is no connection.
			ret = mConnection.getContentEncoding();
		}

		return ret;
	}

	/**
	 * 通信を終了する
	 *
	 */
	public void Close()
	{
		try
		{
			if( mIn != null )
			{
				mIn.close();
				mIn = null;
			}
		}
		catch (IOException e)
		{
			AddExceptionLog( "HTTP", e );
		}

		// mIn is closed first, then CloseConnection closes the connection's own input stream and
		// disconnects.
		CloseConnection();

		mUrl = null;
	}

	/**
	 * スレッドの実行。
	 *
	 */
	public void run()
	{
		int ret = SendRequestThread();
		// mIsError is written before mIsEnd, so a caller that sees IsEnd true also sees the final
		// error state.
		if( ret != 0 ) mIsError = true;
		mIsEnd = true;
	}

	/**
	 * ログ追加
	 *
	 * 専用のログ追加
	 * @param category	カテゴリー
	 * @param str		追加文字列
	 */
	protected void AddLog( String category, String str )
	{
		if( mUseLog )
			Logger.d( "PESAM_HTTP", "[LOG][" + category + "]" + str );
	}

	/**
	 * 例外エラーログ追加する
	 *
	 * 例外が発生した場合にログに追加する。
	 *
	 * @param category	カテゴリー
	 * @param e			例外クラス
	 */
	protected void AddExceptionLog( String category, Exception e )
	{
		if( mUseLog )
		{
			AddLog( category, e.getMessage() );
			StackTraceElement[] ele = e.getStackTrace();
			for( int i = 0; i < ele.length; i++ )
				AddLog( category, "  at " + ele[ i ] );
		}
	}

	/**
	 * リクエストプロパティ表示
	 *
	 */
	protected void PrintRequestProperty()
	{
		AddLog( "HTTP", "--- request headers ------------------------" );

		if( mConnection == null )
		{
			AddLog( "HTTP",  "[PrintRequestHeaders] mConnection is null." );
		}
		else
		{
			AddLog( "HTTP", "------------------------------------" );
		}
	}

	/**
	 * レスポンスヘッダー表示
	 *
	 */
	protected void PrintHeaders()
	{
		AddLog( "HTTP", "--- headers ------------------------" );

		if( mConnection == null )
		{
			AddLog( "HTTP",  "[PrintHeaders] mConnection is null." );
		}
		else
		{
			Map<String, List<String>> headers = mConnection.getHeaderFields();
			for( Map.Entry<String, List<String>> entry : headers.entrySet() ) {
			   String key = entry.getKey();
			   String vals = "";
			   // The status-line entry has a null key, so it is logged as "null:" with no values.
			   if( key != null ) {
				   for( String val : entry.getValue() ) {
					   if( val != null ) {
						   if( vals.length() > 0 )
							   vals += ", ";
						   vals += val;
						}
				   }
			   }
			   AddLog( "HTTP",  key + ":" + vals );
			}

			AddLog( "HTTP", "------------------------------------" );
		}
	}

	/**
	 * 接続時のデータを表示する。
	 *
	 */
	protected void PrintConnectionData()
	{
		try
		{
			AddLog( "HTTP", "Status Code      = " + mConnection.getResponseCode() );
			AddLog( "HTTP", "Content-Length   = " + mConnection.getContentLength() );
			AddLog( "HTTP", "Content-Encoding = " + mConnection.getContentEncoding() );
		}
		catch( IOException e )
		{
			AddExceptionLog( "HTTP", e );
		}
	}

	/**
	 * レスポンスコードにより接続が成功したか否かを返す。
	 *
	 * 4xx,5xx = false / それ以外 = true
	 *
	 * @param code HTTPレスポンスコード
	 * @return true = 接続成功 / false = 接続失敗
	 */
	protected boolean IsValidResponse( int code )
	{
		AddLog( "HTTP", "IsValidResponse() code=" + code );
		boolean ret = true;
		// Integer division gives the status class, so 404 gives 4 and 503 gives 5. Every other
		// code, including 3xx, counts as valid.
		switch( code/100 )
		{
		case 4: // 4xx
			AddLog( "HTTP", "IsValidResponse() !!! FALSE !!!(code=" + code + ")" );
			ret = false;
			break;
		case 5: // 5xx
			AddLog( "HTTP", "IsValidResponse() !!! FALSE !!!(code=" + code + ")" );
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * コネクション接続関係を設定する。
	 *
	 * @param	readTimeoutMsec
	 */
	protected boolean SetupConnection( int readTimeoutMsec )
	{
		AddLog( "HTTP", "--- SetupConnection() ------------------------" );

		try
		{
			mConnection = (HttpURLConnection)mUrl.openConnection();
		}
		catch( IOException e )
		{
			AddExceptionLog( "HTTP", e );
			return false;
		}

		AddLog( "HTTP", "readTimeoutMsec=" + readTimeoutMsec + "(msec)" );
		mConnection.setConnectTimeout( CONNECT_TIMEOUT_MSEC );
		mConnection.setReadTimeout( readTimeoutMsec );

		// Request properties must be set before the output stream is opened or the connection is
		// made.
		mConnection.setRequestProperty( "Accept-Language", "jp" );
		mConnection.setRequestProperty( "User-Agent", mUserAgent );

		if( mAcceptEncodingGzip )
		{
			mConnection.setRequestProperty( "Accept-Encoding", "gzip" );
		}

		if( mCookie != null )
		{
			mConnection.setRequestProperty("Cookie", mCookie );
		}

		try
		{
			mConnection.setRequestMethod( mIsPost ? "POST" : "GET" );
		}
		catch( ProtocolException e )
		{
			AddExceptionLog( "HTTP", e );
			return false;
		}

		// The body is sent only for POST with non-empty data.
		if( mIsPost == true && mData != null && mData.length > 0 )
		{
			mConnection.setDoOutput( true );

			OutputStream os = null;

			try
			{
				if( mUseGzip )
				{
					// Only the header is set here, and mData is written as given, so with useGzip
					// the caller must pass bytes that are already compressed.
					mConnection.setRequestProperty( "Content-Encoding", "gzip" );
				}

				mConnection.setRequestProperty( "Content-Length", Integer.toString( mData.length ) );

				// Opening the output stream sends the request, so the later connect() in
				// HttpConnect has no further effect for a POST with a body.
				os = mConnection.getOutputStream();
				os.write( mData );
				os.close();
			}
			catch( IOException e )
			{
				AddExceptionLog( "HTTP", e );
				if( os != null )
				{
					try
					{
						os.close();
					}
					catch( IOException ce )
					{
						AddExceptionLog( "HTTP", ce );
					}
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * コネクションを行う
	 *
	 */
	protected boolean HttpConnect()
	{
		AddLog( "HTTP", "--- HttpConnect() ------------------------------" );

		boolean connected = false;

		try
		{
			mConnection.connect();
			connected = true;
		}
		catch( IOException e )
		{
			AddExceptionLog( "HTTP", e );
		}

		return connected;
	}

	/**
	 * データの受信処理
	 *
	 * @return		true = 成功
	 */
	protected boolean HttpRecv()
	{
		boolean received = false;
		AddLog( "HTTP", "--- HttpRecv() ----------------------------------" );

		try
		{
			// getResponseCode blocks until the response headers arrive, and a 4xx or 5xx code
			// stops the read before the body is requested.
			int responseCode = mConnection.getResponseCode();
			if( !IsValidResponse( responseCode ) )
			{
				AddLog( "HTTP", "Wrong Response Code !" );
				return received;
			}

		}
		catch( IOException e )
		{
			AddExceptionLog( "HTTP", e );
			return received;
		}

		try
		{
			mIn = new BufferedInputStream( mConnection.getInputStream() );
		}
		catch( IOException e )
		{
			AddExceptionLog( "HTTP", e );
			return received;
		}

		int alignment = 0x40;
		int initialSize = 0x10000;
		// The first buffer size rounds Content-Length up past a multiple of 64, capped at 65536.
		// For 100 the formula gives (164/64)*64 = 128. For an unknown length of -1 it gives 0, and
		// the loop then grows the buffer on its first pass.
		long contentLength = mConnection.getContentLength();
		// 初期バッファは Content-Length を目安とし、実際の受信量に応じて拡張する
		int dataSize = (int)Math.min( ((contentLength + alignment) / alignment) * alignment, initialSize );

		mRecvBuffer = null;
		mRecvBuffer = new byte[dataSize];
		if( mRecvBuffer != null )
		{
			int readSize;
			try
			{
				do
				{
					// バッファが埋まったら拡張する（Content-Length不明時など）
					if( mReceivedDataLength >= dataSize )
					{
						// The buffer grows to twice its size plus 64 (128 becomes 320), capped
						// near Integer.MAX_VALUE, and it throws once it can no longer grow.
						long newSize = (long)dataSize * 2 + alignment;
						dataSize = (int)Math.min( newSize, Integer.MAX_VALUE - 8 );
						if( dataSize <= mReceivedDataLength )
						{
							throw new IOException( "received data too large" );
						}
						mRecvBuffer = Arrays.copyOf( mRecvBuffer, dataSize );
					}

					// read returns -1 at end of stream, which ends the loop; a read of 0 bytes
					// only repeats it.
					readSize = mIn.read( mRecvBuffer, mReceivedDataLength, dataSize - mReceivedDataLength );
					if( readSize > 0 )
					{
						mReceivedDataLength += readSize;
						AddLog( "HTTP", "  " + readSize + " read." );
					}

					// A cancel returns false and leaves the partial data in mRecvBuffer and
					// mReceivedDataLength.
					if( mIsCanceled )
					{
						AddLog( "HTTP", "!!! canceled !!!" );
						return received;
					}

				} while( readSize >= 0 );

				received = true;

			}
			catch( IOException e )
			{
				AddExceptionLog( "HTTP", e );
			}
		}
		return received;
	}

	/**
	 * リクエストの送信
	 *
	 * @return
	 *    0 : 成功
	 *   -1 : 失敗
	 */
	protected int SendRequestThread()
	{
		// The whole sequence runs while holding this object's monitor.
		synchronized( this )
		{
			int result = -1;

			if( !SetupConnection( mReadTimeoutMsec ))
			{
				AddLog( "HTTP", "SetupConnect() error !" );
			}
			else
			{
				PrintRequestProperty();

				// 送信処理
				if( !HttpConnect() )
				{
					AddLog( "HTTP", "HttpConnect() error !" );
				}
				else
				{
					PrintHeaders();
					PrintConnectionData();

					// 受信処理
					if( !HttpRecv() )
					{
						AddLog( "HTTP", "HttpRecv() error !" );
					}
					else
					{
						AddLog( "HTTP", "--- SendRequestThread() done. --------------" );
						result = 0;
					}
				}
			}

			return result;
		}
	}

	/**
	 * コネクションを閉じる
	 *
	 */
	private void CloseConnection()
	{
		if( mConnection != null )
		{
			try
			{
				// Any failure to get or close the stream is only logged, and disconnect and
				// clearing mConnection still happen.
				InputStream in = mConnection.getInputStream();
				in.close();
			}
			catch( IOException e )
			{
				AddExceptionLog( "HTTP", e );
			}
			mConnection.disconnect();
			mConnection = null;
		}
	}

}
