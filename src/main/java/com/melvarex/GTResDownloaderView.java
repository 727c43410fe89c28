/*
 * Draws a full-screen progress screen with a stretched background, a logo and stage-specific
 * content. Depending on the stage id, that content is an animated six-frame icon with a hint line,
 * a scaled progress bar with percentage text, or rotating question-and-answer text. The stage,
 * byte counts and resource counts live in static fields, so a setter called on any instance
 * changes what every instance draws. Only setDownloadSize asks for a redraw; the other setters
 * take effect at the next onDraw. Layout numbers are in background-bitmap pixels and are
 * multiplied by the screen-to-background ratio.
 */
package com.melvarex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class GTResDownloaderView extends ImageView {
	private final static String TAG = "GTResDownloaderView";
	/**
	 * Multiplied by 6, gives the wrap point of m_nCurLoadIndex in onDraw, that is 1200.
	 */
	private final int m_nSwitchLength = 200;
	private static final int X_LOCATION = 248;
	private static final int Y_LOCATION = 600;
	private static final int TEXT_X_LOCATION = 380;
	private static final int TEXT_Y_LOCATION = 585;
	private static final int CIRCLE_X_LOCATION = 550;
	private static final int CIRCLE_Y_LOCATION = 350;
	private static final int TEXT_SIZE = 30;
	/**
	 * Starts at 1 so the divisions in onDraw have a nonzero divisor before setTotalSize is called.
	 */
	private static long mTotalSize = 1;
	/**
	 * Public and static: written by setDownloadSize and reset to 0 by each constructor.
	 */
	public static long mDownloadedSize;
	private static int mResCount = 0;
	private static int mCurNum;
	/**
	 * -1 matches no stage case, so onDraw then draws only the background and logo;
	 * onDetachedFromWindow returns it to -1.
	 */
	private static int mProcessId = -1;
	/**
	 * Maps stage id to hint text; each constructor fills it again under the HINT_ keys.
	 */
	private static final HashMap<Integer, String> mHintInfoMap = new HashMap<Integer, String>();
	/**
	 * Screen-sized blank bitmap that the constructor sets as the ImageView content.
	 */
	private final Bitmap mBitmap;
	private final Context mContext;
	private final int mHeight;
	private final int mWidth;
	private Bitmap mBG;
	private Bitmap mBar;
	private Bitmap mBarBG;
	private Bitmap mLogo;

	private SoftReference<BitmapDrawable>[] mLoadingDrawable;

	double counter = 0.01;
	double checkCounter = 0.01;
	int loadingFrame = 0;
	/**
	 * One-element array holding a second copy of the background, which onDraw draws stretched.
	 */
	private Bitmap[] mLoadingBmp;
	int m_nCurLoadIndex = 0;
	/**
	 * Six animation frames from loading1.png to loading6.png, indexed by loadingFrame.
	 */
	private BitmapDrawable[] mDrawable;
	/**
	 * Stage ids passed to setProcessId; they select the switch case in onDraw and the hint text.
	 */
	public final static int HINT_VERSION_CHECK = 0;
	public final static int HINT_DOWNLOADING = 1;
	public final static int HINT_UPDATE_RES = 2;
	public final static int HINT_UPDATE_DONE = 3;

	/**
	 * Questions and answers alternate: each even index holds a question and the next odd index its
	 * answer, and they are shown in pairs during HINT_UPDATE_RES.
	 */
	public final static String arrayProblem[] = {
		"神之战客服电话是？","4000-000-000","神之战客服解答群是？","123456789",
		"神之战2.3版本增加哪些功能？","跨服大战 、离婚系统、邮件系统等。",
		"神之战手机配置要求？","andoid2.3 CPU800MHZ  RAM空间512M SDK容量300M 分辨率480X800",
		"游戏一共可以创建几个角色？","每个帐号每个服可以创建4个角色，包括幻影、射手和骑士。",
		"神之战的官方论坛是什么？","bbs.forum.example",
		"如何添加好友？","点击你需要添加的好友，这时会弹出选择页面PK，查询装备，私聊及添加好友按钮。",
		"神灵有什么用处？","可以通过神灵系统结丹来提升主角的属性。",
		"悬赏能获得什么？ ","悬赏主要能获取伙伴的经验和铜币。",
		"如何在游戏中获得钻石？","打通副本后一定概率获取10钻石，最多可获取25钻石。",
		"伙伴们都拥有什么特技？ ","各个伙伴不同，比如：眩晕，沉睡，降低气势，增加暴击率，格挡率等。 ",
		"阵营战什么时候进行？","下午14:00-14:30 晚上20:00-20:30","BOSS战什么时候开始？","早上11:00-12:00 晚上22:00-23:00",
		"做完一系列主线任务后，确无法升级怎么办？","做完所有支线任务后，可以挂机副本，来提升经验值，升级。",
		"神之战如何获得VIP，VIP有什么好处?","充值可以得到VIP，随着等级的提高可以获得很多VIP特权。",
		"神之战如何才能招到好伙伴？","声望越高，越能招到好伙伴，努力积攒声望吧。",
		"如果我充值不到账怎么办？","建议大额充值使用支付宝或银联，充值卡容易输入号码错误。",
		"如何避免使用充值卡充值不到账？","充值成功一次后，最好退出充值界面，再进行下一次的充值。",
		"登陆提示“请使用正确的版本登陆”是什么情况？","版本过期了哦，请记住登陆账号和密码，卸载游戏，重新安装最新的安装包。",
		"提示“网络超时”如何处理？","检查手机能否正常上网，如wifi、3G信号和手机存储卡是否已满。",
		"星云社区下载的游戏账号密码丢失怎么办？","提供角色名和相关信息给到客服，客服会帮您找回账号或修改密码？",
		"不是星云社区下载的游戏账号密码丢失怎么办？","其他合作的平台账号，请联系我们客服提供给您的其他平台的站点合作客服。",
		"安装完成后，出现黑屏怎么办？","安装完成后，第一次进入之前，有一小段的黑暗，不是游戏出现问题了，等下就好。",
		"如果下载完后，屏幕全黑了，这是什么情况？","稍微等一下哦，黑暗即将过去，光明即将来临，黎明前的黑暗。",
		"1元钱一瓶汽水，喝完后两个空瓶换一瓶汽水，问：你有20元钱，最多可以喝到几瓶汽水？",
		"欢迎灌水论坛:http://bbs.forum.example"
	};

	/**
	 * Name, byte size and MD5 bytes of one file; the constructor sets size to 0 and leaves md5
	 * null.
	 */
	public static class FileInfo {
		FileInfo(String _name) {
			name = _name;
			size = 0;
		}

		public String name;
		public int size;
		public byte[] md5;
	}

	public GTResDownloaderView(Context context) {
		super(context);
		mContext = context;

		Log.e("GTResDownloaderView", "AAAAA="+mContext.getPackageName());
		// Resets the static byte count so a new view starts at 0% even if an earlier view ran.
		mDownloadedSize = 0;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		mHeight = displayMetrics.heightPixels;
		mWidth = displayMetrics.widthPixels;

		// A screen-sized bitmap gives the ImageView a full-screen drawable, so super.onDraw covers
		// the whole view before the custom drawing.
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		this.setImageBitmap(mBitmap);

		// An IOException is only printed, leaving the bitmap that failed and any later ones in
		// this block null.
		try {
			mBG = new BitmapDrawable(mContext.getResources(), mContext
					.getAssets().open("bg.jpg")).getBitmap();
			mBar = new BitmapDrawable(mContext.getResources(), mContext
					.getAssets().open("progress.png")).getBitmap();
			mBarBG = new BitmapDrawable(mContext.getResources(), mContext
					.getAssets().open("progressBg.png")).getBitmap();
			mLogo = new BitmapDrawable(mContext.getResources(), mContext
					.getAssets().open("logo.png")).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}

		initDrawable();
		mHintInfoMap.put(HINT_VERSION_CHECK, "让我看看'亲'的版本是不是最新的吧!");
		mHintInfoMap.put(HINT_DOWNLOADING, "正在下载啦,亲可以先去上个厕所哦!");
		mHintInfoMap.put(HINT_UPDATE_RES, "亲，资源下载完啦，正在解压哦，虽然时间久了点，但音乐很好听！");
		mHintInfoMap.put(HINT_UPDATE_DONE, "马上会有点小黑屏,那是开启<神之战>前的黑暗...请不要离开哦!");
		mCurNum = 1;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// draw background
		float scaleWidth = ((float) mWidth) / mBG.getWidth();
		float scaleHeight = ((float) mHeight) / mBG.getHeight();

		int loadBmpIndex = 0;

		Bitmap loadBmp = mLoadingBmp[loadBmpIndex];
		// The source rectangle is the whole bitmap and the target the whole view, so the image
		// stretches without keeping its aspect ratio.
		canvas.drawBitmap(loadBmp, new Rect(0, 0, loadBmp.getWidth(),
				loadBmp.getHeight()), new RectF(0, 0, mWidth, mHeight), null);

			// draw logo
			canvas.drawBitmap(mLogo, new Rect(0, 0, mLogo.getWidth(),
							mLogo.getHeight()), 
							new RectF(50, 50, 50 + mLogo.getWidth(), 50 + mLogo.getHeight()),
					null);

		// Advances a frame counter that wraps to 0 at m_nSwitchLength * 6.
		m_nCurLoadIndex++;
		if (m_nCurLoadIndex >= m_nSwitchLength * 6)
			m_nCurLoadIndex = 0;
		// draw progress bar
		float barWidth = 0;
		// The bar fill is full width once done, proportional while downloading and 0 otherwise;
		// e.g. a 400-pixel bar with 250 of 1000 bytes gives 400*250/1000 = 100.
		if (mProcessId == HINT_UPDATE_DONE)
			barWidth = mBar.getWidth();
		else if (mProcessId == HINT_DOWNLOADING) {
			barWidth = (float) (mBar.getWidth() * mDownloadedSize) / mTotalSize;
		}

		float barHight = mBar.getHeight();
		// Clamps the fill when the downloaded count exceeds the total.
		if (barWidth > mBar.getWidth()) {
			barWidth = mBar.getWidth();
		}

		Paint p = new Paint();
		p.setTypeface(Typeface.create("宋体", Typeface.BOLD));
		// Text height follows the vertical scale, e.g. 30 at scale 2 gives 60 pixels.
		p.setTextSize(TEXT_SIZE * scaleHeight);
		p.setARGB(255, 255, 255, 0);// set the text yellow color

		p.setFakeBoldText(true);
		p.setAntiAlias(true);
		switch (mProcessId) {
		case HINT_VERSION_CHECK:
			// loadingFrame cycles 0 to 5, so each frame shows the next of six icons.
			Bitmap iconBmp = mDrawable[loadingFrame % 6].getBitmap();
			// Centers the icon on the background's center, then scales the position to the screen.
			canvas.drawBitmap(iconBmp, new Rect(0, 0, iconBmp.getWidth(),
							iconBmp.getHeight()),
							new RectF(scaleWidth
									* ((mBG.getWidth() - iconBmp.getWidth()) / 2),
									scaleWidth
									* ((mBG.getHeight() - iconBmp.getHeight()) / 2),
									scaleWidth
									* ((mBG.getWidth() + iconBmp
											.getWidth()) / 2),
											scaleWidth
											* ((mBG.getHeight() + iconBmp
													.getHeight()) / 2)),
													null);
			// The horizontal start is half the leftover width, which centers the measured text.
			canvas.drawText(mHintInfoMap.get(mProcessId),
					(mWidth - p.measureText(mHintInfoMap.get(mProcessId))) / 2,
					TEXT_Y_LOCATION * scaleHeight, p);
			loadingFrame++;
			if (loadingFrame >= 6) {
				loadingFrame = 0;
			}
			break;
		case HINT_DOWNLOADING:
			Log.e("GTResDownloaderView", "HINT_DOWNLOADING");
			// draw progress bar background
			canvas.drawBitmap(mBarBG, new Rect(0, 0, mBarBG.getWidth(), mBarBG
					.getHeight()), new RectF(
							scaleWidth
							* ((mBG.getWidth() - mBarBG.getWidth()) / 2 + 32),
							scaleHeight * (Y_LOCATION + 2), scaleWidth
									* ((mBG.getWidth() + mBarBG.getWidth()) / 2 + 32),
									scaleHeight * (Y_LOCATION + mBarBG.getHeight())), null);
			
			// The fill starts 41 background pixels right of the frame's unshifted left edge and 14
			// below Y_LOCATION, while the frame itself is shifted 32 right. Only the first
			// barWidth columns of the bar bitmap are copied, so the fill grows from the left.
			int barLeft = 41;
			canvas.drawBitmap(mBar, new Rect(0, 0, (int) barWidth, (int) barHight),
							new RectF(
									scaleWidth
									* ((mBG.getWidth() - mBarBG.getWidth()) / 2 + barLeft),
									scaleHeight * (Y_LOCATION + 14),
									scaleWidth
									* ((mBG.getWidth() - mBarBG.getWidth()) / 2 + barLeft + barWidth),
									scaleHeight * (Y_LOCATION + 14 + barHight)), null);
			
			// The percent uses integer division of bytes, e.g. 250 of 1000 gives 25, followed by
			// the downloaded size formatted by FormetFileSize.
			String hint = "正在下载第" + mCurNum + "个资源:"
					+ (mDownloadedSize * 100) / (mTotalSize) + "%..."
					+ FormetFileSize(mDownloadedSize)+ "  共 " + mResCount
					+ "个资源";
			canvas.drawText(hint,
					(mWidth - p.measureText(hint)) / 2,
					(Y_LOCATION - 5) * scaleHeight, p);
			break;
		case HINT_UPDATE_RES:
			iconBmp = mDrawable[loadingFrame % 6].getBitmap();
			canvas.drawBitmap(iconBmp, new Rect(0, 0, iconBmp.getWidth(),
							iconBmp.getHeight()),
							new RectF(scaleWidth
									* ((mBG.getWidth() - iconBmp.getWidth()) / 2),
									scaleWidth
									* ((mBG.getHeight() - iconBmp.getHeight()) / 2),
									scaleWidth
									* ((mBG.getWidth() + iconBmp
											.getWidth()) / 2),
											scaleWidth
											* ((mBG.getHeight() + iconBmp
													.getHeight()) / 2)),
													null);
			// Counts frames spent in this stage; the first 70 frames show the hint, and later ones
			// show question-and-answer pairs.
			m_probIndex++;
			if(m_probIndex<=70){
				canvas.drawText(mHintInfoMap.get(mProcessId),
						(mWidth - p.measureText(mHintInfoMap.get(mProcessId))) / 2,
						TEXT_Y_LOCATION * scaleHeight, p);
			}else{
				// cycle through the question/answer pairs
				int arrayNum = arrayProblem.length;
				// Every 50th frame moves to the next pair, stopping once tkIndex reaches length-2.
				// With tkIndex clamped to 1 at first, frame 100 gives 3 and frame 150 gives 5.
				if(m_probIndex%50==0){
					if(tkIndex<arrayNum-2){
						tkIndex+=2;
					}
				}
				// tkIndex points at an answer and tkIndex-1 at its question, so it must stay at
				// least 1 and at most length-1, the last answer.
				if(tkIndex<1){
					tkIndex=1;
				}
				if(tkIndex>=arrayNum-1){
					tkIndex=arrayNum-1;
				}
				// The question goes on the text line and the answer 55 background pixels lower,
				// both starting at one twentieth of the background width.
				canvas.drawText(arrayProblem[tkIndex-1],
						(int)(mBG.getWidth()/20 * scaleWidth),
						TEXT_Y_LOCATION * scaleHeight, p);
				canvas.drawText(arrayProblem[tkIndex],
						(int)(mBG.getWidth()/20 * scaleWidth),
						(TEXT_Y_LOCATION+55) * scaleHeight, p);
			}
			loadingFrame++;
			if (loadingFrame >= 6) {
				loadingFrame = 0;
			}
			break;
		case HINT_UPDATE_DONE:
			canvas.drawText(mHintInfoMap.get(mProcessId),
					(mWidth - p.measureText(mHintInfoMap.get(mProcessId))) / 2,
					TEXT_Y_LOCATION * scaleHeight, p);
			break;
		}
	}

	/**
	 * Frame count for HINT_UPDATE_RES and the current answer index into arrayProblem; both belong
	 * to the instance, unlike the static progress fields.
	 */
	int m_probIndex = 0;
	int tkIndex = 0;
	
	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		// Frees the pixel memory of bitmaps this view loaded; resetting mProcessId afterwards
		// means a later onDraw draws no stage content.
		if (!mBitmap.isRecycled())
			mBitmap.recycle();
		if (!mBG.isRecycled())
			mBG.recycle();
		if (!mBar.isRecycled())
			mBar.recycle();
		if (!mBarBG.isRecycled())
			mBarBG.recycle();
		// The bound matches the one-element mLoadingBmp array.
		for (int i = 0; i < 1; i++) {
			Bitmap bitmap = mLoadingBmp[i];
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
		mProcessId = -1;
	}

	public void setDownloadSize(long currentSize) {
		mDownloadedSize = currentSize;
		// postInvalidate queues a redraw on the UI thread, so this can be called from a background
		// thread.
		this.postInvalidate();
	}

	/**
	 * Static, so it can be set before any view exists, and all instances share the value.
	 */
	public static void setTotalSize(long totalSize) {
		mTotalSize = totalSize;
		Log.i(TAG, "setTotalSize() = " + mTotalSize);
	}

	public void setResCount(int resCount) {
		mResCount = resCount;
	}

	public void setCurNum(int curNum) {
		mCurNum = curNum;
	}

	/**
	 * Takes one of the HINT_ values; no redraw is requested here.
	 */
	public void setProcessId(int processId) {
		mProcessId = processId;
	}

	public void setUnzippedSize(int unzippedSize) {
	}

	// format the size of the file to the string
	public String FormetFileSize(long fileS) {// converter FileSize to K, M ect.
		// Divides by powers of 1024 and picks the largest of B, K, M or G that keeps the value at
		// least 1; e.g. 1536 gives 1.50K, and the pattern always shows two decimals.
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

	/**
	 * Opens bg.jpg a second time as its own bitmap, separate from mBG, so each can be recycled on
	 * its own. Also loads the six loading frames (loading1.png to loading6.png) that onDraw cycles
	 * through while checking and unzipping.
	 */
	private void initDrawable() {
		mLoadingBmp = new Bitmap[1];
		mDrawable = new BitmapDrawable[6];
		
		try {
			mLoadingBmp[0] = new BitmapDrawable(mContext.getResources(), mContext
					.getAssets().open("bg.jpg")).getBitmap();
			for (int i = 0; i < mDrawable.length; i++)
				mDrawable[i] = new BitmapDrawable(mContext.getResources(), mContext
						.getAssets().open("loading" + (i + 1) + ".png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
