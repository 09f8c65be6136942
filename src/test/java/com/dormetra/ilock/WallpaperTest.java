/*
 * Drives the engine from ShowWallpaper on a 200×300 bitmap and checks its output by counting
 * pixels close to a colour. The helpers write pictures into the user folder, send synthetic
 * touches, change a default preference and then hide and re-show the engine, and read the private
 * static bubble list by reflection.
 */
package com.dormetra.ilock;

import static com.dormetra.ilock.ShowWallpaper.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.WallpaperInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	static final int BG = 0xFF203060, RED = 0xFFE04040, GREEN = 0xFF40C060;

	final Context context = RuntimeEnvironment.getApplication();
	final Bitmap surface = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
	final WallpaperService service = Robolectric.setupService(WallpaperService.class);
	final WallpaperService.WallpaperEngine engine = ShowWallpaper.engine(service, surface);

	/** The share of the surface's pixels that have the colour, give or take what JPEG changes. */
	float share(int color) {
		// Sums the absolute differences of all four 8-bit channels, alpha included, and counts
		// pixels that differ by less than 12; a JPEG shift of 3 in each colour channel gives 9 and
		// still counts. Dividing by 60000, the 200×300 pixel count, gives a share from 0 to 1.
		int n = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 300; y++) {
				int d = 0;
				for (int shift = 0; shift < 32; shift += 8)
					d += Math.abs((surface.getPixel(x, y) >> shift & 255) - (color >> shift & 255));
				if (d < 12)
					n++;
			}
		return n / 60000f;
	}

	/**
	 * Writes a one-colour 20×30 JPEG, creating the folder first; the name is given without its
	 * extension.
	 */
	static void picture(String name, int color) throws Exception {
		new File(TuyaImageManager.TUYA_PATH).mkdirs();
		Bitmap picture = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(TuyaImageManager.TUYA_PATH + name + ".jpg")) {
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	void touch(int action, long time, int x, int y) {
		engine.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/**
	 * Drags 200 px straight down when toX is 100; toX 200 adds 100 px of sideways travel.
	 */
	void swipe(int toX) {
		touch(MotionEvent.ACTION_DOWN, 0, 100, 50);
		touch(MotionEvent.ACTION_MOVE, 0, toX, 250);
		touch(MotionEvent.ACTION_UP, 0, toX, 250);
	}

	void tap(long time, int x) {
		touch(MotionEvent.ACTION_DOWN, time, x, 100);
		touch(MotionEvent.ACTION_UP, time, x, 100);
	}

	/**
	 * Commits the preference, then hides and shows the engine and runs 50 ms of frames so that the
	 * new setting is drawn.
	 */
	void show(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		idle(50);
	}

	static List<Layer> bubbles() throws Exception {
		Field field = WallpaperService.class.getDeclaredField("bubbleList");
		field.setAccessible(true);
		return (List<Layer>) field.get(null);
	}

	@Test
	public void drawsBackgroundUntilHiddenOrDestroyed() {
		engine.onVisibilityChanged(true);
		idle(100);
		assertTrue(share(BG) > 0.8f);
		// Once the engine is hidden, or its surface is destroyed, a surface wiped to transparent
		// stays transparent.
		engine.onVisibilityChanged(false);
		surface.eraseColor(0);
		idle(100);
		assertEquals(1f, share(0), 0);
		engine.onVisibilityChanged(true);
		engine.onSurfaceDestroyed(null);
		surface.eraseColor(0);
		idle(100);
		assertEquals(1f, share(0), 0);
	}

	@Test
	public void bubblesMovePopWrapAndTurnOnEachShow() throws Exception {
		show("deskAnim", true);
		assertEquals(10, bubbles().size());
		Petal petal = (Petal) bubbles().get(0);
		float x = petal.x, y = petal.y;
		idle(50);
		assertTrue(petal.x != x || petal.y != y);
		x = petal.x;
		y = petal.y;
		// A touch 12 px inside the bubble's top-left corner must pop it to a new spot.
		touch(MotionEvent.ACTION_DOWN, 0, (int) x + 12, (int) y + 12);
		assertTrue(petal.x != x || petal.y != y);
		List<Integer> degrees = new ArrayList<>();
		for (Layer layer : bubbles())
			degrees.add(((Petal) layer).degree);
		// Showing again rerolls the headings, so at least one old heading must be missing from the
		// new set.
		show("deskAnim", true);
		for (Layer layer : bubbles())
			degrees.remove((Integer) ((Petal) layer).degree);
		assertFalse(degrees.isEmpty());
		// Heading 315 steps about +1.41 and −1.41, so x passes width and becomes −24, and y falls
		// to about −25.41, past the top edge, and becomes height; the assertions expect a
		// 24-pixel-wide bitmap.
		petal.degree = 315;
		petal.x = petal.width;
		petal.y = -24;
		petal.draw(new Canvas(surface), true);
		assertEquals(-24, petal.x, 0);
		assertEquals(petal.height, petal.y, 0);

		show("deskAnim", false);
		assertTrue(bubbles().isEmpty());
		assertEquals(1f, share(BG), 0);
	}

	@Test
	public void swipeDownSwitchesPictureAndFadesItIn() throws Exception {
		picture("个性壁纸1", RED);
		picture("个性壁纸2", GREEN);
		engine.onVisibilityChanged(true);
		String shown = service.setFileName;
		// A swipe with 100 px of sideways travel switches nothing and shows no toast.
		swipe(200);
		assertEquals(shown, service.setFileName);
		assertNull(ShadowToast.getLatestToast());
		// Straight swipes repeat, at least once and at most 30 times, until the shown name has the
		// user-picture prefix.
		for (int i = 0; i == 0 || i < 30 && !service.setFileName.startsWith("个性壁纸"); i++)
			swipe(100);
		// The fade starts at alpha 10; after a second of frames, the picture covers over 80%.
		assertEquals(10, service.mAlpha);
		assertTrue(ShadowToast.getLatestToast().getView() instanceof ComeOnView);
		idle(1000);
		assertTrue(share(service.setFileName.equals("个性壁纸1.jpg") ? RED : GREEN) > 0.8f);
	}

	@Test
	public void settingsChooseThePictureOrFallBack() throws Exception {
		WallpaperInfo info = new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
		assertEquals(WallpaperService.class.getName(), info.getServiceName());
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());

		picture("pic", RED);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		((CheckBoxPreference) settings.findPreference("downChange")).setChecked(false);
		EditTextPreference name = (EditTextPreference) settings.findPreference("setFileName");
		// When the named file is missing, the background is drawn; a file created later is picked
		// up on the next show.
		name.setText("pic");
		show("deskAnim", false);
		assertEquals(1f, share(RED), 0);
		name.setText("later");
		show("deskAnim", false);
		assertEquals(1f, share(BG), 0);
		picture("later", GREEN);
		show("deskAnim", false);
		assertEquals(1f, share(GREEN), 0);
	}

	@Test
	public void doubleTapLocksOnlyCloseTapsWithAdmin() {
		KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
		show("dbHitLock", true);
		// Without an active admin, even a quick double tap does not lock.
		tap(1000, 100);
		tap(1100, 100);
		assertFalse(keyguard.isKeyguardLocked());
		shadowOf(context.getSystemService(DevicePolicyManager.class))
				.setActiveAdmin(new ComponentName(context, LockScreen.class));
		// Taps 600 ms apart do not lock, nor do taps 100 ms but 100 px apart; the last tap is 100
		// ms and 10 px from the one before and locks.
		tap(2000, 100);
		tap(2600, 100);
		tap(2700, 200);
		assertFalse(keyguard.isKeyguardLocked());
		tap(2800, 210);
		assertTrue(keyguard.isKeyguardLocked());
	}
}
