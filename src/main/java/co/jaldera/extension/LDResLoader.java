/*
 * Java front for resource loading done in native code: each public method forwards to a native
 * counterpart. Boolean flags become the strings true or false, and listeners are passed on for
 * native code to call back. Calling any method before a library binds these natives throws
 * UnsatisfiedLinkError.
 */
package co.jaldera.extension;

import org.cocos2dx.lib.IResourceLoader;

public final class LDResLoader implements IResourceLoader {

	private native void nativeAddSpritesByResDir(String key, String resDirPath);

	private native void nativeAddSpritesByResZip(String key, String resZipFilePath);

	private native void nativeChangeFontInfo(String nameKey, String fontPath, String fontColorString,
			String tagColorString, String fontSize, String isItalic, String alignment,
			OnScreenShootListener listener);

	private native void nativeLoadResDirAsyc(String resDirPath, String bool,
			OnReplaceSenceListener listener);

	private native void nativeLoadResDirAsycToUnLock(String resDirPath, String bool);

	private native void nativeLoadResZipAsyc(String resZipPath);

	private native void nativeRemoveSprites(String key);

	private native void nativeScreenShoot(String[] names, OnScreenShootListener listener);

	/**
	 * With isRemoveSprites set, sprites under key are removed before the new ones are added, so
	 * the key's set is replaced rather than extended; the zip variant below keeps the same order.
	 */
	public final void addSpritesByResDir(String key, String resDirPath, boolean isRemoveSprites) {
		if (isRemoveSprites) {
			nativeRemoveSprites(key);
		}
		nativeAddSpritesByResDir(key, resDirPath);
	}

	public final void addSpritesByResZip(String key, String resZipFilePath, boolean isRemoveSprites) {
		if (isRemoveSprites) {
			nativeRemoveSprites(key);
		}
		nativeAddSpritesByResZip(key,
				resZipFilePath);
	}

	/**
	 * Every font setting, size and flag included, travels as a string; the listener is handed to
	 * native code unchanged.
	 */
	public final void changeFontInfo(String nameKey, String fontPath, String fontColor,
			String tagColor, String fontSize, String isItalic, String contentAlignment,
			OnScreenShootListener listener) {
		nativeChangeFontInfo(
				nameKey, fontPath, fontColor, tagColor, fontSize, isItalic, contentAlignment,
				listener);
	}

	public final void loadResDirAysc(String resDirPath, boolean isRelease,
			OnReplaceSenceListener listener) {
		nativeLoadResDirAsyc(
				resDirPath, isRelease ? "true" : "false", listener);
	}

	public final void loadResZipAysc(String resZipPath) {
		nativeLoadResZipAsyc(resZipPath);
	}

	public final void loadUnlockResDirAysc(String resDirPath, boolean bool) {
		nativeLoadResDirAsycToUnLock(resDirPath, bool ? "true" : "false");
	}

	public final void screenShoot(String[] keywordarray, OnScreenShootListener listener) {
		nativeScreenShoot(keywordarray, listener);
	}
}
