/*
 * Keeps manifest permission name strings in a nested Permissions class so code can refer to them
 * by constant.
 */
package com.zalvenix.ray.constants;

final public class ManifestConstants {
	final public static class Permissions{
		public static final String c2dMessagePermission = "com.zalvenix.ray.google.permission.C2D_MESSAGE";
	}
}
