/*
 * Handles the result of one upload. On success it deletes the report's events from EventStore. On
 * a retry result it waits, then resends the same data through ApiClient with itself as the
 * handler. ResultDispatcher.dispatch maps reply codes onto these callbacks, and onceReturn does
 * nothing.
 */
package com.mob.analysdk.webs;

import android.content.Context;

import com.mob.analysdk.storage.EventStore;
import com.mob.analysdk.storage.ReportInfo;
import com.mob.analysdk.support.ApiClient;
import com.mob.analysdk.support.EventCallback;

public class RetryServlet implements ServiceResultServlet {
	private Context context;
	private ReportInfo reportInfo;
	private ApiClient sender;
	private EventCallback callback;
	private String data;
	private boolean isBatch;
	/**
	 * Spacing between retries in milliseconds; retry number n waits until n times this has passed
	 * since startTime.
	 */
	private static int RETRY_INTERVAL = 10 * 1000;
	private long startTime;

	public RetryServlet(long startTime, String data, boolean isBatch,
			Context context, ReportInfo reportInfo, ApiClient sender,
			EventCallback callback) {
		this.context = context;
		this.reportInfo = reportInfo;
		this.sender = sender;
		this.callback = callback;
		this.data = data;
		this.isBatch = isBatch;
		this.startTime = startTime;
	}

	@Override
	public void callNormal() {
		EventStore.removeReported(context, reportInfo.events);
	}

	@Override
	public void callCircle() {
		retry();
	}
	/**
	 * Counts from 1, so the first callCircle waits until 10000 ms after startTime and the second
	 * until 20000 ms; a third call returns at once because the count has reached 3.
	 */
	private int retryCount = 1;

	private void retry() {
		// busy-waits until retryCount * RETRY_INTERVAL has passed since startTime,
		// then resends; at most two retries are made
		while (true) {
			long currentTime = System.currentTimeMillis();
			if (retryCount >= 3) {
				break;
			}
			if (currentTime - startTime >= retryCount * RETRY_INTERVAL) {
				retryCount = retryCount + 1;
				sender.upload(data, isBatch, callback, this);
				break;
			}
		}
	}

	@Override
	public void onceReturn() {

	}

}
