/*
 * Stand-in for the Cocos2d-x engine's renderer, which is not served: the native scene renderer is
 * not rebuilt, so it keeps the screen size and clears each frame.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mExited;

	public Cocos2dxRenderer(boolean isWallpaper) {
	}

	public void setScreenWidthAndHeight(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}

	public void handleOnExit() {
		mExited = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glViewport(0, 0, mScreenWidth, mScreenHeight);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setScreenWidthAndHeight(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Only clears; Cocos2d-x renders the native scene here.
		if (!mExited) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
	}
}
