/*
 * A bubble keeps a random position and heading inside width and height. restart rerolls both, both
 * when the bubble is built and when a touch lands on its bitmap. Each moving draw steps it along
 * the heading and wraps it around the edges.
 */
package com.dormetra.ilock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

/** A bubble that drifts over a surface of the given size and pops when touched. */
public class Petal extends Layer {

	private static final Random random = new Random();

	/**
	 * Pixels moved along the heading on each moving frame.
	 */
	static final float step = 2;

	Bitmap sourceImage;

	int width, height, degree;

	float x, y;

	public Petal(Bitmap sourceImage, int width, int height) {
		this.sourceImage = sourceImage;
		this.width = width;
		this.height = height;
		restart();
	}

	private void restart() {
		x = random.nextFloat() * width;
		y = random.nextFloat() * height;
		initDegree();
	}

	void initDegree() {
		degree = random.nextInt(360);
	}

	@Override
	public void pointDown(int x, int y) {
		// The hit box is the bitmap's rectangle from its top-left corner at (x, y), excluding the
		// right and bottom edges.
		if (x >= this.x && x < this.x + sourceImage.getWidth() && y >= this.y
				&& y < this.y + sourceImage.getHeight())
			restart();
	}

	@Override
	public void draw(Canvas canvas, boolean move) {
		if (move) {
			// Degree 0 moves right; 315 gives about +1.41 x and −1.41 y per frame, which is up and
			// to the right on screen.
			x += step * Math.cos(Math.toRadians(degree));
			y += step * Math.sin(Math.toRadians(degree));
			// a bubble that leaves the surface comes back in at the opposite edge
			if (x > width)
				x = -sourceImage.getWidth();
			else if (x < -sourceImage.getWidth())
				x = width;
			if (y > height)
				y = -sourceImage.getHeight();
			else if (y < -sourceImage.getHeight())
				y = height;
		}
		canvas.drawBitmap(sourceImage, x, y, null);
	}
}
