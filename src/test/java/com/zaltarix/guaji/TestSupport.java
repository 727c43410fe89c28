package com.zaltarix.guaji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Helpers shared by the tests: the engine's and servers' System.out lines, the looper, zips. */
public final class TestSupport {

	/**
	 * A StringBuffer, because the app's background threads print as well.
	 */
	private static final StringBuffer sOut = new StringBuffer();

	private TestSupport() {
	}

	/** From now on System.out is also recorded, for out(). */
	public static synchronized void recordOut() {
		// Cleared even when already recording, so out() holds only what was printed since the
		// latest call.
		sOut.setLength(0);
		final PrintStream original = System.out;
		// Wrapping a Recording again would record every line twice.
		if (original instanceof Recording) {
			return;
		}
		System.setOut(new Recording(original));
	}

	private static final class Recording extends PrintStream {
		Recording(final PrintStream original) {
			super(new OutputStream() {
				@Override
				public void write(int b) {
					original.write(b);
					// A single byte is kept as one char, so only the array write below decodes
					// multi-byte UTF-8.
					sOut.append((char) b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					original.write(b, off, len);
					sOut.append(new String(b, off, len, java.nio.charset.StandardCharsets.UTF_8));
				}
			}, true, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** What System.out printed since recordOut(). */
	public static String out() {
		return sOut.toString();
	}

	/**
	 * Runs the main looper's tasks one at a time, moving its clock to each, while giving the app's
	 * threads time, until the condition holds (at most 20 s).
	 */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Real-time limit. runOneTask moves the looper clock to each task, so delayed posts run
		// without waiting for them.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			// Gives the app's own threads time to work between tasks.
			Thread.sleep(2);
		}
		return true;
	}

	/** Runs the main looper until System.out has printed the line, as the engine stand-in does. */
	public static void engineGot(String line) throws InterruptedException {
		// out() covers everything since recordOut(), so a line printed before this call also
		// counts.
		assertTrue("engine did not get " + line, idleUntil(() -> out().contains(line)));
	}

	/** Runs the main looper until the activity has asked for GameActivity. */
	public static boolean startsGame(Activity activity) throws InterruptedException {
		return idleUntil(() -> {
			// Peeking leaves the intent in place for the test to take afterwards.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			return next != null && GameActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	/** A zip of the given entry names and texts, in pairs. */
	public static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// An odd count throws ArrayIndexOutOfBoundsException at the last name, which has no text.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
