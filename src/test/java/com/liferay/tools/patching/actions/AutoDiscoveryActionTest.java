package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.liferay.tools.patching.PatcherTestCase;

import java.io.File;

import org.junit.Test;

import portal.StandInInstallation;

public class AutoDiscoveryActionTest extends PatcherTestCase {

	@Test
	public void testBinary() throws Exception {
		File dir = new File(temp.getRoot(), "binary");

		StandInInstallation.createBinary(dir);

		// With no profile name the arguments begin with the command, so the profile written is
		// default.properties.
		assertEquals(0, patcher("auto-discovery", dir.getPath()));

		assertEquals(
			"patching.mode=binary\njdk.version=jdk6\nwar.path=" + dir +
				"/webapps/ROOT/\nglobal.lib.path=" + dir + "/lib/ext/\n",
			read(new File("default.properties")));

		// An existing profile is never overwritten.

		assertEquals(1, patcher("auto-discovery", temp.getRoot().getPath()));
	}

	@Test
	public void testSource() throws Exception {
		File dir = StandInInstallation.createSource(
			new File(temp.getRoot(), "source"));

		// The leading "src" names the profile, so the result is written to src.properties.
		assertEquals(
			0, patcher("src", "auto-discovery", dir.getPath(), "source"));

		assertEquals(
			"patching.mode=source\nsource.path=" + dir + "/\n",
			read(new File("src.properties")));
	}

	@Test
	public void testNothingFound() throws Exception {
		File dir = temp.newFolder("empty");

		// Every run fails with exit code 1, and none of them leaves none.properties behind.
		assertEquals(1, patcher("none", "auto-discovery", dir.getPath()));
		assertEquals(
			1, patcher("none", "auto-discovery", dir.getPath(), "source"));
		assertEquals(
			1, patcher("none", "auto-discovery", dir.getPath(), "war"));

		assertFalse(new File("none.properties").exists());
	}

}
