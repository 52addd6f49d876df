package app.download.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.download.info.DownloadInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the app's download records by id and index; persistent ones are also stored in the
 * database, written on {@link #executor}.
 */
public final class DownloadManager {

	private static DownloadManager instance;

	/**
	 * One background thread for database writes.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	final SQLiteOpenHelper database;

	/**
	 * Keyed by key(info); one id with several indexes holds several records.
	 */
	private final Map<String, DownloadInfo> records = new HashMap<String, DownloadInfo>();

	private DownloadManager(Context appContext) {
		this.database = new SQLiteOpenHelper(appContext, "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE downloads (id INTEGER NOT NULL, idx INTEGER NOT NULL, url TEXT, "
						+ "file_path TEXT, state TEXT, downloaded_size INTEGER, total_size INTEGER, "
						+ "PRIMARY KEY (id, idx))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			// Only the application context is held, so no activity is kept alive here.
			instance = new DownloadManager(context.getApplicationContext());
		}
		return instance;
	}

	private static String key(DownloadInfo info) {
		// For example, id 12 and index 3 give "12:3".
		return info.id + ":" + info.index;
	}

	/**
	 * Memory only: nothing is written to the database here, even when persistent.
	 */
	public synchronized void insert(DownloadInfo info) {
		this.records.put(key(info), info);
	}

	/**
	 * Replaces the record; a persistent one is written to the database again.
	 */
	public synchronized void update(DownloadInfo info) {
		this.records.put(key(info), info);
		if (info.persistent) {
			// The task reads the record's fields when it runs, so it writes the latest values.
			this.executor.execute(new DownloadDbTask(this, info));
		}
	}
}
