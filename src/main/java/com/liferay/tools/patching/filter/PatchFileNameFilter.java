package com.liferay.tools.patching.filter;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Used to filter ZIP files when finding patches.
 */
public class PatchFileNameFilter implements FilenameFilter {

	/**
	 * Case-sensitive suffix match, so "fix.ZIP" is not accepted.
	 */
	public boolean accept(File dir, String name) {
		return name.endsWith(PatcherConstants.PATCH_FILE_EXTENSION);
	}

}
