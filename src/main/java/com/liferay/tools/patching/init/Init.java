/*
 * Configures Log4j once per class loader from an XML file on the classpath.
 */
package com.liferay.tools.patching.init;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Initializes Log4j logging for Patcher.
 */
public class Init {

	/**
	 * The flag is checked and set inside this synchronized method, so concurrent or repeated calls
	 * configure Log4j only once.
	 */
	public static synchronized void init() {
		if (_initialized) {
			return;
		}

		ClassLoader classLoader = Init.class.getClassLoader();

		URL url = classLoader.getResource("META-INF/patching-tool-log4j.xml");

		DOMConfigurator.configure(url);

		_log = Logger.getLogger(Init.class);

		if (_log.isDebugEnabled()) {
			_log.debug("Log4j has been initialized.");
		}

		_initialized = true;
	}

	private static boolean _initialized;

	private static Logger _log;

}
