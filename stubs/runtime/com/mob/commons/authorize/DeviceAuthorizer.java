// Stand-in for the maker's device-registration service, which is not rebuilt here: it hands out
// one random device id (duid) for the whole process.
package com.mob.commons.authorize;

import com.mob.commons.MobProduct;

import java.util.UUID;

public class DeviceAuthorizer {

	private static final String DUID = UUID.randomUUID().toString();

	public static String authorize(MobProduct product) {
		return DUID;
	}
}
