package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.product.Plugin;

import java.util.Comparator;

/**
 * Used to sort the plugins based on the plugin names in alphabetic order
 * and their paths.
 */
public class PluginComparator implements Comparator<Plugin> {

	public int compare(Plugin plugin1, Plugin plugin2) {
		// The name decides first; the path only breaks ties, so same-named plugins in different
		// folders still get a fixed order.
		int nameDiff = plugin1.getName().compareTo(plugin2.getName());

		if (nameDiff == 0) {
			return plugin1.getPath().compareTo(plugin2.getPath());
		}
		else {
			return nameDiff;
		}
	}

}
