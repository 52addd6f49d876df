package app.download.info;

/**
 * One download record: a file at {@code url} stored at {@code filePath}, known by {@code id} and
 * {@code index}.
 */
public final class DownloadInfo {

	public long id;

	/**
	 * With id, keys the record both in memory and in the database.
	 */
	public int index;

	public String url;

	public String filePath;

	public DownloadState state;

	public long downloadedSize;

	public long totalSize;

	/**
	 * Whether the record is also stored in the database.
	 */
	public boolean persistent;
}
