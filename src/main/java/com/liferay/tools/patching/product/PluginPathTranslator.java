/*
 * Maps patch-relative names onto a plugin's folder: war contents go straight under the folder,
 * property files go under its PORTAL_LIB_PATH, and any other name is returned unchanged.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.constants.PatcherConstants;

public class PluginPathTranslator implements PathTranslator {

	public PluginPathTranslator(String pluginPath) {
		_pluginPath = pluginPath;
	}

	public String patcherToPortal(String patcherName) {
		if (patcherName.startsWith(PatcherConstants.WAR_PATH_FOLDER)) {
			return _pluginPath + "/"
				+ patcherName.substring(PatcherConstants.WAR_PATH_FOLDER.length() +1);
		}

		if (patcherName.startsWith(PatcherConstants.PROPERTIES_FILES_FOLDER) &&
				patcherName.endsWith(PatcherConstants.PROPERTY_FILE_EXTENSION)) {

			return _pluginPath + "/"
				+ PatcherConstants.PORTAL_LIB_PATH + "/"
					+ patcherName.substring(PatcherConstants.PROPERTIES_FILES_FOLDER.length() + 1);
		}

		return patcherName;
	}

	private String _pluginPath;

}
