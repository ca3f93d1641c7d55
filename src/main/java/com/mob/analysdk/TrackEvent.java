/*
 * A tracked event held as public fields that the caller fills in. toString copies all six fields
 * into a map, nulls included, and Hashon renders that map as the JSON text. The one-argument
 * constructor leaves eventTag null.
 */
package com.mob.analysdk;

import android.os.SystemClock;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

/**
 * One tracked event. time starts as SystemClock.elapsedRealtime() and is moved onto the server
 * clock before the event is stored; toString is the JSON text that is stored and uploaded.
 */
public class TrackEvent {

	public String eventName;
	public String eventTag;
	public HashMap<String, Object> data;
	public HashMap<String, Object> params;
	public String userId;
	/**
	 * Read once, when the object is made, so it marks the creation moment counted from boot rather
	 * than on the wall clock.
	 */
	public long time = SystemClock.elapsedRealtime();

	public TrackEvent(String eventName) {
		this.eventName = eventName;
	}

	public TrackEvent(String eventName, String eventTag) {
		this.eventName = eventName;
		this.eventTag = eventTag;
	}

	@Override
	public String toString() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("eventName", eventName);
		map.put("eventTag", eventTag);
		map.put("data", data);
		map.put("params", params);
		map.put("userId", userId);
		map.put("time", time);
		return new Hashon().fromHashMap(map);
	}
}
