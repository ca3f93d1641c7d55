/*
 * Static entry point for the SDK. Every public method is synchronized on the class, makes sure a
 * single EventRouter exists, and passes its arguments to it, only filling in defaults. The static
 * initializer normally builds the router the first time the class is used, so the ensureInit call
 * at the start of each method only repeats a null check. Behavior calls without a tag pass null as
 * the tag. trackEvent without properties passes an empty map.
 */
package com.mob.analysdk;

import com.mob.game.GameUserEvent;
import com.mob.game.PayEvent;
import com.mob.game.RoleEvent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 本类的使用说明:
 * AnalySDK作为一个事件收集与上报的统一入口，提供收集事件、地点坐标等信息的方法
 */
public class AnalySDK {

	public final static String SDK_VERSION_NAME = "1.1.1";
	/**
	 * Computed from the version name: "1.1.1" gives 1, then 101, then 10101.
	 */
	public final static int SDK_VERSION_CODE = parseToSDKInt(SDK_VERSION_NAME);
	private static EventRouter impl;

	/**
	 * Each dot-separated part takes two decimal digits, so parts are expected to stay within 0 to
	 * 99. A non-numeric part would throw NumberFormatException while the class initializes.
	 */
	private static int parseToSDKInt(String name) {
		int code = 0;
		String[] vers = name.split("\\.");
		for (String v : vers) {
			code = code * 100 + Integer.parseInt(v);
		}
		return code;
	}

	public static String sdkTag = "ANALYSDK";

	public static boolean initSDK = false;

	static {
		ensureInit();
	}

	/**
	 * Building the router also starts the dispatcher, and the class lock keeps this to one router.
	 */
	private static synchronized void ensureInit() {
		if (impl == null) {
			initSDK = true;
			impl = new EventRouter();
		}
	}

	public static synchronized void setLocation(double longitude, double latitude) {
		ensureInit();
		impl.setLocation(longitude, latitude);
	}

	/**
	 * 普通事件收集
	 */
	public static synchronized void trackEvent(String eventName) {
		// The event's data is an empty map here, not null.
		trackEvent(eventName, new HashMap<String, Object>());
	}

	/**
	 * 普通事件收集，需要带有属性时，需要将属性传递，使用Hashmap传递
	 */
	public static synchronized void trackEvent(String eventName, HashMap<String, Object> pros) {
		ensureInit();
		impl.trackEvent(eventName, pros);
	}

	/**
	 * 普通事件收集，需要带有属性时，需要将属性传递JsonObject类型
	 */
	public static synchronized void trackEvent(String eventName, JSONObject pros) {
		ensureInit();
		impl.trackJsonEvent(eventName, pros);
	}

	/**
	 * 设置用户的属性
	 */
	public static synchronized void identifyUser(String userId, User user) {
		ensureInit();
		impl.identifyUser(userId, user);
	}

	/**
	 * 支付事件的处理
	 */
	public static synchronized void trackPayEvent(PayEvent payEvent) {
		ensureInit();
		impl.trackPay(payEvent);
	}

	/**
	 * 用户注册事件处理
	 */
	public static synchronized void userRegist(GameUserEvent gameUserEvent) {
		ensureInit();
		impl.userRegist(gameUserEvent);
	}

	/**
	 * 用户登录事件处理
	 */
	public static synchronized void userLogin(GameUserEvent gameUserEvent) {
		ensureInit();
		impl.userLogin(gameUserEvent);
	}

	/**
	 * 用户信息更新事件处理
	 */
	public static synchronized void userUpdate(GameUserEvent gameUserEvent) {
		ensureInit();
		impl.userUpdate(gameUserEvent);
	}

	/**
	 * 创建角色事件的处理
	 */
	public static synchronized void roleCreate(RoleEvent roleEvent) {
		ensureInit();
		impl.roleCreate(roleEvent);
	}

	/**
	 * 角色登陆的事件处理
	 */
	public static synchronized void roleLogin(RoleEvent roleEvent) {
		ensureInit();
		impl.roleLogin(roleEvent);
	}

	/**
	 * 角色更新的事件处理
	 */
	public static synchronized void roleUpdate(RoleEvent roleEvent) {
		ensureInit();
		impl.roleUpdate(roleEvent);
	}

	/**
	 * 行为时长事件开始，与behaviorEnd成对使用
	 */
	public static synchronized void behaviorStart(String eventName, HashMap<String, Object> data) {
		ensureInit();
		// The untagged start and end both pass null, which the dispatcher reads as an empty tag,
		// so the two pair with each other.
		impl.behaviorStart(eventName, null, data);
	}

	/**
	 * 行为时长事件结束，与behaviorStart成对使用
	 */
	public static synchronized void behaviorEnd(String eventName, HashMap<String, Object> data) {
		ensureInit();
		impl.behaviorEnd(eventName, null, data);
	}

	/**
	 * 带tag的行为时长事件开始，与behaviorEnd成对使用
	 */
	public static synchronized void behaviorStart(String eventName, String eventTag, HashMap<String, Object> data) {
		ensureInit();
		impl.behaviorStart(eventName, eventTag, data);
	}

	/**
	 * 带tag的行为时长事件结束，与behaviorStart成对使用
	 */
	public static synchronized void behaviorEnd(String eventName, String eventTag, HashMap<String, Object> data) {
		ensureInit();
		impl.behaviorEnd(eventName, eventTag, data);
	}

}
