/*
 * Live wallpaper service whose engines each render a cocos2d-x scene through a GL view that draws
 * on the wallpaper surface, with scene resources loaded by an LDResLoader. onCreateEngine
 * registers the service with NativeCallbackCenter. When native code then reports the engine
 * initialized, the subclass's resource directory, release flag and listener go to the loader.
 * Engines share _runningEngineList: a new engine pauses all others and a destroyed one unpauses
 * the rest, and these flags gate drawing and GL-thread work.
 */
package co.jaldera.extension;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.lib.IResourceLoader;

public abstract class LDCocos2dxWallpaperService extends WallpaperService
		implements OnNativeCallbackListener, IResourceLoader {

	/**
	 * Engines currently alive, in creation order; written by engine constructors and engine
	 * onDestroy.
	 */
	List<Cocos2dxEngine> _runningEngineList;
	private IResourceLoader _loader;
	
	public void addSpritesByResDir(String key, String resDirPath,
			boolean isRemoveSprites) {
		_loader.addSpritesByResDir(key, resDirPath, isRemoveSprites);
	}

	@Override
	public void addSpritesByResZip(String key, String resZipFilePath,
			boolean isRemoveSprites) {
		_loader.addSpritesByResZip(key, resZipFilePath, isRemoveSprites);
	}

	protected abstract OnReplaceSenceListener getWallpaperOnReplaceSenceListener();

	protected abstract boolean getWallpaperRelease();

	protected abstract String getWallpaperResDirPath();

	/**
	 * Exceptions from the loader are printed and swallowed here and in loadResZipAysc, so they
	 * never reach the caller.
	 */
	public void loadResDirAysc(String resDirPath, boolean isRelease,
			OnReplaceSenceListener listener) {
		try {
			_loader.loadResDirAysc(resDirPath, isRelease, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadResZipAysc(String resZipPath) {
		try {
			_loader.loadResZipAysc(resZipPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener slot is static, so the service that created an engine last receives native
	 * callbacks.
	 */
	@Override
	public final Engine onCreateEngine() {
		// 设置监听器
		NativeCallbackCenter.setListener(this);
		return new Cocos2dxEngine(this);
	}

	/**
	 * Clearing the static listener makes later native callbacks do nothing instead of reaching a
	 * destroyed service.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d("cocos2dx", "service is destoryed...");
		// 释放回调监听器
		NativeCallbackCenter.release();
	}

	/**
	 * Reached through NativeCallbackCenter after native setup; the three abstract getters decide
	 * which scene loads, and the outer try also covers exceptions they throw.
	 */
	@Override
	public final void onEngineInitialized() {
		try {
			loadResDirAysc(getWallpaperResDirPath(), getWallpaperRelease(),
					getWallpaperOnReplaceSenceListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty hooks, like onResume below, that engines call when the wallpaper is hidden or shown;
	 * subclasses may override them.
	 */
	public void onPause() {
	}

	/**
	 * Reloads a scene from another directory at native code's request, swallowing loader errors
	 * the same way.
	 */
	@Override
	public final void onReloadSceneByResDir(String resDirPath,
			boolean isRelease, OnReplaceSenceListener listener) {
		try {
			_loader.loadResDirAysc(resDirPath, isRelease, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
	}

	static {
		// Uncaught exceptions are handed on to the process's own handler, which reports them.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// When no handler was set before, the wrapper does nothing with the exception.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	public LDCocos2dxWallpaperService() {
		this._loader = new LDResLoader();
		this._runningEngineList = new LinkedList<>();
	}

	public class Cocos2dxEngine extends Engine implements
			Cocos2dxHelper.Cocos2dxHelperListener {

		final LDCocos2dxWallpaperService service;
		private int engineId;

		boolean _isFinished;
		boolean _isPause;

		/**
		 * Before joining the list every running engine is paused, so only the newest engine draws
		 * and runs queued GL work.
		 */
		public Cocos2dxEngine(LDCocos2dxWallpaperService wallpaperService) {
			this.engineId = new Random(System.currentTimeMillis()).nextInt(100);
			this._isFinished = false;
			this._isPause = false;

			this.service = wallpaperService;
			Iterator<Cocos2dxEngine> iterator = this.service._runningEngineList.iterator();
			while (iterator.hasNext()) {
				iterator.next()._isPause = true;
			}
			if (!this.service._runningEngineList.contains(this))
				this.service._runningEngineList.add(this);
		}

		private MyRenderer _renderer;
		private MySurfaceView _surfaceView;

		public void onCreate(SurfaceHolder holder) {

			super.onCreate(holder);

			try {
				this._renderer = new MyRenderer(this);
				this._surfaceView = new MySurfaceView(this, service);
				// RGBA with 8 bits each, a 16-bit depth buffer and no stencil; GLSurfaceView needs
				// the config chooser set before setRenderer, which starts its GL thread.
				this._surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				this._surfaceView.setCocos2dxRenderer(this._renderer);
				Cocos2dxHelper.init(this.service, this);
				setTouchEventsEnabled(true);
				Log.d("cocos2dx", "加载资源文件夹生成场景");
				Log.d("cocos2dx", "文件夹路径 -> " + service.getWallpaperResDirPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Marks itself finished first so drawing and queued work stop, leaves the list, ends the
		 * native renderer and the GL thread, then unpauses the remaining engines so a surviving
		 * one draws again.
		 */
		public void onDestroy() {
			Log.d("cocos2dx", "Engine is destory...,EngineId is "
					+ this.engineId);
			this._isFinished = true;
			this.service._runningEngineList.remove(this);
			super.onDestroy();
			this._renderer.onDestory();
			this._surfaceView.onDestory();

			Iterator<Cocos2dxEngine> iterator = this.service._runningEngineList.iterator();
			while (iterator.hasNext()) {
				iterator.next()._isPause = false;
			}
		}

		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			this._surfaceView.onTouchEvent(event);
		}

		/**
		 * isVisible() is read after super has updated it; visibility drives the cocos2d-x helper,
		 * the GL view and the service hooks together.
		 */
		public void onVisibilityChanged(boolean visible) {
			Log.d("cocos2dx", "Visibility is changed,current is " + visible
					+ ",EngineId is " + this.engineId);
			super.onVisibilityChanged(visible);
			Log.d("cocos2dx", "now the visible value is " + isVisible());
			if (isVisible()) {
				Cocos2dxHelper.onResume();
				this._surfaceView.onResume();
				service.onResume();
			} else {
				Cocos2dxHelper.onPause();
				this._surfaceView.onPause();
				service.onPause();
			}
		}

		/**
		 * Work posted while this engine is finished or paused is dropped, not deferred.
		 */
		public void runOnGLThread(Runnable runnable) {
			if ((!this._isFinished) && (!this._isPause))
				this._surfaceView.queueEvent(runnable);
		}

		/**
		 * Dialog requests from native code are ignored, as is the edit-text variant below.
		 */
		@Override
		public void showDialog(String title, String message) {
			
		}

		@Override
		public void showEditTextDialog(String title, String message, int inputMode,
				int inputFlag, int returnType, int maxLength) {
			
		}
		
		class MyRenderer extends Cocos2dxRenderer {

			final Cocos2dxEngine engine;

			public MyRenderer(Cocos2dxEngine engine) {
				super(false);
				this.engine = engine;
			}

			public void onDestory() {
				handleOnExit();
			}

			/**
			 * No frame is drawn while the engine is paused or finished.
			 */
			public void onDrawFrame(GL10 gl) {
				if ((!this.engine._isFinished) && (!this.engine._isPause))
					super.onDrawFrame(gl);
			}

			/**
			 * Native setup runs here instead of in onSurfaceCreated, once the size is known, and
			 * again on every size change, with a null config.
			 */
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				setScreenWidthAndHeight(width, height);
				super.onSurfaceCreated(gl, null);
			}

			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}
		}

		class MySurfaceView extends GLSurfaceView {

			public MySurfaceView(Cocos2dxEngine engine, Context context) {
				super(context);
			}

			/**
			 * The view draws on the wallpaper's surface; GLSurfaceView asks for it in its own
			 * constructor, when only the outer engine is already set.
			 */
			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
				setRenderer(renderer);
			}

			public void onDestory() {
				// stops the GL thread
				super.onDetachedFromWindow();
			}
		}

	}

}
