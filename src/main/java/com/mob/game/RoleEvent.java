/*
 * Describes a game role's state (server, level, rank and four resource counters) and converts it
 * to a map of underscore-prefixed keys and back. toHashMap fills the map shared with
 * BaseEventGame, and parseEvent builds a new role from such a map. JsonUtils.parseRoleEvent
 * reaches it from JSON.
 */
package com.mob.game;

import android.text.TextUtils;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class RoleEvent extends BaseEventGame {
    public String roServer;
    public String roName;
    public String roCareer;
    public int roLevel;
    public String roVip;
    public String roRankLevel;
    public int roEnergy;
    public float roMoney;
    public float roCoin;
    public float roSource1;
    public float roSource2;
    public float roSource3;
    public float roSource4;
    public HashMap<String, Object> customProperties;

    public RoleEvent(String userId, String roleId) {
        super(userId, roleId);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        // The map is the one held by BaseEventGame, so keys from earlier calls and from the
        // constructor stay in it.
        HashMap<String, Object> hashMap = getHashMap();
        if (!TextUtils.isEmpty(roServer)) {
            hashMap.put("_roServer", roServer);
        }
        if (!TextUtils.isEmpty(roName)) {
            hashMap.put("_roName", roName);
        }
        if (!TextUtils.isEmpty(roCareer)) {
            hashMap.put("_roCareer", roCareer);
        }
        // Unlike the empty strings, which are skipped, every number is written, so an unset level
        // appears as 0.
        hashMap.put("_roLevel", roLevel);
        if (!TextUtils.isEmpty(roVip)) {
            hashMap.put("_roVip", roVip);
        }
        // roRankLevel is put even when null or empty, unlike the other string fields.
        hashMap.put("_roRankLevel", roRankLevel);
        hashMap.put("_roEnergy", roEnergy);
        hashMap.put("_roMoney", roMoney);
        hashMap.put("_roCoin", roCoin);
        hashMap.put("_roSource1", roSource1);
        hashMap.put("_roSource2", roSource2);
        hashMap.put("_roSource3", roSource3);
        hashMap.put("_roSource4", roSource4);
        // Custom keys come last and replace any built-in key of the same name, such as _roLevel.
        if (null != customProperties) {
            for (String key : customProperties.keySet()) {
                hashMap.put(key, customProperties.get(key));
            }
        }

        return hashMap;
    }

    @Override
    protected RoleEvent parseEvent(HashMap<String, Object> map) {
        // A null map returns this rather than a new role.
        if (map == null) {
            return this;
        }
        RoleEvent event = new RoleEvent(isNullString(map.get("_userId")), isNullString(map.get("_roleId")));
        event.roServer = isNullString(map.get("_roServer"));
        event.roName = isNullString(map.get("_roName"));
        event.roCareer = isNullString(map.get("_roCareer"));
        event.roLevel = ResHelper.forceCast(map.get("_roLevel"), 0);
        event.roVip = isNullString(map.get("_roVip"));
        // Read with the one-argument forceCast, whereas the numeric fields pass a default.
        event.roRankLevel = ResHelper.forceCast(map.get("_roRankLevel"));
        event.roEnergy = ResHelper.forceCast(map.get("_roEnergy"), 0);
        event.roMoney = ResHelper.forceCast(map.get("_roMoney"), 0f);
        event.roCoin = ResHelper.forceCast(map.get("_roCoin"), 0f);
        event.roSource1 = ResHelper.forceCast(map.get("_roSource1"), 0f);
        event.roSource2 = ResHelper.forceCast(map.get("_roSource2"), 0f);
        event.roSource3 = ResHelper.forceCast(map.get("_roSource3"), 0f);
        event.roSource4 = ResHelper.forceCast(map.get("_roSource4"), 0f);
        // Only a String under customProperties is parsed as JSON; anything else is parsed as an
        // empty string.
        event.customProperties = JsonUtils.parseHash(isNullString(map.get("customProperties")));
        return event;
    }

}
