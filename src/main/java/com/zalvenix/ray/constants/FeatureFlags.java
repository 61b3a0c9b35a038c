/*
 * One compile-time boolean switch, set to true.
 */
package com.zalvenix.ray.constants;

final public class FeatureFlags {
	public static final boolean enabled = true;
}
