/*
 * Checks how four PathTranslator kinds turn patch paths into portal paths, using war.path,
 * global.lib.path and source.path from the default profile. Binary and plugin paths are absolute,
 * backup paths are relative to the war, and source paths sit under the source tree.
 */
package com.liferay.tools.patching.product;

import static org.junit.Assert.assertEquals;

import com.liferay.tools.patching.PatcherTestCase;
import com.liferay.tools.patching.configuration.Configuration;

import org.junit.Test;

public class PathTranslatorTest extends PatcherTestCase {

	@Test
	public void testTranslators() throws Exception {
		profile(
			"default", "war.path=/opt/war", "global.lib.path=/opt/lib",
			"source.path=/opt/src");

		// The expected paths come from this profile, so it is loaded before any translation.
		Configuration.load("default");

		// Files ending in .properties under properties/ land inside portal-impl.jar, while
		// "properties/readme.txt" stays unchanged. TUNNEL_WEB_PATH resolves as a sibling of the
		// war.
		_assertPaths(
			new BinaryPathTranslator(), "WAR_PATH/html/a.jsp",
			"/opt/war/html/a.jsp", "GLOBAL_LIB_PATH/b.jar/C.class",
			"/opt/lib/b.jar/C.class", "properties/x/p.properties",
			"/opt/war/WEB-INF/lib/portal-impl.jar/x/p.properties",
			"TUNNEL_WEB_PATH/t.jsp", "/opt/war/../tunnel-web/t.jsp",
			"properties/readme.txt", "properties/readme.txt");
		_assertPaths(
			new BackupPathTranslator(), "WAR_PATH/html/a.jsp", "html/a.jsp",
			"GLOBAL_LIB_PATH/b.jar", "b.jar", "properties/p.properties",
			"WEB-INF/lib/portal-impl.jar/p.properties", "other/o.txt",
			"other/o.txt");
		// The plugin translator uses its own folder for the war and leaves GLOBAL_LIB_PATH
		// untranslated.
		_assertPaths(
			new PluginPathTranslator("/opt/plugin"), "WAR_PATH/view.jsp",
			"/opt/plugin/view.jsp", "properties/p.properties",
			"/opt/plugin/WEB-INF/lib/portal-impl.jar/p.properties",
			"GLOBAL_LIB_PATH/b.jar", "GLOBAL_LIB_PATH/b.jar");
		_assertPaths(
			new SourcePathTranslator(), "properties/p.properties",
			"/opt/src/portal-impl/src/p.properties", "portal-impl/src/A.java",
			"/opt/src/portal-impl/src/A.java");
	}

	/**
	 * Arguments alternate between a patch path and its expected portal path, so an odd count fails
	 * on the last index.
	 */
	private static void _assertPaths(
		PathTranslator pathTranslator, String... patchAndPortalPaths) {

		for (int i = 0; i < patchAndPortalPaths.length; i += 2) {
			assertEquals(
				patchAndPortalPaths[i + 1],
				pathTranslator.patcherToPortal(patchAndPortalPaths[i]));
		}
	}

}
