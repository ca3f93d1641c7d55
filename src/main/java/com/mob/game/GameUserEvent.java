/*
 * Holds a game player's profile and converts it to a map of underscore-prefixed keys and back.
 * toHashMap writes into the map shared with BaseEventGame. parseEvent builds a fresh event from
 * such a map, and JsonUtils.parseUser is its entry point from JSON.
 */
package com.mob.game;

import android.text.TextUtils;

import com.mob.analysdk.User;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class GameUserEvent extends BaseEventGame implements User {
    public String regType;
    public String regChannel;
    public String userType;
    public String addication;
    public float money;
    public String gender;
    public String county;
    public String province;
    public String city;
    public int age;
    public String constellation;
    public String zodiac;
    public String nickname;
    public HashMap<String, Object> customProperties;

    public GameUserEvent(String userId, String roleId) {
        super(userId, roleId);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        // Writes into the map shared through getHashMap, so a string cleared after an earlier call
        // keeps its old key and value.
        HashMap<String, Object> hashMap = getHashMap();
        if (!TextUtils.isEmpty(regType)) {
            hashMap.put("_regType", regType);
        }
        if (!TextUtils.isEmpty(regChannel)) {
            hashMap.put("_regChannel", regChannel);
        }
        if (!TextUtils.isEmpty(userType)) {
            hashMap.put("_userType", userType);
        }
        // The field addication goes under the key _addiction, which parseEvent reads back.
        if (!TextUtils.isEmpty(addication)) {
            hashMap.put("_addiction", addication);
        }
        if (!TextUtils.isEmpty(gender)) {
            hashMap.put("_gender", gender);
        }
        if (!TextUtils.isEmpty(county)) {
            hashMap.put("_county", county);
        }
        if (!TextUtils.isEmpty(province)) {
            hashMap.put("_province", province);
        }
        if (!TextUtils.isEmpty(city)) {
            hashMap.put("_city", city);
        }
        if (!TextUtils.isEmpty(constellation)) {
            hashMap.put("_constellation", constellation);
        }
        if (!TextUtils.isEmpty(zodiac)) {
            hashMap.put("_zodiac", zodiac);
        }
        if (!TextUtils.isEmpty(nickname)) {
            hashMap.put("_nickname", nickname);
        }
        // Numbers are always written, so an unset age appears as 0.
        hashMap.put("_age", age);
        hashMap.put("_money", money);
        // Custom keys go in last and at top level, so a custom key such as _age replaces the
        // built-in value.
        if (null != customProperties) {
            for (String key : customProperties.keySet()) {
                hashMap.put(key, customProperties.get(key));
            }
        }

        return hashMap;
    }

    @Override
    protected GameUserEvent parseEvent(HashMap<String, Object> map) {
        // A null map returns this unchanged instead of a new event.
        if (map == null) {
            return this;
        }
        // Missing or non-String ids become empty strings through isNullString.
        GameUserEvent event = new GameUserEvent(isNullString(map.get("_userId")), isNullString(map.get("_roleId")));
        event.regType = isNullString(map.get("_regType"));
        event.regChannel = isNullString(map.get("_regChannel"));
        event.userType = isNullString(map.get("_userType"));
        event.addication = isNullString(map.get("_addiction"));
        event.money = ResHelper.forceCast(map.get("_money"), 0f);
        event.gender = isNullString(map.get("_gender"));
        event.county = isNullString(map.get("_county"));
        event.province = isNullString(map.get("_province"));
        event.city = isNullString(map.get("_city"));
        event.age = ResHelper.forceCast(map.get("_age"), 0);
        event.constellation = isNullString(map.get("_constellation"));
        event.zodiac = isNullString(map.get("_zodiac"));
        event.nickname = isNullString(map.get("_nickname"));
        // Expects the custom properties as a JSON string under customProperties; any other value
        // is passed to parseHash as an empty string.
        event.customProperties = JsonUtils.parseHash(isNullString(map.get("customProperties")));
        return event;
    }

}
