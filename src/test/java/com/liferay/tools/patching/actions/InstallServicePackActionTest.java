/*
 * Tests install-service-pack, which takes the path of a zip, installs it and keeps a copy in the
 * patches folder. A missing argument, a missing file or a pack built for another build number each
 * exit with 1 and leave nothing copied.
 */
package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.File;

import org.junit.Test;

import portal.StandInInstallation;

public class InstallServicePackActionTest extends PatcherTestCase {

	@Test
	public void testInstallServicePack() throws Exception {
		File war = binary();
		// The sample hotfix zip serves as the pack. The copy is expected in the patches folder
		// under the same file name.
		File servicePack = new File(temp.getRoot(), "hotfix-1.zip");

		StandInInstallation.write(
			servicePack, StandInInstallation.samplePatch());

		assertEquals(
			0, patcher("install-service-pack", servicePack.getPath()));

		assertEquals(
			"patched view", read(new File(war, "html/portal/view.jsp")));
		// The copy must have the same content as the given file.
		assertEquals(
			read(servicePack), read(new File(patches, "hotfix-1.zip")));
	}

	@Test
	public void testMissingOrWrongServicePack() throws Exception {
		binary();

		File servicePack = new File(temp.getRoot(), "sp-6100.zip");

		// Both the missing argument and the missing file log the download hint, which is why the
		// expected log repeats it.
		assertEquals(1, patcher("install-service-pack"));
		assertEquals(
			1, patcher("install-service-pack", servicePack.getPath()));

		// The descriptor declares product 6100, while binary() reports build number 6210.
		StandInInstallation.write(
			servicePack,
			StandInInstallation.zip(
				null, PatcherConstants.DESCRIPTOR_FILE_NAME,
				StandInInstallation.descriptor("sp-6100", "product", "6100")));

		assertEquals(
			1, patcher("install-service-pack", servicePack.getPath()));

		// A rejected pack is not copied into the patches folder.
		assertFalse(new File(patches, "sp-6100.zip").exists());
		assertEquals(
			"Please download the necessary patch(es).\nPlease download the " +
				"necessary patch(es).\nThe service pack is built for build " +
					"number 6100, but the product's build number is 6210.\n",
			log.toString());
	}

}
