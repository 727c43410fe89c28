/*
 * Runs MainActivity's update flow against a local HTTP server that serves files from a temporary
 * folder; its request lines show up in the output captured by recordOut and read by out(). Each
 * test resets MainActivity's static flags, mounts external storage with ample space, writes an
 * update list and archive for the server, then launches the activity and follows it through its
 * dialogs. Covered paths: the version POST is sent once and its list is cached in update.xml;
 * missing resources are downloaded, resumed from a .dnd part with a Range request, unzipped, and
 * then the game starts; a newer package goes to the installer. The error paths are no network, an
 * unparseable list or no server, a missing archive, and no free space. Dialogs are awaited by
 * message prefix while the looper is polled, so background threads may finish in any order.
 */
package com.melvarex;

import static com.zaltarix.guaji.TestSupport.idleUntil;
import static com.zaltarix.guaji.TestSupport.out;
import static com.zaltarix.guaji.TestSupport.startsGame;
import static com.zaltarix.guaji.TestSupport.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.zaltarix.guaji.AppTestRunner;
import com.zaltarix.guaji.GameGlobalVar;
import com.zaltarix.guaji.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import standin.UpdateServer;

/** The updater's jobs, run from MainActivity against the update server stand-in. */
@RunWith(AppTestRunner.class)
public class UpdaterTest {

	/**
	 * Entry names inside res1.zip; since they start with the game's folder, they are also the
	 * paths the unzip produces relative to DIR_PATH.
	 */
	private static final String MAP = "com.zaltarix.guaji.uc/res/map.txt";
	private static final String SOUND = "com.zaltarix.guaji.uc/res/sound.txt";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The server, the folder it serves and the archive bytes are all rebuilt before each test.
	 */
	private UpdateServer server;
	private File served;
	private byte[] archive;

