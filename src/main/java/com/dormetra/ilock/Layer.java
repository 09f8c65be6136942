/*
 * Overlay contract: touches arrive at pointDown, and draw paints one frame, with move as a
 * per-frame flag.
 */
package com.dormetra.ilock;

import android.graphics.Canvas;

/** Something drawn over the wallpaper that a touch can reach. */
public abstract class Layer {

	public abstract void pointDown(int x, int y);

	public abstract void draw(Canvas canvas, boolean move);
}
