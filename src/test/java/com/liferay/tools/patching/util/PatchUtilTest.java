/*
 * Each test writes descriptor-only patches into a fresh folder, lists them with
 * PatchUtil.getPatchList for a source product configured once per class, and compares a
 * "name:status" string per patch against the expected list, in order. Descriptors fill in defaults
 * for anything not given: version 1, component hotfix, rank 1 and the product's build number. Each
 * test therefore varies only the elements under study.
 */
package com.liferay.tools.patching.util;

import static org.junit.Assert.assertEquals;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.configuration.Configuration;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import portal.StandInInstallation;

/**
 * The filters that decide which of the available patches are installable, on a source tree.
 */
public class PatchUtilTest extends PatcherTestCase {

	@BeforeClass
	public static void setUpProduct() throws Exception {
		File source = StandInInstallation.createSource(
			new File(temp.getRoot(), "source"));

		profile("default", "patching.mode=source", "source.path=" + source);

		Configuration.load("default");
	}

	@Before
	public void setUpPatches() throws Exception {
		// A fresh folder before each test keeps one test's patches out of another's list.
		patches = temp.newFolder();
	}

	@Test
	public void testVersionAndRankOrder() throws Exception {
		_addPatch("p10", "rank", "10");
		_addPatch("p2", "rank", "2");
		_addPatch("p6100", "rank", "3", "product", "6100");

		// A patch for a newer patching tool and a malformed one are left out.

		_addPatch("p-new", "rank", "4", "patching-tool-version", "2");
		_addPatch("p-bad", "rank", "5", "version", "x");

		// Patches are listed by rank (2, 3, 10), not by name. p6100 declares a product build other
		// than 6210 and gets status 1. p-new and p-bad are left out of the list.
		_assertStates(_getPatchList(null), "p2:0", "p6100:1", "p10:0");
	}

	@Test
	public void testIncrementalAndFixedIssues() throws Exception {
		_addPatch("p1", "rank", "1", "fixed-issues", "A");
		_addPatch("p2", "rank", "2", "fixed-issues", "A,B");
		_addPatch("p3", "rank", "3", "component", "other");
		_addPatch(
			"p4", "rank", "4", "component", "other", "incremental", "true");

		Patch[] list = _getPatchList(null);

		// p2 fixes every issue of p1, so p1 gets status 2 with a message naming p2. Of the two
		// patches in component other, only p4, marked incremental, keeps status 0.
		_assertStates(list, "p1:2", "p2:0", "p3:6", "p4:0");

		assertEquals(
			"the same issues were fixed in the following patches(s): p2",
			list[0].getStatusMessage());
	}

	@Test
	public void testRequirementsAndSelection() throws Exception {
		// Requirements name a component with a version condition, and a name such as hotfix-2
		// refers to the hotfix patch with version 2. All four patches are hotfix versions 1 to 4,
		// so "hotfix>=5" cannot be met.
		_addPatch("p1", "rank", "1", "version", "1");
		_addPatch(
			"p2", "rank", "2", "version", "2", "requirements", "hotfix>=5");
		_addPatch(
			"p3", "rank", "3", "version", "3", "requirements", "hotfix-2");
		_addPatch(
			"p4", "rank", "4", "version", "4", "requirements",
			"hotfix-1,!hotfix-9");

		Patch[] list = _getPatchList(null);

		// p3 needs p2, which is dropped for its own requirement.

		_assertStates(list, "p1:0", "p2:3", "p3:3", "p4:0");

		assertEquals(
			"problem with requirements: needs at least version 5 from " +
				"component hotfix",
			list[1].getStatusMessage());

		// Unselected patches get status 5. With only p4 selected, p4 gets 3, because its
		// requirement hotfix-1 (p1) is not selected.
		_assertStates(
			_getPatchList(new String[] {"p1", "p4"}), "p1:0", "p2:5", "p3:5",
			"p4:0");
		_assertStates(
			_getPatchList(new String[] {"p4"}), "p1:5", "p2:5", "p3:5", "p4:3");
	}

	private static void _addPatch(String name, String... elements)
		throws Exception {

		addPatch(name, StandInInstallation.descriptor(name, elements));
	}

	private static Patch[] _getPatchList(String[] selectedPatches)
		throws Exception {

		return PatchUtil.getPatchList(
			patches.getPath(), ProductUtil.getProduct(), selectedPatches);
	}

	/**
	 * Joins " name:status" for each listed patch, so the expected states must match in both count
	 * and order.
	 */
	private static void _assertStates(Patch[] patches, String... states) {
		StringBuilder sb = new StringBuilder();

		for (Patch patch : patches) {
			sb.append(
				" " + patch.getName() + ":" +
					patch.getStatus());
		}

		assertEquals(" " + StringUtil.merge(states, " "), sb.toString());
	}

}
