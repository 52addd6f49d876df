/*
 * Runs DownloadTask end to end against a local JDK HttpServer that serves 300000 seeded random
 * bytes. Each task runs synchronously on the test thread, and listener calls are recorded as
 * strings. Server flags let a test ignore Range headers or omit the length. Singletons are reset
 * before each test so DownloadManager and NetworkChecker bind to the fresh Robolectric
 * application. Tests check the final state, the target and .tmp files, the Range header sent, and
 * which records get database rows.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import app.download.info.DownloadInfo;
import app.download.info.DownloadState;
import app.download.manager.DownloadManager;
import app.util.NetworkChecker;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	/**
	 * Size of the partial prefix used for resume tests, one third of the 300000 served bytes.
	 */
	private static final int PART = 100000;

	private final byte[] served = new byte[300000];
	private final List<String> events = new ArrayList<String>();
	private Context context;
	private HttpServer server;
	private String rangeAsked;
	/**
	 * When false, the server ignores Range and replies 200 with the whole body.
	 */
	private boolean honourRange = true;
	/**
	 * When false, a length of 0 makes HttpServer reply chunked, with no Content-Length.
	 */
	private boolean sendLength = true;

	@Before
	public void setUp() throws Exception {
		// Clears the cached singletons so each test builds them against its own application, files
		// and database.
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(NetworkChecker.class, "instance", null);
		context = RuntimeEnvironment.getApplication();
		// Seed 7 yields the same bytes on every run.
		new Random(7).nextBytes(served);
		// Port 0 picks a free port, which record() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			rangeAsked = exchange.getRequestHeaders().getFirst("Range");
			int from = 0;
			if (rangeAsked != null && honourRange) {
				// Keeps only the start offset, e.g. "bytes=100000-299999" becomes 100000.
				from = Integer.parseInt(rangeAsked.replaceAll("bytes=(\\d+)-.*", "$1"));
			}
			// A resumed request gets 206 and 200000 bytes; a plain request, or an ignored Range,
			// gets 200 and all 300000.
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, sendLength ? served.length - from : 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(served, from, served.length - from);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private DownloadInfo record(long id, String path) {
		final DownloadInfo info = new DownloadInfo();
		info.id = id;
		info.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// The target is downloads/<id>.bin, and tests expect the partial data at that path plus
		// ".tmp".
		info.filePath = new File(context.getFilesDir(), "downloads/" + id + ".bin").getPath();
		return info;
	}

	private DownloadTask run(DownloadInfo info, Consumer<DownloadTask> onProgress) {
		// The one-element array lets the listener reach the task being constructed.
		final DownloadTask[] task = new DownloadTask[1];
		task[0] = new DownloadTask(context, info, new DownloadListener() {
			public void onStart(DownloadInfo i) { events.add("start"); }
			// Progress is not added to events, so event lists hold only start and end kinds.
			public void onProgress(DownloadInfo i) { onProgress.accept(task[0]); }
			public void onPause(DownloadInfo i) { events.add("pause"); }
			public void onCancel(DownloadInfo i) { events.add("cancel"); }
			public void onComplete(DownloadInfo i) { events.add("complete"); }
			public void onError(DownloadInfo i) { events.add("error"); }
		});
		// run() executes on the test thread and returns once the task has stopped.
		task[0].run();
		return task[0];
	}

	private DownloadTask run(DownloadInfo info) {
		return run(info, task -> { });
	}

	@Test
	public void fullDownloadReplacesTheTarget() throws Exception {
		final DownloadInfo info = record(1, "/file");
		new File(info.filePath).getParentFile().mkdirs();
		// A 3-byte file already at the target must be replaced by the download.
		Files.write(new File(info.filePath).toPath(), new byte[] { 1, 2, 3 });
		run(info);
		assertEquals(DownloadState.Complete, info.state);
		assertArrayEquals(served, Files.readAllBytes(new File(info.filePath).toPath()));
		assertFalse(new File(info.filePath + ".tmp").exists());
		// Exactly one start and one complete; no pause or error in between.
		assertEquals(Arrays.asList("start", "complete"), events);
	}

	@Test
	public void downloadWithoutLengthResumesAndCompletes() throws Exception {
		sendLength = false;
		final DownloadInfo info = record(8, "/file");
		// Pauses at the first progress with bytes; the second run must resume and learn the total
		// of 300000 although the server never sent it.
		run(info, task -> {
			if (info.downloadedSize > 0) {
				task.pause();
			}
		});
		assertEquals(DownloadState.Pause, info.state);
		run(info);
		assertEquals(DownloadState.Complete, info.state);
		assertEquals(served.length, info.totalSize);
		assertArrayEquals(served, Files.readAllBytes(new File(info.filePath).toPath()));
	}

	private DownloadInfo partial() throws Exception {
		final DownloadInfo info = record(2, "/file");
		new File(info.filePath).getParentFile().mkdirs();
		// Simulates an earlier stopped run: the first PART bytes sit in .tmp and the sizes are set
		// to match.
		Files.write(new File(info.filePath + ".tmp").toPath(), Arrays.copyOf(served, PART));
		info.downloadedSize = PART;
		info.totalSize = served.length;
		return info;
	}

	@Test
	public void resumeAsksForTheRest() throws Exception {
		final DownloadInfo info = partial();
		run(info);
		// The range ends at totalSize - 1, giving "bytes=100000-299999".
		assertEquals("bytes=" + PART + "-" + (served.length - 1), rangeAsked);
		assertEquals(DownloadState.Complete, info.state);
		assertArrayEquals(served, Files.readAllBytes(new File(info.filePath).toPath()));
	}

	@Test
	public void resumeWithoutPartialReplyIsAnError() throws Exception {
		// The server answers the resume with a full 200 reply, which must end in Error, a
		// downloaded size of -1 and a deleted .tmp file.
		honourRange = false;
		final DownloadInfo info = partial();
		run(info);
		assertEquals(DownloadState.Error, info.state);
		assertEquals(-1, info.downloadedSize);
		assertFalse(new File(info.filePath + ".tmp").exists());
	}

	@Test
	public void missingFileIsAnError() {
		// No context is registered for /missing, so HttpServer replies 404.
		final DownloadInfo info = record(3, "/missing");
		run(info);
		assertEquals(DownloadState.Error, info.state);
		assertFalse(new File(info.filePath).exists());
		assertFalse(new File(info.filePath + ".tmp").exists());
	}

	@Test
	public void withoutNetworkStartedRecordsPauseAndNewOnesFail() throws Exception {
		final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a started record pauses and a fresh one fails; rangeAsked
		// staying null shows no request reached the server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		final DownloadInfo started = partial();
		run(started);
		final DownloadInfo fresh = record(4, "/file");
		run(fresh);
		assertEquals(DownloadState.Pause, started.state);
		assertEquals(DownloadState.Error, fresh.state);
		assertEquals(null, rangeAsked);
	}

	@Test
	public void pauseKeepsThePartialFile() {
		final DownloadInfo info = record(5, "/file");
		run(info, task -> {
			if (info.downloadedSize > 0) {
				task.pause();
			}
		});
		assertEquals(DownloadState.Pause, info.state);
		// Pausing keeps the .tmp file and never creates the target.
		assertTrue(new File(info.filePath + ".tmp").exists());
		assertFalse(new File(info.filePath).exists());
	}

	@Test
	public void onlyPersistentRecordsAreStored() throws Exception {
		final DownloadInfo stored = record(6, "/file");
		stored.persistent = true;
		run(stored);
		run(record(7, "/file"));
		// The empty task runs after all earlier writes on the single-thread executor, so waiting
		// on it means they are done.
		DownloadManager.getInstance(context).executor.submit(() -> { }).get();

		final SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("downloads.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor rows = db.rawQuery("SELECT id, state, downloaded_size, total_size FROM downloads", null)) {
			// Only record 6 is persistent, so record 7 must leave no row.
			assertEquals(1, rows.getCount());
			rows.moveToFirst();
			assertEquals(6, rows.getLong(0));
			assertEquals("Complete", rows.getString(1));
			// The stored downloaded size equals the full length after completion.
			assertEquals(served.length, rows.getLong(2));
			assertEquals(served.length, rows.getLong(3));
		}
		db.close();
	}
}
