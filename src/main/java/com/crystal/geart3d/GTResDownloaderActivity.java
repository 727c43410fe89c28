/*
 * Shows the resource unpacking screen when the network is reachable, then hands over to
 * GameActivity once unpacking ends. onCreate calls initGame, which first asks CheckNetState; only
 * on a result of 0 does it build a GTResDownloaderView and give it a DownloadCompleteHandler,
 * which starts the view's worker thread. When that thread sends its message, the handler starts
 * GameActivity and finishes this screen. Without a network, a dialog sends the user to wireless
 * settings and ends the process. onPause also ends the process if unpacking is still running.
 */
package com.crystal.geart3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zaltarix.guaji.GameActivity;
import com.zaltarix.guaji.uc.R;

import java.lang.ref.WeakReference;

public class GTResDownloaderActivity extends Activity
{
    /**
     * The handler is built on the main thread with no looper argument, so the worker thread's
     * empty message is handled there. The weak reference keeps a pending message from holding the
     * activity alive.
     */
    static class DownloadCompleteHandler extends Handler
    {
        WeakReference<GTResDownloaderActivity> mActivity;

        public DownloadCompleteHandler(GTResDownloaderActivity activity)
        {
            mActivity = new WeakReference<GTResDownloaderActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            Intent intent = new Intent(mActivity.get(),
                    GameActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a GameActivity already in the task instead of
            // stacking a second instance on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mActivity.get().startActivity(intent);
            mActivity.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the unpack screen, so back from the game does not return to it.
            mActivity.get().finish();
        }
    }
    private GTResDownloaderView     mResDownloaderView;

    // --------------------------------------------------------------------------
    private void initGame()
    {
        // Any nonzero result leaves the activity with no content view, so only the network dialog
        // is shown.
        if (CheckNetState() == 0)
        {
            // 屏幕常亮
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            mResDownloaderView = new GTResDownloaderView(this);
            // setHandler also starts the unpacking thread, so the completion message always has a
            // receiver before any work begins.
            mResDownloaderView.setHandler(new DownloadCompleteHandler(this));
            setContentView(mResDownloaderView);
        }
    }

    // --------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        initGame();
    }

    /**
     * 检测网络状态
     *
     * @return 网络状态，0表示正常，-1表示没有网络
     */
    private int CheckNetState()
    {
        int netState = 0;
        if (!GTNativeInterface.isNetworkAvailable(GTResDownloaderActivity.this))
        {
            new AlertDialog.Builder(this)
                    .setTitle("海贼传奇").setIcon(R.drawable.icon)
                    .setMessage("网络状态不可用，请设置网络连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            GTResDownloaderActivity.this.startActivity(i); // 如果用户点击确定按钮就进入设置界面
                            // The process ends right after settings opens, so the next launch
                            // repeats the network check from the start.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
            netState = -1;
        }
        return netState;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key press is consumed, so back cannot leave the screen while unpacking runs.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Key releases are consumed as well, matching onKeyDown.
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving before unpacking finishes kills the process so a half-written copy is redone on
        // the next start; with no network there is no view and nothing to stop.
        if (mResDownloaderView != null && !mResDownloaderView.isCompleted())
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
