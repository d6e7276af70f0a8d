/*
 * Checks server-status with three profiles: one without server.status.script, which exits 1 with a
 * hint; one whose script is true, which exits 0 as not running; and one whose script prints and
 * exits 3, which exits 1 and echoes the output.
 */
package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;

import com.liferay.tools.patching.PatcherTestCase;

import java.io.File;

import org.junit.Test;

import portal.StandInInstallation;

public class ServerStatusActionTest extends PatcherTestCase {

	@Test
	public void testServerStatus() throws Exception {
		File script = new File(temp.getRoot(), "status.sh");

		StandInInstallation.write(script, "#!/bin/sh\necho started\nexit 3\n");

		// The script is run directly, so it must be executable.
		script.setExecutable(true);

		profile("none", "patching.mode=binary");
		profile("down", "server.status.script=true");
		profile("running", "server.status.script=" + script);

		assertEquals(1, patcher("none", "server-status"));
		assertEquals(0, patcher("down", "server-status"));
		assertEquals(1, patcher("running", "server-status"));

		assertEquals(
			"Please set the server.status.script in the none.properties " +
				"file to make this function work.\nServer is not running.\n" +
					"The server is running, script output:\nstarted\n",
			log.toString());
	}

}
