/*
 * Hosts the game on a GL surface that is wired to a native interface and a handler. It keeps the
 * screen on, sends touches to the GL thread, maps the volume keys to the music stream and asks for
 * confirmation on back. It also vibrates when the accelerometer senses a shake. getNewVersion runs
 * a self-update: it reuses or enqueues a DownloadManager download keyed by URL, and a polling
 * thread messages downloadHandler every 200 ms. That handler reports progress to native code and
 * installs the finished APK only when its signers match this app's.
 */
package com.crystal.geart3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zaltarix.guaji.GameGlobalVar;
import com.zaltarix.guaji.uc.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class GTActivity extends Activity {
	/**
	 * Name of the shared preferences file, in which each update URL maps to the id of its
	 * download.
	 */
	public final static String KEY_NAME_DOWNLOAD_ID = "downloadId";
	public static int state;
	public static String strNikeName;
	public static String strUid;
	/**
	 * One bridge to native code, shared by the activity, the view and the handler.
	 */
	protected GTNativeInterface mNativeInterface;
	private GTGLSurfaceView mView;
	private RelativeLayout mLayout;
	private GTActivityHandler mHandler;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v("LEO", "----onDestroy---");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.v("LEO", "----onDestroy---");
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The interface is handed to the view before the view is attached, because the renderer
		// calls nativeInit on it as soon as the surface is created.
		mNativeInterface = new GTNativeInterface(this);
		mView = new GTGLSurfaceView(this);
		mView.setNativeInterface(mNativeInterface);
		mLayout = new RelativeLayout(this);
		mLayout.addView(mView);
		mHandler = new GTActivityHandler(GTActivity.this, mView,
				mNativeInterface, mLayout);
		mNativeInterface.setHandler(mHandler);
		setContentView(mLayout);
		mNativeInterface.nativeSetVersionCodeCallback(
				getVersion(GTActivity.this), "jy");

		Log.v("LEO", "AAA=" + GameGlobalVar.apkUpdateURL);

		// Samples arrive at the fastest rate, but onSensorChanged throttles them itself, so the
		// rate only bounds the latency.
		SensorManager sm = (SensorManager) getSystemService(GTActivity.SENSOR_SERVICE);
		sm.registerListener(mySensorEventListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * Returns the manifest versionName, or the literal "unknow" when the package lookup fails.
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "unknow";
	}

	private long lastTime;

	private long initTime;

	private float shake;

	/**
	 * When all three last_* values are zero, no baseline is stored, so the next sample only
	 * records one and cannot trigger.
	 */
	private float last_x = 0;

	private float last_y = 0;

	private float last_z = 0;

	private void action() {

	}

	/**
	 * Falls back to the application context when the activity yields no vibrator, then vibrates
	 * for 100 ms.
	 */
	private void onVibrator() {
		Vibrator vibrator = (Vibrator) getSystemService(GTActivity.VIBRATOR_SERVICE);
		if (vibrator == null) {
			vibrator = (Vibrator) getApplicationContext().getSystemService(
					GTActivity.VIBRATOR_SERVICE);
		}
		vibrator.vibrate(100);
	}

	/**
	 * Returns to the no-baseline state; lastTime 0 lets the next sample pass the 100 ms gate at
	 * once.
	 */
	public void initShake() {
		lastTime = 0;
		initTime = 0;
		last_x = 0;
		last_y = 0;
		last_z = 0;
		shake = 0;
	}

	SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// 取得3个方向上的加速度;
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				long curTime = System.currentTimeMillis();
				// 每100毫秒检测一次
				if ((curTime - lastTime) > 100) {
					// On a baseline sample shake is not recomputed and stays at 0 from its default
					// or initShake, so it cannot exceed 20.
					if (last_x == 0 && last_y == 0 && last_z == 0) {
						initTime = System.currentTimeMillis();
					} else {
						// Sum of absolute per-axis changes, e.g. previous (0.5, 9.8, 0.2) and now
						// (12, -3, 4) give 11.5 + 12.8 + 3.8 = 28.1, which exceeds 20.
						shake = Math.abs(x - last_x) + Math.abs(y - last_y)
								+ Math.abs(z - last_z);
					}

					// On a shake it returns before storing this sample; initShake has cleared the
					// baseline, so detection starts over.
					if (shake > 20) {
						action();
						onVibrator();
						initShake();
						return;
					}

					last_x = x;
					last_y = y;
					last_z = z;
					// Samples within 100 ms of the last stored one are dropped entirely, so each
					// comparison spans more than 100 ms.
					lastTime = curTime;
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Lets the view queue nativePause to the GL thread before its rendering stops.
		mView.onPause();
		// 暂停时停止监听加速度，恢复时重新注册
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(mySensorEventListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		sm.registerListener(mySensorEventListener,
				sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * Shows a two-button dialog: the positive button kills this process, and the null listener on
	 * the negative button only dismisses it. Always returns 0.
	 */
	public static int ShowExitCommitDialog(Context cnt) {
		new AlertDialog.Builder(cnt)
				.setTitle("\u6d77\u8d3c\u4f20\u5947")
				.setIcon(R.drawable.icon)
				.setMessage("\u60a8\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f")
				.setPositiveButton("\u662f\u7684",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								android.os.Process
										.killProcess(android.os.Process.myPid());

							}
						})
				.setNegativeButton("\u7ee7\u7eed\u73a9", null).show();
		return 0;
	}

	/**
	 * Volume keys move STREAM_MUSIC one step and show the system volume UI, and back opens the
	 * exit dialog. Returning true for every key keeps the default handling away, so back never
	 * finishes the activity by itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int dir = 0;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				dir = AudioManager.ADJUST_LOWER;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				dir = AudioManager.ADJUST_RAISE;
			}
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir,
					AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ShowExitCommitDialog(this);
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes every key release as well.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A copy is needed because the runnable runs later on the GL thread, after the framework
		// may have recycled the original event.
		final MotionEvent event_obtain = MotionEvent.obtain(event);
		mView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mView.onViewTouchEvent(event_obtain);
			}
		});
		return true;
	}

	/**
	 * Download state shared by getNewVersion, the helpers and downloadHandler; m_downloadManager
	 * is null until getNewVersion runs.
	 */
	public DownloadManager m_downloadManager = null;
	public DownloadManager.Query m_query = null;
	public long m_downloadId = 0;

	Thread downloadThread = null;
	/**
	 * The polling thread loops while this is non-null, so setting it to null stops the polling.
	 */
	String downloadUrl = "";
	/**
	 * Created with no looper argument during construction, so handleMessage runs on the thread
	 * that constructed the activity.
	 */
	Handler downloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Layout of the array: [0] bytes downloaded, [1] total bytes, [2] DownloadManager
				// status.
				int[] bytesAndStatus = getBytesAndStatus(m_downloadId);

				mNativeInterface.nativesetDownloadStatus(bytesAndStatus[0],
						bytesAndStatus[1], bytesAndStatus[2]);
				// Equal counts mean completion. With no matching row both stay -1, but
				// getDownloadApkName then returns null, so nothing installs.
				if (bytesAndStatus[0] == bytesAndStatus[1]) {
					String apkPath = getDownloadApkName(m_downloadId);
					if (apkPath != null && install(apkPath)) {
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				} else if (bytesAndStatus[2] == DownloadManager.STATUS_FAILED) {
					// A failed download ends the polling loop.
					downloadUrl = null;
				}
			}
		}
	};

	/**
	 * Rejects a missing, empty or non-regular file and any APK whose signer set differs. Otherwise
	 * it opens the package installer in a new task and returns true; callers then kill the
	 * process.
	 */
	public boolean install(String filePath) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(filePath);
		if (file == null || file.length() <= 0 || !file.exists()
				|| !file.isFile()) {
			return false;
		}
		if (!hasSameSigner(filePath)) {
			return false;
		}

		i.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		return true;
	}

	/**
	 * Compares the signatures as sets, so order and duplicates are ignored. It returns false when
	 * the archive cannot be parsed or either side has no signatures.
	 */
	private boolean hasSameSigner(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the local file name only when the download's status is successful, otherwise null.
	 * The finally block closes the cursor on every path.
	 */
	String getDownloadApkName(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = null;
		try {
			c = m_downloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					return c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				}
			}
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	int[] getBytesAndStatus(long downloadId) {
		// Defaults kept when no row matches. Status 0 equals none of DownloadManager's status
		// constants, so getNewVersion then enqueues a fresh download.
		int[] bytesAndStatus = new int[] { -1, -1, 0 };
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = null;
		try {
			c = m_downloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				bytesAndStatus[0] = c.getInt(c
						.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = c.getInt(c
						.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				bytesAndStatus[2] = c.getInt(c
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bytesAndStatus;
	}

	// 更新游戏
	public void getNewVersion(String url) {

		// Must run before the handler or the helpers query downloads, since they all use this
		// manager.
		m_downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		SharedPreferences sPreferences = getSharedPreferences(
				KEY_NAME_DOWNLOAD_ID, MODE_PRIVATE);
		// 0 when this URL has never been enqueued.
		m_downloadId = sPreferences.getLong(url, 0);
		downloadUrl = url;
		// 安装以前下载过的apk
		int[] bytesAndStatus = getBytesAndStatus(m_downloadId);
		// A download that already completed is installed directly, and on success the process ends
		// without polling.
		if (bytesAndStatus[2] == DownloadManager.STATUS_SUCCESSFUL) {
			String apkPath = getDownloadApkName(m_downloadId);
			if (apkPath != null && install(apkPath)) {
				android.os.Process.killProcess(android.os.Process.myPid());

				return;
			}
		}
		// 如果上次下载未暂停，也不在进行或等待中，开始重新下载
		if (bytesAndStatus[2] != DownloadManager.STATUS_PAUSED
				&& bytesAndStatus[2] != DownloadManager.STATUS_RUNNING
				&& bytesAndStatus[2] != DownloadManager.STATUS_PENDING) {
			// 开始下载apk
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(url));
			// 在下载界面中显示
			request.setVisibleInDownloadsUi(true);
			request.setMimeType("application/vnd.android.package-archive");

			// The new id is saved under the URL with a synchronous commit, so a later call finds
			// this download again.
			m_downloadId = m_downloadManager.enqueue(request);
			sPreferences.edit().putLong(url, m_downloadId).commit();
		}

		// Polls until downloadUrl becomes null; each pass sleeps 200 ms, then asks the handler to
		// refresh status. A polling thread that is still running goes on serving this download.
		if (downloadThread != null && downloadThread.isAlive())
			return;
		downloadThread = new Thread() {
			public void run() {
				while (downloadUrl != null) {
					try {
						Thread.sleep(200);
						Message msg = new Message();
						msg.what = 1;
						downloadHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps polling while downloadUrl is
						// non-null.
						e.printStackTrace();
					}
				}
			}
		};
		downloadThread.start();
	}
}
