/*
 * Unpacks game resources from the installed APK to external storage on a worker thread, while
 * drawing a background with a status line. setHandler both stores the completion handler and
 * starts the thread, which checks a version marker file and, if it does not match, deletes the old
 * res folder, copies every APK entry under assets/com.zaltarix.guaji.uc to storage, then writes
 * the marker. The thread then sets mCompleted and sends message 0 to the handler. The worker
 * updates the progress fields, mCompleted and mCurrFile, which the owning activity and onDraw read
 * from the main thread.
 */
package com.crystal.geart3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.zaltarix.guaji.GameGlobalVar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GTResDownloaderView extends ImageView
{
    /**
     * Holds a name, byte size and MD5 digest for one file; size starts at 0 until a caller fills
     * it.
     */
    public static class FileInfo
    {
        public String name;
        public int    size;
        public byte[] md5;
        FileInfo(String name)
        {
            this.name = name;
            this.size = 0;
        }
    }

    private final Context mContext;
    private final int     mWidth;
    private final int     mHeight;
    private final Bitmap  mBitmap;
    /**
     * Progress on a scale where FULL_SIZE means done, written by the copy loop and set to
     * FULL_SIZE when the thread ends.
     */
    private long          mDownloadedSize;
    /**
     * Path of the entry being unpacked; the worker sets it before each copy.
     */
    private String        mCurrFile        = "";
    private Handler       mHandler;
    private Thread        mThread;
    /**
     * Set only at the end of the worker thread; the activity's onPause reads it to decide whether
     * to end the process.
     */
    private boolean       mCompleted;
    private Bitmap        mBG;
    /**
     * Fixed scale for progress, 2 to the power 30, so progress is a fraction of this value rather
     * than of the real byte count.
     */
    private final long    FULL_SIZE        = 1073741824L;

    // --------------------------------------------------------------------------
    public GTResDownloaderView(Context context)
    {
        super(context);
        mContext = context;

        Log.e("LEO", "AAAAA=" + mContext.getPackageName());

        mDownloadedSize = 0;
        mCompleted = false;
        // The view is sized to the whole display, which requires the context to be an Activity;
        // the cast fails for any other context.
        mWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        mHeight = ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        setImageBitmap(mBitmap);

        try
        {
            // A failed asset open is swallowed here, so mBG stays null.
            mBG = new BitmapDrawable(mContext.getResources(),
                    mContext.getAssets().open("bg.jpg")).getBitmap();
        }
        catch (IOException e)
        {

        }
    }

    // --------------------------------------------------------------------------
    public void setHandler(Handler h)
    {
        mHandler = h;
        // The thread starts as soon as the handler is set, so setHandler must be called exactly
        // once per view, with a handler that can receive message 0.
        mThread = new Thread(new Runnable()
        {
            long   mSize   = 0;
            String mSdcard = Environment.getExternalStorageDirectory().getPath();

            // Returns true only if the marker file exists and its first whitespace-separated token
            // equals the string createResVersionFile writes. A missing or empty file gives false,
            // so resources are copied again.
            private boolean verifyVersion()
            {
                File res_version_file = new File(this.mSdcard + File.separator
                        + "com.zaltarix.guaji.uc" + File.separator
                        + "res_version.txt");
                if (res_version_file.exists() && res_version_file.isFile())
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(res_version_file);
                        Scanner s = new Scanner(fis);
                        String code = s.hasNext() ? s.next() : "";
                        s.close();
                        if (code.compareTo("00000081") == 0)
                        {
                            return true;
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }

                return false;
            }

            // Overwrites the marker with the expected version string. It runs only after a full
            // copy, so a copy cut short by a killed process leaves no matching marker and is
            // redone on the next start. A write failure is only logged, which also forces a new
            // copy next time.
            private void createResVersionFile()
            {
                PrintStream ps;
                try
                {
                    ps = new PrintStream(
                            new FileOutputStream(this.mSdcard + File.separator
                                    + "com.zaltarix.guaji.uc" + File.separator
                                    + "res_version.txt"));
                    ps.print("00000081");
                    ps.close();
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            // 删除文件
            private boolean deleteFile(String sPath)
            {
                boolean flag = false;
                File file = new File(sPath);
                // 路径为文件且不为空则进行删除
                if (file.isFile() && file.exists())
                {
                    flag = file.delete();
                }
                return flag;
            }

            // 删除文件夹及其所包含的文件
            private boolean deleteDirectory(String sPath)
            {
                // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
                if (!sPath.endsWith(File.separator))
                {
                    sPath = sPath + File.separator;
                }
                File dirFile = new File(sPath);
                // 如果dir对应的文件不存在，或者不是一个目录，则退出
                if (!dirFile.exists() || !dirFile.isDirectory())
                {
                    return false;
                }
                boolean flag = true;
                // 删除文件夹下的所有文件(包括子目录)
                File[] files = dirFile.listFiles();
                for (int i = 0; i < files.length; i++)
                {
                    // 删除子文件
                    if (files[i].isFile())
                    {
                        flag = deleteFile(files[i].getAbsolutePath());
                        if (!flag)
                        {
                            Log.e("e",
                                    "deleteFile Failed!"
                                            + files[i].getAbsolutePath());
                            break;
                        }
                    }
                    // 删除子目录
                    else
                    {
                        flag = deleteDirectory(files[i].getAbsolutePath());
                        if (!flag)
                        {
                            Log.e("e",
                                    "deleteDir Failed!"
                                            + files[i].getAbsolutePath());
                            break;
                        }
                    }
                }
                if (!flag)
                    return false;
                // 删除当前目录
                if (dirFile.delete())
                {
                    return true;
                }
                else
                {
                    Log.e("e", "deleteLocalDir Failed!" + sPath);
                    return false;
                }
            }

            // Streams matching APK entries straight to storage in 8 KB chunks, counting bytes into
            // mSize for progress. Directory entries are skipped, because each file's parent
            // folders are created on demand.
            private void copyFilesFromAssetsToSDCard()
            {
                ApplicationInfo appInfo = mContext.getApplicationInfo();
                try
                {
                    String deleteDir = this.mSdcard + File.separator
                            + "com.zaltarix.guaji.uc" + File.separator
                            + "res";
                    Log.e("epc", deleteDir);
                    // The result is ignored, so a missing or partly undeletable res folder does
                    // not stop the copy; copied files overwrite what is left.
                    this.deleteDirectory(deleteDir);
                    // The APK itself is a zip, so its assets are read as entries named under the
                    // assets/ prefix.
                    ZipFile zf = new ZipFile(appInfo.sourceDir);
                    Enumeration<?> zem = zf.entries();
                    final int bufferSize = 8192;
                    byte[] buffer = new byte[bufferSize];
                    while (zem.hasMoreElements())
                    {
                        ZipEntry ze = (ZipEntry) zem.nextElement();
                        String entryName = ze.getName();
                        if (entryName.startsWith("assets" + File.separator
                                + "com.zaltarix.guaji.uc"))
                        {
                            BufferedInputStream bis = new BufferedInputStream(
                                    zf.getInputStream(ze));
                            // Stripping "assets" maps e.g. assets/com.zaltarix.guaji.uc/res/a.png
                            // to <sdcard>/com.zaltarix.guaji.uc/res/a.png.
                            String outName = this.mSdcard
                                    + entryName.substring("assets".length());
                            mCurrFile = outName;

                            if (!ze.isDirectory())
                            {
                                String dirName = outName.substring(0,
                                        outName.lastIndexOf(File.separator));
                                File dir = new File(dirName);
                                if (!dir.exists())
                                {
                                    // mkdirs creates every missing parent level, so deep entries
                                    // need no separate directory entries.
                                    dir.mkdirs();
                                }
                                BufferedOutputStream bos = new BufferedOutputStream(
                                        new FileOutputStream(outName));
                                int len;
                                while (true)
                                {
                                    len = bis.read(buffer);
                                    if (len == -1)
                                    {
                                        break;
                                    }
                                    mSize += len;
                                    // scale copied bytes to FULL_SIZE against the known total resource size
                                    mDownloadedSize = (FULL_SIZE * mSize) / GameGlobalVar.mTotalSize;

                                    // postInvalidate is used because this runs off the UI thread;
                                    // it queues a redraw on the main thread.
                                    postInvalidate();
                                    bos.write(buffer, 0, len);
                                }
                                bis.close();
                                bos.close();
                            }
                        }
                    }
                    zf.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    Log.e("epc", "io error");
                    // Any read or write error ends the process before the marker is written or the
                    // completion message is sent, so the next launch starts the copy over.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @Override
            public void run()
            {
                // Only the version check and copy run when the marker is stale; a matching marker
                // skips straight to completion.
                mCurrFile = "com.zaltarix.guaji.uc";
                if (!verifyVersion())
                {
                    copyFilesFromAssetsToSDCard();
                    createResVersionFile();
                }
                mDownloadedSize = FULL_SIZE;
                mCompleted = true;
                // Sent after mCompleted is set, so the activity has left onPause's kill condition
                // by the time it finishes itself.
                mHandler.sendEmptyMessage(0);
            }
        });
        mThread.start();
    }

    // --------------------------------------------------------------------------
    public boolean isCompleted()
    {
        return mCompleted;
    }

    // --------------------------------------------------------------------------
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        float zoomX, zoomY;

        super.onDraw(canvas);
        // Zoom factors compare the screen to the background image, so text scales with the
        // background's height. Example: a 480 px tall image on a 960 px screen gives zoomY 2.
        zoomX = (float) mWidth / (float) mBG.getWidth();
        zoomY = (float) mHeight / (float) mBG.getHeight();

        canvas.drawBitmap(mBG, 0, 0, null);
        // The second draw stretches the whole background over the full view, covering the unscaled
        // copy drawn just before it.
        canvas.drawBitmap(mBG, new Rect(0, 0, mBG.getWidth(), mBG.getHeight()),
                new RectF(0, 0, mWidth, mHeight), null);

        Paint p = new Paint();
        p.setTextSize(30 * zoomY);
        p.setARGB(255, 255, 0, 0);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.DEFAULT);
        // The baseline sits one text height above the bottom edge, at x 0. Example: with zoomY 2
        // the text is 60 px tall and its baseline is 60 px above the bottom.
        canvas.drawText("正在解压资源...(仅需几秒!马上呈现!)", 0, mHeight - (30 * zoomY), p);
    }

}
