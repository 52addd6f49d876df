/*
 * Copies the bundled raw resource copied_resource into an app-private file, replacing any earlier
 * copy.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import app.wallpaper.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceCopier {

	/**
	 * resFilePath names only the destination file; the source is always R.raw.copied_resource.
	 */
	public static void copyRawResource(String resFilePath, Context context) throws IOException {
		final Resources res = context.getResources();
		final InputStream in = res.openRawResource(R.raw.copied_resource);
		final FileOutputStream out = context.openFileOutput(resFilePath, Context.MODE_PRIVATE);
		try {
			final byte[] buff = new byte[1024];
			int read = 0;
			while ((read = in.read(buff)) >= 0) {
				out.write(buff, 0, read);
			}

			// Forces the bytes to storage before the streams close, so the copy is on disk once
			// the method returns.
			out.getChannel().force(true);
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}
}
