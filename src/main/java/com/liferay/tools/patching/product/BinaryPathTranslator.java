/*
 * Maps a patch entry name to its real location using the WAR and global lib paths from
 * Configuration, so Configuration must be loaded first.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;

/**
 * Converts file paths from patches to real paths based on the configured
 * WAR and global lib paths.
 */
public class BinaryPathTranslator implements PathTranslator {

	/**
	 * With a WAR path of "/opt/war", "WAR_PATH/html/a.jsp" gives "/opt/war/html/a.jsp".
	 * "properties/portal.properties" gives
	 * "/opt/war/WEB-INF/lib/portal-impl.jar/portal.properties". "TUNNEL_WEB_PATH/x" gives
	 * "/opt/war/../tunnel-web/x", a sibling of the WAR folder. Names with no known prefix are
	 * returned unchanged.
	 */
	public String patcherToPortal(String patcherName) {
		if (patcherName.startsWith(PatcherConstants.WAR_PATH_FOLDER)) {
			return (Configuration.getWarPath() + "/" +
				patcherName.substring(
					PatcherConstants.WAR_PATH_FOLDER.length() + 1));
		}
		else if (patcherName.startsWith(
			PatcherConstants.GLOBAL_LIB_FOLDER)) {
			return (Configuration.getGlobalLibPath() + "/" +
				patcherName.substring(
					PatcherConstants.GLOBAL_LIB_FOLDER.length() + 1));
		}
		else if (patcherName.startsWith(
			PatcherConstants.PROPERTIES_FILES_FOLDER) &&
			patcherName.endsWith(PatcherConstants.PROPERTY_FILE_EXTENSION)) {
			return (Configuration.getWarPath() + "/" +
				PatcherConstants.PORTAL_LIB_PATH + "/" +
				patcherName.substring(
					PatcherConstants.PROPERTIES_FILES_FOLDER.length() + 1));
		}
		else if (patcherName.startsWith(
			PatcherConstants.TUNNEL_WEB_FOLDER)) {
			return (Configuration.getWarPath() + "/../tunnel-web/" +
				patcherName.substring(
					PatcherConstants.TUNNEL_WEB_FOLDER.length() + 1));
		}
		else {
			return patcherName;
		}
	}

}
