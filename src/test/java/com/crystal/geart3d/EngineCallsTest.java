/*
 * Plays the engine's side of GTNativeInterface against a Robolectric-built GameActivity and checks
 * what Android ends up with: text bitmaps, string conversion, audio, platform queries, dialogs,
 * text fields, pickers, the input window, web views, the update notice and the clipboard. Many
 * calls only queue work on the UI thread, so tests run idle() before asserting. Getters that need
 * a UI answer go through fromEngineThread. Native callbacks and server requests are checked as
 * text in TestSupport's recorded output.
 */
package com.crystal.geart3d;

import static com.zaltarix.guaji.TestSupport.engineGot;
import static com.zaltarix.guaji.TestSupport.idleUntil;
import static com.zaltarix.guaji.TestSupport.out;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zaltarix.guaji.AppTestRunner;
import com.zaltarix.guaji.GameActivity;
import com.zaltarix.guaji.TestSupport;
import com.zaltarix.guaji.uc.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.UpdateServer;

/** The calls the engine makes into GTNativeInterface, played by the test as the engine would. */
@RunWith(AppTestRunner.class)
public class EngineCallsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GameActivity game;
	private GTNativeInterface engine;
	private GTActivityHandler handler;

	/**
	 * recordOut runs before the activity is built, so callbacks made during startup are captured
	 * as well.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.recordOut();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		engine = game.mNativeInterface;
		// mHandler is private to GTActivity, so reflection reads it. The tests use it to look up
		// views by id in its UI-object map and to reach its web views.
		Field field = GTActivity.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		handler = (GTActivityHandler) field.get(game);
	}

	/**
	 * Runs every task queued on the main looper, where the engine's UI requests take effect.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls from another thread, as the engine's GL thread does, while the UI thread runs. */
	private static <T> T fromEngineThread(Callable<T> call) throws Exception {
		// idleUntil keeps the main looper running while the worker waits, so any work the call
		// hands to the UI thread can finish. assertTrue fails if the task never finishes, and get
		// rethrows a failure of the call.
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		assertTrue(idleUntil(task::isDone));
		return task.get();
	}

	/**
	 * Returns the first column in the row whose alpha is over 128, or -1 for a blank row. Pixels
	 * are row-major, so with width 10, row 2 covers indexes 20 to 29.
	 */
	private static int inkLeft(int[] pixels, int width, int row) {
		for (int x = 0; x < width; x++) {
			if (Color.alpha(pixels[row * width + x]) > 128) {
				return x;
			}
		}
		return -1;
	}

	@Test
	public void textBecomesPixelsWithLinesWrapAndAlignment() throws Exception {
		engine.GEFontManagerCreateSystemFont("sans-serif");
		int[] rect = new int[2];
		// The call fills rect[0] with the width and rect[1] with the height of the returned ARGB
		// bitmap.
		int[] pixels = engine.GEFontManagerCreateFontItem("sans-serif", "Hello\r\nWorld", 20, 0, rect);
		int width = rect[0];
		int height = rect[1];
		// Two lines at size 20 must be taller than 20, and an opaque white pixel shows the text is
		// drawn in white.
		assertTrue(width > 0 && height > 20);
		assertEquals(width * height, pixels.length);
		assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> p == 0xFFFFFFFF));

		int[] measured = new int[2];
		// Flag 0x200 only measures and returns a one-element array. "\n" gives the same size as
		// "\r\n", so that pair counts as one line break.
		assertEquals(1, engine.GEFontManagerCreateFontItem("sans-serif", "Hello\nWorld", 20, 0x200, measured).length);
		assertArrayEquals(rect, measured);

		// With flag 0x80, rect[0] is read as the width to wrap at, here half the two-line width.
		int[] wrapped = { width / 2, 0 };
		engine.GEFontManagerCreateFontItem("sans-serif", "HelloHello", 20, 0x80, wrapped);
		int[] single = new int[2];
		engine.GEFontManagerCreateFontItem("sans-serif", "HelloHello", 20, 0, single);
		assertTrue(wrapped[1] > single[1] && wrapped[0] < single[0]);
		// A layout narrower than one letter puts each letter on a line of its own.
		int[] one = new int[2];
		engine.GEFontManagerCreateFontItem("sans-serif", "W", 20, 0x200, one);
		int[] narrow = { 1, 0 };
		// 0x280 combines 0x200 and 0x80, so it measures while wrapping, here on a worker thread.
		// Two lines come out as one line's height plus 20, the font size.
		fromEngineThread(() -> engine.GEFontManagerCreateFontItem("sans-serif", "WW", 20, 0x280, narrow));
		assertArrayEquals(new int[] { one[0], one[1] + 20 }, narrow);

		// A short second line sits left, right or centred under a long first one.
		String text = "WWWWWWWW\ni";
		int[] r = new int[2];
		int[] left = engine.GEFontManagerCreateFontItem("sans-serif", text, 20, 0, r);
		// This row lies inside the second line, where only the narrow "i" leaves ink.
		int lastRow = r[1] - 3;
		int leftX = inkLeft(left, r[0], lastRow);
		// Flag 2 aligns right and flag 4 centres. r gets the same size from each call because the
		// text and font don't change.
		int rightX = inkLeft(engine.GEFontManagerCreateFontItem("sans-serif", text, 20, 2, r), r[0], lastRow);
		int centreX = inkLeft(engine.GEFontManagerCreateFontItem("sans-serif", text, 20, 4, r), r[0], lastRow);
		assertTrue(leftX < centreX && centreX < rightX && rightX > r[0] * 3 / 4);

		int[] cjk = new int[2];
		// Four CJK glyphs at size 24 must be wider than 24 and leave visible ink.
		int[] drawn = engine.GEFontManagerCreateFontItem("sans-serif", "你好世界", 24, 0, cjk);
		assertTrue(cjk[0] > 24 && java.util.Arrays.stream(drawn).anyMatch(p -> Color.alpha(p) > 128));

		File font = folder.newFile("game.ttf");
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Regular.ttf")) {
			Files.copy(in, font.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The font is registered under its path and its file is then deleted. The path then
		// selects the font, and a width different from sans-serif shows it was used.
		engine.GEFontManagerCreateMyFont(font.getPath());
		assertFalse(font.exists());
		int[] own = new int[2];
		engine.GEFontManagerCreateFontItem(font.getPath(), "Hello", 20, 0x200, own);
		int[] sans = new int[2];
		engine.GEFontManagerCreateFontItem("sans-serif", "Hello", 20, 0x200, sans);
		assertTrue(own[0] > 0 && own[0] != sans[0]);
	}

	@Test
	public void stringsConvertBetweenEncodingsAndFilesAreDeleted() throws Exception {
		// The three checks fix the codes: 0 is GB2312, 1 is UTF-8 and 2 is UTF-16, with the source
		// code first and the target second.
		byte[] gb = "你好".getBytes("gb2312");
		assertArrayEquals("你好".getBytes("utf-8"), engine.GEStringStringConvert(gb, 0, 1));
		// Java's UTF-16 encoder writes a byte-order mark first, so the engine's output must carry
		// the same mark.
		assertArrayEquals("你好".getBytes("utf-16"), engine.GEStringStringConvert("你好".getBytes("utf-8"), 1, 2));
		assertArrayEquals(gb, engine.GEStringStringConvert("你好".getBytes("utf-16"), 2, 0));
		File file = folder.newFile("save.dat");
		engine.GEFileDeleteFile(file.getPath());
		assertFalse(file.exists());
	}

	@Test
	public void musicSoundEffectsWavTracksAndVolume() throws Exception {
		File music = folder.newFile("bgm.mp3");
		File effect = folder.newFile("hit.mp3");
		// The shadow player prepares only sources it has media info for, here 5000 and 300 ms long
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(effect.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
		MediaPlayer player = engine.GEAudioManagerMediaPlayerCreate(music.getPath());
		assertTrue(player.isLooping());
		// Creating the player deletes its file, and the music loops.
		assertFalse(music.exists());
		engine.GEAudioManagerMediaPlayerPlay(player);
		assertTrue(engine.GEAudioManagerMediaPlayerIsPlaying(player));

		// The effect helper is private, so reflection calls it. While the effect plays the music
		// pauses, and releasing the helper resumes it.
		Method effectPlay = GTNativeInterface.class.getDeclaredMethod("PlayHelperByMediaPlayer", String.class);
		effectPlay.setAccessible(true);
		effectPlay.invoke(engine, effect.getPath());
		assertFalse(player.isPlaying());
		engine.GEAudioManagerMediaPlayerReleasehelper();
		assertTrue(player.isPlaying());
		engine.GEAudioManagerMediaPlayerPause(player);
		assertFalse(player.isPlaying());
		engine.GEAudioManagerMediaPlayerStop(player);
		engine.GEAudioManagerMediaPlayerRelease(player);
		// A second helper release, after the music is released, must not throw.
		engine.GEAudioManagerMediaPlayerReleasehelper();

		assertArrayEquals("fmt ".getBytes(), GTWavePCMHeader.fmt);
		// A 44-byte PCM header precedes 4000 data bytes: 2 channels of 16 bits at 8000 Hz. That
		// gives 4 bytes per frame, a byte rate of 32000 and 4000 / 4 = 1000 frames.
		ByteBuffer wav = ByteBuffer.allocate(44 + 4000).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + 4000).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4)
				.putShort((short) 16).put("data".getBytes()).putInt(4000);
		int[] frames = new int[1];
		AudioTrack track = engine.GEAudioManagerAudioTrackCreate(wav.array(), frames);
		assertEquals(1000, frames[0]);
		engine.GEAudioManagerAudioTrackPlay(track);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, engine.GEAudioManagerAudioTrackGetPlayState(track));
		assertTrue(engine.GEAudioManagerAudioTrackGetCurrentFrame(track) >= 0);
		engine.GEAudioManagerAudioTrackStop(track);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, engine.GEAudioManagerAudioTrackGetPlayState(track));
		engine.GEAudioManagerAudioTrackRelease(track);

		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		engine.GEAudioManagerSetVolume(0.5f);
		// Half of the maximum music volume, rounded down; a maximum of 15 would give 7.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void platformInfoAndActions() throws Exception {
		assertEquals("4.3", engine.PlatformAPIGetAppVersion());
		assertEquals("com.zaltarix.guaji.uc", engine.PlatformAPIGetBundleID());
		WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The address comes back in upper case with the colons removed.
		shadowOf(wifi.getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");
		assertEquals("0A1B2C3D4E5F", engine.PlatformAPIGetWifiMacAddress());
		assertTrue(GTNativeInterface.isNetworkAvailable(game));

		String uuid = engine.GenerateUUID();
		// GenerateUUID gives 32 lower-case hex digits with no dashes, and GetUUID returns the same
		// value.
		assertTrue(uuid.matches("[0-9a-f]{32}"));
		assertEquals(uuid, engine.GetUUID());

		// The device's clock; GetTimeYear takes the snapshot that the other getters read.
		Calendar clock = Calendar.getInstance();
		clock.set(2026, Calendar.MARCH, 15, 10, 20, 30);
		SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
		assertEquals(2026, engine.GetTimeYear());
		clock.set(2027, Calendar.MAY, 1, 1, 1, 1);
		SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
		// The clock has moved to 2027, yet these getters still report the 2026 snapshot. Months
		// are Calendar's zero-based values.
		assertEquals(Calendar.MARCH, engine.GetTimeMonth());
		assertEquals(15, engine.GetTimeDay());
		assertEquals(10, engine.GetTimeHour());
		assertEquals(20, engine.GetTimeMin());
		assertEquals(30, engine.GetTimeSec());
		clock.set(2026, Calendar.MARCH, 15, 0, 0, 0);
		// Total seconds come from the snapshot too, landing 0 to 86399 seconds after that day's
		// midnight.
		long day = engine.GetTimeTotalSec() - clock.getTimeInMillis() / 1000;
		assertTrue(day >= 0 && day < 24 * 3600);

		engine.PlatformAPIOpenURL("http://www.gamevendor.example/");
		Intent browse = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.gamevendor.example/", browse.getDataString());
		// No stock browser on this device: any browser may open the link.
		assertNull(browse.getComponent());
		// Once the stock browser is registered for http links, the intent names its package
		// directly.
		ComponentName stock = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(stock);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(stock, links);
		engine.PlatformAPIOpenURL("http://www.gamevendor.example/");
		assertEquals("com.android.browser", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());

		engine.InstallAPK("/sdcard/new.apk");
		// The install intent is started from queued UI work, so the looper runs before the check;
		// the process is then killed.
		idle();
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("/sdcard/new.apk", install.getData().getPath());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void alertViewButtonsReachTheEngineWithTheirIndex() throws Exception {
		// The array holds the title, the message, then the buttons. "Later", button index 1,
		// becomes the neutral button, and clicking it sends event 4 with that index.
		engine.PlatformAPIPopAlertView(new String[] { "Title", "Message", "No", "Later", "Yes" });
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		engineGot("nativeOnEvent(4, 1)");
	}

	@Test
	public void textFieldsAreMadeChangedAndAnsweredFromTheEngineThread() throws Exception {
		// Text fields can be created only after the activity's queued UI work has run once.
		assertFalse(engine.GETextFieldCanCreate());
		idle();
		assertTrue(engine.GETextFieldCanCreate());

		// The keyboard type, field type and alignment are passed as enum ordinals.
		engine.GETextFieldCreate(1, 10, 20, 200, 40, GTTextField.KEYBOARD_TYPE.KEYBOARD_TYPE_NUMBER_PAD.ordinal(),
				GTTextField.TYPE.TYPE_FIELD.ordinal(), GTTextField.ALIGNMENT.ALIGNMENT_CENTER.ordinal());
		engine.GETextFieldCreate(2, true);
		// Float rect values are truncated, so 5.5 becomes a left margin of 5.
		engine.GETextFieldSetRect(2, 5.5f, 6f, 100f, 30f);
		idle();
		GTTextField field = (GTTextField) handler.getUIObjectMap().get(1);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertEquals(Gravity.CENTER, field.getGravity());
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(10, place.leftMargin);
		assertEquals(200, place.width);
		RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) ((View) handler.getUIObjectMap().get(2)).getLayoutParams();
		assertEquals(5, rect.leftMargin);
		assertEquals(30, rect.height);

		// Colours arrive as RGBA: 0x11223344 is red 0x11, green 0x22, blue 0x33 and alpha 0x44.
		engine.GETextFieldSetTextColor(1, 0x11223344);
		engine.GETextFieldSetBackgroundColor(1, 0x55667788);
		engine.GETextFieldSetFontSize(1, 24);
		engine.GETextFieldSetText(1, "abc");
		engine.GETextFieldSetPosition(1, 30, 40);
		// Secure entry replaces the number-pad input type with a text password type.
		engine.GETextFieldSetSecureTextEntry(1, true);
		engine.GETextFieldEdit(1, true);
		idle();
		assertEquals(Color.argb(0x44, 0x11, 0x22, 0x33), field.getCurrentTextColor());
		assertEquals(Color.argb(0x88, 0x55, 0x66, 0x77), ((ColorDrawable) field.getBackground()).getColor());
		assertEquals(24f, field.getTextSize(), 0.01);
		assertEquals(40, ((RelativeLayout.LayoutParams) field.getLayoutParams()).topMargin);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
		assertTrue(field.hasFocus());
		assertEquals("abc", fromEngineThread(() -> engine.GETextFieldGetText(1)));
		assertTrue(fromEngineThread(() -> engine.GETextFieldIsEditing(1)));

		// GETextFieldGetText returns text typed into the view, not only text the engine set.
		field.setText("typed");
		engine.GETextFieldEdit(1, false);
		engine.GETextFieldHide(1, true);
		idle();
		assertFalse(fromEngineThread(() -> engine.GETextFieldIsEditing(1)));
		assertEquals("typed", fromEngineThread(() -> engine.GETextFieldGetText(1)));
		assertEquals(View.INVISIBLE, field.getVisibility());
		engine.GETextFieldRelease(1);
		idle();
		assertNull(field.getParent());
	}

	@Test
	public void pickerViewSelectsAnswersAndReportsItsButton() throws Exception {
		// A picker with one column of three entries and an OK button, stored under id 3.
		engine.GEPickerViewCreate(3, new String[][] { { "one", "two", "three" } }, "OK");
		engine.GEPickerViewSelect(3, 2);
		idle();
		AlertDialog picker = (AlertDialog) handler.getUIObjectMap().get(3);
		assertTrue(picker.isShowing());
		assertEquals(2, (int) fromEngineThread(() -> engine.GEPickerViewSelected(3)));
		// The OK button sends event 5 with the picker's id, and the picker stays on screen.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		engineGot("nativeOnEvent(5, 3)");
		assertTrue(picker.isShowing());

		engine.GEPickerViewHide(3, true);
		idle();
		assertFalse(picker.isShowing());
		engine.GEPickerViewHide(3, false);
		idle();
		assertTrue(picker.isShowing());
		// Release dismisses the dialog and removes id 3 from the map.
		engine.GEPickerViewRelease(3);
		idle();
		assertFalse(picker.isShowing());
		assertNull(handler.getUIObjectMap().get(3));
	}

	@Test
	public void inputWindowSendsTheTypedTextBackOnDone() throws Exception {
		// The window opens on "hello" with a limit of 20 characters and tag 77, so 24 typed
		// characters are cut to 20.
		engine.ShowInputWindow("hello", 20, false, 77);
		idle();
		EditText edit = game.findViewById(R.id.editText1);
		assertEquals("hello", edit.getText().toString());
		edit.setText("123456789012345678901234");
		assertEquals(20, edit.getText().length());
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// Done sends the text, true and the tag, then hides and detaches the input container.
		engineGot("nativeInputCallback(12345678901234567890, true, 77)");
		assertEquals(View.INVISIBLE, ((View) edit.getParent()).getVisibility());
		assertNull(((View) edit.getParent()).getParent());
	}

	@Test
	public void webViewsArePlacedFromTheirDesignSizesShownHiddenAndReleased() throws Exception {
		// Web view rects are given in a 960 by 640 design space and scaled to the screen, so a
		// width of 480 becomes 480 * w / 960.
		engine.CreateWebView("http://www.gamevendor.example/news", 96, 64, 480, 320);
		// The notice view's 1136 by 640 rect is fitted to the screen width, keeping its ratio, and
		// centred vertically. On a 1136 by 1000 screen it is 640 high with a top margin of 180.
		// The arguments 2 and 5 show up as type and servernum in the loaded URL.
		engine.CreateNotifyWebView(0f, 0f, 1136f, 640f, 2, 5);
		idle();
		int w = game.getResources().getDisplayMetrics().widthPixels;
		int h = game.getResources().getDisplayMetrics().heightPixels;
		WebView news = handler.mWebView;
		WebView notice = handler.mWebView2;
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) news.getLayoutParams();
		assertEquals(480 * w / 960, p.width);
		assertEquals(320 * h / 640, p.height);
		assertEquals(96 * w / 960, p.leftMargin);
		assertEquals("http://www.gamevendor.example/news", shadowOf(news).getLastLoadedUrl());
		assertTrue(shadowOf(notice).getLastLoadedUrl().contains("type=2&language=1&apptype=3&servernum=5"));
		RelativeLayout.LayoutParams n = (RelativeLayout.LayoutParams) notice.getLayoutParams();
		assertEquals(w, n.width);
		assertEquals((h - w * 640 / 1136) / 2, n.topMargin);

		// Hiding affects both views. Release nulls both handler fields and detaches both views.
		engine.HideWebView();
		idle();
		assertEquals(View.INVISIBLE, news.getVisibility());
		assertEquals(View.INVISIBLE, notice.getVisibility());
		engine.ShowWebView();
		idle();
		assertEquals(View.VISIBLE, notice.getVisibility());
		engine.ReleaseWebView();
		idle();
		assertNull(handler.mWebView);
		assertNull(handler.mWebView2);
		assertNull(news.getParent());
		assertNull(notice.getParent());
	}

	@Test
	public void updateNoticeAndClipboardAnswerTheEngine() throws Exception {
		File served = folder.newFolder("server");
		new File(served, "nc_game").mkdir();
		File notice = new File(served, "nc_game/android_sz.php");
		// An empty notice answer must send no callback; the sleep and idle give a response time to
		// arrive before the check.
		Files.write(notice.toPath(), "".getBytes());
		UpdateServer server = UpdateServer.start(served);
		try {
			engine.requestUpdateNotice();
			assertTrue(idleUntil(() -> out().contains("GET /nc_game/android_sz.php")));
			Thread.sleep(300);
			idle();
			assertFalse(out().contains("nativeUpdateNoticeCallback"));
			Files.write(notice.toPath(), "7".getBytes());
			engine.requestUpdateNotice();
			engineGot("nativeUpdateNoticeCallback(7)");
		} finally {
			server.stop();
		}

		ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
		// An empty clipboard gives an empty callback, and after SetCopyContent the same text comes
		// back.
		clipboard.setText(null);
		engine.GetCopyContent();
		engineGot("nativeGetCopycontent()");
		engine.SetCopyContent("invite-123");
		engine.GetCopyContent();
		engineGot("nativeGetCopycontent(invite-123)");
	}
}
