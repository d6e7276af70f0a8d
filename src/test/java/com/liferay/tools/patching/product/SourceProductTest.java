/*
 * Tests the product in source mode on a generated source tree with the sample hotfix-1 patch. It
 * covers info output, install followed by revert, and two installs followed by one revert.
 * _snapshot maps every file path under the tree to its content. Comparing the map taken before the
 * install with the one taken after the revert checks both file contents and the set of files.
 */
package com.liferay.tools.patching.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.ProductUtil;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import portal.StandInInstallation;

public class SourceProductTest extends PatcherTestCase {

	@Before
	public void setUp() throws Exception {
		source = StandInInstallation.createSource(
			new File(temp.getRoot(), "source"));

		addSamplePatch();

		new File("default.properties").delete();

		// The profile switches to source mode and points at the generated tree and the test's
		// patches folder.
		profile(
			"default", "patching.mode=source", "source.path=" + source + "/",
			"patches.folder=" + patches);
	}

	@Test
	public void testInfo() throws Exception {
		assertEquals(0, patcher("info"));

		assertTrue(log.toString().contains(" * plugins: no plugins detected\n"));
	}

	@Test
	public void testInstallAndRevert() throws Exception {
		// Map equality after the revert also requires that Fixed.java and
		// patching-installed-patches.txt are gone again.
		Map<String, String> original = _snapshot(source, new TreeMap<String, String>());

		assertEquals(0, patcher("install"));

		assertEquals("patched source", read(_file(StandInInstallation.SOURCE_FILE)));
		assertEquals("new source", read(_file("portal-impl/src/Fixed.java")));
		assertEquals("hotfix-1", read(_file("patching-installed-patches.txt")));

		assertEquals(0, patcher("revert"));

		assertEquals(original, _snapshot(source, new TreeMap<String, String>()));
	}

	@Test
	public void testInstallOverInstalledPatches() throws Exception {
		Map<String, String> original = _snapshot(source, new TreeMap<String, String>());

		// This test calls the product and PatchUtil directly instead of the patcher command, so
		// the configuration is loaded by hand.
		Configuration.load("default");

		Product product = ProductUtil.getProduct();
		Patch[] patches = PatchUtil.getInstallablePatches(
			PatchUtil.getPatchList(
				Configuration.getProperty("patches.folder"), product, null));

		product.installPatches(patches);
		// Installing the same patches a second time, then reverting once, must still give back the
		// first snapshot.
		product.installPatches(patches);
		product.revertPatches();

		assertEquals(original, _snapshot(source, new TreeMap<String, String>()));
	}

	private File _file(String path) {
		return new File(source, path);
	}

	/**
	 * Walks dir recursively and puts each file's content into the same map under its path, then
	 * returns that map.
	 */
	private Map<String, String> _snapshot(File dir, Map<String, String> files)
		throws Exception {

		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				_snapshot(file, files);
			}
			else {
				files.put(file.getPath(), read(file));
			}
		}

		return files;
	}

	private File source;

}
