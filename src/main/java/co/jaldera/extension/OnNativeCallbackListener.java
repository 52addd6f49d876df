package co.jaldera.extension;

/**
 * Implemented by the wallpaper service to receive events forwarded from native code.
 */
public abstract interface OnNativeCallbackListener {
	public abstract void onEngineInitialized();

	public abstract void onReloadSceneByResDir(String resDirPath,
			boolean isRelease, OnReplaceSenceListener listener);
}
