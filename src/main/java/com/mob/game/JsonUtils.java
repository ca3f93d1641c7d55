/*
 * Parses JSON into maps and into the three game event types.
 */
package com.mob.game;

import com.mob.tools.utils.Hashon;

import java.util.HashMap;

public class JsonUtils {
    /**
     * Never returns null: when Hashon yields no map, an empty map is returned.
     */
    public static HashMap<String, Object> parseHash(String json) {
        Hashon hashon = new Hashon();
        HashMap<String, Object> hashMap = hashon.fromJson(json);
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }

        return hashMap;
    }

    /**
     * The blank event only supplies parseEvent; since parseHash never gives null, the result is
     * always a new event.
     */
    public static GameUserEvent parseUser(String json) {
        return new GameUserEvent("", "").parseEvent(JsonUtils.parseHash(json));
    }

    public static PayEvent parsePayEvent(String json) {
        return new PayEvent("", "").parseEvent(JsonUtils.parseHash(json));
    }

    public static RoleEvent parseRoleEvent(String json) {
        return new RoleEvent("", "").parseEvent(JsonUtils.parseHash(json));
    }
}
