/*
 * Names, folder prefixes and numeric patch states shared across the tool. Patch entries start with
 * WAR_PATH_FOLDER, GLOBAL_LIB_FOLDER, TUNNEL_WEB_FOLDER or PROPERTIES_FILES_FOLDER, and the path
 * translators replace that prefix with a real location.
 */
package com.liferay.tools.patching.constants;

/**
 * Other constants used in the Patcher.
 */
public class PatcherConstants {

	public static final String CONTENT_FOLDER = "content";

	public static final String DESCRIPTOR_FILE_NAME =
		"fixpack_documentation.xml";

	public static final String DESCRIPTOR_ELEMENT_DELIMITER = " > ";

	public static final String DESCRIPTOR_ROOT_ELEMENT_NAME = "patch";

	public static final String GLOBAL_LIB_FOLDER = "GLOBAL_LIB_PATH";

	public static final String PATCH_FILE_EXTENSION = ".zip";

	public static final String PATCHING_TOOL_VERSION_KEY =
		"Patching-Tool-Version";

	public static final String PORTAL_LIB_NAME = "portal-impl";

	public static final String PORTAL_LIB_PATH = "WEB-INF/lib/portal-impl.jar";

	public static final String PROPERTIES_FILES_FOLDER = "properties";

	public static final String PROPERTY_FILE_EXTENSION = ".properties";

	/**
	 * Written, between "##" lines, at the top of the block appended to a property file.
	 */
	public static final String PROPERTY_FILE_LIMITER =
		"## Property changes applied by patching tool";

	/**
	 * The states run from 0 to 6, and getStateShortName maps each to a one-character code.
	 */
	public static final int STATE_INSTALLABLE = 0;

	public static final int STATE_WRONG_VERSION = 1;

	public static final int STATE_DISCARDED = 2;

	public static final int STATE_MISSING_REQUIREMENTS = 3;

	public static final int STATE_MISSING_PLUGIN = 4;

	public static final int STATE_FILTERED = 5;

	public static final int STATE_OUTDATED = 6;

	/**
	 * Read once, when the class is initialized; a later change to the system property is not seen.
	 */
	public static final String SYSTEM_TMP_DIR = System.getProperty(
		"java.io.tmpdir");

	public static final String TUNNEL_WEB_FOLDER = "TUNNEL_WEB_PATH";

	public static final String WAR_PATH_FOLDER = "WAR_PATH";

	/**
	 * Both STATE_FILTERED and STATE_MISSING_REQUIREMENTS map to "x". Any value outside 0 to 6
	 * gives "?".
	 */
	public static String getStateShortName(int state) {
		switch (state) {
			case STATE_DISCARDED:
				return "D";
			case STATE_FILTERED:
				return "x";
			case STATE_INSTALLABLE:
				return "I";
			case STATE_MISSING_PLUGIN:
				return "p";
			case STATE_MISSING_REQUIREMENTS:
				return "x";
			case STATE_OUTDATED:
				return "-";
			case STATE_WRONG_VERSION:
				return "!";
			default:
				return "?";
		}
	}

}
