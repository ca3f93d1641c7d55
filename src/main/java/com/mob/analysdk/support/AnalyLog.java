/*
 * Writes every message under the single tag AnalySDK. getInstance builds the shared instance on
 * first use through the synchronized prepare. The two-argument d puts its tag in front of the
 * message.
 */
package com.mob.analysdk.support;

import android.util.Log;

/**
 * The library's log, over android.util.Log.
 */
public class AnalyLog {

	private static final String TAG = "AnalySDK";
	private static AnalyLog instance;

	public static synchronized void prepare() {
		if (instance == null) {
			instance = new AnalyLog();
		}
	}

	public static AnalyLog getInstance() {
		prepare();
		return instance;
	}

	public void d(String msg) {
		Log.d(TAG, msg);
	}

	public void d(String tag, String msg) {
		Log.d(TAG, tag + msg);
	}

	public void w(Throwable t) {
		Log.w(TAG, t);
	}

	public void e(Throwable t) {
		Log.e(TAG, "", t);
	}
}
