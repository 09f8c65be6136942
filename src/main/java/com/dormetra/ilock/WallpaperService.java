/*
 * Runs an animated live wallpaper: a background bitmap stretched over the surface, with Petal
 * layers optionally drawn on top by a handler-driven loop. Visibility changes reread the
 * preferences, reload the background when needed and restart drawing. Hiding the wallpaper or
 * destroying the surface removes the pending loop callback. Touches are measured from the last
 * down point to detect a double tap, which can call LockScreen, and a long downward swipe, which
 * picks another background and fades it in. The engine and the service share state through the
 * outer fields, including a static layer list.
 */
package com.dormetra.ilock;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WallpaperService extends
		android.service.wallpaper.WallpaperService {

	private int width;

	private int height;

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	static final int bubbleCount = 10;

	private static final Random random = new Random();

	static final int[] idsArray = new int[] { R.drawable.bubble1,
			R.drawable.bubble2, R.drawable.bubble3, R.drawable.bubble4 };

	/**
	 * Static, so the layers outlive a single engine and are shared by every engine in the process;
	 * logic() fills the list only while it is empty, and draw() empties it when animation is off.
	 */
	private static List<Layer> bubbleList = new ArrayList<Layer>();

	Rect mainRect = new Rect(0, 0, 0, 0);

	private Bitmap bgBitmap;

	private List<Bitmap> bitList = new ArrayList<Bitmap>();

	boolean downChange;

	String setFileName = "";

	SharedPreferences prefs;

	Paint mPaint = new Paint();

	/**
	 * Alpha for the background paint. After a swipe it is set to 10, and the draw loop raises it
	 * by 4 per frame until it is clamped at 255, so the fade takes 62 frames.
	 */
	int mAlpha = 255;

	long downTime;

	boolean movedX, movedY, deskAnim;

	boolean dbHitLock;

	BitmapFactory.Options opts;

	/**
	 * Raw screen coordinates of the last ACTION_DOWN; every touch event measures its distance from
	 * this point.
	 */
	int downX, downY;

	private boolean visible;
	float density;

	public class WallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		private final Handler handler = new Handler();
		/**
		 * One frame: advance the fade, create layers if the list is empty, then draw, which posts
		 * this runnable again while the wallpaper is visible and animating.
		 */
		private final Runnable drawLoop = new Runnable() {
			public void run() {
				if (mAlpha < 255) {
					mAlpha += 4;
					if (mAlpha > 255)
						mAlpha = 255;
				}
				mPaint.setAlpha(mAlpha);
				logic();
				draw();
			}
		};

		public WallpaperEngine() {
			prefs = PreferenceManager.getDefaultSharedPreferences(WallpaperService.this);
			density = getResources().getDisplayMetrics().density;
			opts = new BitmapFactory.Options();
			opts.inTargetDensity = new TypedValue().density;

			// Starting from the current size means a later engine on the same service decodes only
			// the drawables still missing from the list.
			for (int i = bitList.size(); i < idsArray.length; i++) {
				Bitmap bit = BitmapFactory.decodeResource(getResources(),
						idsArray[i]);
				bitList.add(bit);
			}

			setTouchEventsEnabled(true);
		}

		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		}

		public void onVisibilityChanged(boolean visible) {
			WallpaperService.this.visible = visible;
			if (visible) {
				mAlpha = 255;
				downChange = prefs.getBoolean("downChange", true);
				dbHitLock = prefs.getBoolean("dbHitLock", false);
				deskAnim = prefs.getBoolean("deskAnim", true);
				
				// With swipe switching off, the background follows the saved preference, so it is
				// reloaded only when that name differs from the one last loaded.
				if (!downChange) {
					if (!prefs.getString("setFileName", "默认壁纸").equals(setFileName))
						loadBitmap();
				}
				if (bgBitmap == null)
					loadBitmap();
				// Gives each existing layer a randomly chosen drawable and calls initDegree on it;
				// draw then starts the loop again.
				resetBubble();
				draw();
			} else {
				handler.removeCallbacks(drawLoop);
			}
		}

		void resetBubble() {
			for (Layer layer : bubbleList) {
				int index = random.nextInt(bitList.size());
				((Petal) layer).sourceImage = bitList.get(index);
				((Petal) layer).initDegree();
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			WallpaperService.this.width = width;
			WallpaperService.this.height = height;
			// Destination rectangle for the stretched background.
			mainRect.set(0, 0, width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(drawLoop);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			int nowX = (int) event.getRawX(), nowY = (int) event.getRawY(), absX, lenY;
			absX = Math.abs(nowX - downX);
			lenY = nowY - downY;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// double tap close to the previous tap locks the screen
				if (dbHitLock && !movedX && !movedY) {
					// A double tap is a new down within 500 ms of the previous one and within 50
					// dp of it on both axes, for example 150 px at density 3. The previous gesture
					// must not have moved, and lockScreen is called only when isGetAdmin returns
					// true.
					if (event.getDownTime() - downTime < 500 && absX < density * 50
							&& Math.abs(lenY) < density * 50) {
						if (LockScreen.isGetAdmin(getApplicationContext()))
							LockScreen.lockScreen(getApplicationContext());
					}
				}
				downX = nowX;
				downY = nowY;
				downTime = event.getDownTime();
				movedX = false;
				movedY = false;
				for (Layer layer : bubbleList) {
					layer.pointDown(nowX, nowY);
				}
				break;
			case MotionEvent.ACTION_UP:
				// a downward swipe switches to another wallpaper
				if (downChange && !movedX && absX < density * 50 && lenY > 120 * density) {
					loadBitmap();
					ComeOnView.action(getApplicationContext());
					if (deskAnim)
						mAlpha = 10;
					// Removing any queued frame before posting keeps a single loop running.
					handler.removeCallbacks(drawLoop);
					handler.postDelayed(drawLoop, 10);
				}

				break;
			case MotionEvent.ACTION_MOVE:
				// These flags stay set for the rest of the gesture and are cleared on the next
				// down.
				if (absX > density * 50)
					movedX = true;
				if (Math.abs(lenY) > density * 50)
					movedY = true;
				break;

			default:
				break;
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}

		PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		private void draw() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					// A null source rect scales the whole bitmap into mainRect. The draw filter
					// set next applies only to the layers drawn after it.
					canvas.drawBitmap(bgBitmap, null, mainRect, mPaint);
					canvas.setDrawFilter(drawFilter);
					if (deskAnim)
						drawDynamic(canvas);
				}
			} finally {
				// Posting in finally releases the surface even if drawing throws.
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
			// Rescheduling here keeps the loop going. With animation off, the layers are discarded
			// instead, so they are rebuilt once animation is back on.
			if (visible) {
				if (deskAnim)
					handler.postDelayed(drawLoop, 10);
				else
					bubbleList.clear();
			}
		}

		private void drawDynamic(Canvas canvas) {
			for (Layer layer : bubbleList) {
				layer.draw(canvas, true);
			}
		}

		protected void logic() {
			// Layers are created lazily, bubbleCount of them, each with a random drawable and the
			// current surface size.
			if (bubbleList.size() == 0 && deskAnim) {
				for (int i = 0; i < bubbleCount; i++) {
					int index = random.nextInt(bitList.size());
					Layer layer = new Petal(bitList.get(index), width, height);
					bubbleList.add(layer);
				}
			}
		}

	}

	/**
	 * Picks a background name and decodes it; nothing changes when the name equals the one already
	 * loaded.
	 */
	private void loadBitmap() {
		String filename = null;
		if (downChange) {
			try {
				List<String> fileArray = new ArrayList<String>();
				// The fallback name is always a candidate, so with three matching files each of
				// the four choices has a 1 in 4 chance.
				fileArray.add("默认壁纸");
				File f = new File(TuyaImageManager.TUYA_PATH);
				if (f.exists()) {
					File[] flist = f.listFiles();
					if (flist != null) {
						for (File f1 : flist) {
							if (f1.isFile()) {
								String name = f1.getName();
								// Only regular files with this prefix and a .jpg suffix become
								// candidates.
								if (name.startsWith("个性壁纸") && name.endsWith(".jpg"))
									fileArray.add(name);
							}
						}
					}
				}
				filename = fileArray.get(random.nextInt(fileArray.size()));
			} catch (Exception e) {
			}
		} else
			filename = prefs.getString("setFileName", "默认壁纸")
					+ ".jpg";
		if (!setFileName.equals(filename)) {
			setFileName = filename;
			if (bgBitmap != null) {
				// The old bitmap is recycled before it is replaced, which frees its pixel memory
				// at once.
				bgBitmap.recycle();
				bgBitmap = null;
			}
			// Empty names, and names containing the fallback name, load the bundled main_bg.jpg
			// from class-path resources.
			if (setFileName.length() != 0 && !setFileName.contains("默认壁纸")) {
				bgBitmap = BitmapFactory.decodeFile(TuyaImageManager.TUYA_PATH
						+ setFileName, opts);

				// When the file cannot be decoded, setFileName is cleared so the next call tries
				// again, and the bundled image is shown meanwhile.
				if (bgBitmap == null) {
					setFileName = "";
					try (InputStream in = getClass().getResourceAsStream("/res/drawable/main_bg.jpg")) {
						bgBitmap = BitmapFactory.decodeStream(in, null, opts);
					} catch (IOException e) {
					}
				}
			} else {
				try (InputStream in = getClass().getResourceAsStream("/res/drawable/main_bg.jpg")) {
					bgBitmap = BitmapFactory.decodeStream(in, null, opts);
				} catch (IOException e) {
				}
			}
		}
	}

}
