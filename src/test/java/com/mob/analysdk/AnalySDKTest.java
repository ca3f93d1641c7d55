/*
 * Robolectric tests of the public AnalySDK calls. Each test gets the shared server from
 * Host.start, makes its calls, runs the SDK's queue and upload with Host.flush, and then reads
 * what the server received, by event name. The server and the SDK outlive each test, so each test
 * uses event names of its own. only can then assert that a name arrived exactly once across the
 * whole run.
 */
package com.mob.analysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import collection.CollectionServer;

/**
 * One test a job, through the public calls, asserting what the collection server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalySDKTest {

	private CollectionServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
	}

	/**
	 * Fails unless exactly one event arrived, and returns that event.
	 */
	static HashMap<String, Object> only(List<HashMap<String, Object>> received) {
		assertEquals(1, received.size());
		return received.get(0);
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, Object> map(HashMap<String, Object> event, String key) {
		return (HashMap<String, Object>) event.get(key);
	}

	@Test
	public void startUploadsStartAppWithSessionAndDeviceAndTrimsExpiredRows() {
		// startApp is sent once, when the SDK starts, so exactly one exists however many tests ran
		// before this one.
		HashMap<String, Object> params = map(only(server.events("startApp")), "params");
		assertNotNull(params.get("_sessionId"));
		assertNotNull(params.get("_duid"));
		assertEquals("test-channel", params.get("_channel"));
		// Host stored expiredEvent eight days in the past before startup. That is past the
		// seven-day cut, so it is deleted and never reaches the server.
		assertTrue(server.events("expiredEvent").isEmpty());
	}

	@Test
	public void trackEventInEachFormUploadsDataAndParams() throws Exception {
		HashMap<String, Object> pros = new HashMap<String, Object>();
		pros.put("level", 3);
		AnalySDK.trackEvent("mapEvent", pros);
		AnalySDK.trackEvent("jsonEvent", new JSONObject().put("coins", 7));
		AnalySDK.trackEvent("plainEvent");
		Host.flush();

		// Both the map form and the JSONObject form arrive with their values under data, here the
		// whole numbers 3 and 7.
		assertEquals(3, map(only(server.events("mapEvent")), "data").get("level"));
		assertEquals(7, map(only(server.events("jsonEvent")), "data").get("coins"));
		HashMap<String, Object> params = map(only(server.events("plainEvent")), "params");
		// Host set the network to Wi-Fi and the manifest channel to test-channel. The session id
		// matches startApp's, so these events fall in the startup session.
		assertEquals("wifi", params.get("_networkType"));
		assertEquals("test-channel", params.get("_channel"));
		assertEquals(map(only(server.events("startApp")), "params").get("_sessionId"), params.get("_sessionId"));
		assertNotNull(params.get("_duid"));
	}

	@Test
	public void setLocationReachesLaterEvents() {
		AnalySDK.setLocation(121.5, 31.25);
		AnalySDK.trackEvent("locatedEvent");
		Host.flush();

		HashMap<String, Object> params = map(only(server.events("locatedEvent")), "params");
		// The coordinates arrive as text under _longi and _lati.
		assertEquals("121.5", params.get("_longi"));
		assertEquals("31.25", params.get("_lati"));
	}

	@Test
	public void identifyUserUploadsUserEventAndLaterEventsCarryTheUser() {
		GameUserEvent user = new GameUserEvent("user-7", "role-1");
		user.nickname = "Ann";
		AnalySDK.identifyUser("user-7", user);
		AnalySDK.trackEvent("identifiedEvent");
		Host.flush();

		// Takes the latest user event, because other tests also send user events to the shared
		// server.
		HashMap<String, Object> userEvent = server.userEvents().get(server.userEvents().size() - 1);
		assertEquals("user-7", userEvent.get("userId"));
		// The duid sent with the profile is the same device id that startApp carried.
		assertEquals(map(only(server.events("startApp")), "params").get("_duid"), userEvent.get("duid"));
		// Profile fields go into data with a leading underscore, so nickname arrives as _nickname.
		assertEquals("Ann", map(userEvent, "data").get("_nickname"));
		assertEquals("role-1", map(userEvent, "data").get("_roleId"));
		// After identifyUser, later events name the user at their top level.
		assertEquals("user-7", only(server.events("identifiedEvent")).get("userId"));
	}

	@Test
	public void trackPayEventIsTaggedWithTheRoleId() {
		PayEvent pay = new PayEvent("payer", "role-9");
		pay.payMoney = 600;
		AnalySDK.trackPayEvent(pay);
		Host.flush();

		HashMap<String, Object> event = only(server.events("_pay"));
		// The role id given to PayEvent becomes the event's tag.
		assertEquals("role-9", event.get("eventTag"));
		assertEquals(600, map(event, "data").get("_payMoney"));
	}

	@Test
	public void gameUserEventsGoUnderTheirNames() {
		AnalySDK.userRegist(new GameUserEvent("gamer", "role-2"));
		AnalySDK.userLogin(new GameUserEvent("gamer", "role-2"));
		AnalySDK.userUpdate(new GameUserEvent("gamer", "role-2"));
		Host.flush();

		// Register, login and update go out as _register, _login and _updateCustomer, each tagged
		// with the role id.
		for (String name : new String[] {"_register", "_login", "_updateCustomer"}) {
			HashMap<String, Object> event = only(server.events(name));
			assertEquals("role-2", event.get("eventTag"));
			assertEquals("gamer", map(event, "data").get("_userId"));
		}
	}

	@Test
	public void roleEventsGoUnderTheirNames() {
		RoleEvent role = new RoleEvent("gamer", "role-5");
		role.roLevel = 4;
		AnalySDK.roleCreate(role);
		AnalySDK.roleLogin(role);
		AnalySDK.roleUpdate(role);
		Host.flush();

		// Create, login and update of a role go out as _newRole, _loginRole and _updateRole, with
		// the role level under data.
		for (String name : new String[] {"_newRole", "_loginRole", "_updateRole"}) {
			HashMap<String, Object> event = only(server.events(name));
			assertEquals("role-5", event.get("eventTag"));
			assertEquals(4, map(event, "data").get("_roLevel"));
		}
	}

	@Test
	public void behaviorEndSendsOneEventWithTimesAndBothSidesData() {
		HashMap<String, Object> start = new HashMap<String, Object>();
		start.put("stage", 1);
		AnalySDK.behaviorStart("levelPlay", start);
		// The first idle runs the start at the current clock; the second moves the clock 3 seconds
		// before the end call.
		Host.idle(Duration.ZERO);
		Host.idle(Duration.ofSeconds(3));
		HashMap<String, Object> end = new HashMap<String, Object>();
		end.put("score", 9);
		AnalySDK.behaviorEnd("levelPlay", end);
		Host.flush();

		HashMap<String, Object> data = map(only(server.events("levelPlay")), "data");
		// The 3-second gap gives _duration 3000 ms, and _startTime equals _endTime minus 3000.
		assertEquals(3000, data.get("_duration"));
		assertEquals(((Number) data.get("_endTime")).longValue() - 3000, ((Number) data.get("_startTime")).longValue());
		// Start fields arrive prefixed s_ and end fields prefixed e_. The start's own _eventName
		// key is not copied, so no s__eventName appears.
		assertEquals(1, data.get("s_stage"));
		assertEquals(9, data.get("e_score"));
		assertFalse(data.containsKey("s__eventName"));
	}

	@Test
	public void behaviorEndPairsWithOneStartOfTheSameNameAndTag() {
		// An end with no stored start sends nothing.
		AnalySDK.behaviorEnd("orphanBehavior", null);
		AnalySDK.behaviorStart("onceBehavior", null);
		AnalySDK.behaviorEnd("onceBehavior", null);
		// The second end finds no start left, because the first end used it.
		AnalySDK.behaviorEnd("onceBehavior", null);
		AnalySDK.behaviorStart("taggedBehavior", "t1", null);
		// An untagged end does not match the start tagged t1; only the tagged end pairs with it.
		AnalySDK.behaviorEnd("taggedBehavior", null);
		AnalySDK.behaviorEnd("taggedBehavior", "t1", null);
		Host.flush();

		assertTrue(server.events("orphanBehavior").isEmpty());
		assertEquals(1, server.events("onceBehavior").size());
		assertEquals(1, server.events("taggedBehavior").size());
	}

	@Test
	public void rejectedCallsSendNothing() {
		// Counts are taken first because the server keeps earlier tests' uploads.
		int events = server.events(null).size();
		int userEvents = server.userEvents().size();
		// An empty event name, an empty user id, a null profile and a null pay event are each
		// refused.
		AnalySDK.trackEvent("");
		AnalySDK.identifyUser("", new GameUserEvent("someone", "role-3"));
		AnalySDK.identifyUser("nobody", null);
		AnalySDK.trackPayEvent(null);
		AnalySDK.trackEvent("afterRejected");
		Host.flush();

		// Only afterRejected was added, and the user event count is unchanged.
		assertEquals(events + 1, server.events(null).size());
		assertEquals(userEvents, server.userEvents().size());
	}
}
