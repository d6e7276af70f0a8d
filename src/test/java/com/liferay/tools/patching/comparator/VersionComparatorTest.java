/*
 * Checks that VersionComparator orders dotted versions part by part and numerically, with a
 * version sorting before its own extensions.
 */
package com.liferay.tools.patching.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {

	@Test
	public void testOrder() {
		// "1.2" < "1.10" shows a numeric rather than textual order, and "10" < "10.a" shows a
		// prefix sorting first.
		String[] ordered = {"1", "1.2", "1.2.1", "1.10", "2", "10", "10.a", "10.b"};

		for (int i = 1; i < ordered.length; i++) {
			assertTrue(
				ordered[i - 1] + " < " + ordered[i],
				_comparator.compare(ordered[i - 1], ordered[i]) < 0);
			assertTrue(
				ordered[i] + " > " + ordered[i - 1],
				_comparator.compare(ordered[i], ordered[i - 1]) > 0);
		}

		// Leading zeros in a part do not count.
		assertEquals(0, _comparator.compare("1.02", "1.2"));
	}

	private final VersionComparator _comparator = new VersionComparator();

}
