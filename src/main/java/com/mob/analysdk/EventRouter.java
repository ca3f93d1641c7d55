/*
 * Turns the public calls into work for the dispatcher. Plain and game calls become TrackEvents,
 * identifyUser becomes a UserEvent, and behavior calls become maps that carry _eventName and
 * _eventTag markers. Game events first get a user id through ensureUserId, then go through
 * trackTaggedEvent with a fixed name such as _pay or _newRole and the event's roleId as the tag.
 * An empty event name is logged and dropped.
 */
package com.mob.analysdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.mob.analysdk.storage.ConfigStore;
import com.mob.analysdk.support.AnalyLog;
import com.mob.game.BaseEventGame;
import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;

import org.json.JSONObject;

public class EventRouter {

	private Context context;
	private EventDispatcher dispatcher;
	private ConfigStore configStore;
	private Hashon hashon;

	public EventRouter() {
		try {
			AnalyLog.prepare();
			// Set before the reflection, so trackJsonEvent can still convert its JSON when no
			// dispatcher exists; trackEvent then drops the call.
			hashon = new Hashon();
			// Finds the Application by reflection, so no Context has to be passed in. If this
			// fails or returns null, context, configStore and dispatcher stay null, and every call
			// is dropped.
			Class<?> threadClass = Class.forName("android.app.ActivityThread");
			Application app = (Application) threadClass.getMethod("currentApplication").invoke(null);
			if (app != null) {
				context = app.getApplicationContext();
				configStore = ConfigStore.getInstance(context);
				dispatcher = EventDispatcher.getInstance(context);
				// Startup is posted here, so it begins the first time AnalySDK is loaded.
				dispatcher.start();
			}
		} catch (Throwable t) {
			AnalyLog.getInstance().w(t);
		}
	}

	public void setLocation(double longitude, double latitude) {
		if (dispatcher == null) {
			return;
		}
		dispatcher.setLocation(longitude, latitude);
	}

	private boolean isEmptyName(String eventName) {
		if (TextUtils.isEmpty(eventName)) {
			AnalyLog.getInstance().d("The eventName is null!");
			return true;
		}
		return false;
	}

	/**
	 * 普通事件统计
	 */
	public void trackEvent(String eventName, HashMap<String, Object> pros) {
		// pros may be null, as trackJsonEvent passes it when given no JSONObject.
		if (dispatcher == null || isEmptyName(eventName)) {
			return;
		}
		TrackEvent trackEvent = new TrackEvent(eventName);
		// The caller's map itself is attached, not a copy.
		trackEvent.data = pros;

		dispatcher.sendEvent(trackEvent);
	}

	/**
	 * 带tag的事件统计
	 */
	public void trackTaggedEvent(String eventName, String eventTag, HashMap<String, Object> pros) {
		if (dispatcher == null || isEmptyName(eventName)) {
			return;
		}
		TrackEvent trackEvent = new TrackEvent(eventName, eventTag);
		trackEvent.data = pros;
		dispatcher.sendEvent(trackEvent);
	}

	/**
	 * 使用JSONObject 传递参数时使用
	 */
	public void trackJsonEvent(String eventName, JSONObject pros) {
		// There is no dispatcher check here; trackEvent does it after the conversion.
		if (isEmptyName(eventName)) {
			return;
		}

		HashMap<String, Object> params = null;
		if (pros != null) {
			params = hashon.fromJson(pros.toString());
		}
		trackEvent(eventName, params);
	}

	/**
	 * 用户添加统计
	 */
	public void identifyUser(String userId, User user) {
		if (dispatcher == null) {
			return;
		}
		if (TextUtils.isEmpty(userId) || user == null) {
			AnalyLog.getInstance().d("AnalySDK identifyUser ", "The useId of user is null!");

			return;
		}

		UserEvent userEvent = new UserEvent();

		userEvent.userId = userId;
		// The user's attributes travel as a map inside a UserEvent, not as a TrackEvent.
		userEvent.data = user.toHashMap();

		dispatcher.sendUserEvent(userEvent);
	}

	/**
	 * 支付统计
	 */
	public void trackPay(PayEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK trackPayEvent ", "The payEvent of user is null!");

			return;
		}

		// Runs before toHashMap, so the map is built after the user id is filled in.
		ensureUserId(event);

		trackTaggedEvent("_pay", event.roleId, event.toHashMap());
	}

	/**
	 * An empty user id is replaced by the duid, which is null before authorizeDevice runs. A given
	 * id is saved to ConfigStore, where recordEvent picks it up as the userId of later events.
	 */
	private void ensureUserId(BaseEventGame event) {
		// 如果没传userId，默认用duid
		if (null != event && null != dispatcher) {
			if (TextUtils.isEmpty(event.getUserId())) {
				event.setUserId(dispatcher.getDuid());
			} else {
				if (null != configStore) {
					configStore.setUserId(event.getUserId());
				}
			}
		}
	}

	/**
	 * 用户注册
	 */
	public void userRegist(GameUserEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK userRegist ", "The GameUserEvent of user is null!");

			return;
		}

		ensureUserId(event);

		trackTaggedEvent("_register", event.roleId, event.toHashMap());
	}

	/**
	 * 用户登录
	 */
	public void userLogin(GameUserEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK userLogin ", "The GameUserEvent of user is null!");

			return;
		}

		ensureUserId(event);

		// Each game method differs only in its null-check log text and its fixed event name.
		trackTaggedEvent("_login", event.roleId, event.toHashMap());
	}

	/**
	 * 用户状态更新
	 */
	public void userUpdate(GameUserEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK userUpdate ", "The GameUserEvent of user is null!");

			return;
		}

		ensureUserId(event);

		trackTaggedEvent("_updateCustomer", event.roleId, event.toHashMap());
	}

	/**
	 * 角色创建
	 */
	public void roleCreate(RoleEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK roleCreate ", "The RoleEvent of user is null!");

			return;
		}

		ensureUserId(event);

		trackTaggedEvent("_newRole", event.roleId, event.toHashMap());
	}

	/**
	 * 角色登录
	 */
	public void roleLogin(RoleEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK roleLogin ", "The RoleEvent of user is null!");

			return;
		}

		ensureUserId(event);

		// Tagged with roleId, so events of different roles carry different tags.
		trackTaggedEvent("_loginRole", event.roleId, event.toHashMap());
	}

	/**
	 * 角色更新
	 */
	public void roleUpdate(RoleEvent event) {
		if (event == null) {
			AnalyLog.getInstance().d("AnalySDK roleUpdate ", "The RoleEvent of user is null!");

			return;
		}

		ensureUserId(event);

		trackTaggedEvent("_updateRole", event.roleId, event.toHashMap());
	}

	public void behaviorStart(String eventName, String tagName, HashMap<String, Object> data) {
		if (dispatcher == null || isEmptyName(eventName)) {
			return;
		}

		// A null map is replaced so the markers have somewhere to go.
		if (null == data) {
			data = new HashMap<String, Object>();
		}
		// The markers are written into the caller's map, and the dispatcher removes them on its
		// thread. A null tag is stored as null and read as an empty tag.
		data.put("_eventName", eventName);
		data.put("_eventTag", tagName);
		dispatcher.startBehavior(data);
	}

	public void behaviorEnd(String eventName, String tagName, HashMap<String, Object> data) {
		if (dispatcher == null || isEmptyName(eventName)) {
			return;
		}

		if (null == data) {
			data = new HashMap<String, Object>();
		}
		// The same markers let finishBehavior find the start saved with this name and tag.
		data.put("_eventName", eventName);
		data.put("_eventTag", tagName);
		dispatcher.endBehavior(data);
	}
}
