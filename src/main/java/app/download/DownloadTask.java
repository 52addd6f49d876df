/*
 * Downloads one URL to a local file on a worker thread, resuming from a partial .tmp file when it
 * can. run() checks the network and records the DownloadInfo through DownloadManager. It then does
 * one of three things: accepts a file already present, continues with an HTTP Range request, or
 * fetches the whole body. Bytes go to filePath plus .tmp, which is renamed to the target only once
 * downloadedSize equals totalSize. The DownloadInfo object is the shared state: run() changes its
 * state and sizes and hands it to every listener callback and manager call, while pause() and
 * cancel() may be called from other threads.
 */
package app.download;

import android.content.Context;
import android.util.Log;

import app.download.info.DownloadInfo;
import app.download.info.DownloadState;
import app.download.manager.DownloadDbTask;
import app.download.manager.DownloadManager;
import app.util.FileHashUtil;
import app.util.NetworkChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * <p>
 * Description:实现断点续传的子线程
 */
public final class DownloadTask implements Runnable {

	private final DownloadInfo info;

	/**
	 * Checksum that an existing target file must match to be accepted without downloading; the
	 * constructor sets it to null.
	 */
	private final String expectedMd5;

	private final Context appContext;

	private final DownloadListener listener;

	/**
	 * This flag and cancelled are set from other threads and never cleared, so a second run() on
	 * the same object stops after its first read; volatile lets the copy loops see a change at
	 * their next read.
	 */
	private volatile boolean paused = false;

	private volatile boolean cancelled = false;

	/**
	 * Constructs a task.
	 * 
	 * @param appContext
	 *            context, used to check network state.
	 * @param info
	 *            must not be null.
	 * @param listener
	 *            the callback.
	 */
	public DownloadTask(Context appContext, DownloadInfo info, DownloadListener listener) {
		// Keeps the application context rather than the caller's, so the task does not hold on to
		// a shorter-lived context.
		this.appContext = appContext.getApplicationContext();
		this.info = info;
		this.listener = listener;
		expectedMd5 = null;
	}

	/**
	 * Returns how many bytes must be written between two onProgress calls: a fifth of the total
	 * below 2 MiB, a twenty-fifth above, or the whole total under 100 bytes. For example 1,000,000
	 * gives 200,000 and 10,000,000 gives 400,000. An unknown size of -1 gives -1, so the loop's
	 * transferred > step test passes on every read.
	 */
	private static long getProgressStep(long totalSize) {
		long step;
		if (totalSize < 2 * 1024 * 1024) {
			if (totalSize >= 100)
				step = totalSize / 5;
			else
				step = totalSize;
			Log.i("by",""+step);
		} else {
			if (totalSize >= 100) {
				step = totalSize / 25;
			} else {
				step = totalSize;
			}
		}

		return step;
	}

	/**
	 * Closes the stream if it is non-null and drops any IOException, so cleanup in run()'s finally
	 * block cannot throw over the real outcome; the two overloads below do the same for output
	 * streams and the random-access file.
	 */
	private static void closeQuietly(InputStream in) {
		if (in != null)
			try {
				in.close();
			} catch (IOException e) {
				// NOT HANDLED.
			}
	}

	private static void closeQuietly(OutputStream os) {
		if (os != null)
			try {
				os.close();
			} catch (IOException e) {
				// NOT HANDLED.
			}
	}

	private static void closeQuietly(RandomAccessFile os) {
		if (os != null)
			try {
				os.close();
			} catch (IOException e) {
				// NOT HANDLED.
			}
	}

	/**
	 * Only raises the flag; the running copy loop notices it after its next read returns and
	 * handles the pause itself.
	 */
	public final synchronized void pause() {
		this.paused = true;
	}

	public final boolean matches(long id, int index) {
		return this.info.id == id && this.info.index == index;
	}

	/**
	 * The resuming path reports onCancel and marks the entry Error at once; the full-download path
	 * does the same after its loop, unless the whole body was already written, in which case
	 * completion wins.
	 */
	public final synchronized void cancel() {
		this.cancelled = true;
	}

