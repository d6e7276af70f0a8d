/*
 * Runs the tool through PatcherTestCase.patcher and checks three command-line paths. The first is
 * the usage text and its exit codes. The second is the version read from a jar manifest. The third
 * is the errors for an unconfigured profile and an unknown command, which are checked in the
 * captured log.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.agent.AgentConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;

import portal.StandInInstallation;

public class PatcherTest extends PatcherTestCase {

	@Test
	public void testUsage() throws Exception {
		// Standard output is swapped for a buffer and restored in finally, so a failed assertion
		// does not leave System.out redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();

		System.setOut(new PrintStream(usage));

		try {
			assertEquals(0, patcher("usage"));

			// Without arguments the usage is shown too, but the run fails.

			assertEquals(1, patcher());
		}
		finally {
			System.setOut(out);
		}

		String text = usage.toString();

		assertTrue(text.startsWith("Usage: patching-tool.sh [profile] command"));
		// split gives one more part than there are occurrences, hence the minus one; two
		// occurrences mean both runs printed the full usage.
		assertEquals(2, text.split("\n  install-service-pack <file>").length - 1);
	}

	@Test
	public void testVersionFromManifest() throws Exception {
		Manifest manifest = new Manifest();

		manifest.getMainAttributes().put(
			Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(
			AgentConstants.PATCHING_TOOL_VERSION_KEY, "7");

		// The jar is written at the relative path lib/patching-tool.jar in the working folder,
		// where the version command is expected to find it, and it is deleted in finally.
		File jar = new File("lib/patching-tool.jar");

		StandInInstallation.write(jar, StandInInstallation.zip(manifest));

		try {
			assertEquals(0, patcher("version"));
		}
		finally {
			jar.delete();
		}

		assertEquals("Patching-tool version: 7\n", log.toString());
	}

	@Test
	public void testUnknownCommandAndUnconfiguredProfile() throws Exception {
		// "missing" is read as a profile name with no properties file, so the run fails before
		// "info" is reached.
		assertEquals(1, patcher("missing", "info"));

		// Once a default profile exists, "bogus" reaches the command lookup and fails as an
		// unknown action; both messages appear in the log in this order.
		profile("default", "patching.mode=binary");

		assertEquals(1, patcher("bogus"));

		assertEquals(
			"The 'missing' profile has not been configured. Please run " +
				"patcher-tool with 'auto-discovery' command for automatic " +
					"configuration.\nUnknown action: 'bogus'. Please run " +
						"with 'usage' argument for details.\n",
			log.toString());
	}

}
