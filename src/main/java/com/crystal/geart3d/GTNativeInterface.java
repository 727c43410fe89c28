/*
 * Bridges a native game library, loaded by the static initializer, to Android services. Native
 * methods are declared for the engine to drive, and public Java methods render text into ARGB
 * pixel arrays, convert string encodings, play music and WAV effects, report device and app
 * details, and read or set the clipboard. UI work is not done here: most requests become Messages,
 * with the MESSAGE ordinal as "what", posted to the GTActivityHandler set by setHandler, so that
 * call must come first. A few queries post a message and then block on the handler's lock until it
 * notifies, and read the answer from its shared Bundle. Several methods cast mContext to Activity
 * or game activity subclasses.
 */
package com.crystal.geart3d;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import com.crystal.geart3d.GTActivityHandler.MESSAGE;
import com.zaltarix.guaji.GameActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

public class GTNativeInterface {

	/**
	 * Used for system services and package info, and cast to Activity, GameActivity or GTActivity
	 * by InstallAPK, chongZhi, tongji and getNewVersion, so those methods need a context of that
	 * kind.
	 */
	private final Context mContext;
	/**
	 * Stays null until setHandler runs; every message-posting method and askAndWait dereferences
	 * it.
	 */
	private GTActivityHandler mHandler;

	/**
	 * Overwritten by each ShowInputWindow call with the value it receives; nativeInputCallback
	 * takes a parameter of the same name.
	 */
	public int m_nPointJniEditText = 0;
	/**
	 * Payload carried in msg.obj for the two web view create messages. CreateWebView sets type to
	 * 0 and leaves serverNum at its default 0; CreateNotifyWebView fills every field except url.
	 */
	public class WebViewData
	{
		String url;
		int x, y, width, height,type, serverNum;
	};
	
	/**
	 * Payload carried in msg.obj for MESSAGE_SHOW_INPUTWINDOW, built by ShowInputWindow.
	 */
	public class InputData
	{
		String strInit;
		int nLength;
		boolean bMulLine;
	};
	
	/**
	 * Fetched lazily on the first SetCopyContent call and reused after that.
	 */
	ClipboardManager clipboard;

	/**
	 * Must run before any method that posts a message or calls askAndWait.
	 */
	public void setHandler(GTActivityHandler handler) {
		mHandler = handler;
	}

	public GTNativeInterface(Context context) {
		mContext = context;
	}

	/**
	 * JNI 函数库
	 */
	public native int nativeInit(int surfaceWidth, int surfaceHeight,
			String appDir);

	/**
	 * These native methods bind to the library loaded by the static initializer at the end of the
	 * class, which runs before any of them can be called.
	 */
	public native int nativeDraw();

	public native int nativeDeinit();

	public native int nativePause();

	public native int nativeResume();

	public native int nativeUpdate();

	public native int nativeOnEvent(byte[] data);

	public native int nativesetDownloadStatus(int status, int total,
			int downloadsize);

	public native int nativeNdNoUpdate();

	public native int nativesendrokeevent();
	
	public native int nativeGetCopycontent(String strContent);
	
	public native int nativeInputCallback(String strInput, boolean bMulLine, int nPointJniEditText);
	public native int nativeLoginCallback(String uin,String accesstoken);
	public native int nativeLogoutFromUserCent();
	public native int nativePayCallback(String payData, int flag);
	public native int nativeLogOutCallback();
	public native int nativeSetVersionCodeCallback(String cur, String stable);
	public native int nativeUpdateNoticeCallback(int haveNotice);
	
	// 以下代码是GEFontManager
	HashMap<String, Typeface> m_fonts;

	// 创建自定义字体
	public void GEFontManagerCreateMyFont(String szFileFullName) {
		// The font file is deleted as soon as the typeface is built from it. The full path is the
		// map key, and the first typeface stored for a key is kept while later ones are dropped.
		// m_fonts is created on the first create call, so GEFontManagerCreateFontItem relies on
		// one of the two create methods having run.
		File file = new File(szFileFullName);
		Typeface tf = Typeface.createFromFile(file);
		file.delete();
		if (m_fonts == null)
			m_fonts = new HashMap<String, Typeface>();
		if (!m_fonts.containsKey(szFileFullName))
			m_fonts.put(szFileFullName, tf);
	}

