/*
 * Wraps the device policy service. isGetAdmin tells whether this receiver is an active device
 * admin, and lockScreen locks the device at once, so callers check isGetAdmin first because
 * lockNow requires an active admin.
 */
package com.dormetra.ilock;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/** The device admin that the user activates in the system settings, so that a double tap can lock. */
public class LockScreen extends DeviceAdminReceiver {

	private static DevicePolicyManager manager(Context context) {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public static boolean isGetAdmin(Context context) {
		return manager(context).isAdminActive(new ComponentName(context, LockScreen.class));
	}

	public static void lockScreen(Context context) {
		manager(context).lockNow();
	}
}
