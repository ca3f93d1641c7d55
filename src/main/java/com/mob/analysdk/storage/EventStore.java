/*
 * Two SQLite tables in analysdk.db, opened through one lazily made helper. events holds each
 * event's JSON text and insert time until it is uploaded. behaviors holds a start's name, tag and
 * data until an end is matched to it. loadReports reads events back in insertion order as
 * ReportInfo batches, and removeReported deletes them by row id once sent. trimExpired drops rows
 * from either table whose insert_time is more than seven days old.
 */
package com.mob.analysdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The SQLite store of events waiting for upload and of behavior starts waiting for their end.
 */
public class EventStore {

	private static final String EVENTS = "events";
	private static final String BEHAVIORS = "behaviors";
	/**
	 * Seven days in ms: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	private static final long EXPIRY_MS = 7L * 24 * 60 * 60 * 1000;
	private static SQLiteOpenHelper helper;

	/**
	 * synchronized so only one helper is built. The helper holds the application context, so the
	 * caller's context is not kept, and every call returns the same writable database.
	 */
	private static synchronized SQLiteDatabase open(Context context) {
		if (helper == null) {
			helper = new SQLiteOpenHelper(context.getApplicationContext(), "analysdk.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " event_data TEXT, insert_time INTEGER)");
					db.execSQL("CREATE TABLE " + BEHAVIORS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " event_name TEXT, event_tag TEXT, event_data TEXT, insert_time INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	public static void saveEvent(Context context, String data, long time) {
		ContentValues values = new ContentValues();
		values.put("event_data", data);
		values.put("insert_time", time);
		open(context).insert(EVENTS, null, values);
	}

	/**
	 * Splits the stored events, oldest first, into reports of at most maxBatch events.
	 */
	public static ArrayList<ReportInfo> loadReports(Context context, int maxBatch) {
		ArrayList<ReportInfo> reports = new ArrayList<ReportInfo>();
		// Ordered by _id, which AUTOINCREMENT makes rise with each insert, so reports go oldest
		// first.
		Cursor cursor = open(context).query(EVENTS, new String[] {"_id", "event_data"}, null, null, null, null, "_id");
		try {
			ReportInfo report = null;
			while (cursor.moveToNext()) {
				// A new report starts at the first row and whenever the current one already holds
				// maxBatch ids. With maxBatch 3 and four rows, the reports hold 3 and 1 events. A
				// maxBatch of 0 or less puts each row in its own report. With no rows the list
				// stays empty.
				if (report == null || report.events.size() >= maxBatch) {
					report = new ReportInfo();
					reports.add(report);
				}
				report.events.add(cursor.getInt(0));
				// Texts are joined with commas and no brackets; getBatchData adds the brackets.
				report.data = report.data == null ? cursor.getString(1) : report.data + "," + cursor.getString(1);
			}
		} finally {
			cursor.close();
		}
		return reports;
	}

	/**
	 * The JSON array of the events whose texts data joins.
	 */
	public static String getBatchData(String data) {
		// For texts a and b joined as a,b the result is [a,b].
		return "[" + data + "]";
	}

	public static void removeReported(Context context, ArrayList<Integer> events) {
		String[] ids = new String[events.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(events.get(i));
		}
		// One placeholder per id, so three ids give ?,?,? and the ids go in as bound arguments.
		String marks = TextUtils.join(",", Collections.nCopies(ids.length, "?"));
		open(context).delete(EVENTS, "_id IN (" + marks + ")", ids);
	}

	/**
	 * Deletes events and behavior starts older than seven days.
	 */
	public static void trimExpired(Context context) {
		// A row stored with the current time minus eight days falls below this cut and is deleted.
		// The cut is compared against whatever time the caller gave on insert.
		String[] since = {String.valueOf(System.currentTimeMillis() - EXPIRY_MS)};
		SQLiteDatabase db = open(context);
		db.delete(EVENTS, "insert_time < ?", since);
		db.delete(BEHAVIORS, "insert_time < ?", since);
	}

	public static void saveBehavior(Context context, String eventName, String eventTag, String data, long time) {
		ContentValues values = new ContentValues();
		values.put("event_name", eventName);
		values.put("event_tag", eventTag);
		values.put("event_data", data);
		values.put("insert_time", time);
		open(context).insert(BEHAVIORS, null, values);
	}

	/**
	 * The oldest start of that name and tag, with _id, event_data and insert_time, or null.
	 */
	public static HashMap<String, Object> findBehaviorStart(Context context, String eventName, String eventTag) {
		// Sorted by _id and limited to 1, so among several starts with the same name and tag the
		// first one stored is returned.
		Cursor cursor = open(context).query(BEHAVIORS, new String[] {"_id", "event_data", "insert_time"},
				"event_name = ? AND event_tag = ?", new String[] {eventName, eventTag}, null, null, "_id", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			HashMap<String, Object> behavior = new HashMap<String, Object>();
			behavior.put("_id", cursor.getInt(0));
			behavior.put("event_data", cursor.getString(1));
			behavior.put("insert_time", cursor.getLong(2));
			return behavior;
		} finally {
			cursor.close();
		}
	}

	public static void deleteBehavior(Context context, String id) {
		// Deletes the one row with that _id; an id with no row deletes nothing.
		open(context).delete(BEHAVIORS, "_id = ?", new String[] {id});
	}
}
