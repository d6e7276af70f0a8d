/*
 * Checks PatchRequirement in two ways: how requirement strings parse into readable descriptions,
 * and how requirements are judged against a set of patches. Each patch is made by writing a
 * descriptor into its own folder under the temporary root and loading that folder as a Patch.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;

import org.junit.Test;

import portal.StandInInstallation;

public class PatchRequirementTest extends PatcherTestCase {

	@Test
	public void testComparators() throws Exception {
		// "hotfix-9" is expected to fail even though this patch has version 9, so the patch being
		// checked does not count toward its own requirements.
		Patch actual = _patch("actual", "version", "9");
		Patch[] patches = {
			actual, _patch("v3", "version", "3"),
			_patch("other", "component", "other", "version", "5")
		};

		_assertRequirement(patches, actual, true, "hotfix-3", "!hotfix-2",
			"hotfix>2", "hotfix>=3", "other-5", "hotfix<4", "hotfix<=3");
		_assertRequirement(patches, actual, false, "hotfix-2", "!hotfix-3",
			"hotfix>3", "hotfix>=4", "hotfix-9", "other>5", "hotfix<3",
			"hotfix<=2");

		// Patches that are not installable do not count.

		patches[1].setStatus(PatcherConstants.STATE_DISCARDED);

		// With v3 discarded, no counted patch has hotfix version 3, so "hotfix-3" fails while
		// "!hotfix-3" and "hotfix<3" now hold.
		_assertRequirement(patches, actual, false, "hotfix-3");
		_assertRequirement(patches, actual, true, "!hotfix-3", "hotfix<3");
	}

	@Test
	public void testParsing() {
		assertEquals(
			"requires fix-pack-12",
			new PatchRequirement("fix-pack-12").toString());
		assertEquals(
			"needs at least version 4 from component hotfix",
			new PatchRequirement("hotfix>=4").toString());

		// A bare name with no version or comparison must throw IllegalArgumentException; reaching
		// the next line fails the test.
		try {
			new PatchRequirement("hotfix");

			throw new AssertionError();
		}
		catch (IllegalArgumentException iae) {
		}
	}

	private static void _assertRequirement(
		Patch[] patches, Patch actual, boolean met, String... requirements) {

		// The requirement string is the assertion message, so a failure names the requirement that
		// went wrong.
		for (String requirement : requirements) {
			assertEquals(
				requirement, met,
				new PatchRequirement(requirement).checkRequirements(
					patches, actual));
		}
	}

	/**
	 * The elements go to StandInInstallation.descriptor in pairs such as "version", "9", and the
	 * name also names the patch folder.
	 */
	private static Patch _patch(String name, String... elements)
		throws Exception {

		File folder = new File(temp.getRoot(), name);

		StandInInstallation.write(
			new File(folder, PatcherConstants.DESCRIPTOR_FILE_NAME),
			StandInInstallation.descriptor(name, elements));

		return new Patch(folder.getPath());
	}

}
