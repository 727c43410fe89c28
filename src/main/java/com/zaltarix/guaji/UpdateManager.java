/*
 * Offers an update in a dialog. If the user agrees, it shows a progress dialog the user can't
 * cancel, while a worker thread streams the APK at mApkUrl into GameGlobalVar.APP_FILE_FULLNAME.
 * The worker only posts messages to mHandler, and mHandler updates the bar. When the file is
 * complete it dismisses the dialog and asks the GTActivity context to install the file; on a
 * failure it shows a toast.
 */
package com.zaltarix.guaji;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.geart3d.GTActivity;
import com.zaltarix.guaji.uc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks the user to update, then downloads the new APK with a progress dialog and hands it to
 * GTActivity.install.
 */
public class UpdateManager {

	private final Context mContext;
	/**
	 * Set by SetApkUrl. It must be set before the user taps the update button, because downloadApk
	 * reads it on the worker thread.
	 */
	private String mApkUrl;
	/**
	 * Set by showDownloadDialog before the worker starts. Messages come only from that worker, so
	 * the handler finds these set.
	 */
	private Dialog mDownloadDialog;
	private ProgressBar mProgress;
	private TextView mTextPer;

	/** UPDATE_TIMER carries the percent in arg1, and arg2 is 1 once the file is complete. */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the Looper of the thread that built this
			// UpdateManager, so the dialog and the toasts are touched there and not on the
			// download thread.
			switch (msg.what) {
			case GameGlobalVar.UPDATE_TIMER:
				mProgress.setProgress(msg.arg1);
				mTextPer.setText(msg.arg1 + "%");
				// Only the final message from downloadApk carries arg2 = 1; the progress messages
				// sent inside the loop carry 0.
				if (msg.arg2 == 1) {
					mDownloadDialog.dismiss();
					// mContext must be a GTActivity. When install returns false, a toast says the
					// package is invalid.
					if (!((GTActivity) mContext).install(GameGlobalVar.APP_FILE_FULLNAME)) {
						Toast.makeText(mContext, "安装包无效，无法安装", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case GameGlobalVar.UPDATE_DATAERROR:
				mDownloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void SetApkUrl(String url) {
		mApkUrl = url;
	}

	/**
	 * Only the positive button starts the download; the negative one just closes the dialog.
	 */
	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle(GameGlobalVar.GAME_NAME)
				.setIcon(R.drawable.icon)
				.setMessage("发现新版本，请更新！")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mTextPer = (TextView) view.findViewById(R.id.textPer);
		// The user can't cancel this dialog; it is dismissed only by the handler, on completion or
		// on error.
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.gl2jni_downloading)
				.setIcon(R.drawable.icon).setView(view).setCancelable(false).show();
		new Thread(new Runnable() {
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		try {
			URLConnection con = new URL(mApkUrl).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			// This is -1 when the server sends no length. In that case no progress is posted
			// inside the loop, and the bar jumps to 100 at the end.
			int total = con.getContentLength();
			InputStream in = con.getInputStream();
			new File(GameGlobalVar.APP_FILE_FULLPATH).mkdirs();
			FileOutputStream out = new FileOutputStream(GameGlobalVar.APP_FILE_FULLNAME);
			byte[] buffer = new byte[8192];
			int count = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				count += n;
				if (total > 0) {
					// The product uses long arithmetic so that large files can't overflow an int.
					// For example, with total 20000: after 8192 bytes the value is 819200 / 20000
					// = 40, after 16384 bytes it is 81, and at 20000 it is 100. Math.min caps the
					// value if more bytes arrive than were declared.
					mHandler.obtainMessage(GameGlobalVar.UPDATE_TIMER, (int) Math.min(100, count * 100L / total), 0).sendToTarget();
				}
			}
			out.close();
			in.close();
			// Sent only after both streams are closed, so install reads a complete file.
			mHandler.obtainMessage(GameGlobalVar.UPDATE_TIMER, 100, 1).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from connecting, reading or writing ends here, and the handler then
			// dismisses the dialog and shows a toast.
			mHandler.sendEmptyMessage(GameGlobalVar.UPDATE_DATAERROR);
		}
	}
}
