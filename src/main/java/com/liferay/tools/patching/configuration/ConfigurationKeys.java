/*
 * Keys read from the profile properties file. Only PATCHES_FOLDER gets a default, set by
 * Configuration.load before the file is read; the other keys have none from that method.
 */
package com.liferay.tools.patching.configuration;

/**
 * Stores names of keys used in the profile properties file.
 */
public class ConfigurationKeys {

	public static final String GLOBAL_LIB_PATH = "global.lib.path";

	public static final String JDK_VERSION = "jdk.version";

	public static final String PATCHES_FOLDER = "patches.folder";

	public static final String PATCHING_MODE = "patching.mode";

	public static final String PLUGIN_DISCOVERY_METHOD =
		"plugin.discovery.method";

	public static final String PLUGIN_EXCLUDE_PATHS =
		"plugin.exclude.paths";

	public static final String PLUGIN_LIST = "plugin.list";

	public static final String PLUGIN_PREFIX = "plugin.";

	public static final String SERVER_STATUS_SCRIPT = "server.status.script";

	public static final String SOURCE_PATH = "source.path";

	public static final String WAR_PATH = "war.path";

}
