// Stand-in for the maker's runtime library (not served by any registry): the app key and secret
// come from the system properties mob.appkey and mob.appsecret.
package com.mob;

public class MobSDK {

	public static String getAppkey() {
		return System.getProperty("mob.appkey");
	}

	public static String getAppSecret() {
		return System.getProperty("mob.appsecret");
	}
}
