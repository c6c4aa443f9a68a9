/*
 * Makes sure the main and patch expansion files are present, and downloads any that are missing.
 * The caller polls DownloadCheck, which reads each file's size, hash and version from metadata and
 * passes them to ObbFileDownload. When an ObbDownload.url asset exists, a file is accepted only if
 * its length and a companion .md5 file match. Otherwise it is fetched through the system
 * DownloadManager while a background thread shows progress in a dialog and writes the .md5 file at
 * the end. Without that asset, DownloaderActivity is started for a result. The static step field
 * means only one file is handled at a time, and onPause and onResume cancel and re-enqueue a URL
 * download.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.obririx.AndroidUtil;
import jp.obririx.AssertDialog;

public class DownloaderManager {

	/**
	 * Obb Download 用のメソッドをまとめたもの
	 */

	// ログ用のマクロ
	private static String LOG_TAG = "DownloaderManager";

	// リクエスト識別用のコード
	// 他 Activity の Request Code とかぶってはいけない
	private static int DownloadRequestCode = 0x0000505D;

	// 今のところ同時に一つの obb ダウンロードしか処理できない
	// プログレス表示用
	private static DownloadManager mDownloadManager;
	/**
	 * The request is kept so that onResume can enqueue it again after onPause removed the
	 * download; mDownloadID is 0 whenever nothing is enqueued.
	 */
	private static DownloadManager.Request mDownloadRequest;
	private static ProgressDialog mProgress = null;
	private static volatile long mDownloadID = 0;
	/**
	 * Set to 1 when a download starts, back to 0 by the polling thread on success or by
	 * onActivityResult, and to 2 after a URL download error; DownloadCheck starts new work only
	 * while it is 0.
	 */
	private static volatile int mObbDownloadStep = 0;				// OBB のダウンロードステップ 0:完了 1:ダウンロード中 2:ダウンロードエラー

	// obb の準備が完了済みフラグ
	private static boolean mObb0IsReady = false;
	/**
	 * These flags are static and nothing in this class clears them, so once a file is ready it
	 * stays ready for the life of the process.
	 */
	private static boolean mObb1IsReady = false;


	/**
	 * Obb ファイルのダウンロードチェック
	 * @param context
	 * @return 準備が完了していれば true 未完了の時は false
	 */
	public static boolean DownloadCheck(Context context) {

		String Obb0Path;
		String Obb0Size;
		String Obb0Hash;
		String Obb0Ver;

		String Obb1Path;
		String Obb1Size;
		String Obb1Hash;
		String Obb1Ver;

		// 0サイズのOBBなら無視
		if ( AndroidUtil.getMetaData(context, "FileSizeObb0").equals("0") ) mObb0IsReady = true;
		// A declared size of "0" counts as ready without any file check.
		if ( AndroidUtil.getMetaData(context, "FileSizeObb1").equals("0") ) mObb1IsReady = true;

		// This branch returns false even when both flags become true during the call, so true only
		// comes on a later poll. Main is handled before patch; if main starts a download, the step
		// becomes 1 and patch waits for a later call.
		if ( !mObb0IsReady || !mObb1IsReady ) {

			// Obb 読み出し準備完了処理
			if ( !mObb0IsReady && mObbDownloadStep == 0 ) {
				Obb0Path		= AndroidUtil.getMainExpansionFilePath(context);
				Obb0Size		= AndroidUtil.getMetaData(context, "FileSizeObb0");
				Obb0Hash		= AndroidUtil.getMetaData(context, "FileHashObb0");
				Obb0Ver			= AndroidUtil.getMetaData(context, "VersionObb0");
				// ObbFileDownload returns true only when the file already passes its check;
				// starting a download returns false.
				mObb0IsReady	= ObbFileDownload(context, Obb0Path, Obb0Size, Obb0Hash, Obb0Ver, "Main");
			}
			if ( !mObb1IsReady && mObbDownloadStep == 0 ) {
				Obb1Path		= AndroidUtil.getPatchExpansionFilePath(context);
				Obb1Size		= AndroidUtil.getMetaData(context, "FileSizeObb1");
				Obb1Hash		= AndroidUtil.getMetaData(context, "FileHashObb1");
				Obb1Ver			= AndroidUtil.getMetaData(context, "VersionObb1");
				mObb1IsReady	= ObbFileDownload(context, Obb1Path, Obb1Size, Obb1Hash, Obb1Ver, "Patch");
			}

			// OBB 準備完了していない
			return false;
		}

		// OBB準備完了
		return true;
	}


	/**
	 * Obb ダウンロードダイアログ用の onActivityResult
	 * @param requestCode
	 */
	public static boolean onActivityResult(int requestCode) {

		// 念のためそれっぽいもののみ処理
		if ( requestCode == DownloadRequestCode ) {

			// ステップを 0 にする
			mObbDownloadStep	= 0;
			// The step is reset whatever the activity's result was; the next DownloadCheck checks
			// the file again with Helpers.doesFileExist and restarts the activity if the file is
			// still missing.
			return true;
		}

		return false;
	}


	/**
	 * OBBの対象確認処理
	 * @param context			コンテキスト
	 * @param ObbPath			ファイルパス
	 * @param ObbSize			ファイルサイズ
	 * @param ObbHash			ファイルハッシュ
	 * @param ObbVer			ファイルバージョン
	 * @param BaseName			ベース名
	 * @return					処理が完了していれば true
	 */
	public static boolean ObbFileDownload(Context context, String ObbPath, String ObbSize, String ObbHash, String ObbVer, String BaseName) {

		// ダウンロード URL のアセットファイルが存在するか確認
		if ( AndroidUtil.isExistAssetFile(context, "ObbDownload.url") ) {
			// URL が存在していたらダウンロード用のファイル名を作る

			File ObbFile = new File(ObbPath);
			// The .md5 file is the completion marker written by the polling thread; without it
			// even a full-size obb fails CheckObbFile.
			File Md5File = new File(ObbPath + ".md5");

			// obb が存在しなかったらダウンロードフェーズに移行
			if ( !CheckObbFile(context, ObbFile, Md5File, ObbSize, ObbHash) ) {
				// 最初はプログレス表示
				mObbDownloadStep	= 1;
				// Both files are removed first, so the DownloadManager writes to a fresh
				// destination and no old marker is left beside a partial file.
				ObbFile.delete();
				Md5File.delete();
				DownloadFromURL(context, ObbPath, ObbSize, ObbHash, BaseName);
			} else {
				// ダウンロード完了したファイルがあるのでそれを返す
				return true;
			}
		} else {
			// Http ダウンロードシーケンス
			String ExpCpkName = "";
			boolean IsMain;	// メインかどうか
			IsMain		= BaseName.equals("Main");
			// With the base name "Main", IsMain is true; any other name asks Helpers for the patch
			// file name for version ObbVer.
			ExpCpkName	= Helpers.getExpansionAPKFileName(context, IsMain, ObbVer);
			// ファイルがあるかチェック
			if ( !Helpers.doesFileExist(context, ExpCpkName, Integer.parseInt(ObbSize), false) ) {
				// The context must be an Activity; the result comes back through onActivityResult
				// with DownloadRequestCode, which resets the step to 0.
				mObbDownloadStep			= 1;
				Intent intent = new Intent(context, DownloaderActivity.class);
				((Activity)context).startActivityForResult(intent, DownloadRequestCode);
			} else {
				// ダウンロード完了したファイルがあるのでそれを返す
				return true;
			}
		}

		return false;
	}


	/**
	 * 保存済み Obb ファイルの破損チェック
	 * @param context	コンテキスト
	 * @param ObbFile	OBB ファイルインスタンス
	 * @param Md5File	MD5 ファイルインスタンス
	 * @param ObbSize	Obb ファイルのサイス文字列
	 * @param ObbHash	Obb ファイルのハッシュ文字列
	 * @return			全てのチェックを通過したら true
	 */
	private static boolean CheckObbFile(Context context, File ObbFile, File Md5File, String ObbSize, String ObbHash) {
		// All checks must pass: both files exist, the obb length equals the declared size, and the
		// first 32 characters of the .md5 file's first line equal ObbHash.
		if ( ObbFile.exists() && Md5File.exists() ) {
			// ファイルサイズを比較
			if ( Integer.parseInt(ObbSize) == ObbFile.length() ) {

				// MD5 ファイルの整合性処理
				String ReadHash, MD5Line;
				// The 32-dash value stays when the line is missing, shorter than 32 characters or
				// unreadable, so a normal hash then fails to match; a 40-character line has only
				// its first 32 characters compared.
				ReadHash	= "--------------------------------";
				try {
					BufferedReader Reader = new BufferedReader(new FileReader(Md5File));
					MD5Line = Reader.readLine();
					if ( MD5Line != null && MD5Line.length() >= ReadHash.length() ) ReadHash = MD5Line.substring(0, ReadHash.length());
					Reader.close();
				} catch (IOException IOE) {
				}

				// ハッシュを比較
				if ( ObbHash.equals(ReadHash) ) {
					// 整合性のチェックも通ったのでtrueを返す
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * 指定のURLからファイルをダウンロード処理
	 * @param context	コンテキスト
	 * @param ObbPath	Obb ファイルのパス
	 * @param ObbSize	Obb ファイルのサイス文字列
	 * @param ObbHash	Obb ファイルのハッシュ文字列
	 * @param BaseName	Obb ファイルのベース名文字列
	 */
	private static void DownloadFromURL(final Context context, final String ObbPath, String ObbSize, String ObbHash, final String BaseName) {

		// サイズを数値に変換
		final int ObbSizeInt	= Integer.parseInt(ObbSize);

		// プログレスバーの表示
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This runs later on the UI thread, so mProgress can still be null when the
				// polling thread starts, which is why that thread checks for null first. The
				// maximum is the declared size in bytes, and the user can't cancel the dialog.
				mProgress	= new ProgressDialog(context);
				mProgress.setMessage("Download " + BaseName + ".obb");
				mProgress.setIndeterminate(false);
				mProgress.setMax(ObbSizeInt);
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setCancelable(false);
				mProgress.show();
			}
		});


		// ObbDownload.url ファイルからURLを取得してダウンロード用のファイル名を作成
		String SrcUriStr	= new String(AndroidUtil.AssetFileRead(context, "ObbDownload.url")) + "/" + BaseName + "_" + ObbHash + ".obb";
		// With base name "Main" and hash H, the source is the asset text followed by
		// "/Main_H.obb".
		Uri SrcUri			= Uri.parse(SrcUriStr);
		// The destination is the obb path itself, so the finished file lands where CheckObbFile
		// looks.
		Uri DstUri			= Uri.parse("file://" + ObbPath);

		// ダウンロードマネージャーのセットアップ
		mDownloadRequest	= new DownloadManager.Request(SrcUri);
		mDownloadRequest.setTitle(BaseName + ".obb ファイルダウンロード");
		mDownloadRequest.setDestinationUri(DstUri);
		mDownloadRequest.setVisibleInDownloadsUi(false);
		mDownloadRequest.setShowRunningNotification(true);
		mDownloadManager	= (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The returned ID is shared with the polling thread, onPause and onResume through the
		// volatile field.
		mDownloadID			= mDownloadManager.enqueue(mDownloadRequest);

		// ダウンロードステップを 1 に変更
		mObbDownloadStep	= 1;

		// プログレスの更新スレッド開始
		ProgressDialogUpdate(context, ObbPath, ObbSizeInt, ObbHash);
	}


	/**
	 * プログレスの更新処理
	 */
	private static void ProgressDialogUpdate(final Context context, final String ObbPath, final int ObbSizeInt, final String ObbHash) {
		// プログレスの更新用スレッド
		new Thread(new Runnable(){
			@Override
			public void run() {

				// ダウンロード状態の取得
				int Downloaded			= 0;
				// Before the first query Downloaded is 0 and DownloadSize is the declared size, so
				// the loop runs for any non-zero size.
				int DownloadSize		= ObbSizeInt;
				int DownloadTime		= 0;
				// "unknown" means no error so far; any other text ends the thread with an error
				// dialog.
				String ErrString		= "unknown";

				// 定数宣言
				String BYTES_DOWNLOADED	= "bytes_so_far";
				String TOTAL_SIZE		= "total_size";
				String STATUS			= "status";
				String REASON			= "reason";

				// ダウンロードが完了していない間ループ
				DownloadManager.Query Query	= new DownloadManager.Query();
				Cursor Cursor				= null;
				while ( Downloaded != DownloadSize ) {

					// ダウンロードマネージャーがセットアップされていればクエリを送信
					if ( mDownloadID != 0 ) {

						// Queries run only while an ID is set; after onPause clears it the thread
						// just sleeps, and it picks up the new ID once onResume enqueues again.
						Query.setFilterById(mDownloadID);
						Cursor = mDownloadManager.query(Query);
						Cursor.moveToFirst();
						Downloaded			= Cursor.getInt(Cursor.getColumnIndex(BYTES_DOWNLOADED));
						DownloadSize		= Cursor.getInt(Cursor.getColumnIndex(TOTAL_SIZE));
						int Status			= Cursor.getInt(Cursor.getColumnIndex(STATUS));
						int reason			= Cursor.getInt(Cursor.getColumnIndex(REASON));
						// Before the server reports a length, total_size is not positive, so the
						// declared size is used instead.
						DownloadSize		= DownloadSize > 0 ? DownloadSize : ObbSizeInt;
						Cursor.close();

						// 進捗の更新
						if ( mProgress != null ) {
							mProgress.setMax(DownloadSize);
							mProgress.setProgress(Downloaded);
						}

						// 異常終了処理
						if ( DownloadSize != ObbSizeInt ) ErrString	= "File Size Illegal : " + DownloadSize;
						if ( Status == DownloadManager.STATUS_FAILED ) ErrString = "Status Failed : " + reason;
						if ( Downloaded == 0 && DownloadTime > 10 ) ErrString	= "Connection Timeout";

						// エラーが有った場合プログレスバーを削除してエラー表示
						if ( !ErrString.equals("unknown") ) {

							Downloaded	= 0;
							// プログレスの更新
							if ( mProgress != null ) {
								mProgress.setMax(ObbSizeInt);
								mProgress.setProgress(0);
							}

							// ダウンロードマネージャーから削除
							mDownloadManager.remove(mDownloadID);
							mDownloadID		= 0;

							// ステップをエラーに変更
							mObbDownloadStep	= 2;
							AssertDialog.show(context, "Download Error!", ErrString);
							return;
						}

						++DownloadTime;
					}

					// 1秒 Sleep (中断中も待つ)
					try { Thread.sleep(1000); } catch (InterruptedException IE) { }
				}

				// ダウンロードマネージャをリセット
				mDownloadID		= 0;

				// ダウンロードが完了したのでステップを完了に変更
				mObbDownloadStep= 0;

				// インジケータの削除
				if ( mProgress != null ) {
					mProgress.dismiss();
					mProgress	= null;
				}

				// MD5 ファイルの書き込み
				File Md5File = new File(ObbPath + ".md5");
				try {
					FileWriter Writer= new FileWriter(Md5File, false);
					Writer.write(ObbHash);
					Writer.close();
				} catch (IOException IOE) { }
			}
		}).start();
	}


	/**
	 * The step stays 1, so onResume can enqueue the saved request again, which starts it as a new
	 * download.
	 */
	public static void onPause(Context context) {
		// ダウンロード中の時はダウンロードを中断
		if ( mObbDownloadStep == 1 && mDownloadID != 0 ) {
			// ダウンロードマネージャーから削除してIDを解除
			mDownloadManager.remove(mDownloadID);
			mDownloadID	= 0;
		}
	}


	public static void onResume(Context context) {
		// URL ダウンロードのステップが 1 なのに mDownloadID が 0 の時はプロセス再構築
		if ( mObbDownloadStep == 1 && mDownloadID == 0 && mDownloadRequest != null ) {
			// The new ID replaces the old one, and the polling thread queries it on its next pass.
			mDownloadID	= mDownloadManager.enqueue(mDownloadRequest);
		}
	}


}
