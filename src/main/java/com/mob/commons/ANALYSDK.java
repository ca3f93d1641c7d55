/*
 * Exposes AnalySDK's tag and version code as a MobProduct.
 */
package com.mob.commons;

import com.mob.analysdk.AnalySDK;

public class ANALYSDK implements MobProduct {

	@Override
	public String getProductTag() {
		return AnalySDK.sdkTag;
	}

	@Override
	public int getSdkver() {
		return AnalySDK.SDK_VERSION_CODE;
	}

}
