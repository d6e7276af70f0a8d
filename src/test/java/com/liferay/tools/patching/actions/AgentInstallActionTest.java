package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherTestCase;

import java.io.File;

import org.junit.Test;

import portal.StandInInstallation;

public class AgentInstallActionTest extends PatcherTestCase {

	@Test
	public void testAgentInstall() throws Exception {
		File view = new File(binary(), "html/portal/view.jsp");

		addSamplePatch();

		assertEquals(0, patcher("agent-install"));

		assertEquals("patched view", read(view));

		// With nothing to change, the installation is left alone.

		StandInInstallation.write(view, "changed by hand");

		assertEquals(0, patcher("agent-install"));

		assertEquals("changed by hand", read(view));
		assertTrue(
			log.toString().endsWith("The installed patches are up to date.\n"));
	}

}
