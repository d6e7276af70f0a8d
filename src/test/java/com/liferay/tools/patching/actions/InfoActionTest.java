package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.product.Plugin;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import portal.StandInInstallation;

public class InfoActionTest extends PatcherTestCase {

	@Before
	public void setUp() throws Exception {
		File war = binary();

		// A second plugin is placed beside the war by writing its plugin package descriptor, so
		// info lists two plugins.
		StandInInstallation.write(
			new File(war, "../other-portlet" + Plugin.XML_PATH),
			"<plugin-package><name>Other Portlet</name><module-id>" +
				_OTHER_ID + "</module-id><author>Other</author>" +
					"</plugin-package>");
		addSamplePatch();

		// sample-fix lists a module id that is not deployed ahead of the sample plugin's;
		// testPatchForSecondModuleId shows that the later id still makes it installable.
		addPatch(
			"sample-fix",
			StandInInstallation.descriptor(
				"sample-fix", "rank", "2", "module-id", "missing/x/1.0/war",
				"module-id", StandInInstallation.PLUGIN_ID, "fixed-issues",
				"ISSUE-2"),
			"jdk6/WAR_PATH/view.jsp", "sample view");
		addPatch(
			"other-fix",
			StandInInstallation.descriptor(
				"other-fix", "rank", "3", "module-id", _OTHER_ID),
			"jdk6/WAR_PATH/view.jsp", "other view");
		// old-fix asks for product 6100, so info reports that it won't be installed.
		addPatch(
			"old-fix",
			StandInInstallation.descriptor(
				"old-fix", "rank", "4", "product", "6100", "fixed-issues",
				"ISSUE-1"),
			"jdk6/WAR_PATH/old.jsp", "old");
	}

	@Test
	public void testInfo() throws Exception {
		assertEquals(0, patcher("info"));

		_assertLog(
			" * build number: " + StandInInstallation.BUILD_NUMBER,
			" * plugins: Other Portlet, Sample Portlet",
			"Currently installed patches: -",
			"  [ I] hotfix-1 :: Currently not installed; Will be installed.",
			"  [ !] old-fix :: Currently not installed; Won't be " +
				"installed: requires version 6100");
	}

	@Test
	public void testIndexInfo() throws Exception {
		// Installing hotfix-1 first lets the index show both states under ISSUE-1.
		assertEquals(0, patcher("install", "hotfix-1"));
		assertEquals(0, patcher("index-info"));

		_assertLog(
			"  ISSUE-1 :: hotfix-1 (installed), old-fix (not installed)",
			"  ISSUE-2 :: sample-fix (not installed)");

		// Laying out the installation again empties the patches folder, so only hotfix-2, which
		// lists no fixed issues, remains.
		binary();

		addPatch(
			"hotfix-2", StandInInstallation.descriptor("hotfix-2"),
			"jdk6/WAR_PATH/a.jsp", "a");

		assertEquals(0, patcher("index-info"));

		_assertLog("None of the available patches lists the issues it fixes.");
	}

	@Test
	public void testPatchForSecondModuleId() throws Exception {
		assertEquals(0, patcher("info"));

		_assertLog(
			"  [ I] sample-fix :: Currently not installed; Will be installed.");
	}

	@Test
	public void testInstalledPatchesOfEveryPlugin() throws Exception {
		// A plain install applies every installable patch, both plugin fixes included; info then
		// lists three installed patches and marks other-fix with "*".
		assertEquals(0, patcher("install"));
		assertEquals(0, patcher("info"));

		_assertLog(
			"Currently installed patches: hotfix-1, other-fix, sample-fix",
			"  [*I] other-fix :: Installed; Will be installed.");
	}

	private void _assertLog(String... lines) {
		for (String line : lines) {
			// The whole log is the assertion message, so a failure shows all the output; each
			// expected line must appear with its trailing newline.
			assertTrue(log.toString(), log.toString().contains(line + "\n"));
		}
	}

	/**
	 * The module id of the second plugin, which other-fix targets.
	 */
	private static final String _OTHER_ID = "sample/other-portlet/1.0/war";

}
