package com.liferay.tools.patching.comparator;

import java.math.BigInteger;

import java.util.Comparator;

/**
 * Compares versions part by part, numbers by value: "2" comes before "10" and "1.2" before
 * "1.10". Parts that are not numbers are compared as text; a version that is a prefix of the
 * other comes first.
 */
public class VersionComparator implements Comparator<String> {

	public int compare(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");

		for (int i = 0; (i < parts1.length) && (i < parts2.length); i++) {
			int diff;

			if (parts1[i].matches("[0-9]+") && parts2[i].matches("[0-9]+")) {
				// BigInteger lets parts longer than a long still compare by value, and "01" equals
				// "1".
				diff = new BigInteger(parts1[i]).compareTo(
					new BigInteger(parts2[i]));
			}
			else {
				diff = parts1[i].compareTo(parts2[i]);
			}

			if (diff != 0) {
				return diff;
			}
		}

		// Reached only when the shared parts are equal, e.g. "1.2" comes before "1.2.0".
		return parts1.length - parts2.length;
	}

}
