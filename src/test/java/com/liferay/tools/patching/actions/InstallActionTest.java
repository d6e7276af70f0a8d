/*
 * Tests the install and revert actions on a binary installation made by binary(), with two patches
 * in the patches folder: the sample hotfix-1 and hotfix-2, which changes web.xml and also carries
 * the unpatched file under backup/. Each test runs a patcher command, expects exit code 0 or 1,
 * and then checks files in the exploded war and entries inside the portal jar. _installedPatches
 * reads the installed patch list from that jar's manifest, so every test sees install and revert
 * state the same way the product records it.
 */
package com.liferay.tools.patching.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.BinaryProduct;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import portal.StandInInstallation;

public class InstallActionTest extends PatcherTestCase {

	@Before
	public void setUp() throws Exception {
		// war must be set here, because _file resolves every checked path against it.
		war = binary();

		addSamplePatch();

		// hotfix-2 has rank 2 and hotfix-1 keeps the descriptor default of rank 1, so hotfix-2
		// comes second in the installed list. Its backup entry is the web.xml that a forced revert
		// restores in testForcedRevert.
		addPatch(
			"hotfix-2",
			StandInInstallation.descriptor("hotfix-2", "rank", "2"),
			"jdk6/WAR_PATH/WEB-INF/web.xml", "patched web.xml",
			"backup/WAR_PATH/WEB-INF/web.xml", "<web-app />");
	}

	@Test
	public void testInstall() throws Exception {
		// With no patch names given, every installable patch is installed.
		assertEquals(0, patcher("install"));

		assertEquals("patched view", read(_file("html/portal/view.jsp")));
		assertEquals("new page", read(_file("html/portal/fixed.jsp")));
		assertEquals("patched web.xml", read(_file("WEB-INF/web.xml")));
		// The entry comes from the nested archive in hotfix-1 and replaces the "original" content
		// written by createBinary.
		assertEquals(
			"patched",
			readEntry(
				_file(PatcherConstants.PORTAL_LIB_PATH),
				StandInInstallation.PORTAL_JAR_ENTRY));
		assertEquals("hotfix-1 hotfix-2", _installedPatches());
	}

	@Test
	public void testInstallForcedList() throws Exception {
		// Only the named patch is installed, so the hotfix-1 files keep their original content.
		assertEquals(0, patcher("install", "hotfix-2"));

		assertEquals("original view", read(_file("html/portal/view.jsp")));
		assertEquals("patched web.xml", read(_file("WEB-INF/web.xml")));
		assertEquals("hotfix-2", _installedPatches());

		// A name that is not installable fails the run before anything is reverted.

		assertEquals(1, patcher("install", "hotfix-2,hotfix-3"));

		assertEquals("hotfix-2", _installedPatches());
	}

	@Test
	public void testInstallCancelledWhileServerRuns() throws Exception {
		// The status script is the shell command false, which exits non-zero. As
		// ServerStatusActionTest shows, a non-zero exit counts as a running server, so the install
		// is refused.
		profile("default", "server.status.script=false");

		assertEquals(1, patcher("install"));

		// The refusal comes before any file is patched.
		assertEquals("original view", read(_file("html/portal/view.jsp")));
		assertTrue(log.toString().contains("Installation is cancelled."));
	}

	@Test
	public void testRevert() throws Exception {
		assertEquals(0, patcher("install"));
		assertEquals(0, patcher("revert"));

		assertEquals("original view", read(_file("html/portal/view.jsp")));
		// Files that a patch added are deleted on revert rather than restored.
		assertFalse(_file("html/portal/fixed.jsp").exists());
		assertEquals("<web-app />", read(_file("WEB-INF/web.xml")));
		assertEquals(
			"original",
			readEntry(
				_file(PatcherConstants.PORTAL_LIB_PATH),
				StandInInstallation.PORTAL_JAR_ENTRY));
		// A full revert removes the installed-patches attribute from the manifest, and then the
		// backup archive is deleted.
		assertNull(_installedPatches());
		assertFalse(_file(BinaryProduct.BACKUP_ARCHIVE_PATH).exists());
	}

	@Test
	public void testForcedRevert() throws Exception {
		assertEquals(0, patcher("install"));

		// Without the backup archive only the files kept in the patches can be restored.

		_file(BinaryProduct.BACKUP_ARCHIVE_PATH).delete();

		// A plain revert still exits 0 without the archive, yet web.xml stays patched.
		assertEquals(0, patcher("revert"));
		assertEquals("patched web.xml", read(_file("WEB-INF/web.xml")));

		// --force takes the original from the backup/ entries inside the patches.
		assertEquals(0, patcher("revert", "--force"));
		assertEquals("<web-app />", read(_file("WEB-INF/web.xml")));
	}

	@Test
	public void testHookedJsp() throws Exception {
		// view.portal.jsp beside view.jsp marks the page as overridden by a hook. The patch goes
		// into the .portal.jsp copy, and the hook's view.jsp is left alone on install and on
		// revert.
		StandInInstallation.write(
			_file("html/portal/view.portal.jsp"), "original view");
		StandInInstallation.write(_file("html/portal/view.jsp"), "hook view");

		assertEquals(0, patcher("install"));

		assertEquals("hook view", read(_file("html/portal/view.jsp")));
		assertEquals(
			"patched view", read(_file("html/portal/view.portal.jsp")));

		assertEquals(0, patcher("revert"));

		assertEquals("hook view", read(_file("html/portal/view.jsp")));
		assertEquals(
			"original view", read(_file("html/portal/view.portal.jsp")));
	}

	@Test
	public void testPropertiesAppended() throws Exception {
		// Paths under properties/ map into portal-impl.jar, as PathTranslatorTest shows.
		addPatch(
			"hotfix-3", StandInInstallation.descriptor("hotfix-3", "rank", "3"),
			"properties/portal-ext.properties", "fixed=true");

		assertEquals(0, patcher("install", "hotfix-3"));

		String properties = readEntry(
			_file(PatcherConstants.PORTAL_LIB_PATH), "portal-ext.properties");

		// The patch content is appended after the limiter line, a "##" line and a blank line
		// instead of replacing the entry.
		assertTrue(
			properties.contains(
				PatcherConstants.PROPERTY_FILE_LIMITER + "\n##\n\nfixed=true"));

		assertEquals(0, patcher("revert"));

		// The jar had no portal-ext.properties before the install, so revert removes the whole
		// entry and readEntry finds nothing.
		assertNull(
			readEntry(
				_file(PatcherConstants.PORTAL_LIB_PATH),
				"portal-ext.properties"));
	}

	private File _file(String path) {
		return new File(war, path);
	}

	/**
	 * Returns the text after "key: " up to the end of that line, or null when the key is missing.
	 * For example, the manifest line with value "hotfix-1 hotfix-2" gives "hotfix-1 hotfix-2".
	 */
	private String _installedPatches() throws Exception {
		String manifest = readEntry(
			_file(PatcherConstants.PORTAL_LIB_PATH), "META-INF/MANIFEST.MF");

		String key = BinaryProduct.LIFERAY_INSTALLED_PATCHES_KEY + ": ";

		if (!manifest.contains(key)) {
			return null;
		}

		// java.util.jar writes manifest lines ending in CRLF, so the split accepts either CRLF or
		// LF.
		return manifest.substring(
			manifest.indexOf(key) + key.length()).split("\r?\n")[0];
	}

	private File war;

}
