/*
 * Loads the cocos2dcpp native library when the class initializes, for every subclass.
 */
package app.wallpaper;

import co.jaldera.extension.LDCocos2dxWallpaperService;

/**
 * 封装动态壁纸服务基类(Cocos2dx专用)
 */
public abstract class CocosWallpaperService extends LDCocos2dxWallpaperService {

	/**
	 * 绑定cocos2dx库
	 */
	static {
		System.loadLibrary("cocos2dcpp");
	}
}
