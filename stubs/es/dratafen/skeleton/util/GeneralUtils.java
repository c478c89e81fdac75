// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class GeneralUtils {

	public static boolean isNullOrEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNullOrEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * Closes the stream if there is one, ignoring errors.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more to do with it
			}
		}
	}

	public static String getVersionName(Context context) {
		return DeviceUtils.getVersionName(context);
	}

	public static String getVersionCode(Context context) {
		return DeviceUtils.getVersionCode(context);
	}

	public static String getDeviceOsVersion() {
		return DeviceUtils.getDeviceOsVersion();
	}

	public static String getDeviceModel() {
		return DeviceUtils.getDeviceName();
	}
}
