/*
 * Describes one payment by a game user and converts it to a map of underscore-prefixed keys and
 * back, as GameUserEvent does. toHashMap fills the map shared with BaseEventGame, and parseEvent
 * builds a new instance. JsonUtils.parsePayEvent reaches it from JSON.
 */
package com.mob.game;

import android.text.TextUtils;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class PayEvent extends BaseEventGame {
    public long payMoney;
    public String payContent;
    public String payType;
    public String payActivity;
    public long payDiscount;
    public String discountReason;
    public HashMap<String, Object> customProperties;

    public PayEvent(String userId, String roleId) {
        super(userId, roleId);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = getHashMap();
        // Amount and discount are always written, as 0 when unset; empty text fields are skipped.
        hashMap.put("_payMoney", payMoney);
        if (!TextUtils.isEmpty(payContent)) {
            hashMap.put("_payContent", payContent);
        }
        if (!TextUtils.isEmpty(payType)) {
            hashMap.put("_payType", payType);
        }
        if (!TextUtils.isEmpty(payActivity)) {
            hashMap.put("_payActivity", payActivity);
        }
        hashMap.put("_payDiscount", payDiscount);
        if (!TextUtils.isEmpty(discountReason)) {
            hashMap.put("_discountReason", discountReason);
        }
        // Custom keys are copied last, so one named _payMoney overrides the amount above.
        if (null != customProperties) {
            for (String key : customProperties.keySet()) {
                hashMap.put(key, customProperties.get(key));
            }
        }
        return hashMap;
    }

    @Override
    protected PayEvent parseEvent(HashMap<String, Object> map) {
        // With a null map the current event is returned unchanged.
        if (map == null) {
            return this;
        }
        PayEvent event = new PayEvent(isNullString(map.get("_userId")), isNullString(map.get("_roleId")));
        event.payMoney = ResHelper.forceCast(map.get("_payMoney"), 0l);
        event.payContent = isNullString(map.get("_payContent"));
        event.payType = isNullString(map.get("_payType"));
        event.payActivity = isNullString(map.get("_payActivity"));
        event.payDiscount = ResHelper.forceCast(map.get("_payDiscount"), 0l);
        event.discountReason = isNullString(map.get("_discountReason"));
        // customProperties is read as a JSON string; a non-String value becomes an empty string
        // before parsing.
        event.customProperties = JsonUtils.parseHash(isNullString(map.get("customProperties")));
        return event;
    }

}
