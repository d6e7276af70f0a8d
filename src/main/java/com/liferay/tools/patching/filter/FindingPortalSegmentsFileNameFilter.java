package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to skip hidden files like ".svn".
 */
public class FindingPortalSegmentsFileNameFilter implements FilenameFilter {

	/**
	 * Rejects every name starting with a dot, such as ".svn", for files and folders alike.
	 */
	public boolean accept(File dir, String name) {
		return !name.startsWith(".");
	}

}
