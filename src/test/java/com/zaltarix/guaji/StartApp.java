package com.zaltarix.guaji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import standin.UpdateServer;

/**
 * The app's start (mvn -B test -Dtest=StartApp): does the device's part in Robolectric (mounted
 * external storage with free space), launches the
 * manifest's launcher activity against the update server stand-in serving stubs/sample, prints what
 * each screen shows and saves a PNG of it under target/screens/, and stops when the app waits for
 * the user. The screen is landscape, as the manifest fixes it on the device.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "land")
public class StartApp {

	/**
	 * Shared by every save, so PNG numbers follow capture order across activities.
	 */
	private int screens;

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block count, free blocks and available blocks are each 1 << 20 (1048576), so free-space
		// checks see room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// The folder path is relative to the working directory, and the server binds port 80.
		UpdateServer server = UpdateServer.start(new File("../stubs/sample"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			while (intent != null) {
				System.out.println("== activity " + intent.getComponent().getClassName());
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(type, intent).setup().get();
				intent = runUntilUserIsAsked(activity);
			}
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper; answers the next activity of this app that is asked for, or null. */
	private Intent runUntilUserIsAsked(Activity activity) throws Exception {
		Object hint = null;
		// At most 300 steps of 100 ms looper time, 30 s in all; the 20 ms real sleep lets
		// background threads progress.
		for (int step = 0; step < 300; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			Object now = loaderHint(activity);
			// A hint that turns null neither saves a screen nor replaces the stored hint.
			if (step == 0 || (now != null && !now.equals(hint))) {
				hint = now;
				System.out.println("screen: " + activity.getClass().getSimpleName() + (now == null ? "" : ", loader hint: " + now));
				save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
			}
			// getNextStartedActivity removes the intent, so each request is seen once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				// Intents with no component or another package are only logged, and the loop goes
				// on.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
					return next;
				}
				System.out.println("asks for: " + next);
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				print(dialog);
				save(dialog.getWindow().getDecorView(), "dialog");
				return null;
			}
		}
		// Reached only when 300 steps pass with no dialog and no in-package intent.
		save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		return null;
	}

	/**
	 * Returns the entry in the static hint map keyed by the static process id, or null for any
	 * other activity.
	 */
	private static Object loaderHint(Activity activity) throws Exception {
		if (!(activity instanceof com.melvarex.MainActivity)) {
			return null;
		}
		Field id = com.melvarex.GTResDownloaderView.class.getDeclaredField("mProcessId");
		Field map = com.melvarex.GTResDownloaderView.class.getDeclaredField("mHintInfoMap");
		id.setAccessible(true);
		map.setAccessible(true);
		return ((Map<?, ?>) map.get(null)).get(id.get(null));
	}

	private static void print(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("dialog: " + shadowOf(alert).getTitle());
			System.out.println("  " + shadowOf(alert).getMessage());
			// Prints visible buttons in positive, neutral, negative order.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("  [" + button.getText() + "]");
				}
			}
		}
	}

	private void save(View view, String name) throws Exception {
		// A view with no layout yet has zero size and is skipped.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The third save of a dialog, for example, writes screens/03-dialog.png.
		File file = new File("screens", String.format("%02d-%s.png", ++screens, name));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screen saved: target/" + file.getPath());
	}
}
