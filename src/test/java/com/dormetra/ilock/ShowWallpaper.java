/*
 * Runs the wallpaper engine under Robolectric with a plain Bitmap as its surface. engine() fakes a
 * SurfaceHolder and reports the surface size, and idle() advances the main looper's clock so that
 * scheduled frames run. The test makes the engine visible, runs half a second of frames and writes
 * the bitmap as a PNG.
 */
package com.dormetra.ilock;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: does the wallpaper host's part and saves a frame as target/wallpaper.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowWallpaper {

	/** An engine made as onCreateEngine() makes it, drawing on the given Bitmap as its surface. */
	static WallpaperService.WallpaperEngine engine(WallpaperService service, Bitmap surface) {
		// The proxy answers every SurfaceHolder method: lockCanvas returns a Canvas over the
		// bitmap and all other calls return null, so whatever is drawn stays in the bitmap.
		final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(
				SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
		// Any call to getSurfaceHolder gets the proxy rather than a window surface.
		WallpaperService.WallpaperEngine engine = service.new WallpaperEngine() {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		return engine;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void show() throws Exception {
		Bitmap surface = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		engine(Robolectric.setupService(WallpaperService.class), surface).onVisibilityChanged(true);
		idle(500);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			surface.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
