/*
 * Drives LiveWallpaperService through Robolectric as the system would: creating engines, changing
 * visibility, touching, destroying, and firing native callbacks. A shadow of LDResLoader records
 * each native call as a string instead of entering native code. Tests check which scene folder and
 * release flag reach the loader, that only the newest engine runs GL work until it is destroyed,
 * how sprite keys are replaced, and that a process-wide uncaught-exception handler still receives
 * failures.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import co.jaldera.extension.LDCocos2dxWallpaperService;
import co.jaldera.extension.LDCocos2dxWallpaperService.Cocos2dxEngine;
import co.jaldera.extension.LDResLoader;
import co.jaldera.extension.NativeCallbackCenter;
import co.jaldera.extension.OnReplaceSenceListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the wallpaper as Android does; {@link #start()} is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperServiceTest.ShadowLDResLoader.class)
public class LiveWallpaperServiceTest {

	/** Records what reaches the native engine. */
	@Implements(LDResLoader.class)
	public static class ShadowLDResLoader {
		/**
		 * Static, since Robolectric may use a different shadow instance per loader, so setUp must
		 * clear it.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void nativeAddSpritesByResDir(String key, String resDirPath) {
			calls.add("addDir " + key + " " + resDirPath);
		}

		@Implementation
		protected void nativeAddSpritesByResZip(String key, String resZipFilePath) {
			calls.add("addZip " + key + " " + resZipFilePath);
		}

		@Implementation
		protected void nativeLoadResDirAsyc(String resDirPath, String bool, OnReplaceSenceListener listener) {
			calls.add("loadDir " + resDirPath + " " + bool);
		}

		@Implementation
		protected void nativeRemoveSprites(String key) {
			calls.add("remove " + key);
		}
	}

	private LiveWallpaperService service;

	@Before
	public void setUp() {
		ShadowLog.stream = System.out;
		ShadowLDResLoader.calls.clear();
		// setupService creates the service and runs its onCreate.
		service = Robolectric.setupService(LiveWallpaperService.class);
	}

	private Cocos2dxEngine createEngine() {
		final Cocos2dxEngine engine = (Cocos2dxEngine) service.onCreateEngine();
		// The engine is created with its own surface holder, as the framework would do.
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	private static void setVisible(Cocos2dxEngine engine, boolean visible) {
		// Sets the framework's private mReportedVisible first, so the engine's isVisible() agrees
		// with the change delivered next.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mReportedVisible", visible);
		engine.onVisibilityChanged(visible);
	}

	/** The thread that ran the engine's GL work, or null when it was dropped. */
	private static String glThreadOf(Cocos2dxEngine engine) throws InterruptedException {
		final CountDownLatch ran = new CountDownLatch(1);
		final String[] thread = new String[1];
		engine.runOnGLThread(() -> {
			thread[0] = Thread.currentThread().getName();
			ran.countDown();
		});
		// Waits up to 2 seconds; if the runnable never runs, thread[0] stays null.
		ran.await(2, TimeUnit.SECONDS);
		return thread[0];
	}

	@Test
	public void start() throws Exception {
		final long began = System.nanoTime();
		final Cocos2dxEngine engine = createEngine();
		// Engine creation must finish within 3 seconds.
		assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - began) < 3000);
		setVisible(engine, true);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120f, 240f, 0));
		assertTrue(glThreadOf(engine).startsWith("GLThread"));
		// The callback also fires once after the service is destroyed, yet the whole run must
		// yield exactly one load of the files directory's scene folder with flag true.
		NativeCallbackCenter.onEngineInitialized();
		setVisible(engine, false);
		engine.onDestroy();
		service.onDestroy();
		NativeCallbackCenter.onEngineInitialized();

		final String scene = new File(service.getFilesDir(), "scene").getPath();
		assertEquals(Arrays.asList("loadDir " + scene + " true"), ShadowLDResLoader.calls);
	}

	@Test
	public void newerEnginePausesOthersUntilItIsDestroyed() throws Exception {
		final Cocos2dxEngine first = createEngine();
		final Cocos2dxEngine second = createEngine();
		assertTrue(glThreadOf(second).startsWith("GLThread"));
		// While a newer engine exists, the older engine's GL work is dropped.
		assertEquals(null, glThreadOf(first));

		second.onDestroy();
		// Destroying the newer engine lets the older one run GL work again.
		assertTrue(glThreadOf(first).startsWith("GLThread"));
		first.onDestroy();
		assertEquals(null, glThreadOf(first));
	}

	@Test
	public void reloadPassesTheOtherFolderAndFlag() {
		service.onCreateEngine();
		// The reload callback's own folder and flag go to the loader instead of the service's
		// scene folder and true.
		NativeCallbackCenter.onReloadSceneByResDir("/data/other", false, null);
		assertEquals(Arrays.asList("loadDir /data/other false"), ShadowLDResLoader.calls);
	}

	@Test
	public void spritesReplaceTheKeyOnlyWhenAsked() {
		service.addSpritesByResDir("tree", "/data/tree", false);
		service.addSpritesByResDir("tree", "/data/tree", true);
		service.addSpritesByResZip("sky", "/data/sky.zip", false);
		service.addSpritesByResZip("sky", "/data/sky.zip", true);
		// With the flag true, the key is removed before adding; with false, only the add happens.
		assertEquals(Arrays.asList("addDir tree /data/tree", "remove tree", "addDir tree /data/tree",
				"addZip sky /data/sky.zip", "remove sky", "addZip sky /data/sky.zip"), ShadowLDResLoader.calls);
	}

	@Test
	public void uncaughtExceptionsStillReachTheProcessHandler() throws Exception {
		// The previous handler is restored in finally so that later tests see the usual handler.
		final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> seen = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(ex));
		try {
			// Runs the class's static initializer again, now that a process handler is in place.
			ReflectionHelpers.callStaticMethod(LDCocos2dxWallpaperService.class, "__staticInitializer__");
			final Thread failing = new Thread(() -> {
				throw new IllegalStateException("scene failed");
			});
			failing.start();
			failing.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// The thrown exception must reach the process handler exactly once, neither swallowed nor
		// reported twice.
		assertEquals(1, seen.size());
	}
}
