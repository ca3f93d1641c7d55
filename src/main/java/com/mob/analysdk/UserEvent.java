/*
 * A user profile upload held as public fields. toString puts userId, duid, data and time into a
 * map, nulls included, and renders it as JSON text through Hashon.
 */
package com.mob.analysdk;

import android.os.SystemClock;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/**
 * The profile that identifyUser sends. time starts as SystemClock.elapsedRealtime(), as in
 * TrackEvent; toString is the JSON text that is uploaded.
 */
public class UserEvent {

	public String userId;
	public String duid;
	public HashMap<String, Object> data;
	public long time = SystemClock.elapsedRealtime();

	@Override
	public String toString() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", userId);
		map.put("duid", duid);
		map.put("data", data);
		map.put("time", time);
		return new Hashon().fromHashMap(map);
	}
}
