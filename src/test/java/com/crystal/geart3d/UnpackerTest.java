/*
 * Drives GTResDownloaderActivity under Robolectric and checks that it copies resources out of the
 * APK into the game's folder on external storage, writes res_version.txt, starts the game and
 * finishes. The first test launches the activity three times in one process. The second launch
 * must skip the copy because the version file already matches. The third must copy again because
 * the version file was emptied. The other tests cover a missing network, where pausing with the
 * dialog up must not kill the process but its positive button must, and pausing mid-copy, which
 * kills the process while the copy still runs to the end.
 */
package com.crystal.geart3d;

import static com.zaltarix.guaji.TestSupport.idleUntil;
import static com.zaltarix.guaji.TestSupport.startsGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.zaltarix.guaji.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** GTResDownloaderActivity: resources from the installed APK's assets to external storage. */
@RunWith(AppTestRunner.class)
public class UnpackerTest {

	/**
	 * Gives each test a fresh directory that is removed afterwards; only the last test uses it,
	 * for the zip it installs as the APK.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Resolves a name under the game's folder on Robolectric's external storage, where the
	 * activity puts copied resources and the version file.
	 */
	private static File onSdcard(String name) {
		return new File(Environment.getExternalStorageDirectory(), "com.zaltarix.guaji.uc/" + name);
	}

	@Test
	public void copiesTheApksResourcesOncePerVersionThenStartsTheGame() throws Exception {
		// setup() runs create, start and resume, so the copy begins as it would on a real launch.
		GTResDownloaderActivity activity = Robolectric.buildActivity(GTResDownloaderActivity.class).setup().get();
		assertTrue(startsGame(activity));
		assertEquals("placeholder resource copied to external storage by the unpacker\n",
				new String(Files.readAllBytes(onSdcard("res/readme.txt").toPath()), "UTF-8"));
		// The version file must hold exactly this text with no trailing newline, unlike
		// readme.txt.
		assertEquals("00000081", new String(Files.readAllBytes(onSdcard("res_version.txt").toPath()), "UTF-8"));
		assertTrue(activity.isFinishing());

		// The loader view is the first child of the content frame; it is drawn into an offscreen
		// bitmap of its own size.
		GTResDownloaderView view = (GTResDownloaderView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// OR-ing with 0xFF000000 forces the alpha byte to full, so only the RGB of the pixel 2 px
		// in from the top-right corner is compared.
		assertEquals(Color.rgb(0x1b, 0x2a, 0x3f), screen.getPixel(view.getWidth() - 2, 2) | 0xFF000000);
		boolean red = false;
		// Scans each column from the middle row down and stops at the first strongly red pixel
		// (red above 200, green below 60), so one such pixel anywhere in the lower half passes.
		for (int x = 0; x < view.getWidth() && !red; x++) {
			for (int y = view.getHeight() / 2; y < view.getHeight() && !red; y++) {
				int c = screen.getPixel(x, y);
				red = Color.red(c) > 200 && Color.green(c) < 60;
			}
		}
		assertTrue(red);

		// With the copied file gone and the version file unchanged, the file staying missing
		// proves that the second launch made no copy.
		onSdcard("res/readme.txt").delete();
		// Drops the recorded game start so the next startsGame check sees only the new launch.
		shadowOf(activity).clearNextStartedActivities();
		GTResDownloaderActivity again = Robolectric.buildActivity(GTResDownloaderActivity.class).setup().get();
		assertTrue(startsGame(again));
		assertFalse(onSdcard("res/readme.txt").exists());

		// An empty version file: the copy is made again.
		Files.write(onSdcard("res_version.txt").toPath(), new byte[0]);
		shadowOf(activity).clearNextStartedActivities();
		GTResDownloaderActivity third = Robolectric.buildActivity(GTResDownloaderActivity.class).setup().get();
		assertTrue(startsGame(third));
		// After the version file is emptied, the third launch copies again, so readme.txt returns
		// and the version text is rewritten.
		assertTrue(onSdcard("res/readme.txt").exists());
		assertEquals("00000081", new String(Files.readAllBytes(onSdcard("res_version.txt").toPath()), "UTF-8"));
	}

	/**
	 * Pausing while the no-network dialog is up must neither kill the process nor start anything;
	 * only the positive button does both.
	 */
	@Test
	public void withoutNetworkItAsksForTheSettingsAndSurvivesAPause() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's connectivity shadow then reports no active default network, so the
		// activity shows its dialog instead of copying.
		shadowOf(cm).setDefaultNetworkActive(false);
		ActivityController<GTResDownloaderActivity> controller = Robolectric.buildActivity(GTResDownloaderActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络状态不可用，请设置网络连接", shadowOf(dialog).getMessage().toString());
		controller.pause();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// The click's work may be posted, so the main looper is idled before the started intent
		// and the kill are checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Unlike the paused dialog above, a pause during the copy ends the process at once, yet the
	 * copy thread still completes.
	 */
	@Test
	public void leavingBeforeTheCopyEndsEndsTheProcess() throws Exception {
		// The device's part: an installed APK whose resources take a while to copy.
		File apk = folder.newFile("installed.apk");
		// Builds a zip with one entry under assets/ in the game's folder: 64 writes of a 1 << 20 =
		// 1,048,576-byte zero block, 64 MiB in all, so the copy is still running when pause()
		// comes.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/com.zaltarix.guaji.uc/res/big.bin"));
			byte[] block = new byte[1 << 20];
			for (int i = 0; i < 64; i++) {
				zip.write(block);
			}
			zip.closeEntry();
		}
		// Pointing sourceDir at this file makes the activity read it as the installed APK.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
		ActivityController<GTResDownloaderActivity> controller = Robolectric.buildActivity(GTResDownloaderActivity.class).setup();
		controller.pause();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		GTResDownloaderView view = (GTResDownloaderView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// ShadowProcess only records the kill, so the background copy goes on and the view must
		// still reach its completed state.
		assertTrue(idleUntil(view::isCompleted));
		onSdcard("res/big.bin").delete();
	}
}
