package com.crystal.geart3d;

import static com.zaltarix.guaji.TestSupport.engineGot;
import static com.zaltarix.guaji.TestSupport.idleUntil;
import static com.zaltarix.guaji.TestSupport.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.channel.sdk.ChannelSdk;
import com.zaltarix.guaji.AppTestRunner;
import com.zaltarix.guaji.GameActivity;
import com.zaltarix.guaji.GameGlobalVar;
import com.zaltarix.guaji.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.UpdateServer;

/** GameActivity's own jobs, sign-in and payment, and its two ways of updating the APK. */
@RunWith(AppTestRunner.class)
@Config(shadows = GameActivityTest.DownloadRows.class)
public class GameActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private GTNativeInterface engine;

	@Before
	public void setUp() {
		TestSupport.recordOut();
		// The device has an accelerometer.
		SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		engine = game.mNativeInterface;
	}

	@Test
	public void startsTheEngineViewAndPassesPauseAndResume() throws Exception {
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof GTGLSurfaceView);
		assertTrue(out().contains("nativeSetVersionCodeCallback(4.3, jy)"));
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(((GTActivity) game).mySensorEventListener));
		controller.pause();
		engineGot("nativePause()");
		assertFalse(shadowOf(sensors).hasListener(((GTActivity) game).mySensorEventListener));
		controller.resume();
		engineGot("nativeResume()");
		assertTrue(shadowOf(sensors).hasListener(((GTActivity) game).mySensorEventListener));
	}

	@Test
	public void touchesReachTheEngineWithTheirPoints() throws Exception {
		long now = SystemClock.uptimeMillis();
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		engineGot("nativeOnEvent(1, 1, 1, 10, 20, 10, 20)");
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[1].id = 1;
		at[0].x = 11;
		at[0].y = 21;
		at[1].x = 50.5f;
		at[1].y = 60;
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		engineGot("nativeOnEvent(1, 2, 2, 11, 21, 50.5, 60, 11, 21, 50.5, 60)");
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30f, 40f, 0));
		engineGot("nativeOnEvent(1, 3, 1, 30, 40, 30, 40)");
	}

	@Test
	public void volumeKeysBackAndEveryOtherKeyAreConsumed() throws Exception {
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定退出游戏？", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void aShakeOverTheThresholdVibratesOnce() throws InterruptedException {
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
		// A baseline, a change of 16, one of 30 (a shake, then a new baseline), one of 30 again.
		float[][] readings = { { 1, 2, 3 }, { 5, 8, 9 }, { 15, 18, 19 }, { 5, 8, 9 }, { 15, 18, 19 } };
		boolean[] vibrates = { false, false, true, false, true };
		for (int i = 0; i < readings.length; i++) {
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(readings[i]).build());
			assertEquals("reading " + i, vibrates[i], shadowOf(vibrator).isVibrating());
		}
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void signInPaymentAndRoleDataGoThroughTheChannelSdk() throws Exception {
		engine.Login();
		engineGot("nativeLoginCallback(guest, ");
		String first = out().substring(out().indexOf("nativeLoginCallback("));
		first = first.substring(0, first.indexOf(')'));
		engine.LogOut();
		engineGot("nativeLogOutCallback()");
		engine.Login();
		assertTrue(idleUntil(() -> out().split("nativeLoginCallback\\(guest, ").length == 3));
		String second = out().substring(out().lastIndexOf("nativeLoginCallback("));
		assertNotEquals(first, second.substring(0, second.indexOf(')')));

		Method pay = GTNativeInterface.class.getDeclaredMethod("chongZhi", int.class, String.class, int.class);
		pay.setAccessible(true);
		pay.invoke(engine, 7, "Luffy", 60);
		engineGot("nativePayCallback(order1|7|Luffy|60, " + ChannelSdk.PAY_UNPAID + ")");

		engine.tongji("{\"roleId\":7,\"roleLevel\":12}");
		assertEquals("{\"roleId\":7,\"roleLevel\":12}", ChannelSdk.getRoleData());
	}

	/**
	 * The device's download provider: Robolectric's rows give the byte counts as ints only as 0 and
	 * have no local file name, so the rows are made here from its requests.
	 */
	@Implements(DownloadManager.class)
	public static class DownloadRows extends ShadowDownloadManager {
		static final Map<Long, String> files = new HashMap<>();

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor rows = new MatrixCursor(new String[] { DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
					DownloadManager.COLUMN_LOCAL_FILENAME });
			try (Cursor matching = super.query(query)) {
				Field requests = matching.getClass().getField("requests");
				requests.setAccessible(true);
				for (Object request : (List<?>) requests.get(matching)) {
					ShadowRequest row = shadowOf((DownloadManager.Request) request);
					rows.addRow(new Object[] { row.getStatus(), row.getBytesSoFar(), row.getTotalSize(), files.get(row.getId()) });
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			return rows;
		}
	}

	private ShadowRequest download(String url) {
		DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = game.getSharedPreferences(GTActivity.KEY_NAME_DOWNLOAD_ID, Context.MODE_PRIVATE).getLong(url, 0);
		return shadowOf(shadowOf(downloads).getRequest(id));
	}

	private int requestCount() {
		return shadowOf((DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
	}

	@Test
	public void downloadManagerUpdateReportsStatusResumesAPausedOneAndStopsOnFailure() throws Exception {
		String url = "http://z.updates.example/new.apk";
		engine.getNewVersion(url);
		assertEquals(1, requestCount());
		ShadowRequest request = download(url);
		assertEquals(url, request.getUri().toString());
		request.setTotalSize(100);
		request.setBytesSoFar(40);
		request.setStatus(DownloadManager.STATUS_PAUSED);
		engineGot("nativesetDownloadStatus(40, 100, " + DownloadManager.STATUS_PAUSED + ")");

		engine.getNewVersion(url);
		assertEquals(1, requestCount());
		request.setStatus(DownloadManager.STATUS_FAILED);
		engineGot("nativesetDownloadStatus(40, 100, " + DownloadManager.STATUS_FAILED + ")");
		assertTrue(idleUntil(() -> !((GTActivity) game).downloadThread.isAlive()));
	}

	@Test
	public void aFinishedDownloadIsInstalledOnlyWhenSignedLikeTheApp() throws Exception {
		String url = "http://z.updates.example/signed.apk";
		File apk = folder.newFile("signed.apk");
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		engine.getNewVersion(url);
		ShadowRequest request = download(url);
		DownloadRows.files.put(request.getId(), apk.getPath());
		signatures(apk.getPath(), "0a0b", "0c0d");
		request.setTotalSize(3);
		request.setBytesSoFar(3);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		engineGot("nativesetDownloadStatus(3, 3, " + DownloadManager.STATUS_SUCCESSFUL + ")");
		assertEquals(null, shadowOf(game).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		signatures(apk.getPath(), "0a0b", "0a0b");
		assertTrue(idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null));
		assertEquals(apk.getPath(), shadowOf(game).getNextStartedActivity().getData().getPath());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Asked again for the same URL, the finished download is installed at once.
		ShadowProcess.clearKilledProcesses();
		engine.getNewVersion(url);
		assertEquals(apk.getPath(), shadowOf(game).getNextStartedActivity().getData().getPath());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(1, requestCount());
		// The process has ended, and with it the polling.
		((GTActivity) game).downloadUrl = null;
	}

	private File serveUpdate(String answer) throws Exception {
		File served = folder.newFolder("server");
		Files.write(new File(served, "daapi.php").toPath(), answer.getBytes("UTF-8"));
		return served;
	}

	/** The device's part: the app is signed with ownKey, the APK at apkPath with apkKey. */
	private void signatures(String apkPath, String ownKey, String apkKey) {
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature(ownKey) };
		PackageInfo apk = new PackageInfo();
		apk.signatures = new Signature[] { new Signature(apkKey) };
		shadowOf(game.getPackageManager()).setPackageArchiveInfo(apkPath, apk);
	}

	private void askAndUpdate() throws Exception {
		engine.DownloadNewVersion();
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("立即更新", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void downloadNewVersionAsksDownloadsWithProgressAndInstallsOnlyTheSameSigner() throws Exception {
		File served = serveUpdate("http://z.updates.example/new.apk\u0006extra");
		Files.write(new File(served, "new.apk").toPath(), new byte[20000]);
		UpdateServer server = UpdateServer.start(served);
		try {
			signatures(GameGlobalVar.APP_FILE_FULLNAME, "0a0b", "0a0b");
			askAndUpdate();
			assertTrue(idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null));
			Intent install = shadowOf(game).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(20000, new File(GameGlobalVar.APP_FILE_FULLNAME).length());
			assertTrue(out().contains("GET /daapi.php"));

			signatures(GameGlobalVar.APP_FILE_FULLNAME, "0a0b", "0c0d");
			askAndUpdate();
			assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
			assertEquals("安装包无效，无法安装", ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(game).getNextStartedActivity());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aMissingApkOrNoUpdateAnswerInstallsNothing() throws Exception {
		File served = serveUpdate("http://z.updates.example/gone.apk");
		UpdateServer server = UpdateServer.start(served);
		try {
			askAndUpdate();
			assertTrue(idleUntil(() -> "下载失败，请检查网络".equals(ShadowToast.getTextOfLatestToast())));
			new File(served, "daapi.php").delete();
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			engine.DownloadNewVersion();
			assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("TpPayPlatform").stream()
					.anyMatch(log -> log.msg.startsWith("Error Response"))));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(null, shadowOf(game).getNextStartedActivity());
		} finally {
			server.stop();
		}
	}
}
