/*
 * Holds one profile's settings in static fields shared by the whole tool. load records the profile
 * name and reads "<profile>.properties" relative to the working directory. Every getter reads the
 * Properties that load built, so load must have returned non-null before any getter runs;
 * isConfigured reports whether that happened.
 */
package com.liferay.tools.patching.configuration;

import com.liferay.tools.patching.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stores configuration values from properties file.
 */
public class Configuration {

	/**
	 * A missing file returns null and leaves any previously loaded properties in place. A read
	 * error is only logged, and the properties read so far, including the default, are still
	 * returned.
	 */
	public static Properties load(String profile) {
		_profile = profile;

		File propertiesFile = new File(getFileName());

		if (!propertiesFile.exists()) {
			return null;
		}

		_configuration = new Properties();

		// Defaults are set before loading, so a value for the same key in the file overrides them.
		_setDefaultValues();

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(propertiesFile);

			_configuration.load(fis);
		}
		catch (Exception e) {
			_log.error("Problem during loading profile: " + profile);
			if (_log.isDebugEnabled()) {
				_log.debug(e);
			}
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}

		return _configuration;
	}

	public static boolean isConfigured() {
		return (_configuration != null);
	}

	public static String getCommandName() {
		return "patcher-tool";
	}

	public static String getFileName() {
		return (_profile + ".properties");
	}

	public static String getGlobalLibPath() {
		return _configuration.getProperty(ConfigurationKeys.GLOBAL_LIB_PATH);
	}

	public static String getProperty(String property) {
		return _configuration.getProperty(property);
	}

	public static String getSourcePath() {
		return _configuration.getProperty(ConfigurationKeys.SOURCE_PATH);
	}

	public static String getWarPath() {
		return _configuration.getProperty(ConfigurationKeys.WAR_PATH);
	}

	private static void _setDefaultValues() {
		_configuration.setProperty(ConfigurationKeys.PATCHES_FOLDER, "patches/");
	}

	private static Logger _log = Logger.getLogger(Configuration.class);

	private static Properties _configuration;
	private static String _profile;

}
