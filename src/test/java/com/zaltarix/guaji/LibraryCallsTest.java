/*
 * Calls the updater and unpacker library methods directly, without an activity. Covered: version
 * comparison; FileDownloader's two unzip methods and GTZip, which must write entries under the
 * target and reject entries that climb out with '..'; a resumed download that falls back to the
 * whole file when the server ignores Range or the part is empty; and execMethod's permission
 * change. One callback feeds two lists, unzip start and end flags and each download's success path
 * or failure reason, which the tests read in order.
 */
package com.zaltarix.guaji;

import static com.zaltarix.guaji.TestSupport.idleUntil;
import static com.zaltarix.guaji.TestSupport.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.crystal.geart3d.GTZip;
import com.melvarex.DownloadUtils;
import com.melvarex.FileDownloader;
import com.melvarex.UpdateUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Library calls: UpdateUtils.compareVersions, FileDownloader.download, unZip and unzip, GTZip,
 * DownloadUtils.execMethod.
 */
@RunWith(AppTestRunner.class)
public class LibraryCallsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new instance per test, so both lists start empty in each.
	 */
	private final List<Boolean> unzipReports = new ArrayList<>();
	private final List<String> downloadReports = new ArrayList<>();

	/**
	 * isCancel returns false so no download stops early; progress, size and space callbacks are
	 * ignored.
	 */
	private final FileDownloader.HttpCallBack callback = new FileDownloader.HttpCallBack() {
		public boolean isCancel() {
			return false;
		}

		public void onSocketFileRW(int ready) {
		}

		public void onNoAvailableSpace() {
		}

		// Failure reason names and success paths share one list, so an exact list match also
		// proves that no failure was reported.
		public void onFailed(FileDownloader.FailedReason reason) {
			downloadReports.add(reason.name());
		}

		public void onSuccess(String path) {
			downloadReports.add(path);
		}

		public void onUnzip(boolean unzipping) {
			unzipReports.add(unzipping);
		}

		public void onSetTotalSize(int size) {
		}
	};

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Writes a zip of name/text pairs into the test's temporary root.
	 */
	private File archive(String name, String... namesAndTexts) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), zip(namesAndTexts));
		return file;
	}

	@Test
	public void compareVersionsTellsWhetherTheFirstIsNewer() {
		// Parts are compared numerically, 10 above 9, not as strings; equal versions are not
		// newer; an extra part wins even when it is 0; letters compare ignoring case; and '-'
		// separates parts like '.'.
		assertTrue(UpdateUtils.compareVersions("1.10", "1.9"));
		assertFalse(UpdateUtils.compareVersions("1.9", "1.10"));
		assertFalse(UpdateUtils.compareVersions("4.3", "4.3"));
		assertTrue(UpdateUtils.compareVersions("1.0.1", "1"));
		assertFalse(UpdateUtils.compareVersions("1", "1.0.1"));
		assertTrue(UpdateUtils.compareVersions("1.0", "1"));
		assertTrue(UpdateUtils.compareVersions("2.B", "2.a"));
		assertFalse(UpdateUtils.compareVersions("2.a", "2.b"));
		assertTrue(UpdateUtils.compareVersions("1-3", "1.2"));
		assertFalse(UpdateUtils.compareVersions("1-2", "1.3"));
	}

	@Test
	public void bothUnzipsPutEntriesUnderTheTargetAndRefuseOnesOutsideIt() throws Exception {
		String target = folder.newFolder("out").getPath() + File.separator;
		// An entry ending in "/" with empty text is a directory entry; b.txt sits at the archive's
		// root.
		File good = archive("good.zip", "res/", "", "res/a.txt", "alpha", "b.txt", "beta");
		FileDownloader.unZip(good.getPath(), target, callback);
		assertEquals("alpha", read(new File(target, "res/a.txt")));
		assertEquals("beta", read(new File(target, "b.txt")));
		// The last unzip report is false once unZip has finished.
		assertEquals(Boolean.FALSE, unzipReports.get(unzipReports.size() - 1));

		String second = folder.newFolder("out2").getPath() + File.separator;
		// unzip reports through its return value, while unZip reports only through the callback.
		assertTrue(FileDownloader.unzip(good.getPath(), second, callback));
		assertEquals("alpha", read(new File(second, "res/a.txt")));
		// Files without entries for their folders.
		assertTrue(FileDownloader.unzip(archive("flat.zip", "deep/c.txt", "gamma").getPath(), second, callback));
		assertEquals("gamma", read(new File(second, "deep/c.txt")));

		// "../escaped.txt" resolves above the target. unZip must delete the archive and leave true
		// as its last report, so the archive is rebuilt for unzip, which must return false.
		File evil = archive("evil.zip", "../escaped.txt", "outside");
		FileDownloader.unZip(evil.getPath(), target, callback);
		assertFalse(evil.exists());
		assertEquals(Boolean.TRUE, unzipReports.get(unzipReports.size() - 1));
		evil = archive("evil.zip", "../escaped.txt", "outside");
		assertFalse(FileDownloader.unzip(evil.getPath(), target, callback));
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void gtZipCompressesAFolderWithSizesAndMd5AndDecompressesItInsideTheTarget() throws Exception {
		File source = folder.newFolder("data");
		new File(source, "sub").mkdir();
		Files.write(new File(source, "sub/x.bin").toPath(), "xyz".getBytes("UTF-8"));
		File packed = new File(folder.getRoot(), "data.zip");
		// One FileInfo per file: its name includes the source folder's own name, its size is 3 for
		// "xyz", and its md5 is the MD5 of the contents.
		Vector<GTZip.FileInfo> infos = GTZip.compress(source.getPath(), packed.getPath());
		assertEquals(1, infos.size());
		assertEquals("data/sub/x.bin", infos.get(0).name);
		assertEquals(3, infos.get(0).size);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest("xyz".getBytes("UTF-8")), infos.get(0).md5);

		File back = folder.newFolder("back");
		assertTrue(GTZip.decompress(packed.getPath(), back.getPath()));
		assertEquals("xyz", read(new File(back, "data/sub/x.bin")));
		// Files without entries for their folders.
		File flat = folder.newFolder("flat");
		assertTrue(GTZip.decompress(archive("flat.zip", "data/sub/y.txt", "why").getPath(), flat.getPath()));
		assertEquals("why", read(new File(flat, "data/sub/y.txt")));

		File evil = archive("evil.zip", "../escaped.txt", "outside");
		// decompress must refuse an entry leaving the target and write nothing above it.
		assertFalse(GTZip.decompress(evil.getPath(), back.getPath()));
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void downloadCalledDirectlyStartsAgainOnAWholeFileAnswerOrAnEmptyPart() throws Exception {
		// The downloader needs mounted storage and free space, as in the updater tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		byte[] data = zip("a.txt", "alpha", "b.txt", "beta");
		// A server that ignores Range and answers the whole file.
		HttpServer whole = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		whole.createContext("/", exchange -> {
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			exchange.sendResponseHeaders(200, head ? -1 : data.length);
			if (!head) {
				exchange.getResponseBody().write(data);
			}
			exchange.close();
		});
		whole.start();
		try {
			String url = "http://localhost:" + whole.getAddress().getPort() + "/res.zip";
			String dir = folder.newFolder("down").getPath() + File.separator;
			File part = new File(dir + "res.zip.dnd");
			// A half-done part in the downloader's .dnd layout: bytes, a marker string, then the
			// total length.
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(part))) {
				out.write(data, 0, data.length / 2);
				out.writeUTF("rowan_http");
				out.writeInt(data.length);
			}
			// On a 200 answer with the whole file, download must start over instead of appending,
			// or the result would be longer than data.
			new FileDownloader(url, data.length, "res.zip", dir).download(url, dir + "res.zip", data.length, callback);
			assertArrayEquals(data, Files.readAllBytes(new File(dir + "res.zip").toPath()));

			// A part left empty by a download that got no bytes.
			new File(dir + "res.zip").delete();
			// A zero-length part, with no marker or length, must be treated as having no bytes
			// yet.
			part.createNewFile();
			new FileDownloader(url, data.length, "res.zip", dir).download(url, dir + "res.zip", data.length, callback);
			assertArrayEquals(data, Files.readAllBytes(new File(dir + "res.zip").toPath()));
			// Both downloads report success with the same path, and no failure reason appears.
			assertEquals(Arrays.asList(dir + "res.zip", dir + "res.zip"), downloadReports);
		} finally {
			whole.stop(0);
		}
	}

	@Test
	public void execMethodMakesAFileRunnableButWritableOnlyByItsOwner() throws Exception {
		File file = folder.newFile("tool");
		// execMethod's effect is awaited by polling, so the change may land after the call
		// returns.
		DownloadUtils.execMethod(file.getPath());
		assertTrue(idleUntil(file::canExecute));
		Set<PosixFilePermission> rights = Files.getPosixFilePermissions(file.toPath());
		assertTrue(rights.contains(PosixFilePermission.OTHERS_EXECUTE));
		// The file must be executable by others but writable by neither group nor others.
		assertFalse(rights.contains(PosixFilePermission.GROUP_WRITE) || rights.contains(PosixFilePermission.OTHERS_WRITE));
	}
}
