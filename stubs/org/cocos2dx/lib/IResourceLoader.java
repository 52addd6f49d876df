/*
 * Stand-in for the Cocos2d-x engine's resource loader interface, which is not served: only the
 * members this project calls.
 */
package org.cocos2dx.lib;

import co.jaldera.extension.OnReplaceSenceListener;

public interface IResourceLoader {
	void addSpritesByResDir(String key, String resDirPath, boolean isRemoveSprites);

	void addSpritesByResZip(String key, String resZipFilePath, boolean isRemoveSprites);

	void loadResDirAysc(String resDirPath, boolean isRelease, OnReplaceSenceListener listener);

	void loadResZipAysc(String resZipPath);
}
