package app.download;

import app.download.info.DownloadInfo;

/**
 * Hears what a {@link DownloadTask} does with its record.
 */
public interface DownloadListener {
	/**
	 * A finished download reports onStart, then onComplete.
	 */
	void onStart(DownloadInfo info);

	void onProgress(DownloadInfo info);

	void onPause(DownloadInfo info);

	void onCancel(DownloadInfo info);

	void onComplete(DownloadInfo info);

	void onError(DownloadInfo info);
}