	@Before
	public void setUp() throws Exception {
		// A fresh process: MainActivity keeps its state in static fields.
		for (String name : new String[] { "gameStart", "exit", "unzippingFlags", "updatingRes" }) {
			// The fields are private, hence reflection; false in all four means a value set by an
			// earlier test cannot carry over.
			setStatic(MainActivity.class, name, false);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are block count, free blocks and available blocks, each 1 << 20, so no
		// download here fails for space; one test later sets available blocks to 0.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		TestSupport.recordOut();
		served = folder.newFolder("server");
		server = UpdateServer.start(served);
		// The zip helper takes name/text pairs: MAP holds 8 bytes and SOUND 11, the sizes
		// serveList puts into the list.
		archive = zip(MAP, "map data", SOUND, "sound data!");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads and writes private static fields; passing null to Field.get and set is how static
	 * members are accessed.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The update list: the package at the given versionCode and res1.zip with its two files. */
	private void serveList(int version) throws Exception {
		// The archive is written first so res1.zip can be fetched once the list names it; the
		// list's resource size is archive.length. In these tests version 43 leads to the resource
		// prompt and 44 to the package install.
		Files.write(new File(served, "res1.zip").toPath(), archive);
		String list = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<package><name>com.zaltarix.guaji.uc</name>"
				+ "<version>" + version + "</version><size>5</size><url>http://updates.example/new.apk</url></package>\n"
				+ "<resource><name>res1.zip</name><dir>res</dir><totalnum>2</totalnum><size>" + archive.length
				+ "</size><version>1</version><url>http://updates.example/res1.zip</url>\n"
				+ "<res><resname>" + MAP + "</resname><size>8</size></res>\n"
				+ "<res><resname>" + SOUND + "</resname><size>11</size></res>\n</resource>\n</update>\n";
		// resapi.php is the file the server answers the version-check POST with.
		Files.write(new File(served, "resapi.php").toPath(), list.getBytes("UTF-8"));
	}

	private static File onSdcard(String name) {
		// Names are appended to DIR_PATH with no separator added.
		return new File(UpdaterGlobalVar.DIR_PATH + name);
	}

	private static File updateXml() {
		return onSdcard("com.zaltarix.guaji.uc/update.xml");
	}

	/**
	 * update.xml is always removed as well, so the next launch posts the version check again
	 * instead of reusing a cached list.
	 */
	private static void deleteOnSdcard(String... names) {
		for (String name : names) {
			onSdcard(name).delete();
		}
		updateXml().delete();
	}

	/**
	 * Each call builds a new activity in the same process, so MainActivity's static fields keep
	 * their values between calls.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Polls with idleUntil until the latest alert dialog is showing and its message starts with
	 * the prefix; the prefix appears in the failure message, and the dialog is fetched again once
	 * found.
	 */
	private static AlertDialog dialogSaying(String message) throws InterruptedException {
		assertTrue("no dialog " + message, idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& shadowOf(dialog).getMessage().toString().startsWith(message);
		}));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int count(String text, String part) {
		// Quote makes the part literal, since request lines contain regex characters such as '.'
		// and '?'. Limit -1 keeps trailing empty pieces, so n matches always give n + 1 pieces:
		// "aXbX" split on "X" gives ["a", "b", ""], a count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void loaderScreenDrawsEveryHintWithItsFramesAndTheShortcutIsMadeOnce() throws Exception {
		MainActivity activity = start();
		// A second launch must not broadcast another shortcut install, so exactly one is expected.
		start();
		Intent[] shortcuts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toArray(Intent[]::new);
		assertEquals(1, shortcuts.length);
		assertEquals(GameGlobalVar.GAME_NAME, shortcuts[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(MainActivity.class.getName(),
				((Intent) shortcuts[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());

		GTResDownloaderView view = (GTResDownloaderView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Every hint from HINT_VERSION_CHECK to HINT_UPDATE_DONE is drawn six times; only the
		// version-check pass samples a pixel, one per frame.
		int[] frames = new int[6];
		for (int hint = GTResDownloaderView.HINT_VERSION_CHECK; hint <= GTResDownloaderView.HINT_UPDATE_DONE; hint++) {
			view.setProcessId(hint);
			for (int frame = 0; frame < 6; frame++) {
				view.draw(new Canvas(screen));
				if (hint == GTResDownloaderView.HINT_VERSION_CHECK) {
					// The frame's centre: the view scales the 960x660 background's centre by its width.
					frames[frame] = screen.getPixel(screen.getWidth() / 2, screen.getWidth() * 330 / 960);
				}
			}
		}
		// Six loading frames, told apart by colour, none of them the background.
		assertEquals(6, Arrays.stream(frames).distinct().count());
		// A pixel 5 px in from the bottom-left corner is taken as the background colour, which no
		// frame sample may equal.
		assertFalse(Arrays.stream(frames).anyMatch(c -> c == screen.getPixel(5, screen.getHeight() - 5)));
	}

	@Test
	public void updateCheckPostsTheVersionKeepsTheListAndReusesItWhileFresh() throws Exception {
		deleteOnSdcard(MAP, SOUND, "res1.zip");
		serveList(43);
		start();
		dialogSaying("亲，发现你还没下载");
		// The POST body must carry these exact parameters, counted once.
		assertEquals(1, count(out(), "POST /resapi.php platform=14001&appid=zs&appver=4.3"));
		// update.xml must hold the served list byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(served, "resapi.php").toPath()), Files.readAllBytes(updateXml().toPath()));

		// The second launch reuses the cached list, so the total POST count stays at 1.
		start();
		dialogSaying("亲，发现你还没下载");
		assertEquals(1, count(out(), "POST /resapi.php"));
	}

	@Test
	public void anIndentedUpdateListKeepsEachFieldWithItsElement() throws Exception {
		// The res element sits between the resource's name and its size, so the handler must keep
		// the sub-resource's size 8 apart from the resource's size 358.
		String list = "<update>\n\t<package>\n\t\t<name>com.zaltarix.guaji.uc</name>\n\t\t<version>44</version>\n\t</package>\n"
				+ "\t<resource>\n\t\t<name>res1.zip</name>\n\t\t<res><resname>" + MAP + "</resname><size>8</size></res>\n"
				+ "\t\t<size>358</size>\n\t\t<version>2</version>\n\t\t<url>http://updates.example/res1.zip</url>\n"
				+ "\t</resource>\n</update>\n";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, SAX passes element names in localName as well as qName.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		DataHandle handle = new DataHandle();
		reader.setContentHandler(handle);
		reader.parse(new InputSource(new StringReader(list)));
		assertEquals("com.zaltarix.guaji.uc", handle.getDataSet().getPackageDatas().get(0).getName());
		ResourceData res = handle.getDataSet().getResDatas().get(0);
		assertEquals("358", res.getDataSize());
		assertEquals("2", res.getVersion());
		assertEquals("http://updates.example/res1.zip", res.getUrl());
		assertEquals("8", res.getSubResDatas().get(0).getDataSize());
	}

	@Test
	public void newerPackageIsDownloadedAndHandedToTheInstaller() throws Exception {
		deleteOnSdcard("new.apk");
		serveList(44);
		Files.write(new File(served, "new.apk").toPath(), "apk!!".getBytes("UTF-8"));
		MainActivity activity = start();
		// The download runs in the background, so this polls; peek leaves the intent queued for
		// getNextStartedActivity.
		assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Paths are compared as absolute files, since the intent carries the package as a URI.
		assertEquals(onSdcard("new.apk").getAbsolutePath(), new File(install.getData().getPath()).getAbsolutePath());
		assertEquals("apk!!", new String(Files.readAllBytes(onSdcard("new.apk").toPath()), "UTF-8"));
		// After handing the package to the installer, the process is killed.
		assertTrue(idleUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid())));
	}

	@Test
	public void missingResourcesAreDownloadedWithProgressUnzippedAndTheGameStarts() throws Exception {
		deleteOnSdcard(MAP, SOUND, "res1.zip");
		serveList(43);
		MainActivity activity = start();
		AlertDialog ask = dialogSaying("亲，发现你还没下载");
		// The neutral and negative buttons are checked by label; the positive one starts the
		// download.
		assertEquals("电脑下载", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("退出游戏", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(startsGame(activity));
		// mDownloadedSize must equal the whole archive after a full download; mProcessId is
		// private, so it is read by reflection.
		assertEquals(archive.length, GTResDownloaderView.mDownloadedSize);
		assertEquals(GTResDownloaderView.HINT_UPDATE_DONE, getStatic(GTResDownloaderView.class, "mProcessId"));
		assertEquals("map data", new String(Files.readAllBytes(onSdcard(MAP).toPath()), "UTF-8"));
		assertEquals("sound data!", new String(Files.readAllBytes(onSdcard(SOUND).toPath()), "UTF-8"));
		// A plain GET with no Range header is accepted with either line ending.
		assertTrue(out().contains("GET /res1.zip\n") || out().contains("GET /res1.zip\r\n"));
	}

	@Test
	public void anInterruptedDownloadIsResumedWithARangeRequest() throws Exception {
		deleteOnSdcard(MAP, SOUND, "res1.zip");
		serveList(43);
		// A .dnd part holds the bytes received, then a writeUTF marker string, then the total
		// length as an int. With a 400-byte archive, half is 200, and the resumed request must ask
		// for bytes=200-.
		int half = archive.length / 2;
		try (DataOutputStream dnd = new DataOutputStream(new FileOutputStream(onSdcard("res1.zip.dnd")))) {
			dnd.write(archive, 0, half);
			dnd.writeUTF("rowan_http");
			dnd.writeInt(archive.length);
		}
		MainActivity activity = start();
		dialogSaying("亲，发现你还没下载").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(startsGame(activity));
		assertTrue(out().contains("GET /res1.zip Range: bytes=" + half + "-"));
		// The archive must never be fetched whole; joining the part with the range must still give
		// the exact archive.
		assertFalse(out().contains("GET /res1.zip\n"));
		assertArrayEquals(archive, Files.readAllBytes(onSdcard("res1.zip").toPath()));
		assertEquals("sound data!", new String(Files.readAllBytes(onSdcard(SOUND).toPath()), "UTF-8"));
	}

	@Test
	public void anArchiveAlreadyOnTheDeviceIsOnlyUnzippedAndUpToDateStartsAtOnce() throws Exception {
		deleteOnSdcard(MAP, SOUND);
		serveList(43);
		// With res1.zip already present, only the unzip is needed.
		Files.write(onSdcard("res1.zip").toPath(), archive);
		MainActivity activity = start();
		assertTrue(startsGame(activity));
		assertEquals("map data", new String(Files.readAllBytes(onSdcard(MAP).toPath()), "UTF-8"));
		// A late progress message after the unzip: the progress task runs once and stops.
		Field progress = MainActivity.class.getDeclaredField("updateRunnable");
		progress.setAccessible(true);
		// Sent after the unzip is finished; within 20 ms the progress runnable must not be posted
		// again.
		activity.mHandler.sendEmptyMessage(MainActivity.UPDATE_RES_UPDATEING_MSG);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertFalse(activity.mHandler.hasCallbacks((Runnable) progress.get(activity)));

		// Opened again in the same process.
		shadowOf(activity).getNextStartedActivity();
		MainActivity again = start();
		assertTrue(startsGame(again));
		// Neither launch fetches the archive.
		assertFalse(out().contains("GET /res1.zip"));
	}

	@Test
	public void noNetworkAsksForTheWifiSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		MainActivity activity = start();
		AlertDialog dialog = dialogSaying("网络状态不可用");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
		// Without a network the version check is never posted.
		assertFalse(out().contains("POST"));
	}

	@Test
	public void aListThatDoesNotParseOrNoServerEndsInTheUpdateError() throws Exception {
		// An HTML body does not parse as an update list; it must end in the error dialog and must
		// not be cached as update.xml.
		Files.write(new File(served, "resapi.php").toPath(), "<html>busy</html>".getBytes("UTF-8"));
		updateXml().delete();
		start();
		dialogSaying("网络异常,请检查手机");
		assertTrue(out().contains("POST /resapi.php"));
		assertFalse(updateXml().exists());

		// With the server stopped, the connection failure gives the same dialog.
		server.stop();
		start();
		dialogSaying("网络异常,请检查手机");
	}

	@Test
	public void aDownloadThatFailsOrDoesNotFitIsReported() throws Exception {
		deleteOnSdcard(MAP, SOUND, "res1.zip", "res1.zip.dnd");
		serveList(43);
		// Without the archive on the server, the download fails after the prompt's positive
		// button.
		new File(served, "res1.zip").delete();
		start();
		dialogSaying("亲，发现你还没下载").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogSaying("网络异常,请进入设置");

		Files.write(new File(served, "res1.zip").toPath(), archive);
		// Cleared before the second launch within this test, as setUp does between tests.
		setStatic(MainActivity.class, "exit", false);
		// Zero free and available blocks: the download must report no space and leave no res1.zip
		// behind.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		start();
		dialogSaying("亲，发现你还没下载").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogSaying("手机空间不足");
		assertFalse(onSdcard("res1.zip").exists());
	}

	@Test
	public void backAsksBeforeLeavingAndWhileUnzippingAsksToWait() throws Exception {
		deleteOnSdcard(MAP, SOUND, "res1.zip");
		serveList(43);
		MainActivity activity = start();
		// The neutral button leads to a further dialog, which must stay harmless to the back-key
		// handling that follows.
		dialogSaying("亲，发现你还没下载").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialogSaying("为了提升解压速度");
		// Back is sent as a down and up pair; the activity must keep running until the exit
		// dialog's positive button.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = dialogSaying("您真的舍得退出吗？");
		assertFalse(activity.isFinishing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		setStatic(MainActivity.class, "exit", false);
		// With the archive present, the second launch goes straight to unzipping, which
		// updatingRes marks.
		Files.write(onSdcard("res1.zip").toPath(), archive);
		MainActivity unzipping = start();
		// getStatic throws checked exceptions the lambda cannot declare, so they are rethrown as
		// AssertionError.
		assertTrue(idleUntil(() -> {
			try {
				return (Boolean) getStatic(MainActivity.class, "updatingRes");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
		// Back pressed while unzipping must show the wait dialog instead of the exit dialog.
		unzipping.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(dialogSaying("已下载完，正在解压中"));
	}
}
