package com.liferay.tools.patching.product;

/**
 * Maps WAR_PATH entries into the plugin folder and properties entries into the plugin's
 * portal-impl.jar; other names pass through unchanged.
 */
public class PluginPathTranslator implements PathTranslator {

	public PluginPathTranslator(String pluginPath) {
		_pluginPath = pluginPath;
	}

	public String patcherToPortal(String patcherName) {
		if (patcherName.startsWith("WAR_PATH")) {
			return _pluginPath + "/"
				+ patcherName.substring("WAR_PATH".length() +1);
		}

		if (patcherName.startsWith("properties") &&
				patcherName.endsWith(".properties")) {

			return _pluginPath + "/"
				+ "WEB-INF/lib/portal-impl.jar" + "/"
					+ patcherName.substring("properties".length() + 1);
		}

		return patcherName;
	}

	private String _pluginPath;

}
