/*
 * Downloads one file over HTTP into a temporary file and then renames it to its final path,
 * resuming a partial download where it can. SendRequest first measures any existing temporary file
 * and then hands over to the parent class. The overridden SendRequestThread either renames a file
 * that is already complete, or connects with a Range header that starts after the bytes already
 * stored and calls HttpRecv. HttpRecv writes the body to the temporary file, appending on a 206
 * response and starting over otherwise. It renames the file once the stream ends without a cancel.
 */
package jp.obririx.android.common;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
*	ローカルストレージとのデータやり取り
*/
public class HttpDownloadImpl extends HttpImpl {

	/**
	 * 86,400,000 ms, one day, copied into mReadTimeoutMsec so that large files don't hit the read
	 * timeout.
	 */
	static final int		DOWNLOAD_READ_TIMEOUT_MSEC	= 24 * 60 * 60 * 1000;
	/**
	 * Added after the file name without the extension, inside the temporary directory.
	 */
	static final String		TMP_FILE_SUFFIX				= ".downloadtmp";

	String					mFilePath;					// 保存ファイルパス
	String					mFileName;					// 保存ファイル名記録用
	String					mExt;						// 拡張子
	String					mFullFileName;				// パス＋ファイル名を含むDLファイルのフルパス
	String					mTmpFilePath;				// DL途中のファイルフルパス
	/**
	 * Set by CheckTmpFile when the temporary file already has the expected size; SendRequestThread
	 * then skips the network and only renames.
	 */
	boolean					mAlreadyDownloaded;			// 既にダウンロード済みか
	boolean					mIsDownloadStop;			// ダウンロードのストップライン
	/**
	 * A value of 0 or less means unknown: CheckTmpFile never treats the file as complete, and the
	 * Range header is open-ended.
	 */
	long					mAssumedFileSize;			// 想定されるファイルサイズ
	DataInputStream			mDataInStream;				// データストリーム
	DataOutputStream		mDataOutStream;

	/**
	 * コンストラクタ.
	 * @param filePath    ファイル保存指定ディレクトリ
	 * @param tmpFilePath ファイル保存指定一時ディレクトリ
	 * @param fileName    ファイル保存指定ファイル名
	 * @param ext         拡張子
	 * @param fileSize	  想定されるファイルサイズ
	 * @param useLog      ログ有効(true:ON, false:OFF)
	 */
    public HttpDownloadImpl( String filePath, String tmpFilePath,
							 String fileName, String ext,
							 long fileSize, boolean useLog ) {

		// 親クラス
		super( useLog );

		AddLog( "HTTPDL", "+++ HttpDownloadImpl() +++" );
		AddLog( "HTTPDL", "tmpFilePath : " + tmpFilePath );
		AddLog( "HTTPDL", "fileName    : " + fileName );
		AddLog( "HTTPDL", "fileSize    : " + fileSize );

		mFilePath			= filePath;
		mFileName			= fileName;
		mFullFileName		= null;
		mExt				= ext;
		mTmpFilePath		= tmpFilePath;
		mAlreadyDownloaded	= false;
		mIsDownloadStop		= false;
		mReadTimeoutMsec	= DOWNLOAD_READ_TIMEOUT_MSEC;	// ファイルDLの為 タイムアウトは長めに
		mAssumedFileSize	= fileSize;
		mDataInStream		= null;
		mDataOutStream		= null;
    }


	// 送信処理(Http)
	/**
	 * ファイルをダウンロードする
	 * @param uri				アクセス先URL
	 * @param useGzip			GzipでのDLか
	 * @param cookie			Cookie
	 * @param data				Postの場合、その本体
	 * @param isPost			true:Post, false:Get
	 */
	@Override
	public int SendRequest( String uri, boolean useGzip, String cookie, byte[] data, boolean isPost ) {

		AddLog( "HTTPDL", "--- SendRequest() ---------------------------" );

		// The stop flag is cleared and the temporary file measured before the parent runs the
		// request, so the resume offset and mAlreadyDownloaded are ready first.
		mIsDownloadStop = false;

		CheckTmpFile();

		// 親クラスの受信処理
		return super.SendRequest( uri, useGzip, cookie, data, isPost );
	}


