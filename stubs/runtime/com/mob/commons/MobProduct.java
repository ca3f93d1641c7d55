// Stand-in for the maker's runtime library (not served by any registry): the product contract
// that ANALYSDK implements.
package com.mob.commons;

public interface MobProduct {

	String getProductTag();

	int getSdkver();
}
