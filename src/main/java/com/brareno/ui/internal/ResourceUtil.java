/*
 * Looks up resource ids by name at run time with Resources.getIdentifier, in the package captured
 * by init. init must be called with a Context before any lookup, because the static resources and
 * packageName fields start as null and every getter reads them. The private helpers differ only in
 * the resource type they pass, and getIdentifier returns 0 when no resource of that name and type
 * exists.
 */
package com.brareno.ui.internal;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {
	/**
	 * These fields are static, so one Context's resources and package name serve every caller
	 * until init is called again.
	 */
	private static Resources resources;
	private static String packageName;

	private static int getMenuId(String identifier) {
		return resources.getIdentifier(identifier, "menu", packageName);
	}

	/**
	 * Returns null until init has been called.
	 */
	public static Resources getResources() {
		return resources;
	}

	/**
	 * Keeps only the Resources and the package name, not the Context itself.
	 */
	public static void init(Context context) {
		resources = context.getResources();
		packageName = context.getPackageName();
	}

	private static int getAnimId(String identifier) {
		return resources.getIdentifier(identifier, "anim", packageName);
	}

	private static int getColorId(String identifier) {
		return resources.getIdentifier(identifier, "color", packageName);
	}

	private static int getDrawableId(String identifier) {
		return resources.getIdentifier(identifier, "drawable", packageName);
	}

	private static int getDimenId(String identifier) {
		return resources.getIdentifier(identifier, "dimen", packageName);
	}

	private static int getLayoutId(String identifier) {
		return resources.getIdentifier(identifier, "layout", packageName);
	}

	private static int getPluralsId(String identifier) {
		return resources.getIdentifier(identifier, "plurals", packageName);
	}

	private static int getIdId(String identifier) {
		return resources.getIdentifier(identifier, "id", packageName);
	}

	private static int getStringId(String identifier) {
		return resources.getIdentifier(identifier, "string", packageName);
	}

	private static int getStyleId(String identifier) {
		return resources.getIdentifier(identifier, "style", packageName);
	}

	private static int getArrayId(String identifier) {
		return resources.getIdentifier(identifier, "array", packageName);
	}
}