	/**
	 * ファイル保存指定ディレクトリを設定する
	 * @param path	指定ディレクトリ
	 */
	public void SetFilePath( String path ) {

		mFilePath = null;
		mFilePath = path;

		if ( path != null ) {
			File file = new File( path );
			// ディレクトリが存在するか確認、なければ作成する
			if ( !file.exists() ) {
				// mkdir creates only the last directory level, and its result is not checked.
				file.mkdir();
			}
		}
	}


	/**
	 * ファイル保存指定一時ディレクトリを設定する
	 * @param path	指定ディレクトリ
	 */
	public void SetTmpFilePath( String path ) {
		mTmpFilePath = null;
		mTmpFilePath = path;

		if ( path != null ) {
			File file = new File( path );
			// ディレクトリが存在するか確認、なければ作成する
			if ( !file.exists() ) {
				file.mkdir();
			}
		}
	}


	/**
	 * ファイル保存ファイル名を設定する
	 * @param name	指定ファイル名
	 * @param ext	保存ファイルの拡張子
	 */
	public void SetFileName( String name, String ext ) {

		mFileName = null;
		mFileName = name;

		mExt = null;
		mExt = ext;
	}


	/**
	 * HTTP受信
	 * @return   true:正常, false:エラー
	 */
	@Override
	protected boolean HttpRecv() {
		AddLog( "HTTPDL", "--- HttpRecv() ----------------------------------" );

		try {
            int resCode = mConnection.getResponseCode();

            if ( !IsValidResponse( resCode ) ) {
            	AddLog( "HTTPDL", "Wrong Response Code !" );
                return false;
            }
        } catch ( IOException e ) {
			AddExceptionLog( "HTTP", e );
            return false;
        }

		mIn = null;
		mDataInStream = null;
		mDataOutStream = null;

		// 正しくはないかもしれないが、ステータスコード206以外のときは、
		// 一時ファイルを削除して一から受信する
		// ※すでに存在しないファイルを指定して受信しようとした場合、
		//   ステータスコード http.HTTP_REQ_RANGE_NOT_SATISF(416) が返ってくるが
		//   このときにはBodyも何もないので、判別は http.HTTP_PARTIAL(206) の場合とそれ以外としてみる。
		//   HTTPERRORの扱いかも。。。
		if ( mReceivedDataLength > 0 && GetStatusCode() != HttpURLConnection.HTTP_PARTIAL ) {
			// Resetting the counter also makes appendFlag false below, so the temporary file is
			// recreated from byte 0.
			mReceivedDataLength = 0;
			String tmpFileName = GenerateTmpFileName();
			File tmpFile = new File( tmpFileName );
			tmpFile.delete();
			AddLog( "HTTPDL", tmpFileName + "deleted." );
		}

        try {
			mDataInStream = new DataInputStream( mConnection.getInputStream() );


			String tmpFileName	= GenerateTmpFileName();
			// When resuming, the new bytes go after the existing ones; with 1,000 bytes on disk
			// and a 206 response, writing continues at byte 1,000.
			boolean appendFlag	= (mReceivedDataLength > 0) ? true : false;	// 追記フラグ

			AddLog( "HTTPDL", "tmpFileName : " + tmpFileName );
			AddLog( "HTTPDL", "appendFlag  : " + appendFlag );

			mDataOutStream		= new DataOutputStream( new BufferedOutputStream( new FileOutputStream( tmpFileName, appendFlag ) ) );

			// 0x200000 is 2,097,152 bytes read at most per call.
			byte[]	receiveBuffer	= new byte[ 0x200000 ]; // =2M
			int		readByte		= 0;		// 受信したバイト数
			int		pureRecvByte	= 0;		// 追記モードのときに受信バイト数を別に窺う
			boolean isLoop			= true;

			/* Log */
			long	logTimer		= 0;

			while( isLoop ) {
				if ( mDataInStream != null ) {

					// 受信処理
					readByte = mDataInStream.read( receiveBuffer );
					// read returns -1 only at the end of the stream, which ends the loop normally.
					if ( -1 == readByte ) {
						// ディスコネクト
						AddLog( "HTTPDL", "pureRecvByte=" + pureRecvByte );
						AddLog( "HTTPDL", "receive done." );
						break;
					}
				}

				/* 受信中処理 */

				// ダウンロード途中で止めるフラグが立ったらループを抜ける
				if ( mIsDownloadStop ) {
					AddLog( "HTTPDL", "!!! mIsDownloadStop==true !!!" );
					break;
				}

				// 受信したデータを一時ファイルへ書き込み
				mDataOutStream.write( receiveBuffer, 0, readByte );
				// Flushing after every chunk keeps the file length in step with
				// mReceivedDataLength, so an interrupted download can resume from the file length.
				mDataOutStream.flush();

				// 今回受信したバイト数加算
				mReceivedDataLength += readByte;
				// 追記モード用受信バイト数加算
				pureRecvByte += readByte;

				/* Log */
				if ( mUseLog ) {

					// 1秒ごとに受信状況をログ出力
					long nowTime	= System.currentTimeMillis() / 1000;
					// logTimer holds the last whole second logged, so at most one progress line is
					// written per second.
					if ( nowTime % 1 == 0 && logTimer != nowTime ) {
						AddLog( "HTTPDL", "pureRecvByte="+ pureRecvByte );
						logTimer	= nowTime;	// 処理が早すぎるので1秒たったら同値を返す
					}
				}

				// A cancel is checked after the chunk is written; HttpRecv then returns false
				// without renaming, which leaves the temporary file for a later resume.
				if (mIsCanceled)
				{
					AddLog("HTTPDL", "!!! mIsCanceled : true !!!");
					break;
				}
			}

			CloseIOStream();


		} catch (ProtocolException e) {
			AddExceptionLog( "HTTP", e );
			CloseIOStream();
			return false;
		} catch (IOException e) {
			AddExceptionLog( "HTTP", e );
			CloseIOStream();
			return false;
		}

		if (mIsCanceled)
			return false;

		RenameDownloadedFile();

		return true;
	}




