/*
 * Maps a patch entry name to its path inside the backup archive.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.constants.PatcherConstants;

/**
 * Converts file paths from patches to paths relative to the backup
 * archive by stripping the patch folder prefixes.
 */
public class BackupPathTranslator implements PathTranslator {

	/**
	 * The extra character removed after each prefix is the separator, so "WAR_PATH/html/a.jsp"
	 * becomes "html/a.jsp". "properties/portal.properties" becomes
	 * "WEB-INF/lib/portal-impl.jar/portal.properties". Any other name is returned unchanged.
	 */
	public String patcherToPortal(String patcherName) {
		if (patcherName.startsWith(PatcherConstants.WAR_PATH_FOLDER)) {
			return patcherName.substring(
				PatcherConstants.WAR_PATH_FOLDER.length() + 1);
		}
		else if (patcherName.startsWith(
			PatcherConstants.GLOBAL_LIB_FOLDER)) {

			return patcherName.substring(
				PatcherConstants.GLOBAL_LIB_FOLDER.length() + 1);
		}
		else if (patcherName.startsWith(
			PatcherConstants.PROPERTIES_FILES_FOLDER) &&
			patcherName.endsWith(PatcherConstants.PROPERTY_FILE_EXTENSION)) {

			return PatcherConstants.PORTAL_LIB_PATH + "/" +
				patcherName.substring(
					PatcherConstants.PROPERTIES_FILES_FOLDER.length() + 1);
		}
		else {
			return patcherName;
		}
	}

}
