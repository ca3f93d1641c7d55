/*
 * Keeps settings in the private preferences file AnalySDK_Config behind one shared instance. Each
 * getter returns a fixed default until its setter has run. Each setter writes with commit, so the
 * value is on disk before the setter returns. serverTime and elapsed are set separately and both
 * read 0 until first set.
 */
package com.mob.analysdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server config, the clock pair and the identified user, kept in SharedPreferences. Lists
 * are kept as the text that applyConfig gives, such as "[wifi, 4g]".
 */
public class ConfigStore {

	/**
	 * Created on the first getInstance call with that call's context; contexts passed later are
	 * ignored.
	 */
	private static ConfigStore instance;
	private final SharedPreferences sp;

	private ConfigStore(Context context) {
		sp = context.getSharedPreferences("AnalySDK_Config", Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so that two threads cannot each build an instance.
	 */
	public static synchronized ConfigStore getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigStore(context);
		}
		return instance;
	}

	public String getUserId() {
		return sp.getString("userId", null);
	}

	public void setUserId(String userId) {
		sp.edit().putString("userId", userId).commit();
	}

	public void setPendingUserEvent(String userEvent) {
		sp.edit().putString("pendingUserEvent", userEvent).commit();
	}

	/**
	 * Wall time in ms at the moment that getElapsed was taken, replaced by the server's time.
	 */
	public long getServerTime() {
		return sp.getLong("serverTime", 0);
	}

	public void setServerTime(long serverTime) {
		sp.edit().putLong("serverTime", serverTime).commit();
	}

	public long getElapsed() {
		return sp.getLong("elapsed", 0);
	}

	public void setElapsed(long elapsed) {
		sp.edit().putLong("elapsed", elapsed).commit();
	}

	/**
	 * Seconds between the last recorded event and the upload.
	 */
	public int getScanInterval() {
		// 10 seconds until setScanInterval stores another value.
		return sp.getInt("scanInterval", 10);
	}

	public void setScanInterval(int scanInterval) {
		sp.edit().putInt("scanInterval", scanInterval).commit();
	}

	public void setMaxBatch(int maxBatch) {
		sp.edit().putInt("maxBatchEvent", maxBatch).commit();
	}

	/**
	 * The most events that one report holds.
	 */
	public int getMaxBatch() {
		// 50 until setMaxBatch runs; with that default, 120 stored events make reports of 50, 50
		// and 20.
		return sp.getInt("maxBatchEvent", 50);
	}

	public String getUploadNetworks() {
		// Names all five network kinds until setUploadNetworks stores another list text.
		return sp.getString("uploadNetwork", "[wifi, 2g, 3g, 4g, 5g]");
	}

	public void setUploadNetworks(String networks) {
		sp.edit().putString("uploadNetwork", networks).commit();
	}

	public String getDisabledEvents() {
		// The text of an empty list until set, so by default no event name is in it.
		return sp.getString("disableEvent", "[]");
	}

	public void setDisabledEvents(String events) {
		sp.edit().putString("disableEvent", events).commit();
	}
}
