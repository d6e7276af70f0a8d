/*
 * Runs setup on a binary installation with an explicit patches folder and war path. It checks that
 * the patches folder exists afterwards and that the log ends with the product summary and the
 * ready message.
 */
package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherTestCase;

import java.io.File;

import org.junit.Test;

public class SetupActionTest extends PatcherTestCase {

	@Test
	public void testSetup() throws Exception {
		File folder = new File(temp.getRoot(), "new/patches");

		// war.path without the trailing separator that auto-discovery writes

		binary(
			"patches.folder=" + folder,
			"war.path=" + new File(temp.getRoot(), "binary/webapps/ROOT"));

		assertEquals(0, patcher("setup"));

		assertTrue(folder.isDirectory());
		assertTrue(
			log.toString().endsWith(
				"Product: binary installation, build number 6210.\nThe " +
					"'default' profile is ready for patching.\n"));
	}

}
