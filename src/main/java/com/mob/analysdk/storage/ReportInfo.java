/*
 * Holds one batch: the comma-joined texts of its events, null until the first is added, and their
 * row ids in the same order.
 */
package com.mob.analysdk.storage;

import java.util.ArrayList;

/**
 * One upload of stored events. data is the text that is posted: the event's own text, or for
 * several events their texts joined, which EventStore.getBatchData turns into the batch.
 */
public class ReportInfo {

	public String data;
	/** The row ids of the events, which removeReported deletes. */
	public ArrayList<Integer> events = new ArrayList<Integer>();
}
