package io.dcloud.common.util;

import android.content.Context;
import android.provider.Settings;

public class TelephonyUtil {
	/** a device id that needs no extra permission */
	public static String getIMEI(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
