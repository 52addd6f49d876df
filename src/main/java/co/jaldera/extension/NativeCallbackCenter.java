/*
 * Static relay through which native code reaches the single registered OnNativeCallbackListener;
 * calls that arrive while no listener is set are dropped.
 */
package co.jaldera.extension;

import android.util.Log;

public final class NativeCallbackCenter {

	public static final String COMMAND_CLEAR = "Command_Clear";
	
	/**
	 * One slot only: setListener replaces any earlier listener and release clears it.
	 */
	private static OnNativeCallbackListener _listener;

	private NativeCallbackCenter() {

	}

	public static void onEngineInitialized() {
		if (_listener != null) {
			Log.d("cocos2dx", _listener.getClass().getName());
			_listener.onEngineInitialized();
		}
	}

	public static void onReloadSceneByResDir(String resDirPath,
			boolean isRelease, OnReplaceSenceListener listener) {
		if (_listener != null) {
			Log.d("cocos2dx", _listener.getClass().getName());
			_listener.onReloadSceneByResDir(resDirPath, isRelease, listener);
		}
	}

	public static void release() {
		_listener = null;
	}

	public static void setListener(OnNativeCallbackListener listener) {
		_listener = listener;
	}

}
