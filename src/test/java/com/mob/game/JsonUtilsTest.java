/*
 * Checks the JsonUtils parsers that build GameUserEvent, PayEvent and RoleEvent from JSON text
 * with underscore-prefixed keys.
 */
package com.mob.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * JSON text to game events: JSON's whole numbers fill long and float fields, and customProperties
 * is JSON text that comes back as a map.
 */
public class JsonUtilsTest {

	@Test
	public void parseUserFillsTheProfile() {
		// customProperties is itself JSON text held in a string, and the parser reads it into a
		// map, so vip becomes true.
		GameUserEvent user = JsonUtils.parseUser("{\"_userId\":\"u1\",\"_roleId\":\"r1\",\"_nickname\":\"Ann\","
				+ "\"_age\":30,\"_money\":12,\"customProperties\":\"{\\\"vip\\\":true}\"}");

		assertEquals("u1", user.getUserId());
		assertEquals("r1", user.roleId);
		assertEquals("Ann", user.nickname);
		assertEquals(30, user.age);
		assertEquals(12f, user.money, 0f);
		assertEquals(true, user.customProperties.get("vip"));
	}

	@Test
	public void parsePayEventFillsTheLongAmounts() {
		PayEvent pay = JsonUtils.parsePayEvent("{\"_roleId\":\"r2\",\"_payMoney\":600,\"_payDiscount\":50,"
				+ "\"_payType\":\"card\"}");

		assertEquals("r2", pay.roleId);
		assertEquals(600L, pay.payMoney);
		assertEquals(50L, pay.payDiscount);
		assertEquals("card", pay.payType);
		// With no customProperties key, the map is empty rather than null.
		assertEquals(0, pay.customProperties.size());
	}

	@Test
	public void parseRoleEventFillsTheFloatAmounts() {
		RoleEvent role = JsonUtils.parseRoleEvent("{\"_roLevel\":4,\"_roMoney\":5,\"_roSource4\":2.5,"
				+ "\"_roRankLevel\":\"gold\"}");

		assertEquals(4, role.roLevel);
		assertEquals(5f, role.roMoney, 0f);
		// 2.5 shows that a fraction also fills a float field, alongside the whole numbers 4 and 5.
		assertEquals(2.5f, role.roSource4, 0f);
		assertEquals("gold", role.roRankLevel);
	}

	@Test
	public void textThatIsNoJsonGivesABlankEvent() {
		// Text that is not JSON throws nothing; the event comes back with an empty user id and
		// zero amounts.
		PayEvent pay = JsonUtils.parsePayEvent("not json");

		assertEquals("", pay.getUserId());
		assertEquals(0L, pay.payMoney);
	}
}
