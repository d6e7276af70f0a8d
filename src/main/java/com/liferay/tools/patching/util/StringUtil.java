package com.liferay.tools.patching.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Joins the command arguments into one list of patch names; each argument may itself hold
	 * several names separated by commas, e.g. {"hotfix-1,hotfix-2", "hotfix-3"}.
	 */
	public static String[] concatParameters(String[] parameters) {
		List<String> values = new ArrayList<String>();

		for (String parameter : parameters) {
			// Blank pieces from doubled or trailing commas are dropped, e.g. "a,,b," gives a and
			// b.
			for (String value : parameter.split(",")) {
				if (!isNull(value)) {
					values.add(value.trim());
				}
			}
		}

		return values.toArray(new String[values.size()]);
	}

	/**
	 * Adds a "/" unless the path already ends with a separator.
	 */
	public static String concatPathSeparator(String path) {
		// A path ending in a backslash is kept as it is; only "/" is ever added.
		if (path.endsWith("/") || path.endsWith("\\")) {
			return path;
		}

		return path + "/";
	}

	/**
	 * Example: "/opt/tomcat/webapps/ROOT/" gives "ROOT".
	 */
	public static String getLastFolderName(String path) {
		String folderPath = pathNormalizeToUnix(path);

		// Strips every trailing slash, so "ROOT//" still gives "ROOT".
		while (folderPath.endsWith("/")) {
			folderPath = folderPath.substring(0, folderPath.length() - 1);
		}

		return folderPath.substring(folderPath.lastIndexOf('/') + 1);
	}

	/**
	 * Null, empty and blank strings count as null.
	 */
	public static boolean isNull(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	/**
	 * Joins the string forms of the values, e.g. patches give their manifest ids.
	 */
	public static String merge(Object[] values, String delimiter) {
		StringBuilder sb = new StringBuilder();

		// An empty array gives an empty string, and null elements show as "null".
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}

			sb.append(values[i]);
		}

		return sb.toString();
	}

	public static String pathNormalizeToUnix(String path) {
		return path.replace('\\', '/');
	}

}
