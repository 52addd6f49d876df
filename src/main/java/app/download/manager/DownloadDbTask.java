/*
 * Copies one download record into a row of the downloads table, replacing any row with the same
 * (id, idx) key. DownloadManager.update submits it to its single-thread executor, so writes leave
 * the caller's thread and run in submission order.
 */
package app.download.manager;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.download.info.DownloadInfo;

/**
 * Writes a record's row, inserting or replacing it.
 */
public final class DownloadDbTask implements Runnable {

	private final DownloadManager manager;

	/**
	 * Only a reference is held, so the row reflects the record's fields when run() executes, not
	 * when the task was created.
	 */
	private final DownloadInfo info;

	public DownloadDbTask(DownloadManager manager, DownloadInfo info) {
		this.manager = manager;
		this.info = info;
	}

	@Override
	public void run() {
		final ContentValues values = new ContentValues();
		values.put("id", this.info.id);
		values.put("idx", this.info.index);
		values.put("url", this.info.url);
		values.put("file_path", this.info.filePath);
		// The enum constant's name is stored, e.g. "Complete"; a null state throws
		// NullPointerException here.
		values.put("state", this.info.state.name());
		values.put("downloaded_size", this.info.downloadedSize);
		values.put("total_size", this.info.totalSize);
		// On a key clash CONFLICT_REPLACE deletes the old row and inserts this one, so a record
		// written twice leaves one row.
		this.manager.database.getWritableDatabase().insertWithOnConflict("downloads", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
