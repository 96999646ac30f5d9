/*
 * Reads Build.CPU_ABI2 and Locale.ROOT by reflection once at class load, with fallbacks, and asks
 * system services for the IMEI and OpenGL ES support.
 */
package com.ixredex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Device-specific infos
 */
public final class Device
{
	public static final String Build_CPU_ABI2;

	public static final Locale Locale_ROOT;

	static {
		String s;
		try {
			// A platform without this field lands in the catch instead of failing to load the
			// class.
			s = (String) Build.class.getField("CPU_ABI2").get(null);
		}
		catch (Exception e) {
			s = "unknown";
		}
		Build_CPU_ABI2 = s;

		Locale root;
		try {
			root = (Locale) Locale.class.getField("ROOT").get(null);
		}
		catch (Exception e) {
			root = Locale.US;
		}
		Locale_ROOT = root;
	}

	public static String imei(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/** OpenGL ES v2.0 support */
	@SuppressWarnings("WeakerAccess,unused")
	public static boolean supportsOpenGLES20(Context context) {
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// The major version sits in the high 16 bits, so 0x20000 is 2.0 and 0x30001 (3.1) also
		// passes.
		return info.reqGlEsVersion >= 0x20000;
	}

	private Device() {
	}
}
