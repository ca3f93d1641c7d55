/*
 * Robolectric tests of the upload rules under Host's config: disabled names, the Wi-Fi-only
 * network list, the scan interval, the batch cap, and what each kind of server answer does to a
 * stored report or a user event. failNext makes the coming posts get a chosen status and reply.
 * The tests then count how often the server received each event.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.mob.game.GameUserEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import collection.CollectionServer;

/**
 * The server config that Host gives (disableEvent, uploadNetwork, scanInterval, maxBatchEvent)
 * and the answers to uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private CollectionServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
	}

	@Test
	public void disabledEventIsNotUploaded() {
		AnalySDK.trackEvent("blockedEvent");
		AnalySDK.trackEvent("allowedEvent");
		// blocked is not on the list: only the whole name blockedEvent is refused, not a name that
		// is part of it.
		AnalySDK.trackEvent("blocked");
		Host.flush();

		assertTrue(server.events("blockedEvent").isEmpty());
		assertEquals(1, server.events("allowedEvent").size());
		assertEquals(1, server.events("blocked").size());
	}

	@Test
	public void uploadWaitsForAnUploadNetworkAndForScanInterval() {
		// LTE is a mobile network and is not in the Wi-Fi-only list, so the flush uploads nothing
		// and cellularEvent stays stored.
		Host.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		AnalySDK.trackEvent("cellularEvent");
		Host.flush();
		assertTrue(server.events("cellularEvent").isEmpty());

		Host.network(ConnectivityManager.TYPE_WIFI, 0);
		AnalySDK.trackEvent("wifiEvent");
		Host.idle(Duration.ZERO);
		// Four of the five seconds after wifiEvent have passed: nothing is sent yet, because the
		// interval counts from the last recorded event.
		Host.idle(Duration.ofSeconds(Host.SCAN_INTERVAL - 1));
		assertTrue(server.events("wifiEvent").isEmpty());
		// The fifth second reaches the interval, and both the stored cellularEvent and wifiEvent
		// go up.
		Host.idle(Duration.ofSeconds(1));
		assertEquals(1, server.events("cellularEvent").size());
		assertEquals(1, server.events("wifiEvent").size());
	}

	@Test
	public void maxBatchEventCapsAReportAndAFailedReportStaysStored() {
		// Only the first post is answered with 503.
		server.failNext(1, 503, 503);
		// i runs from 0 to 3, making four events, one more than MAX_BATCH.
		for (int i = 0; i <= Host.MAX_BATCH; i++) {
			AnalySDK.trackEvent("batched" + i);
		}
		Host.flush();
		AnalySDK.trackEvent("afterBatch");
		Host.flush();

		List<Integer> posts = server.eventPosts();
		// The first flush posts batched0 to batched2, which fails and stays stored, then batched3
		// alone. The second flush posts the three again, then afterBatch alone. So the last four
		// post sizes are 3, 1, 3, 1.
		assertEquals(Arrays.asList(3, 1, 3, 1), posts.subList(posts.size() - 4, posts.size()));
		assertEquals(2, server.events("batched2").size());
		assertEquals(1, server.events("batched3").size());
		assertEquals(1, server.events("afterBatch").size());
	}

	@Test
	public void retryCodeResendsAfterTheWaitAtMostTwice() {
		// Three posts get status 200 with code 5109000, which the test name treats as a retry
		// code.
		server.failNext(3, 200, 5109000);
		AnalySDK.trackEvent("retriedEvent");
		long began = System.currentTimeMillis();
		Host.flush();
		// The resends wait on the real clock, at least 20 s across the flush. The event is posted
		// three times: the first send plus two resends.
		assertTrue(System.currentTimeMillis() - began >= 20000);
		assertEquals(3, server.events("retriedEvent").size());

		AnalySDK.trackEvent("afterRetry");
		Host.flush();
		// After the two resends the report is still stored, so it goes up once more with
		// afterRetry.
		assertEquals(4, server.events("retriedEvent").size());
	}

	@Test
	public void dropCodeDeletesTheReport() {
		// Code 4109001 deletes the report, so droppedEvent is not sent again with afterDrop.
		server.failNext(1, 200, 4109001);
		AnalySDK.trackEvent("droppedEvent");
		Host.flush();
		AnalySDK.trackEvent("afterDrop");
		Host.flush();

		assertEquals(1, server.events("droppedEvent").size());
		assertEquals(1, server.events("afterDrop").size());
	}

	/**
	 * Counts by user id, because the shared server holds other tests' user events.
	 */
	private int userEventsOf(String userId) {
		int sent = 0;
		for (HashMap<String, Object> userEvent : server.userEvents()) {
			sent += userId.equals(userEvent.get("userId")) ? 1 : 0;
		}
		return sent;
	}

	@Test
	public void userEventAnsweredWith500IsResentAtMostTwice() {
		// Status 500 three times: the first send and both resends fail, which gives 3.
		server.failNext(3, 500, 500);
		AnalySDK.identifyUser("resentUser", new GameUserEvent("resentUser", "role-4"));
		Host.idle(Duration.ZERO);

		assertEquals(3, userEventsOf("resentUser"));
	}

	@Test
	public void userEventErrorReplyThatIsNoJsonIsSurvived() {
		server.failNext(1, 502, "Bad Gateway");
		AnalySDK.identifyUser("gatewayUser", new GameUserEvent("gatewayUser", "role-6"));
		Host.idle(Duration.ZERO);
		server.failNext(1, 500, "Internal Server Error");
		AnalySDK.identifyUser("gatewayUser", new GameUserEvent("gatewayUser", "role-6"));
		Host.idle(Duration.ZERO);

		// Three sends in all: the 502 send is not resent, and the 500 send is resent once. That
		// resend gets the normal answer because failNext covered only one post.
		assertEquals(3, userEventsOf("gatewayUser"));
	}
}
