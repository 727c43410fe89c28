/*
 * Runs an Android start-up screen that checks for an update, downloads an app package or a set of
 * resource archives, unzips the archives, shows progress in a custom view, and then opens the game
 * activity. Worker threads and FileDownloader callbacks never touch the UI. Instead they post
 * message codes to mHandler, which runs on the main thread and acts as the state machine. Static
 * flags and counters shared across these threads decide when download and unzip are both finished.
 * The usual order is onCreate, initGame, the update check, then handler messages, UPDATE_DONE_MSG,
 * and UPDATE_START_ACTIVITY_MSG three seconds later.
 */
package com.melvarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.crystal.geart3d.GTShortCut;
import com.zaltarix.guaji.GameActivity;
import com.zaltarix.guaji.uc.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements FileDownloader.HttpCallBack {

	static final String TAG = "Updater.MainActivity";
	/**
	 * What codes sent through mHandler. Every background step reports through one of these, so
	 * views and dialogs are only touched from the handler's thread.
	 */
	static final int UPDATE_CHECK_MSG = 0;
	static final int UPDATE_PACKAPE_MSG = 1;
	static final int UPDATE_RES_DOWNLOAD_MSG = 2;
	static final int UPDATE_RES_UNZIP_MSG = 3;
	static final int UPDATE_RES_UPDATEING_MSG = 4;
	static final int UPDATE_LIBRARY_MSG = 5;
	static final int UPDATE_DOWNLOADING_MSG = 6;
	static final int UPDATE_DOWNLOADED_MSG = 7;
	static final int UPDATE_DONE_MSG = 8;
	static final int UPDATE_DOWNLOAD_FAILED_MSG = 9;
	static final int UPDATE_START_ACTIVITY_MSG = 10;
	static final int UPDATE_ERROR_MSG = 11;
	static final int UPDATE_NO_AVAILABLE_SDCARD_MSG = 12;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int DIALOG_NO_NETWORK_ID = 1;
	static final int DIALOG_EXIT_ID = 2;
	static final int DIALOG_DOWNLOAD_FAILED_ID = 3;
	static final int DIALOG_UPDATE_ERR_ID = 4;
	static final int DIALOG_NO_AVAILABLE_SDCARD_ID = 5;
	static final int DIALOG_RES_DOWNLOAD_ID = 6;
	static final int DIALOG_RES_PC_DOWNLOAD_ID = 7;
	static final int DIALOG_RES_UPDATING_EXIT_ID = 8;

	/**
	 * This is false only while gotoDownloadResThread's loop runs. Each unzip path posts the done
	 * message only when it is true, so archives that finish during the loop leave that message to
	 * the loop's end.
	 */
	private boolean downloadedFlag = true;
	/**
	 * Counts checkUpdateRunnable ticks and is never reset, so once it reaches 99, any later post
	 * of that runnable goes straight to the done message.
	 */
	private int checkCounter = 0;
	/**
	 * While true, sendUpdatingMsg and onSuccess do not start the unzip-progress redraw.
	 */
	private boolean checkingupdate = false;
	/**
	 * Runs on the handler's thread. Each tick sleeps 50 ms, bumps the counter, redraws the
	 * version-check hint and reposts itself 1 ms later. After 99 ticks (about 99 × 51 ms ≈ 5 s) it
	 * posts done, unless a package, resource, unzip or error message removes it first.
	 */
	private final Runnable checkUpdateRunnable = new Runnable() {
		@Override
		public void run() {

			if (checkCounter < 99) {
				try {
					// 控制频率
					Thread.sleep(50);
					update();
					mHandler.postDelayed(this, 1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				checkingupdate = false;
				Log.i(TAG, "From checkUpdateRunnable()");
				postupdateDoneMsg();
			}
		}

		void update() {
			checkCounter++;
			checkingupdate = true;
			Log.i(TAG, "checkUpdateRunnable");
			mDownloaderView.setProcessId(GTResDownloaderView.HINT_VERSION_CHECK);
			
			/*
			 * 在非主线程中刷新视图
			 */
			mDownloaderView.postInvalidate();
		}
	};

	/**
	 * Keeps redrawing unzip progress while downloads are finished and the unzip flag is set. It
	 * removes itself once the flag clears. While downloadedFlag is false it keeps rescheduling
	 * without drawing.
	 */
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(50);
				// 先排下一次，update() 在完成时可以将其移除
				mHandler.postDelayed(this, 1);
				update();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		void update() {

			/*
			 * 已经下载完成且正在解压，显示解压进度
			 */
			if (downloadedFlag && getUnzipFlags()) {
				mDownloaderView.setProcessId(GTResDownloaderView.HINT_UPDATE_RES);
				mDownloaderView.postInvalidate();
			}

			/*
			 * 下载和解压都已完成，停止刷新
			 */
			else if (downloadedFlag && !getUnzipFlags()) {
				Log.i(TAG, "From updateRunnable");
				mHandler.removeCallbacks(this);
			}
		}
	};

	/**
	 * Built during activity construction with the default constructor, so it uses the main
	 * thread's Looper and every case below runs on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.getWhen() < 0) {
				removeMessages(UPDATE_DONE_MSG);
			}
			
			switch (msg.what) {
			case UPDATE_CHECK_MSG:
				Log.i(TAG, "MainActivity.UPDATE_CHECK_MSG");
				post(checkUpdateRunnable);
				break;

			// Carries a PackageData. The check animation stops and one file is downloaded on a new
			// thread. Its name is the URL's last segment. A name that resolves outside
			// RES_DEST_DIR, or a size that Integer parsing rejects, ends in the download-failed
			// dialog.
			case UPDATE_PACKAPE_MSG:
				removeCallbacks(checkUpdateRunnable);
				checkingupdate = false;
				final PackageData mPackageData = (PackageData) msg.obj;

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							mDownloaderView.setResCount(1);
							String urlString = mPackageData.getUrl().trim();
							int size = Integer.valueOf(mPackageData.getDataSize().trim());
							String file_name = getFileNameFromUrl(urlString);
							if (!isInsideResDir(file_name)) {
								mHandler.sendEmptyMessage(UPDATE_DOWNLOAD_FAILED_MSG);
								return;
							}
							FileDownloader downlaoder = new FileDownloader(urlString, size, file_name, RES_DEST_DIR);
							// mContext is this activity, so progress goes to onSocketFileRW and
							// completion to onSuccess, which installs an apk or unzips a zip.
							downlaoder.start_download((FileDownloader.HttpCallBack) mContext);
						}

						catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(UPDATE_DOWNLOAD_FAILED_MSG);
						}
					}
				}).start();
				break;

			// Stores the resource list and asks the user first. Downloading starts only from a
			// dialog button through gotoDownloadResThread, which recounts unZipResCounter.
			case UPDATE_RES_DOWNLOAD_MSG:
				if (unZipResCounter != 0) {
					unZipResCounter = 0;
				}
				removeCallbacks(checkUpdateRunnable);
				checkingupdate = false;
				mResourceDatas = (ArrayList<ResourceData>) msg.obj;
				showDialog(DIALOG_RES_DOWNLOAD_ID);
				break;

			// Archives already on the device are unzipped one after another on a single worker
			// thread. Free space is checked against the summed sub-resource sizes. On too little
			// space the dialog is requested, but the loop moves on to the next entry. Names that
			// escape the resource directory are skipped.
			case UPDATE_RES_UNZIP_MSG:
				removeCallbacks(checkUpdateRunnable);
				checkingupdate = false;
				mUnzipResourceDatas = (ArrayList<ResourceData>) msg.obj;
				setUnzipFlags(true);

				new Thread(new Runnable() {

					@Override
					public void run() {
						int num = mUnzipResourceDatas.size();
						for (int i = 0; i < num; i++) {
							if (!SDCardSizeUtil.isAvaiableSpace(getZipSize(mUnzipResourceDatas.get(i)))) {
								onNoAvailableSpace();
							} else {
								String unzipName = mUnzipResourceDatas.get(i).getName().trim();
								if (!isInsideResDir(unzipName)) {
									continue;
								}
								String resName = RES_DEST_DIR + unzipName;
								if (!checkingupdate) {
									sendUpdatingMsg();
								}
								FileDownloader.unZip(resName, RES_DEST_DIR, (FileDownloader.HttpCallBack) mContext);
							}
						}
						// Done is posted here only if onUnzip(false) callbacks have cleared the
						// unzip flag by the time the last unZip call returns.
						if (downloadedFlag && !getUnzipFlags()) {
							Log.d(TAG, "From UPDATE_RES_UNZIP_MSG()");
							Log.i(TAG, "done decompress zip!!!");
							postupdateDoneMsg();
						}
					}
				}).start();

				break;

			// Starts the repeating unzip redraw and sets updatingRes so the back key shows the
			// please-wait dialog instead of the exit one.
			case UPDATE_RES_UPDATEING_MSG:
				Log.i(TAG, "UPDATE_RES_UPDATEING_MSG");
				post(updateRunnable);
				updatingRes = true;
				break;

			// Removing updateRunnable keeps the unzip hint from overwriting download progress.
			// arg1 is the size passed to onSocketFileRW.
			case UPDATE_DOWNLOADING_MSG:
				removeCallbacks(updateRunnable);
				
				int downloadedSize = msg.arg1;
				mDownloaderView.setDownloadSize(downloadedSize);
				mDownloaderView.setProcessId(GTResDownloaderView.HINT_DOWNLOADING);
				mDownloaderView.postInvalidate();
				break;

			case UPDATE_DOWNLOADED_MSG:
				break;

			// exit is set in onDestroy, so a failure that arrives after the activity is destroyed
			// shows nothing.
			case UPDATE_DOWNLOAD_FAILED_MSG:
				if (!exit) {
					showDialog(DIALOG_DOWNLOAD_FAILED_ID);
				}
				break;

			case UPDATE_ERROR_MSG:
				removeCallbacks(checkUpdateRunnable);
				removeCallbacks(updateRunnable);
				showDialog(DIALOG_UPDATE_ERR_ID);
				break;

			case UPDATE_NO_AVAILABLE_SDCARD_MSG:
				showDialog(DIALOG_NO_AVAILABLE_SDCARD_ID);
				break;

			// Stops the redraw, shows the done hint and schedules the game start 3000 ms later.
			// Repeated done messages each schedule a start, but the gameStart guard in startGame
			// launches only once.
			case UPDATE_DONE_MSG:
				removeCallbacks(updateRunnable);
				updatingRes = false;
				mDownloaderView.setProcessId(GTResDownloaderView.HINT_UPDATE_DONE);
				mDownloaderView.postInvalidate();
				sendEmptyMessageDelayed(UPDATE_START_ACTIVITY_MSG, 3000);
				break;

			case UPDATE_START_ACTIVITY_MSG:
				startGame();
				break;
			}
		}
	};

	Button updater;
	/**
	 * Static reference to the current activity, set in onCreate and cast to Activity or
	 * HttpCallBack on worker threads.
	 */
	static Context mContext;
	/**
	 * Filled by handler messages on the main thread and read by the download and unzip threads.
	 */
	static ArrayList<ResourceData> mResourceDatas = new ArrayList<ResourceData>();
	static ArrayList<ResourceData> mUnzipResourceDatas = new ArrayList<ResourceData>();

	public String SAVE_DIR_PATH;

	/**
	 * Destination for downloads and unzipping. File names are appended by plain concatenation,
	 * which is why isInsideResDir checks the combined path.
	 */
	private static String RES_DEST_DIR = UpdaterGlobalVar.DIR_PATH;
	
	static GTResDownloaderView mDownloaderView = null;

	/**
	 * These statics outlive the activity within one process. onCreate resets only gameStart, and
	 * onResume resets only exit.
	 */
	private static boolean unzippingFlags = false;
	/**
	 * Number of zip archives from the current resource list still to unzip. It is set before the
	 * download loop and decremented under the MainActivity.class lock by each unzip thread.
	 */
	private static int unZipResCounter = 0;
	private static boolean updatingRes = false;
	private static boolean gameStart = false;
	private static boolean exit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		mContext = this;
		// 同一进程中再次打开时，游戏可以再次启动
		gameStart = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initGame();
	}
	
	/**
	 * Installs the progress view, runs the network and update check, then creates the home-screen
	 * shortcut on first launch. run() is called directly, so the check finishes on this thread
	 * before the shortcut code runs.
	 */
	private void initGame() {
		mDownloaderView = new GTResDownloaderView(mContext);
		setContentView(mDownloaderView);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CheckNetState() == 0) {
					DownloadUtils.checkUpdate((Activity) mContext, mHandler);
				}
			}
		}).run();

		// The default is true, so the first launch creates the shortcut. The key is written false
		// after every launch, so later launches skip it.
		SharedPreferences sharedPreferences = getSharedPreferences("GTSZ2ShortCut", Context.MODE_PRIVATE); // 私有数据
		boolean isGTShortCut = sharedPreferences.getBoolean("isGTSZ2ShortCut", true);
		if (isGTShortCut) { 
			GTShortCut.createShortCut(this, R.drawable.icon, R.string.gl2jni_activity);
		}
		
		// 产生快捷方式后改一下值
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isGTSZ2ShortCut", false);
		// commit writes synchronously before initGame returns.
		editor.commit();

	}

	/**
	 * Skips the launch when the game has already started in this onCreate cycle or the activity
	 * has been destroyed. CLEAR_TOP with SINGLE_TOP reuses a running GameActivity, and finish
	 * removes this screen from the back stack.
	 */
	private void startGame() {
		if (gameStart)
			return;
		if (exit)
			return;
		gameStart = true;
		Intent intent = new Intent(mContext, GameActivity.class);
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	/**
	 * Downloads each resource in list order on one thread and updates the view's 1-based current
	 * index. For example, with three resources of which two names end in .zip, unZipResCounter
	 * starts at 2, and each zip's onSuccess thread lowers it. With no zips the counter is 0 and
	 * done is posted right after the loop.
	 */
	private void gotoDownloadResThread() {
		Thread downloadMgr = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					unZipResCounter = getZipNum(mResourceDatas);
					Log.d(TAG, "unZipResCounter ==== " + unZipResCounter);

					int num = mResourceDatas.size();
					mDownloaderView.setResCount(num);
					
					for (int i = 0; i < num; i++) {
						mDownloaderView.setCurNum(i + 1);
						
						downloadedFlag = false;

						// Cancellation is checked here between files. FileDownloader can also poll
						// it through isCancel.
						if (canceldownload)
							break;

						String resUrlString = mResourceDatas.get(i).getUrl().trim();
						int resSize = Integer
								.valueOf(mResourceDatas.get(i).getDataSize().trim());
						String resFileName = mResourceDatas.get(i).getName().trim();
						// A name outside the resource directory aborts the whole loop with the
						// failed dialog, and downloadedFlag stays false.
						if (!isInsideResDir(resFileName)) {
							mHandler.sendEmptyMessage(UPDATE_DOWNLOAD_FAILED_MSG);
							return;
						}
						FileDownloader dowanloader = new FileDownloader(resUrlString, resSize, resFileName, RES_DEST_DIR);
						dowanloader.start_download((FileDownloader.HttpCallBack) mContext);
					}
					downloadedFlag = true;

					// Archives that finished unzipping before downloadedFlag was set could not post
					// the done message, so it is posted here.
					if (unZipResCounter == 0) {
						postupdateDoneMsg();
						return;
					}
					// Zips are still unzipping at this point, so the flag is set and the progress
					// redraw starts unless the user has cancelled.
					setUnzipFlags(true);
					if (!canceldownload) {
						Log.d(TAG, "-----------下载完毕显示更新画面--------------");
						mHandler.sendEmptyMessage(UPDATE_RES_UPDATEING_MSG);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(UPDATE_DOWNLOAD_FAILED_MSG);
				}
			}

		});
		downloadMgr.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Clears cancel and exit so a resumed screen can download again and still start the game.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setCancelDownload(false);
		exit = false;
		
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending start and failure messages check this flag and do nothing after destruction.
		exit = true;
		mDownloaderView.onDetachedFromWindow();
	}

	/**
	 * Returns 0 when a network is available. Otherwise it returns -1 and shows the no-network
	 * dialog, and only 0 lets the update check run.
	 */
	private int CheckNetState() {
		if (!UpdateUtils.isNetworkAvailable(this)) {
			showDialog(DIALOG_NO_NETWORK_ID);
			return -1;
		}
		return 0;

	}

	/**
	 * Volatile because it is written on the main thread and read from download threads through
	 * isCancel and the loop.
	 */
	private volatile boolean canceldownload = false;

	public void setCancelDownload(boolean cancel) {
		Log.d(TAG, "----------setCancelDownload--------------" + cancel);
		canceldownload = cancel;
	}

	/**
	 * Non-positive totals are ignored, so an unknown length does not overwrite the stored total.
	 */
	@Override
	public void onSetTotalSize(final int totalSize) {
		if (totalSize > 0) {
			GTResDownloaderView.setTotalSize(totalSize);
		}
	}

	/**
	 * Called from download threads. The size travels in arg1 so the redraw happens on the main
	 * thread.
	 */
	@Override
	public void onSocketFileRW(int downloadedSize) {
		Message msg2 = new Message();
		msg2.what = UPDATE_DOWNLOADING_MSG;
		msg2.arg1 = downloadedSize;
		mHandler.sendMessage(msg2);
	}

	@Override
	public void onFailed(FileDownloader.FailedReason reason) {
		mHandler.sendEmptyMessage(UPDATE_DOWNLOAD_FAILED_MSG);
	}

	@Override
	public boolean isCancel() {
		return canceldownload;
	}

	/**
	 * Chooses an action by the MIME type of the finished file: an apk is handed to the installer,
	 * a zip is unzipped on a new thread, and any other type gets only the sendUpdatingMsg call.
	 */
	@Override
	public void onSuccess(final String filepath) {
		
		if (!checkingupdate) {
			sendUpdatingMsg();
		}

		File file = new File(filepath);
		String type = DownloadUtils.getMIMEType(file);
		Log.d(TAG, "= type = " + type + "         filepath = " + filepath);

		if (type.equals("application/vnd.android.package-archive")) {

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type);
			PendingIntent.getActivity(mContext, 0, intent, 0);
			if (file.exists()) {
				DownloadUtils.installFile(file, (Activity) mContext);
			}
		} else if (type.equals("application/zip")) {
			// tempname is only logged.
			String tempname = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length());
			Log.d(TAG, "temp name is " + tempname);
			Log.d(TAG, "onSuccess");

			setUnzipFlags(true);
			sendUpdatingMsg();

			// Checks free space against the archive's file length, unzips, then decrements the
			// shared counter. Only the thread that brings the counter to 0, after downloads finish
			// and the unzip flag clears, posts done.
			Runnable unzipTask = new Runnable() {
				@Override
				public void run() {
					if (!SDCardSizeUtil.isAvaiableSpace(getZipSize(filepath))) {
						onNoAvailableSpace();
						Thread.currentThread().interrupt();
						return;
					}
					setUnzipFlags(true);
					FileDownloader.unZip(filepath, RES_DEST_DIR, (FileDownloader.HttpCallBack) mContext);
					synchronized (MainActivity.class) {
						unZipResCounter--;
					}
					Log.d(TAG, "onSuccess() unZipResCounter ==== " + unZipResCounter);
					if (downloadedFlag && !getUnzipFlags() && unZipResCounter == 0) {
						Log.d(TAG, "From onSuccess()");
						postupdateDoneMsg();
					}
				}
			};

			Thread unzipThread = new Thread(unzipTask);
			unzipThread.start();
		}
	}

	/**
	 * FileDownloader reports when unzipping starts and ends. Clearing the flag makes
	 * sendUpdatingMsg remove the redraw.
	 */
	@Override
	public void onUnzip(boolean unzipping) {
		Log.d(TAG, "onUnzip()");
		setUnzipFlags(unzipping);
		sendUpdatingMsg();
	}

	@Override
	public void onNoAvailableSpace() {
		mHandler.sendEmptyMessage(UPDATE_NO_AVAILABLE_SDCARD_MSG);
	}

	/**
	 * Synchronized together with getUnzipFlags so worker threads and the handler see the latest
	 * value.
	 */
	private synchronized void setUnzipFlags(boolean flags) {
		unzippingFlags = flags;
	}

	/**
	 * Compares canonical paths, and the base gets a trailing separator so a sibling such as "res2"
	 * cannot match "res". For example, base "/sdcard/game" with name "../x.zip" resolves to
	 * "/sdcard/x.zip", which is outside, so it returns false. An empty directory resolves against
	 * "." and an IOException returns false.
	 */
	private static boolean isInsideResDir(String name) {
		try {
			String base = new File(RES_DEST_DIR.isEmpty() ? "." : RES_DEST_DIR).getCanonicalPath();
			String target = new File(RES_DEST_DIR + name).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private synchronized boolean getUnzipFlags() {
		return unzippingFlags;
	}

	/**
	 * 发送更新完毕的消息
	 */
	private void postupdateDoneMsg() {
		Log.d(TAG, "post update done message");
		mHandler.sendEmptyMessage(UPDATE_DONE_MSG);
	}

	/**
	 * Starts the unzip redraw only when no check is running, downloads are finished and unzipping
	 * is in progress. In every other case it removes the redraw.
	 */
	public void sendUpdatingMsg() {
		if (!checkingupdate && downloadedFlag && getUnzipFlags()) {
			mHandler.sendEmptyMessage(UPDATE_RES_UPDATEING_MSG);
		} else {
			mHandler.removeCallbacks(updateRunnable);
		}
	}

	public String getFileNameFromUrl(String url) {
		return url.substring(url.lastIndexOf(File.separator) + 1);
	}

	/**
	 * The back key is always consumed. updatingRes chooses between the please-wait dialog and the
	 * exit dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (updatingRes) {
				showDialog(DIALOG_RES_UPDATING_EXIT_ID);
			} else {
				showDialog(DIALOG_EXIT_ID);
			}
			// 由对话框决定是否退出
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Managed dialogs are built here once per id and then reused by later showDialog calls, so
	 * code outside the click listeners runs only on first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mAlertDialog = null;
		switch (id) {
		// 无网络
		case DIALOG_NO_NETWORK_ID:
			mAlertDialog = new AlertDialog.Builder(this).setTitle("海贼传奇")
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setMessage("网络状态不可用，请设置网络连接")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mHandler.removeCallbacks(checkUpdateRunnable);
							setCancelDownload(true);
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							finish();
						}
					}).create();
			break;

		case DIALOG_EXIT_ID:
			mAlertDialog = new AlertDialog.Builder(mContext).setTitle("海贼传奇")
					.setIcon(R.drawable.icon).setMessage("您真的舍得退出吗？")
					.setPositiveButton("暂时离开而已",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setCancelDownload(true);
							finish();
						}
					})
					.setNegativeButton("不小心点错了", null).create();
			break;

		case DIALOG_DOWNLOAD_FAILED_ID:
			// Runs when this dialog is built, so the download is flagged cancelled before the user
			// sees it.
			setCancelDownload(true);
			mAlertDialog = new AlertDialog.Builder(this).setTitle("海贼传奇")
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setMessage("网络异常,请进入设置,检查Wifi或3G信号是否正常！")
					.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							mHandler.removeCallbacks(updateRunnable);
							finish();
						}
					}).create();
			break;

		case DIALOG_UPDATE_ERR_ID:
			mAlertDialog = new AlertDialog.Builder(mContext).setTitle("海贼传奇")
					.setIcon(R.drawable.icon)
					.setMessage("网络异常,请检查手机是否能正常上网或拔掉USB数据线再进入游戏")
					.setCancelable(false)
					.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setCancelDownload(true);
							finish();
						}
					}).create();
			break;

		case DIALOG_NO_AVAILABLE_SDCARD_ID:
			setCancelDownload(true);
			mAlertDialog = new AlertDialog.Builder(this).setTitle("海贼传奇")
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setMessage("手机空间不足，请清除手机上多余的应用，再重新安装游戏")
					.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							finish();
						}
					}).create();
			break;

		// Lets the user download now, quit, or see the computer-download instructions.
		case DIALOG_RES_DOWNLOAD_ID:
			mAlertDialog = new AlertDialog.Builder(this).setTitle("资源包下载")
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setMessage("亲，发现你还没下载《神之战》的最新资源哦！资源包不小，建议您使用WIFI下载，下载支持断点续传，您也可以通过电脑快速下载资源包。请耐心等待，精彩即将开始...")
					.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							gotoDownloadResThread();
						}
					})
					.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setNeutralButton("电脑下载", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(DIALOG_RES_PC_DOWNLOAD_ID);
						}
					}).create();
			break;

		case DIALOG_RES_PC_DOWNLOAD_ID:
			mAlertDialog = new AlertDialog.Builder(this).setTitle("电脑安装方法")
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setMessage(
							"为了提升解压速度，对资源包进行了分解，请登陆官方网址下载压缩包,下载地址： http://download.example/apkurl.php \n"
									+ "下载完后所有压缩包（无需解压）存放到手机SD卡的根目录下，"
									+ "再运行游戏就会自动找到资源包了，如果找不到资源包请检查资源包的位置是否正确，"
									+ "赶快打开下载吧！")
					.setPositiveButton("手机下载", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// This button starts the same phone download as the first dialog's
							// continue button.
							gotoDownloadResThread();
						}
					})
					.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();
			break;

		// The only button just dismisses, so back cannot leave while resources are unzipping.
		case DIALOG_RES_UPDATING_EXIT_ID:
			mAlertDialog = new AlertDialog.Builder(this).setTitle("海贼传奇")
					.setIcon(R.drawable.icon)
					.setCancelable(false)
					.setMessage("已下载完，正在解压中，请耐心等待，精彩马上开始...")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		}
		return mAlertDialog;
	}

	/**
	 * Sums the sub-resource sizes, so sizes "100" and "250" give 350. A size that does not parse
	 * throws NumberFormatException to the caller.
	 */
	public int getZipSize(ResourceData unzipResourceDatas) {
		int upzipSize = 0;
		ArrayList<SubResourceData> mSubResourceDatas = unzipResourceDatas.getSubResDatas();

		int len = mSubResourceDatas.size();
		for (int i = 0; i < len; i++) {
			upzipSize += Integer.valueOf(mSubResourceDatas.get(i).getDataSize().trim());
		}
		return upzipSize;
	}

	/**
	 * Returns the file's length cast to int, or 0 when the file does not exist.
	 */
	public int getZipSize(String filepath) {
		int filelength = 0;
		File f = new File(filepath);
		if (f.exists()) {
			filelength = (int) f.length();
		}
		return filelength;
	}

	/**
	 * Counts list entries whose trimmed name has a zip extension. This count seeds
	 * unZipResCounter.
	 */
	private int getZipNum(ArrayList<ResourceData> mResourceDatas) {
		int zipNum = 0;
		int resNum = mResourceDatas.size();
		for (int i = 0; i < resNum; i++) {
			String filename = mResourceDatas.get(i).getName().trim();
			Log.d(TAG, "file name  === " + filename);
			if (isFileZipType(filename)) {
				zipNum++;
			}
		}
		return zipNum;
	}

	/**
	 * Compares the text after the last dot, ignoring case, so "a.ZIP" is true. "noext" has no dot,
	 * so the whole name is compared and the result is false.
	 */
	private boolean isFileZipType(String filename) {
		return filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase().equals("zip");
	}
}
