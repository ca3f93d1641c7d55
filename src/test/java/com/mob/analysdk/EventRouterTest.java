/*
 * Calls each kind of EventRouter method once on a router made outside Robolectric. The test passes
 * as long as none of them throws.
 */
package com.mob.analysdk;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import org.junit.Test;

/**
 * A router made in a plain JVM, where no Application exists, so its dispatcher stays null.
 */
public class EventRouterTest {

	@Test
	public void callsWithoutAnApplicationAreDroppedWithoutACrash() {
		EventRouter router = new EventRouter();
		router.setLocation(121.5, 31.25);
		router.trackEvent("event", null);
		router.trackTaggedEvent("event", "tag", null);
		router.identifyUser("user", new GameUserEvent("user", "role"));
		router.trackPay(new PayEvent("", "role"));
		router.userLogin(new GameUserEvent("", "role"));
		router.roleCreate(new RoleEvent("", "role"));
		router.behaviorStart("behavior", null, null);
		router.behaviorEnd("behavior", null, null);
	}
}
