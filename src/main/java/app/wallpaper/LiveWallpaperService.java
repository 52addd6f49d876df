package app.wallpaper;

import co.jaldera.extension.OnReplaceSenceListener;

import java.io.File;

/**
 * The app's live wallpaper: the scene folder lives in the app's files directory.
 */
public final class LiveWallpaperService extends CocosWallpaperService {

	@Override
	protected OnReplaceSenceListener getWallpaperOnReplaceSenceListener() {
		return null;
	}

	@Override
	protected boolean getWallpaperRelease() {
		// Reaches the native scene load as "true", with the scene folder below.
		return true;
	}

	@Override
	protected String getWallpaperResDirPath() {
		return new File(getFilesDir(), "scene").getPath();
	}
}
