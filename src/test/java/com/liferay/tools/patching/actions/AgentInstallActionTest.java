/*
 * Tests the agent-install command in process, and then the agent starting the tool in a JVM of its
 * own. The first test shows that a second run with an unchanged patch set leaves a hand-edited
 * file alone. The second builds a tool home holding the profile and a jar that is only a manifest.
 * It then points java.home at a path containing a space, calls AgentAction.premain and expects the
 * sample patch to be applied.
 */
package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.Patcher;
import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.agent.AgentAction;
import com.liferay.tools.patching.agent.AgentConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

import org.junit.Test;

import portal.StandInInstallation;

public class AgentInstallActionTest extends PatcherTestCase {

	@Test
	public void testAgentInstall() throws Exception {
		// binary() lays out the installation again and returns the war folder; view.jsp is the
		// file the sample patch rewrites to "patched view".
		File view = new File(binary(), "html/portal/view.jsp");

		addSamplePatch();

		assertEquals(0, patcher("agent-install"));

		assertEquals("patched view", read(view));

		// With nothing to change, the installation is left alone.

		StandInInstallation.write(view, "changed by hand");

		// The installable patches now match the installed ones, so the action returns before
		// installing and the hand edit survives.
		assertEquals(0, patcher("agent-install"));

		assertEquals("changed by hand", read(view));
		assertTrue(
			log.toString().endsWith("The installed patches are up to date.\n"));
	}

	/**
	 * The agent runs the tool from a Java home whose path has a space, in a JVM that writes much to
	 * stderr before it ends.
	 */
	@Test(timeout = 60000)
	public void testAgent() throws Exception {
		File view = new File(binary(), "html/portal/view.jsp");

		addSamplePatch();

		// The default profile written by binary() is copied into this folder, which the agent
		// receives as patching.tool.home.
		File home = temp.newFolder("home");

		Files.copy(
			new File("default.properties").toPath(),
			new File(home, "default.properties").toPath());

		Manifest manifest = new Manifest();

		Attributes attributes = manifest.getMainAttributes();

		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.MAIN_CLASS, Patcher.class.getName());
		// The jar's Class-Path lists the locations of the tool's classes, TrueZIP and log4j, so a
		// JVM started from this jar alone can load all three.
		attributes.put(
			Attributes.Name.CLASS_PATH,
			_location(Patcher.class) + " " +
				_location(de.schlichtherle.io.File.class) + " " +
					_location(Logger.class));

		StandInInstallation.write(
			new File(home, "lib/patching-tool.jar"),
			StandInInstallation.zip(manifest));

		File javaHome = new File(temp.getRoot(), "java home");

		// A symbolic link named "java home" gives the running Java home a path with a space,
		// without copying it.
		Files.createSymbolicLink(
			javaHome.toPath(), new File(System.getProperty("java.home")).toPath());

		String javaHomeProperty = System.getProperty("java.home");
		PrintStream out = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		System.setProperty("java.home", javaHome.getPath());
		System.setProperty("patching.tool.home", home.getPath());
		// Logging class loads to stderr makes the started JVM write a lot there; the assertion at
		// the end finds that text in the captured System.out.
		System.setProperty(
			AgentConstants.PATCHING_TOOL_AGENT_JVM_OPTS,
			"-Xlog:class+load:stderr");
		System.setProperty(
			AgentConstants.PATCHING_TOOL_AGENT_PROPERTIES, "nohalt");
		System.setOut(new PrintStream(baos));

		try {
			AgentAction.premain(null, null);
		}
		finally {
			// System.out and java.home are put back even when premain throws.
			System.setOut(out);
			System.setProperty("java.home", javaHomeProperty);
		}

		assertEquals("patched view", read(view));
		assertTrue(baos.toString().contains("class,load"));
	}

	/**
	 * Returns the jar or class folder the class was loaded from, as a URL string, for use in the
	 * manifest Class-Path.
	 */
	private static String _location(Class<?> clazz) {
		return clazz.getProtectionDomain().getCodeSource().getLocation().toString();
	}

}