	@Override
	protected int SendRequestThread() {

		int result = 0;

		// Synchronizing on the instance lets only one request at a time run this sequence; the
		// result is 0 on success and -1 on any failure.
		synchronized ( this ) {

			if ( mAlreadyDownloaded ) {
				// ダウンロード済みの場合はそのままチェック処理へ
				RenameDownloadedFile();
			} else {
				// 接続設定
				AddLog( "HTTPDL", "SetupConnection()" );
				if ( !SetupConnection( mReadTimeoutMsec ) ) {
					AddLog( "HTTPDL", "SetupConnection() !!! error !!!" );
					result = -1;
				} else {
					AddLog( "HTTPDL", "SetupConnection() done." );

					// レンジ指定のセット
					// mReceivedDataLength > 0 の時は必ずサーバーから部分ダウンロードが返ってくるため
					// HttpRecv()の最初でmReceivedDataLengthが初期化されない可能性がある。
					// Rangeは0からアクセスすることも可能（ダウンロードなので無意味っぽいが）
					if ( mReceivedDataLength > 0 ) {
						// With 1,000 bytes received and an expected size of 5,000, the header is
						// "bytes=1000-4999"; with an unknown size it is "bytes=1000-".
						mConnection.setRequestProperty( "Range",
														String.format( "bytes=%d-%s",
																	   mReceivedDataLength,
																	   ( mAssumedFileSize > 0 ) ? ( mAssumedFileSize - 1 ) : "" ) );
					}

					// リクエストヘッダのデバッグ出力(実験)
					PrintRequestProperty();

					// 接続
					if ( !HttpConnect() ) {
						// NG!
						result = -1;
					} else {

						PrintHeaders();
						PrintConnectionData();

						// 受信
						AddLog( "HTTPDL", "HttpRecv() ..." );
						if ( !HttpRecv() ) {
							// NG!
							AddLog( "HTTPDL", "HttpRecv() !!! error !!!" );
							result = -1;
						} else {
							// 成功
							AddLog( "HTTPDL", "--- SendRequestThread() done. --------------" );
						}
					}
				}
			}

			return result;
		}
	}




