/*
 * Any profile that can give its fields as a map of keys to values.
 */
package com.mob.analysdk;

import java.util.HashMap;

/**
 * The user profile that identifyUser sends, such as com.mob.game.GameUserEvent.
 */
public interface User {

	HashMap<String, Object> toHashMap();
}
