/*
 * Builds a text view in white on a dark background and shows it as the custom view of a short
 * toast; each call to action() makes a new view and toast.
 */
package com.dormetra.ilock;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/** A short cheer, shown as a toast after the wallpaper is switched. */
public class ComeOnView extends TextView {

	public ComeOnView(Context context) {
		super(context);
		setText("加油!");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xAA000000);
	}

	public static void action(Context context) {
		Toast toast = new Toast(context);
		toast.setView(new ComeOnView(context));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
