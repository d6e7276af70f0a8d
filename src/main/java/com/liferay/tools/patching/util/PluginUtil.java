/*
 * Finds plugins by module id with a linear search over an array or an Iterable, returning null for
 * a null id or when nothing matches. getPluginByPatch tries each of a patch's module ids in order.
 * isPortal checks for the literal "portal" id.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.product.Plugin;

public class PluginUtil {

	public static boolean isPortal(String moduleId) {
		if ((moduleId != null) && moduleId.equals("portal")) {
			return true;
		}

		return false;
	}

	public static Plugin getPluginById(String id, Iterable<Plugin> plugins) {
		if (StringUtil.isNull(id)) {
			return null;
		}

		for (Plugin plugin : plugins) {
			if (id.equals(plugin.getModuleId())) {
				return plugin;
			}
		}

		return null;
	}

	public static Plugin getPluginById(String id, Plugin[] plugins) {
		if (StringUtil.isNull(id)) {
			return null;
		}

		for (Plugin plugin : plugins) {
			if (id.equals(plugin.getModuleId())) {
				return plugin;
			}
		}

		return null;
	}

	/**
	 * A patch with null module ids has no plugin; when several ids match, the first id in the
	 * patch's order wins.
	 */
	public static Plugin getPluginByPatch(Patch patch, Plugin[] plugins) {
		if (patch.getModuleIds() == null) {
			return null;
		}

		for (String moduleId : patch.getModuleIds()) {
			Plugin plugin = getPluginById(moduleId, plugins);

			if (plugin != null) {
				return plugin;
			}
		}

		return null;
	}

}