	@Override
	public final void run() {

		// Without a context neither the network check nor the manager is available, so the task
		// ends with no callback and no record.
		if (this.appContext == null) {
			return;
		}
		final boolean connected = NetworkChecker.getInstance(this.appContext).isConnected();
		if (!connected) {
			// Offline: an entry with bytes already downloaded becomes Pause so it can resume
			// later, while one with none is inserted as Error.
			if (this.info.downloadedSize > 0) {
				this.info.state = DownloadState.Pause;
				DownloadManager.getInstance(this.appContext).update(this.info);
				listener.onPause(this.info);
			} else {
				this.info.state = DownloadState.Error;
				DownloadManager.getInstance(this.appContext).insert(this.info);
				listener.onError(this.info);
			}
			return;
		}

		// Read before the state is overwritten on the next line; a previous Error forces the whole
		// file to be fetched again instead of resuming.
		final boolean lastWasError = this.info.state == DownloadState.Error;
		this.info.state = DownloadState.Downloading;

		listener.onStart(this.info);

		// insert record now. record may be updated later.
		final DownloadManager manager = DownloadManager.getInstance(this.appContext);
		manager.insert(this.info);

		if (info.persistent) {
			// Persistent entries also get a DownloadDbTask queued on the manager's executor, which
			// runs it apart from this thread.
			manager.executor.execute(new DownloadDbTask(manager, info));
		}

		// prepare enviroment
		final File file = new File(this.info.filePath);
		final File dir = new File(file.getParent());
		// The result is not checked; a directory that cannot be made shows up as an exception when
		// the .tmp file is opened, handled by the catch below.
		dir.mkdirs();

		if (file.exists()) {
			boolean isValidFile = false;
			// An existing target is kept only when expectedMd5 passes isValidMd5 and equals the
			// file's MD5 ignoring case; otherwise the file is deleted and downloaded again.
			if (FileHashUtil.getInstance().isValidMd5(this.expectedMd5)
					&& FileHashUtil.getInstance().md5(file).equalsIgnoreCase(this.expectedMd5)) {
				isValidFile = true;
			}
			if (isValidFile) {
				// Even for a valid file the URL is requested once and the response code read; any
				// failure there is ignored and the file still counts as complete.
				final HttpConnector connector = HttpConnectorFactory.create(this.appContext);
				HttpURLConnection conn = null;
				try {
					conn = connector.open(this.info.url);
					conn.connect();
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception e) {
					// leave it.
				} finally {
					if (conn != null)
						conn.disconnect();
				}
				this.info.state = DownloadState.Complete;
				// Both sizes come from the file on disk, so the record shows it as fully
				// downloaded.
				this.info.totalSize = file.length();
				this.info.downloadedSize = this.info.totalSize;
				manager.update(this.info);
				listener.onComplete(this.info);
				return;
			} else {
				file.delete();
			}
		}

		BufferedOutputStream bos = null;
		InputStream in = null;
		RandomAccessFile raf = null;
		byte[] buffer = new byte[1024 * 100];

		// All bytes go to this sibling file; the real path only gets the content through renameTo
		// when a download completes.
		File fTmp = new File(this.info.filePath + ".tmp");

		HttpURLConnection conn = null;
		try {
			final HttpConnector connector = HttpConnectorFactory.create(this.appContext);

			// Resume only when the last state was not an error, some bytes and the total size are
			// recorded and the partial file still exists; otherwise the whole file is requested again.
			if (!lastWasError && this.info.downloadedSize != 0 && this.info.totalSize > 0 && fTmp.exists()) {
				// do continue download
				raf = new RandomAccessFile(fTmp, "rw"); // $NON-NLS-1$
				// Sets the file to the full size, so its length says nothing about progress;
				// completion is judged by downloadedSize alone.
				raf.setLength(this.info.totalSize);

				int bytesToWrite = 0;

				conn = connector.open(this.info.url);
				// Asks for the remaining bytes up to the last index: with 300 of 1000 bytes done
				// this is bytes=300-999.
				final String range = "bytes=" + this.info.downloadedSize + "-" + (this.info.totalSize - 1);
				conn.setRequestProperty("Range", range); // $NON-NLS-1$
				int code = connector.getStatusCode(conn);
				int progressStep = (int) getProgressStep(this.info.totalSize);
				int transferred = 0;
				// Only 206 Partial Content means the server honoured the range; any other code
				// discards the partial file.
				if (code == 206) {
					this.info.state = DownloadState.Downloading;
					this.listener.onProgress(this.info);
					manager.update(this.info);
					in = new BufferedInputStream(conn.getInputStream());
					while ((bytesToWrite = in.read(buffer)) != -1) {
						// The flags are checked after a read, so the bytes just read are neither
						// written nor counted; downloadedSize still matches the file, and the next
						// resume requests those bytes again.
						if (this.cancelled) {
							this.info.state = DownloadState.Error;
							this.listener.onCancel(this.info);
							break;
						} else if (this.paused) {
							this.info.state = DownloadState.Pause;
							listener.onPause(this.info);
							break;
						}

						// Seeking to downloadedSize each time keeps the write position tied to the
						// counter the Range header was built from.
						raf.seek(this.info.downloadedSize);
						raf.write(buffer, 0, bytesToWrite);
						this.info.downloadedSize = this.info.downloadedSize + bytesToWrite;

						// report progress once enough bytes have been written since the last report
						transferred += bytesToWrite;
						if (transferred > progressStep) {
							this.listener.onProgress(this.info);
							transferred = 0;
						}
					}
				} else {
					fTmp.delete();
					// With -1 and state Error, the next run's lastWasError check forces a full
					// download, and the offline and catch paths treat the entry as having nothing
					// downloaded.
					this.info.downloadedSize = -1;
					this.info.state = DownloadState.Error;
					this.listener.onError(this.info);
				}
				if (this.info.downloadedSize == this.info.totalSize) {
					// rename
					this.info.state = DownloadState.Complete;
					fTmp.renameTo(file);
					this.listener.onComplete(this.info);
				}

				manager.update(this.info);

			} else {
				// request entire
				this.info.downloadedSize = 0;
				// FileOutputStream without append truncates any old .tmp, matching the reset of
				// downloadedSize to zero just above.
				bos = new BufferedOutputStream(new FileOutputStream(fTmp));

				int bytesToWrite = 0;

				conn = connector.open(this.info.url);
				int code = connector.getStatusCode(conn);
				// A full request must get 200; anything else, a 206 included, ends in Error with
				// both files removed.
				if (code == 200) {
					this.info.state = DownloadState.Downloading;
					// totalSize comes from Content-Length, which is -1 when the server does not
					// send it; then the size is known only once the whole body has been read.
					this.info.totalSize = conn.getContentLength();
					this.listener.onProgress(this.info);
					manager.update(this.info);

					int progressStep = (int) getProgressStep(this.info.totalSize);
					in = new BufferedInputStream(conn.getInputStream());
					int transferred = 0;
					while ((bytesToWrite = in.read(buffer)) != -1) {

						// A pause or cancel is reported once, after the loop.
						if (this.paused || this.cancelled) {
							this.info.state = DownloadState.Pause;
							break;
						}

						bos.write(buffer, 0, bytesToWrite);
						// Flushing each chunk keeps the .tmp file's length in step with
						// downloadedSize, which a later resume relies on when it seeks to that
						// offset.
						bos.flush();
						this.info.downloadedSize = this.info.downloadedSize + bytesToWrite;

						transferred += bytesToWrite;
						if (transferred > progressStep) {
							this.listener.onProgress(this.info);
							transferred = 0;
						}
					}
					bos.flush();
					// Without a Content-Length the finished body defines the size; on pause or
					// cancel the body was cut short, so totalSize stays -1 and the sizes cannot
					// match.
					if (this.info.totalSize < 0 && !this.paused && !this.cancelled) {
						this.info.totalSize = this.info.downloadedSize;
					}
					// Completion is tested first, so a flag raised after the last chunk was
					// written does not stop a finished download.
					if (this.info.downloadedSize == this.info.totalSize) {
						this.info.state = DownloadState.Complete;
						file.delete();
						fTmp.renameTo(file);
						this.listener.onComplete(this.info);
					} else if (this.cancelled) {
						this.info.state = DownloadState.Error;
						this.listener.onCancel(this.info);
					} else if (this.paused && this.info.downloadedSize > 0) {
						this.listener.onPause(this.info);
					} else {
						this.info.state = DownloadState.Error;
						fTmp.delete();
						file.delete(); // delete incompleted file
						this.listener.onError(this.info);
					}
					manager.update(this.info);
				} else {
					this.info.state = DownloadState.Error;
					fTmp.delete();
					file.delete(); // delete incompleted file
					this.listener.onError(this.info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions from either path end here: with bytes already counted the entry becomes
			// Pause for a later retry, otherwise Error.
			if (this.info.downloadedSize > 0) {
				this.info.state = DownloadState.Pause;
				listener.onPause(this.info);
			} else {
				this.info.state = DownloadState.Error;
				this.listener.onError(this.info);
			}

		} finally {
			// The record is saved, all streams are closed and the connection is released whatever
			// happened above.
			manager.update(this.info);
			closeQuietly(bos);
			closeQuietly(in);
			closeQuietly(raf);
			if (conn != null)
				conn.disconnect();
		}
	}

}
