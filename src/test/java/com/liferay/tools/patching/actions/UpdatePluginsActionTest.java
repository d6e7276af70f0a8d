/*
 * Checks that update-plugins installs a patch whose module-id matches a deployed plugin into that
 * plugin's folder, records it there and leaves the portal war unpatched. A second run reports that
 * nothing is left to do.
 */
package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherTestCase;

import java.io.File;

import org.junit.Test;

import portal.StandInInstallation;

public class UpdatePluginsActionTest extends PatcherTestCase {

	@Test
	public void testUpdatePlugins() throws Exception {
		File war = binary();

		addSamplePatch();

		// The module-id equals the one in the sample-portlet plugin XML that createBinary writes,
		// and it ties the patch to that plugin.
		addPatch(
			"sample-fix",
			StandInInstallation.descriptor(
				"sample-fix", "rank", "2", "module-id",
				StandInInstallation.PLUGIN_ID),
			"jdk6/WAR_PATH/view.jsp", "sample view");

		assertEquals(0, patcher("update-plugins"));

		// The plugin folder is a sibling of the portal war under webapps.
		File plugin = new File(war, "../sample-portlet");

		assertEquals("sample view", read(new File(plugin, "view.jsp")));
		assertEquals(
			"sample-fix",
			read(new File(plugin, "WEB-INF/patching-installed-patches.txt")));
		assertEquals(
			"original view", read(new File(war, "html/portal/view.jsp")));

		// The patch is already recorded for the plugin, so this run finds nothing to install.
		assertEquals(0, patcher("update-plugins"));

		assertTrue(log.toString().endsWith("The plugins are up to date.\n"));
	}

}
