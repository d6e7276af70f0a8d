/*
 * Maps patch-relative names into the source tree at Configuration.getSourcePath(): property files
 * go under portal-impl/src with the properties folder prefix and its separator removed, and every
 * other name is appended to the source path as is.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.PatcherConstants;

public class SourcePathTranslator implements PathTranslator {

	public String patcherToPortal(String patcherName) {
		if (patcherName.startsWith(PatcherConstants.PROPERTIES_FILES_FOLDER) &&
				patcherName.endsWith(PatcherConstants.PROPERTY_FILE_EXTENSION)) {

			StringBuilder sb = new StringBuilder(7);

			sb.append(Configuration.getSourcePath());
			sb.append("/");
			sb.append("portal-impl");
			sb.append("/");
			sb.append("src");
			sb.append("/");
			sb.append(patcherName.substring(PatcherConstants.PROPERTIES_FILES_FOLDER.length() + 1));

			return sb.toString();
		}

		return Configuration.getSourcePath() + "/" + patcherName;
	}

}
