/*
 * Base for game events that turn into flat maps of underscore-prefixed keys and back. The
 * constructor seeds a params map that subclasses fill in toHashMap through getHashMap. The isNull
 * helpers coerce raw map values during parseEvent.
 */
package com.mob.game;

import java.util.HashMap;

public abstract class BaseEventGame {
    private String userId;
    public String roleId;
    protected final HashMap<String, Object> params;

    /**
     * params gets _userId and _roleId only here, so a later setUserId or roleId does not change
     * the map.
     */
    public BaseEventGame(String userId, String roleId) {
        this.userId = userId;
        this.params = new HashMap<>();
        this.params.put("_userId", getUserId());
        this.roleId = roleId;
        this.params.put("_roleId", roleId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the same map every time, so keys put by an earlier toHashMap call stay in it.
     */
    protected HashMap<String, Object> getHashMap() {
        return params;
    }

    protected abstract HashMap<String, Object> toHashMap();

    protected abstract BaseEventGame parseEvent(HashMap<String, Object> hashMap);

    public String isNullString(Object object) {
        return (object != null && (object instanceof String)) ? (String) object : "";
    }

    /**
     * Only a boxed Long passes; an Integer 5 or a null gives 0.
     */
    public long isNullLong(Object object) {
        return (object != null && (object instanceof Long)) ? (long) object : 0;
    }

    public float isNullFloat(Object object) {
        return (object != null && (object instanceof Float)) ? (Float) object : 0;
    }

    public int isNullInteger(Object object) {
        return (object != null && (object instanceof Integer)) ? (int) object : 0;
    }
}
