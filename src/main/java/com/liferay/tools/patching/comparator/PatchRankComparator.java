package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.Patch;

import java.util.Comparator;

/**
 * Used to sort the patches based on their rank.
 */
public class PatchRankComparator implements Comparator<Patch> {

	/**
	 * Ranks are ordered by VersionComparator, not by plain string comparison.
	 */
	public int compare(Patch patch1, Patch patch2) {
		return _versionComparator.compare(patch1.getRank(), patch2.getRank());
	}

	private static VersionComparator _versionComparator =
		new VersionComparator();

}