	/// private


	/**
	 * 保存ファイル名のフルパスを作成して返す
	 * @return   フルパスファイル名
	 */
	private String GenerateFileName() {
		// パス＋ファイル名を作成(拡張子がnullのときは無視)
		String ret = mFilePath + mFileName;
		// The parts are simply joined, so mFilePath must end with a separator: "dir/", "pack" and
		// "zip" give "dir/pack.zip".
		if ( mExt != null ) ret += "." + mExt;

		return ret;
	}


	/**
	 * 保存一時データのフルパスを作成して返す
	 * @return   フルパスファイル名
	 */
	private String GenerateTmpFileName() {
		// パス＋DL途中ファイル名を作成
		String ret = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;

		// The extension is not used: "tmp/" and "pack" give "tmp/pack.downloadtmp".
		return ret;
	}


	/**
	 * ファイルすで途中までダウンロードされた状態にあるかの確認をする
	 */
	private void CheckTmpFile() {
		// DL途中ファイル
		String   tmpFileName = GenerateTmpFileName();
		boolean  isExist;

		File	tempFile = new File( tmpFileName );

		// ファイルがあるか確認
		isExist = tempFile.exists();

		AddLog( "HTTPDL", tmpFileName + " isExist? : " + ( isExist ? "YES" : "NO" ) );

		// When there is no temporary file, mReceivedDataLength keeps its current value.
		if ( isExist ) {
			// DL途中ファイルが存在する場合
			mReceivedDataLength = (int)tempFile.length();// +++++++ ファイルサイズがintの範囲=2GBを超える場合が発生してしまう

				AddLog( "HTTPDL", "mASssumedFileSize:" + mAssumedFileSize );
			AddLog( "HTTPDL", "file.length      :" + tempFile.length() );

			// With an expected size of 5,000 and a 5,000-byte file, the download counts as done
			// and no HTTP connection is made.
			if ( ( mAssumedFileSize > 0 ) && ( mReceivedDataLength >= mAssumedFileSize ) ) {
				// 強制的にHTTPに接続させない為
				mAlreadyDownloaded = true;
				AddLog( "HTTPDL", "already downloaded." );
			}
		}

	}



	/**
	 * Each stream is set to null after closing, so repeated calls do nothing; the output is
	 * flushed before close so that buffered bytes reach the file.
	 */
	private void CloseIOStream() {
		try {
			if ( mDataInStream != null ) {
				mDataInStream.close();
				mDataInStream = null;
				AddLog( "HTTPDL", "mDataInStream.close()" );
			}

			if ( mDataOutStream != null ) {
				mDataOutStream.flush();
				mDataOutStream.close();
				mDataOutStream = null;
				AddLog( "HTTPDL", "mDataOutStream.close()" );
			}
		} catch ( IOException e ) {
			AddExceptionLog( "HTTP", e );
		}
	}



	/**
	 *  一時ファイルを指定の名前に変える
	 */
    private void RenameDownloadedFile() {

		mFullFileName		= GenerateFileName();
		String tmpFileName	= GenerateTmpFileName();

		AddLog( "HTTPDL", "mFullFileName:[" + mFullFileName + "]" );
		AddLog( "HTTPDL", "tmpFileName  :[" + tmpFileName + "]" );

		File	temp		= new File( tmpFileName );
		File	dlFile		= new File( mFullFileName );

		// ファイル名衝突の可能性を一応排除
		boolean isExist;
		isExist = dlFile.exists();

		if ( isExist ) {
			// Any file already at the target is deleted first, since File.renameTo may fail when
			// the destination exists; the rename result is only logged.
			dlFile.delete();
		}

		// 一時ファイルを正式なファイル名にリネーム
		boolean ret = temp.renameTo( dlFile );

		AddLog( "HTTPDL", "Rename [" + tmpFileName + "] -> [" + mFullFileName + "]" );
		AddLog( "HTTPDL", "Rename ret=" + ret );
    }
}
