/*
 * A runnable walk-through that asserts nothing. It starts a collection server with a five-second
 * scan interval and sets the system properties the SDK reads for its server address, app key and
 * secret. It then puts the device on Wi-Fi, sets the manifest channel and makes one call of each
 * public kind. Finally it moves the emulated clock until the battle event arrives and prints every
 * event and user event the server holds.
 */
package com.mob.analysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashMap;

import collection.CollectionServer;

/**
 * The host app's part, run under Robolectric by: mvn -q test -Dtest=Example
 * It points the SDK at the collection server stand-in, calls AnalySDK, and prints what the
 * server received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		CollectionServer server = new CollectionServer();
		// Set before start so that the server's config gives 5 seconds, the same step the loop
		// below uses.
		server.scanInterval = 5;
		// ApiClient reads analysdk.server when it is made, so the property is set before any
		// AnalySDK call.
		System.setProperty("analysdk.server", server.start());
		System.setProperty("mob.appkey", "example-appkey");
		System.setProperty("mob.appsecret", "example-secret");
		Context app = RuntimeEnvironment.getApplication();
		// The device is on Wi-Fi, and the app's manifest names its channel.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		Bundle meta = new Bundle();
		meta.putString("AnalySDK-Channel", "example-channel");
		// The AnalySDK-Channel value in the app's metadata is the channel that events carry.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

		AnalySDK.setLocation(121.47, 31.23);
		HashMap<String, Object> pros = new HashMap<String, Object>();
		pros.put("level", 3);
		AnalySDK.trackEvent("levelUp", pros);
		GameUserEvent user = new GameUserEvent("user-1", "role-1");
		user.nickname = "Ann";
		user.age = 30;
		AnalySDK.identifyUser("user-1", user);
		PayEvent pay = new PayEvent("user-1", "role-1");
		pay.payMoney = 600;
		pay.payType = "card";
		AnalySDK.trackPayEvent(pay);
		AnalySDK.userRegist(user);
		RoleEvent role = new RoleEvent("user-1", "role-1");
		role.roName = "Knight";
		role.roLevel = 1;
		AnalySDK.roleCreate(role);
		HashMap<String, Object> start = new HashMap<String, Object>();
		start.put("stage", 1);
		AnalySDK.behaviorStart("battle", start);
		HashMap<String, Object> end = new HashMap<String, Object>();
		end.put("score", 90);
		AnalySDK.behaviorEnd("battle", end);

		// Moves the emulated clock past scanInterval until the last event has been uploaded.
		for (int i = 0; i < 100 && server.events("battle").isEmpty(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(server.scanInterval));
			Thread.sleep(100);
		}
		// events(null) gives every event the server received.
		for (HashMap<String, Object> event : server.events(null)) {
			System.out.println("event: " + event);
		}
		for (HashMap<String, Object> userEvent : server.userEvents()) {
			System.out.println("user event: " + userEvent);
		}
	}
}
