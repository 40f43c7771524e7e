/*
 * Holds the package name, which StreamAppMainActivity.onCreate sets.
 */
package io.dcloud.common.adapter.util;

public class AndroidResources {
	public static String packageName = null;
}
