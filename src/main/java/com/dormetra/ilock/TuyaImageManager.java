/*
 * Holds the external-storage folder where user pictures are looked up.
 */
package com.dormetra.ilock;

import android.os.Environment;

public class TuyaImageManager {

	/** The folder of the user's own pictures (个性壁纸*.jpg). */
	public static final String TUYA_PATH = Environment.getExternalStorageDirectory() + "/tuya/";
}