	// 创建系统字体
	public void GEFontManagerCreateSystemFont(String szFontName) {
		// The family name is both the lookup for Typeface.create and the map key, so
		// GEFontManagerCreateFontItem must pass the same name.
		Typeface tf = Typeface.create(szFontName, Typeface.NORMAL);
		if (m_fonts == null)
			m_fonts = new HashMap<String, Typeface>();
		if (!m_fonts.containsKey(szFontName))
			m_fonts.put(szFontName, tf);
	}

	// 创建字体文字位图
	public int[] GEFontManagerCreateFontItem(String szFontName, String szString,
			int nFontSize, int nFlag, int[] pRect) {
		// Removing every carriage return lets "\r\n" split exactly like "\n".
		szString = szString.replace("\r", "");

		// word wrap and alignment
		Vector<StringBuffer> vecsbs = new Vector<StringBuffer>();
		// Splits on explicit newlines into one buffer per line. "a\n\nb" gives "a", "" and "b". A
		// trailing newline adds no extra entry, because the loop stops once the remainder is
		// empty. An empty input still yields one empty buffer.
		do {
			int nPos = szString.indexOf('\n', 0);
			if (nPos < 0) {
				StringBuffer sb = new StringBuffer(szString);
				vecsbs.add(sb);
				break;
			} else {
				StringBuffer sb = new StringBuffer(
						szString.substring(0, nPos));
				vecsbs.add(sb);
				szString = szString.substring(nPos + 1, szString.length());
			}
		} while (!szString.equals(""));

		// 自动换行
		float fLayoutWidth = 0x10000;
		// Without DTFMT_WORDBREAK the layout width is 65536 pixels, which in practice means no
		// wrapping. With it, pRect[0] is read as the wrap width on entry, and the same slot is
		// overwritten with the measured width further down.
		if ((nFlag & DT_FORMAT.DTFMT_WORDBREAK) != 0)
			fLayoutWidth = pRect[0];
		// Text is drawn opaque white and anti-aliased, so each output pixel is white with alpha
		// coverage, or fully transparent where no ink lands.
		Paint p = new Paint();
		p.setTextSize(nFontSize);
		p.setARGB(255, 255, 255, 255);
		p.setAntiAlias(true);
		p.setTypeface(m_fonts.get(szFontName));
		for (int i = 0; i < vecsbs.size(); i++) {
			StringBuffer sb = vecsbs.get(i);
			float widths[] = new float[sb.length()];
			p.getTextWidths(sb.toString(), widths);
			float fLength = 0;
			int nRaiseLength = 0;
			for (int j = 0; j < sb.length(); j++) {
				// widths was measured before any insertion, and each inserted '\n' shifts later
				// characters one place right in sb, so subtracting nRaiseLength maps back to the
				// original index. For "abcd" with 30-pixel glyphs and a width of 100, j=3 reaches
				// 120, a break goes in before 'd', and at j=4 widths[3] starts the new line: the
				// result is "abc\nd".
				fLength += widths[j - nRaiseLength];
				// When the running width passes fLayoutWidth, a break is inserted before character
				// j and measuring restarts from zero, so the character that overflowed begins the
				// next line. A character wider than the layout on a line of its own stays there.
				if (fLength > fLayoutWidth && fLength > widths[j - nRaiseLength]) {
					sb.insert(j, '\n');
					nRaiseLength++;
					fLength = 0;
				}
			}
		}

		// 根据\n进行字符串的分割（\n换行符就是多行）
		Vector<String> vecsConverted = new Vector<String>();
		// Splits again, now on the wrap breaks as well, into the final drawn lines. Zero-length
		// pieces are dropped here, so a blank line from the input ("a\n\nb") takes no vertical
		// space in the output.
		for (int i = 0; i < vecsbs.size(); i++) {
			String szText = vecsbs.get(i).toString();
			int nPos;
			while (true) {
				nPos = szText.indexOf('\n', 0);
				if (nPos < 0) {
					if (szText.length() > 0)
						vecsConverted.add(szText);
					break;
				} else {
					vecsConverted.add(szText.substring(0, nPos));
					szText = szText.substring(nPos + 1, szText.length());
				}
			}
		}

		// calculate bounds
		int nLeft = 0x10000, nRight = -0x10000;
		// nLeft and nRight collect the smallest left and largest right ink edge over all lines,
		// which gives a shared horizontal extent.
		Vector<Rect> rects = new Vector<Rect>();
		for (int i = 0; i < vecsConverted.size(); i++) {
			String szText = vecsConverted.get(i);
			Rect r = new Rect();
			p.getTextBounds(szText, 0, szText.length(), r);
			// A line whose bounds are empty, such as one of only spaces, is widened to 1x1 so that
			// it still contributes a valid rectangle.
			if (r.width() < 1 || r.height() < 1) {
				r.right = r.left + 1;
				r.bottom = r.top + 1;
			}
			rects.add(r);
			if (r.left < nLeft)
				nLeft = r.left;
			if (r.right > nRight)
				nRight = r.right;
		}
		if (rects.size() > 0) {
			// Width is the shared ink span. Height is the first line's ascent above its baseline,
			// plus one font size per extra line, plus the last line's descent. For 3 lines at size
			// 20 with first top -15 and last bottom 5: 15 + 2*20 + 5 = 60.
			pRect[0] = nRight - nLeft;
			pRect[1] = Math.abs(rects.firstElement().top) + (vecsConverted.size() - 1) * nFontSize  + Math.abs(rects.lastElement().bottom);
		} else {
			// With no drawable lines the size is 0x0, so the pixel step below returns the
			// one-element array.
			pRect[0] = 0;
			pRect[1] = 0;
		}

		// generate pixels
		int[] pixels;
		// DTFMT_CALCRECT asks only for the measurement in pRect. In that case, or when the size is
		// zero, a one-element array is returned in place of pixels.
		if ((nFlag & DT_FORMAT.DTFMT_CALCRECT) == 0 && pRect[0] > 0
				&& pRect[1] > 0) {
			// An ARGB_8888 bitmap of exactly the measured size, cleared to transparent before
			// drawing.
			Bitmap bm = Bitmap.createBitmap(pRect[0], pRect[1],
					Bitmap.Config.ARGB_8888);
			bm.eraseColor(0);
			Canvas c = new Canvas(bm);
			// The first baseline sits at the first line's ascent so its ink touches the top row;
			// each later line drops by nFontSize, matching the height sum above.
			float y = Math.abs(rects.firstElement().top);
			for (int i = 0; i < vecsConverted.size(); i++) {
				// Left alignment shifts by -nLeft so the leftmost ink lands at x = 0. DTFMT_RIGHT
				// aligns right edges to the bitmap width. DTFMT_HCENTER centres each line's ink
				// width. DTFMT_RIGHT wins when both are set.
				float x = -nLeft;
				if ((nFlag & DT_FORMAT.DTFMT_RIGHT) != 0) {
					x = pRect[0] - rects.get(i).right;
				} else if ((nFlag & DT_FORMAT.DTFMT_HCENTER) != 0) {
					// Uses integer division. With a width of 100 and a line whose ink runs from 2
					// to 42 (40 wide): (100 - 40) / 2 - 2 = 28, so the ink lands on 30..70.
					x = (pRect[0] - (rects.get(i).right - rects.get(i).left)) / 2
							- rects.get(i).left;
				}
				c.drawText(vecsConverted.get(i), x, y, p);
				y += nFontSize;
			}
			// Row-major ARGB ints with a stride of pRect[0]; the caller needs the width and height
			// from pRect to interpret the array.
			pixels = new int[pRect[0] * pRect[1]];
			bm.getPixels(pixels, 0, pRect[0], 0, 0, pRect[0], pRect[1]);
		} else {
			pixels = new int[1];
		}
		return pixels;
	}

