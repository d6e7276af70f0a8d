package com.liferay.tools.patching.constants;

/**
 * Strings shared by the Patcher classes.
 */
public class StringPool {

	/**
	 * The platform's line separator, used for the files the tool writes.
	 */
	public static final String LINE_SEPARATOR = System.getProperty(
		"line.separator");

}
