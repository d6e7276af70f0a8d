/*
 * Fixed default values and the names of the two patching modes.
 */
package com.liferay.tools.patching.configuration;

/**
 * Stores values used in Patcher.
 */
public class ConfigurationConstants {

	public static final String DEFAULT_AUTO_DESCOVERY_PATH = "../";

	public static final String DEFAULT_JDK_VERSION = "jdk6";

	public static final String DEFAULT_PATCHES_FOLDER = "patches";

	public static final String PATCHING_MODE_BINARY = "binary";

	public static final String PATCHING_MODE_SOURCE = "source";

}