	// 从一种编码转换为另一种编码
	public byte[] GEStringStringConvert(byte[] pSource, int nEncode,int nDecode) {
		// Index 0, 1 and 2 select gb2312, utf-8 and utf-16. nEncode names the charset the source
		// bytes are read in, and nDecode the charset they are written out in. An index outside
		// 0..2 throws from Vector.get. Java's "utf-16" encoder writes a byte-order mark before the
		// text.
		Vector<String> vecEncodings = new Vector<String>();
		vecEncodings.add(0, "gb2312");
		vecEncodings.add(1, "utf-8");
		vecEncodings.add(2, "utf-16");
		byte[] pTarget = null;
		String szDecode = vecEncodings.get(nEncode);
		String szEncode = vecEncodings.get(nDecode);
		// If either charset is unsupported, the exception is printed and null is returned.
		try {
			String result = new String(pSource, szDecode);
			pTarget = result.getBytes(szEncode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return pTarget;
	}

	// 删除文件
	public void GEFileDeleteFile(String szFileName) {
		File file = new File(szFileName);
		// The boolean result of delete is ignored, so a missing file is silently passed over.
		file.delete();
	}

	// 以下代码是GEAudioManager
	MediaPlayer playerhelper;
	/**
	 * Holds the most recent player from GEAudioManagerMediaPlayerCreate. The effect helper pauses
	 * it, and GEAudioManagerMediaPlayerReleasehelper restarts it.
	 */
	MediaPlayer playermpbg;
	// MediaPlayer 当作音乐播放工具
	public MediaPlayer GEAudioManagerMediaPlayerCreate(String szFileName)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// Each call builds a new looping player and replaces playermpbg; the earlier player is not
		// released here.
		playermpbg = new MediaPlayer();
		playermpbg.setAudioStreamType(AudioManager.STREAM_MUSIC);
		playermpbg.setDataSource(szFileName);
		playermpbg.setLooping(true);
		// prepare() is synchronous, and the source file is deleted only after it returns.
		playermpbg.prepare();
		new File(szFileName).delete();
		return playermpbg;
	}

	// 当作音效播放工具
	private void PlayHelperByMediaPlayer(final String szFileName)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		Log.i("playerhelper create", "");
		playerhelper = new MediaPlayer();
		playerhelper.setDataSource(szFileName);
		playerhelper.prepare();
		// Background music is paused while the effect plays and resumed by
		// GEAudioManagerMediaPlayerReleasehelper.
		if (playermpbg != null)
		{
			playermpbg.pause();
		   
		}
		playerhelper.start();
	   
	}

