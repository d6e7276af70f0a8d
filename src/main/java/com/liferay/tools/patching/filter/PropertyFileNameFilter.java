/*
 * Accepts names ending in ".properties", comparing case-sensitively.
 */
package com.liferay.tools.patching.filter;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to filter property files.
 */
public class PropertyFileNameFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		return name.endsWith(PatcherConstants.PROPERTY_FILE_EXTENSION);
	}

}
