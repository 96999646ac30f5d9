package com.ixredex;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Resources are named prefix_1, prefix_2, and so on, numbered from 1.
 */
public final class NumberedResources {

	/**
	 * Get the resource id of a numbered resource, e.g. <code>loading_html_1</code>
	 * @param context a context
	 * @param resourcePrefix the prefix of the resource, e.g. <code>loading_html</code>
	 * @param number the counter of the resource
	 */
	public static int get(Context context, String resourcePrefix, int number) {
		// With no default type, the prefix must carry the type, e.g. "raw/loading_html". Returns 0
		// when no such resource exists.
		return context.getResources().getIdentifier(resourcePrefix + "_" + number, null, context.getPackageName());
	}

	@SuppressWarnings("unused")
	public static String getString(Context context, String resourcePrefix, int number) {
		return context.getString(get(context, resourcePrefix, number));
	}

	@SuppressWarnings("unused")
	public static InputStream open(Context context, String resourcePrefix, int number) {
		return context.getResources().openRawResource(get(context, resourcePrefix, number));
	}

	/**
	 * Count all the numbered resources, e.g. for <code>loading_html_1</code> it would count the
	 * existing resources of <code>loading_html_*</code>.
	 * @param context a context
	 * @param resourcePrefix the prefix of the resource, e.g. <code>loading_html</code>
	 * @return the number of members of the group.
	 */
	@SuppressWarnings("WeakerAccess")
	public static int count(Context context, String resourcePrefix) {
		return getAll(context, resourcePrefix).size();
	}

	/**
	 * Stops at the first missing number: with _1, _2 and _4 present, two ids are returned. The
	 * list is empty when _1 is missing.
	 */
	public static List<Integer> getAll(Context context, String resourcePrefix) {
		int counter = 0;
		final List<Integer> result = new ArrayList<Integer>();
		int resource = get(context, resourcePrefix, ++counter);
		while (resource != 0) {
			result.add(resource);
			resource = get(context, resourcePrefix, ++counter);
		}
		return result;
	}

	private NumberedResources() {
	}
}