	// 释放MediaPlayer
	public void GEAudioManagerMediaPlayerReleasehelper() {
		Log.i("playerhelper release", "");
		// playerhelper is released but left set; the music player is restarted whenever one is
		// held, whether or not a helper existed.
		if (playerhelper != null) {
			playerhelper.release();

		}
		if (playermpbg != null)
			playermpbg.start();
	}

	// 播放音乐
	public void GEAudioManagerMediaPlayerPlay(MediaPlayer pMediaPlayer) {
		// Only starts a player that is not already playing.
		if (!pMediaPlayer.isPlaying())
			pMediaPlayer.start();
	}

	public boolean GEAudioManagerMediaPlayerIsPlaying(MediaPlayer pMediaPlayer) {
		return pMediaPlayer.isPlaying();
	}

	public void GEAudioManagerMediaPlayerPause(MediaPlayer pMediaPlayer) {
		pMediaPlayer.pause();
	}

	public void GEAudioManagerMediaPlayerStop(MediaPlayer pMediaPlayer) {
		pMediaPlayer.stop();
	}

	public void GEAudioManagerMediaPlayerRelease(MediaPlayer pMediaPlayer) {
		pMediaPlayer.release();
		// Clears playermpbg whichever player was passed, so a later helper release no longer
		// restarts any music.
		playermpbg = null;
	}

