// Stand-in for the maker's runtime library (not served by any registry): casts and screen size.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

	public static <T> T forceCast(Object value) {
		return forceCast(value, null);
	}

	/**
	 * null gives defValue. A Number is converted to defValue's number type, since JSON gives
	 * Integer where a Long or Float is asked for. Anything else is cast.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T forceCast(Object value, T defValue) {
		if (value == null) {
			return defValue;
		}
		if (value instanceof Number && defValue instanceof Number) {
			Number number = (Number) value;
			if (defValue instanceof Long) {
				value = number.longValue();
			} else if (defValue instanceof Integer) {
				value = number.intValue();
			} else if (defValue instanceof Float) {
				value = number.floatValue();
			} else if (defValue instanceof Double) {
				value = number.doubleValue();
			}
		}
		return (T) value;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
