/*
 * Sets up one shared environment for the Robolectric tests. The first start builds the collection
 * server with a 5-second scan interval, reports of at most 3 events, uploads on Wi-Fi only and
 * blockedEvent disabled. It also points the SDK at that server, seeds an expired row, finds the
 * SDK's looper and flushes the startup upload. Later calls only restore the Wi-Fi network. Tests
 * then drive time through flush and idle, which step the SDK's looper on the emulated clock.
 */
package com.mob.analysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.mob.analysdk.storage.EventStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;

import collection.CollectionServer;

/**
 * Plays the host app for the tests. The SDK starts once per Robolectric sandbox and keeps the
 * first test's Application, so the server, the network and the SDK's looper are kept here.
 */
final class Host {

	static final int SCAN_INTERVAL = 5;
	static final int MAX_BATCH = 3;
	static CollectionServer server;
	private static Context context;
	private static Looper looper;

	static CollectionServer start() throws Exception {
		// Only the first call in a sandbox builds all this. server is static, so later tests reuse
		// it along with its record of uploads.
		if (server == null) {
			server = new CollectionServer();
			server.scanInterval = SCAN_INTERVAL;
			server.maxBatchEvent = MAX_BATCH;
			server.uploadNetwork = Arrays.asList("wifi");
			server.disableEvent = Arrays.asList("blockedEvent");
			System.setProperty("analysdk.server", server.start());
			System.setProperty("mob.appkey", "test-appkey");
			System.setProperty("mob.appsecret", "test-secret");
			context = RuntimeEnvironment.getApplication();
			Bundle meta = new Bundle();
			meta.putString("AnalySDK-Channel", "test-channel");
			shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
					.applicationInfo.metaData = meta;
			// A row older than seven days, which startup trims before anything is uploaded.
			EventStore.saveEvent(context, new TrackEvent("expiredEvent").toString(),
					System.currentTimeMillis() - Duration.ofDays(8).toMillis());
			// Reading AnalySDK.initSDK is AnalySDK's first use here, so the expired row above is
			// stored before that class is initialized. When the SDK is up, its looper is the one
			// whose thread is named AnalySDKImpl.
			if (AnalySDK.initSDK) {
				for (Looper each : ShadowLooper.getAllLoopers()) {
					if (each.getThread().getName().equals("AnalySDKImpl")) {
						looper = each;
					}
				}
			}
			// The first flush lets startApp and the startup trim run before any test looks at the
			// server.
			network(ConnectivityManager.TYPE_WIFI, 0);
			flush();
		}
		// Robolectric resets the network between tests.
		network(ConnectivityManager.TYPE_WIFI, 0);
		return server;
	}

	/**
	 * The active network that DeviceHelper sees: a type of ConnectivityManager and, for mobile,
	 * a TelephonyManager network type.
	 */
	static void network(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs what the SDK has queued, then moves the clock past scanInterval so that the upload runs.
	 */
	static void flush() {
		// The zero step first runs what is due now, such as a queued trackEvent; the scanInterval
		// step then reaches the upload timed from it.
		idle(Duration.ZERO);
		idle(Duration.ofSeconds(SCAN_INTERVAL));
	}

	/**
	 * Moves the clock by that much and waits until the SDK's thread has run what is due.
	 */
	static void idle(Duration duration) {
		// Needs the looper found in start; runs, in order, the tasks that fall due within that
		// span of emulated time.
		shadowOf(looper).idleFor(duration);
	}
}