	public AudioTrack GEAudioManagerAudioTrackCreate(byte[] pWAVEFileData,
			int[] pnFrameCount) {
		// get .WAVE file stream into buffer
		ByteBuffer byteBuffer = ByteBuffer.wrap(pWAVEFileData, 0, GTWavePCMHeader.headerSize);
		// get the wave header: RIFF
		byte[] ChunkID = new byte[4]; // read ChunkID char by char
		byteBuffer.get(ChunkID);
		// get the chunksize: the next hex numbers after RIFF
		int ChunkSize = Integer.reverseBytes(byteBuffer.getInt());
		byte[] Format = new byte[4];
		byteBuffer.get(Format);
		int Subchunk1ID = Integer.reverseBytes(byteBuffer.getInt());
		int Subchunk1Size = Integer.reverseBytes(byteBuffer.getInt());
		short AudioFormatTag = Short.reverseBytes(byteBuffer.getShort());
		short NumChannels = Short.reverseBytes(byteBuffer.getShort());
		int SampleRate = Integer.reverseBytes(byteBuffer.getInt());
		int ByteRate = Integer.reverseBytes(byteBuffer.getInt());
		short BlockAlign = Short.reverseBytes(byteBuffer.getShort());
		short BitsPerSample = Short.reverseBytes(byteBuffer.getShort());

		byte[] Subchunk2ID = new byte[4];
		byteBuffer.get(Subchunk2ID);
		int Subchunk2Size = Integer.reverseBytes(byteBuffer.getInt());

		int sampleRateInHz = SampleRate;
		int channelConfig;
		// Only one or two channels map to a valid configuration, and only 8- or 16-bit samples to
		// a valid encoding; anything else is passed to AudioTrack as invalid.
		if (NumChannels == 1) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else if (NumChannels == 2) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		} else {
			channelConfig = AudioFormat.CHANNEL_INVALID;
		}
		int audioFormat;
		if (BitsPerSample == 8) {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else if (BitsPerSample == 16) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			audioFormat = AudioFormat.ENCODING_INVALID;
		}
		// Frames are data bytes divided by bytes per frame. For 16-bit stereo (BlockAlign 4),
		// 176400 bytes gives 44100 frames. A BlockAlign of 0 throws ArithmeticException.
		int frameCount = Subchunk2Size / BlockAlign;
		pnFrameCount[0] = frameCount;
		// In static mode the buffer is sized to the whole payload and filled by the single write
		// below before any play call.
		int mode = AudioTrack.MODE_STATIC;
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRateInHz, channelConfig, audioFormat, Subchunk2Size, mode);
		// Copies the PCM payload, which starts right after the header, into the track.
		audioTrack.write(pWAVEFileData, GTWavePCMHeader.headerSize, Subchunk2Size);
		return audioTrack;
	}

	public void GEAudioManagerAudioTrackStop(AudioTrack pAudioTrack) {
		pAudioTrack.stop();
	}

	public void GEAudioManagerAudioTrackPlay(AudioTrack pAudioTrack) {
		pAudioTrack.play();
	}

	public void GEAudioManagerAudioTrackRelease(AudioTrack pAudioTrack) {
		pAudioTrack.release();
	}

	public int GEAudioManagerAudioTrackGetCurrentFrame(AudioTrack pAudioTrack) {
		// Returns the playback position in frames, on the same scale as the frame count reported
		// through pnFrameCount.
		return pAudioTrack.getPlaybackHeadPosition();
	}

	public int GEAudioManagerAudioTrackGetPlayState(AudioTrack pAudioTrack) {
		return pAudioTrack.getPlayState();
	}

	public void GEAudioManagerSetVolume(float fVolume) {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// fVolume is a fraction of the stream maximum, truncated: with a maximum of 15, 0.5 sets
		// 7. Flags of 0 show no system volume UI.
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// fVolume为最大音量的比例
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				(int) (maxVolume * fVolume), 0);
	}

	// 以下代码是PlatformAPI
	public void PlatformAPIOpenURL(String szURL) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
		// Targets the stock browser activity by class name; where that activity is absent, any
		// browser may open the link.
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		if (mContext.getPackageManager().resolveActivity(intent, 0) == null)
			intent.setComponent(null);
		mContext.startActivity(intent);
	}

	public String PlatformAPIGetDeviceName() {
		return android.os.Build.MODEL;
	}

	public String PlatformAPIGetSystemVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String PlatformAPIGetAppVersion() {
		// If the package lookup fails, the four-character string "null" is returned rather than a
		// null reference.
		String szAppVersion = "null";
		try {
			szAppVersion = mContext
					.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return szAppVersion;
	}

	public String PlatformAPIGetBundleID() {
		return mContext.getPackageName();
	}

	public String PlatformAPIGetWifiMacAddress() {
		WifiManager wifiMgr = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String szMAC = wifiInfo.getMacAddress();
		// Strips colons and upper-cases, so "a1:b2:c3:d4:e5:f6" becomes "A1B2C3D4E5F6".
		szMAC = szMAC.replace(":", "");
		szMAC = szMAC.toUpperCase();
		return szMAC;
	}

	// 以下代码是GT
	public void PlatformAPIPopAlertView(String[] strs) {
		// The posting methods share one pattern: obtain a message whose what is the MESSAGE
		// ordinal, attach a Bundle under fixed keys, and send it without waiting. The handler must
		// read the same key names.
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_POP_ALERT_VIEW
				.ordinal());
		Bundle data = new Bundle();
		data.putStringArray("strs", strs);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldCreate(int key, boolean multiLine) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_CREATE_ONLY.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putBoolean("multiLine", multiLine);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldSetRect(int key, float x, float y, float w, float h) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_RECT.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putFloat("x", x);
		data.putFloat("y", y);
		data.putFloat("w", w);
		data.putFloat("h", h);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public boolean GETextFieldCanCreate() {
		// Returns canBeWait's answer unchanged. Only when that answer is false does it also post
		// MESSAGE_TEXT_FIELD_CAN_CREATE.
		boolean bCan = mHandler.canBeWait();
		if (!bCan) {
			mHandler.sendEmptyMessage(MESSAGE.MESSAGE_TEXT_FIELD_CAN_CREATE
					.ordinal());
		}
		return bCan;
	}

	public void GETextFieldCreate(int key, int x, int y, int w, int h,
			int keyboard_type, int line_type, int alignment) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_CREATE.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putInt("x", x);
		data.putInt("y", y);
		data.putInt("w", w);
		data.putInt("h", h);
		data.putInt("keyboard_type", keyboard_type);
		data.putInt("line_type", line_type);
		data.putInt("alignment", alignment);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldRelease(int key) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_RELEASE.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldHide(int key, boolean hide) {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_HIDE
				.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putBoolean("hide", hide);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldEdit(int key, boolean edit) {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_EDIT
				.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putBoolean("edit", edit);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldSetTextColor(int key, int RGBA8) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_TEXT_COLOR
						.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putInt("RGBA8", RGBA8);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldSetBackgroundColor(int key, int RGBA8) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_BACKGROUND_COLOR
						.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putInt("RGBA8", RGBA8);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldSetFontSize(int key, int size) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_FONT_SIZE
						.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putInt("size", size);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldSetText(int key, String str) {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_TEXT
				.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putString("str", str);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GETextFieldSetPosition(int key, int x, int y) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_POSITION
						.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putInt("x", x);
		data.putInt("y", y);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public boolean GETextFieldIsEditing(int key) throws InterruptedException {
		askAndWait(MESSAGE.MESSAGE_TEXT_FIELD_IS_EDITING, key);
		// Runs after the handler's notify; the value is whatever the handler stored under
		// "editing" in its shared Bundle.
		return mHandler.getSharedData().getBoolean("editing");
	}

	public String GETextFieldGetText(int key) throws InterruptedException {
		askAndWait(MESSAGE.MESSAGE_TEXT_FIELD_GET_TEXT, key);
		return mHandler.getSharedData().getString("text");
	}

	/**
	 * Sends the message with the key and waits for the handler's notify; the message is sent while
	 * the lock is held, so the notify cannot come before the wait.
	 */
	private void askAndWait(MESSAGE what, int key) throws InterruptedException {
		// The caller must not be on the handler's own thread: lock.wait() would block the very
		// thread that has to process the message and call notify.
		Object lock = mHandler.getLock();
		synchronized (lock) {
			Message msg = mHandler.obtainMessage(what.ordinal());
			Bundle data = new Bundle();
			data.putInt("key", key);
			msg.setData(data);
			mHandler.sendMessage(msg);
			// wait() releases the lock, which lets the handler thread enter the same monitor and
			// notify once it has written the shared data.
			lock.wait();
		}
	}

	public void GETextFieldSetSecureTextEntry(int key, boolean secure) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_TEXT_FIELD_SET_SECURE_TEXT_ENTRY
						.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putBoolean("secure", secure);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GEPickerViewCreate(int key, String[][] dataSource,
			String button) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_PICKER_VIEW_CREATE.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		// The 2D array is flattened into Bundle entries "dataSource_0" up to "dataSource_{n-1}",
		// with the count under "arrayCount". Two columns give dataSource_0, dataSource_1 and
		// arrayCount 2.
		data.putInt("arrayCount", dataSource.length);
		for (int i = 0; i < dataSource.length; i++) {
			data.putStringArray("dataSource_" + i, dataSource[i]);
		}
		data.putString("button", button);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GEPickerViewRelease(int key) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_PICKER_VIEW_RELEASE.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GEPickerViewHide(int key, boolean hide) {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_PICKER_VIEW_HIDE
				.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putBoolean("hide", hide);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public void GEPickerViewSelect(int key, int row) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_PICKER_VIEW_SELECT.ordinal());
		Bundle data = new Bundle();
		data.putInt("key", key);
		data.putInt("row", row);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	public int GEPickerViewSelected(int key) throws InterruptedException {
		askAndWait(MESSAGE.MESSAGE_PICKER_VIEW_SELECTED, key);
		// Same blocking exchange as the text field queries, with the answer read from "selected".
		return mHandler.getSharedData().getInt("selected");
	}

	// 以下代码是GTCommonPlantform
	public void Login() {
		Log.i("cp", "GTNativeInterface Login");
		// Login, logout, version and web view show, hide and release requests carry no data, only
		// the message code.
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_LOGIN.ordinal());
		mHandler.sendMessage(msg);
	}

	public void LogOut() {
		Log.i("cp", "GTNativeInterface LogOut");
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_LOGOUT.ordinal());
		mHandler.sendMessage(msg);
		Log.i("cp", "GTNativeInterface LogOut send");
	}

	public void LoginDownJoyWindow(int nLoginOption) {
		Log.d("ju", "11111111");
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_LOGIN_DOWNJOY.ordinal());
		// The login option travels in arg1 rather than in a Bundle.
		msg.arg1 = nLoginOption;
		mHandler.sendMessage(msg);
	}

	public void DownloadNewVersion() {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_DOWNLOAD_NEWVIRSION.ordinal());
		mHandler.sendMessage(msg);
	}

	public void PlatfromCheckVersion() {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_PLATFORM_CHECK_VIRSION.ordinal());
		mHandler.sendMessage(msg);
	}

	public void CreateWebView(String strUrl, int x, int y, int width,int height) {
		Log.e("WebView", "CreateWebView1111111111111");
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_WEBVIEW_CREATE.ordinal());
		WebViewData webViewData = new WebViewData();
		webViewData.x = x;
		webViewData.y = y;
		webViewData.width = width;
		webViewData.height = height;
		webViewData.url = strUrl;
		msg.obj = webViewData;
		// Set after msg.obj is assigned but before sendMessage, so the handler still sees type 0.
		webViewData.type = 0;
		mHandler.sendMessage(msg);
	}
	
	public void CreateNotifyWebView(float x, float y, float width,float height,int type,int serverNum) {
		Log.e("WebView", "CreateWebView1111111111111");
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_NOTIFYWEBVIEW_CREATE.ordinal());
		WebViewData webViewData = new WebViewData();
		// The float-to-int casts truncate toward zero, so 10.7 becomes 10.
		webViewData.x = (int)x;
		webViewData.y = (int)y;
		webViewData.width = (int)width;
		webViewData.height = (int)height;
		webViewData.type = type;
		webViewData.serverNum = serverNum;
		msg.obj = webViewData;				
		mHandler.sendMessage(msg);
	}

	public void requestUpdateNotice() {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_SHOW_UPDATE_NOTICE.ordinal());
		mHandler.sendMessage(msg);
	}

	public void postRoleInfo(int flag, int serverId, int roleLv,
			int roleMoney, String roleId, String roleName, String serverName) {
		// postRoleInfo, logout, showPendant, hidePendant and initFinished return immediately and
		// do nothing.
		return;

	}

	public void logout() {
		return;
	}

	public void showPendant() {
		return;
	}
	public void hidePendant() {
		return;
	}

	public void ShowWebView() {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_WEBVIEW_SHOW
				.ordinal());
		mHandler.sendMessage(msg);
	}

	public void HideWebView() {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_WEBVIEW_HIDE
				.ordinal());
		mHandler.sendMessage(msg);
	}

	public void ReleaseWebView() {
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_WEBVIEW_RELEASE
				.ordinal());
		mHandler.sendMessage(msg);
	}

	public void initFinished() {
		return;
	}

	public void ShowInputWindow(String strInit, int nLength, boolean bMulLine, int nPointJniEditText) {
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_SHOW_INPUTWINDOW.ordinal());
		InputData inputData = new InputData();
		inputData.strInit = strInit;
		inputData.nLength = nLength;
		inputData.bMulLine = bMulLine;
		msg.obj = inputData;
		// Stored before the message is sent, so the field already holds the new value when the
		// handler runs.
		m_nPointJniEditText = nPointJniEditText;
		mHandler.sendMessage(msg);
	}

	// 以下代码是GI
	private Time mTime;
	//进入平台中心界面
	public void EnterPlatformCenter()
	{		
		Message msg = mHandler.obtainMessage(MESSAGE.MESSAGE_ENTER_PLATFORM_CENTER.ordinal());
		mHandler.sendMessage(msg);
		
	}

	/**
	 * 检查网络是否连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any reported network is CONNECTED. A missing service or a null
		// list yields false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			// 异常
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private String m_strUUID;

	public String GenerateUUID() {
		// Produces the 32 hex digits of a random UUID without dashes, and keeps the value for
		// GetUUID.
		UUID uuid = UUID.randomUUID();
		String[] str = uuid.toString().split("-");
		m_strUUID = "";
		for (int i = 0; i < str.length; i++) {
			m_strUUID += str[i];
		}
		return m_strUUID;
	}

	public String GetRootSDCard() {
		// Returns the external storage root path, with no check of whether that storage is
		// mounted.
		return Environment.getExternalStorageDirectory().getPath();

	}

	public String GetUUID() {
		// Returns null until GenerateUUID has run at least once.
		return m_strUUID;
	}

	public String ThirdPlantformName() {
		return "zaltarix";
	}

	public String OurPlantformName() {
		return "zaltarix@14001";
	}

	public String GameServerName() {
		return "game-server.example";
	}

	public String Device_nation() {
		// 设备地区如美国
		return Locale.getDefault().getCountry();
	}

	public String Device_Id() {
		// Reads the Settings.Secure ANDROID_ID value.
		return Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public String Device_language() {
		// 系统语言
		return Locale.getDefault().getLanguage();
	}

	public String Device_type() {
		return Build.MODEL;
	}

	public String Android_SDK() {
		return android.os.Build.VERSION.RELEASE;
	}

	public int Download_Way() {
		Log.v("Platform", "----Download_Way111111111111==");
		String info = "14001";
		// The literal is parsed as a short, so a value above 32767 would throw
		// NumberFormatException.
		short nInfo = Short.parseShort(info);
		Log.v("Platform", "----Download_Way==" + nInfo);
		return nInfo;
	}

	public int getPlatformFlag() {
		return 10000;
	}

	public int GetTimeYear() {
		// Takes the snapshot that the other GetTime* methods read, so it must be called first; a
		// getter called earlier finds mTime null. Reading every field from one snapshot keeps them
		// consistent. month is 0-based.
		mTime = new Time();
		mTime.setToNow();
		int nYear = mTime.year;
		return nYear;
	}

	public int GetTimeMonth() {
		int nMonth = mTime.month;
		return nMonth;
	}

	public int GetTimeDay() {
		int nDay = mTime.monthDay;
		return nDay;
	}

	public int GetTimeHour() {
		int nHour = mTime.hour;
		return nHour;
	}

	public int GetTimeMin() {
		int nMin = mTime.minute;
		return nMin;
	}

	public int GetTimeSec() {
		int nSec = mTime.second;
		return nSec;
	}

	public int GetTimeTotalSec() {
		// 表示当前时间的年月日
		Calendar c = Calendar.getInstance();

		int expireYear = mTime.year;
		int expireMonth = mTime.month;
		int expireDay = mTime.monthDay;
		// set(year, month, day) leaves the hour, minute, second and millisecond from getInstance
		// unchanged. The result is therefore the snapshot's date at the current time of day, in
		// whole seconds since the epoch, narrowed to int.
		c.set(expireYear, expireMonth, expireDay);
		int nTime = (int) (c.getTime().getTime() / 1000);
		return nTime;
	}

	@SuppressLint("NewApi")
	public void SetCopyContent(String CopyContent) {
		if (clipboard == null) {
			clipboard = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		// Replaces the primary clip with a plain-text clip labelled "InviteCopy".
		ClipData tmpContent = ClipData.newPlainText(
				"InviteCopy", CopyContent);
		clipboard.setPrimaryClip(tmpContent);

	}
	
	public void GetCopyContent() {
		// Only posts a request; nothing is returned here, and the clipboard is not read in this
		// method.
		Message msg = mHandler
				.obtainMessage(MESSAGE.MESSAGE_GET_COPYCONTENT.ordinal());
		mHandler.sendMessage(msg);
	}

	public void InstallAPK(final String path)
	{
		// mContext must be an Activity. The installer intent is started on the UI thread, and the
		// app's own process is killed straight after startActivity returns.
		final Activity act = (Activity) mContext;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(new File(path)),
						"application/vnd.android.package-archive");
				act.startActivity(it);
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		});
	}

	static {
		// Loads libGame.so when the class initialises; if it is missing, loading fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("Game");
	}
	
	private  void chongZhi( int roleid, String roleName, int money) {
		// Requires a GameActivity context and hands the payment request to its sdkPay.
		GameActivity act = (GameActivity)mContext;
		act.sdkPay(roleid, roleName, money);
		
	}
	
	void tongji(String jsonString) {
		Log.i("111","tongji:"+jsonString);
		// Logs the JSON, then forwards it unchanged to the GameActivity.
		GameActivity act =  (GameActivity) mContext;
		act.ucSdkSubmitExtendData(jsonString);
	}
	
	void getNewVersion(String url)
	{
		// The cast throws if the context is another kind of activity; casting null yields null, so
		// the check guards only against a null context.
		GTActivity act = (GTActivity) mContext;
		if(act!=null)
		{
			act.getNewVersion(url);
		}
		
	}

	private String String(int roleid) {
		return null;
	}

}
