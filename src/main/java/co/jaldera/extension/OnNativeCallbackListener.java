/*
 * Callbacks that native code triggers through NativeCallbackCenter.
 */
package co.jaldera.extension;

public interface OnNativeCallbackListener {
	void onEngineInitialized();

	void onReloadSceneByResDir(String resDirPath,
			boolean isRelease, OnReplaceSenceListener listener);
}
