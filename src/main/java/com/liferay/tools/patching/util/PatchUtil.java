/*
 * Loads patch archives from a folder and decides which of them can be installed, by moving patches
 * out of the installable state with a status and usually a message. getAvailablePatches reads and
 * rank-sorts the patches, then marks wrong-version and missing-plugin ones. getPatchList narrows
 * that result to the selected names, then repeats the incremental, issue and requirement filters
 * until a pass changes nothing, because one discard can affect other patches. Every filter acts
 * only on patches still installable and communicates only through those statuses. The remaining
 * helpers list files, group patches by plugin, join names and read the tool version from a jar
 * manifest, caching the result.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchFormatException;
import com.liferay.tools.patching.PatchRequirement;
import com.liferay.tools.patching.PatchingToolIsOutDatedException;
import com.liferay.tools.patching.comparator.PatchRankComparator;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.filter.PatchFileNameFilter;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.Product;

import de.schlichtherle.io.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class PatchUtil {

	public static Patch[] getAvailablePatches(
		String directory, Product product)
		throws ConfigurationException {

		// The directory must exist, be a directory and be readable; otherwise
		// ConfigurationException is thrown before any file is listed.
		File dir = new File(directory);

		if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
			throw new ConfigurationException(
				"Cannot read patch directory: " + directory);
		}

		// The TreeSet orders patches by rank; a patch that the comparator finds equal to one
		// already added is dropped.
		SortedSet<Patch> patches = new TreeSet<Patch>(new PatchRankComparator());

		for (String file : dir.list(new PatchFileNameFilter())) {
			// Each unreadable patch is logged and skipped, so one bad file does not stop the scan.
			try {
				Patch patch = new Patch(directory + "/" + file);

				patches.add(patch);
			}
			catch (PatchFormatException e) {
				_log.warn(
					"There were problems with the patch " + file + ": " +
						e.getMessage());
				_log.warn("It will be discarded, please remove it from the" +
					"folder");
			}
			catch (PatchingToolIsOutDatedException e) {
				_log.warn(e.getMessage());
			}
			catch (Exception e) {
				_log.error(
					"Problem while reading patch " + file + " " +
						e.getMessage());
				_log.error("See logs for details.");
				_log.debug(e);
			}
		}

		// The array holds the same Patch objects as the set, so the version filter, which runs on
		// the set afterwards, still changes the statuses seen through the array.
		Patch[] patchArray = new Patch[patches.size()];

		patches.toArray(patchArray);

		// Filter by version

		_filterByVersion(patches, product.getBuildNumber());

		// Filter by plugins

		_filterByUnknownPlugins(patchArray, product.listPlugins());

		return patchArray;
	}

	/**
	 * Returns the paths of all regular files under path, made relative by cutting the length of
	 * basePath from each canonical path. For example, with basePath /src/, the file /src/x/Y.java
	 * gives x/Y.java.
	 */
	public static String[] getFileList(File path) throws IOException {
		List<String> files = new ArrayList<String>();

		String basePath =
			StringUtil.concatPathSeparator(path.getCanonicalPath());

		_getFileList(path, basePath, files);

		return files.toArray(new String[files.size()]);
	}

	/**
	 * Keeps only patches in the installable state, in rank order.
	 */
	public static Patch[] getInstallablePatches(Patch[] patches) {
		// Duplicates by rank collapse into one entry here as well.
		SortedSet<Patch> installablePatches =
			new TreeSet<Patch>(new PatchRankComparator());

		for (Patch p : patches) {
			if (p.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
				installablePatches.add(p);
			}
		}

		Patch[] patchArray = new Patch[installablePatches.size()];

		installablePatches.toArray(patchArray);

		return patchArray;
	}

	/**
	 * Groups patches by the module id of the first plugin that matches one of the patch's module
	 * ids. Patches with no matching plugin go under "portal", and each group is a rank-sorted set.
	 */
	public static Map<String, SortedSet<Patch>> getPatchesByPlugin(
		Patch[] patches, Plugin[] plugins) {

		Map<String, SortedSet<Patch>> patchMap =
			new HashMap<String, SortedSet<Patch>>();

		for (Patch patch : patches) {
			Plugin plugin = PluginUtil.getPluginByPatch(patch, plugins);

			String moduleId = null;

			if (plugin != null) {
				moduleId = plugin.getModuleId();
			}
			else {
				moduleId = "portal";
			}

			if (!patchMap.containsKey(moduleId)) {
				SortedSet<Patch> patchList = new TreeSet<Patch>(
					_patchRankComparator);

				patchList.add(patch);

				patchMap.put(moduleId, patchList);
			}
			else {
				patchMap.get(moduleId).add(patch);
			}
		}

		return patchMap;
	}

	public static Patch[] getPatchList(
		String directory, Product product, String[] selectedPatches)
		throws ConfigurationException {

		Patch[] patches = getAvailablePatches(directory, product);

		_filterSelectedPatches(patches, selectedPatches);

		// Runs until a full pass changes nothing. The || short-circuits, so once an earlier filter
		// reports a change, the later ones are skipped and the next pass starts again from the
		// first. Each change moves an installable patch into another state.
		boolean changed = true;

		while (changed) {
			if (_filterIncrementalPatches(patches) ||
				_filterByIssuesFixed(patches) || _filterByRequirements(patches)) {

				changed = true;
			}
			else {
				changed = false;
			}
		}

		return patches;
	}

	/**
	 * A cached value of -1 means the manifest has not been read yet.
	 */
	public static int getPatchingToolVersion() {
		if (_patchingToolVersion < 0)	{
			_patchingToolVersion = getPatchingToolVersionManifestAttribute();
		}
		
		return _patchingToolVersion;
	}

	/**
	 * Reads the version attribute of lib/patching-tool.jar, a path relative to the working
	 * directory. If the jar, its manifest or the attribute is missing, or the value is not an
	 * integer, the problem is logged and 1 is returned.
	 */
	public static int getPatchingToolVersionManifestAttribute() {
		JarFile jar = null;

		String patchingToolVersionValue = "-1";
		int patchingToolVersion = 1; // Default Patching-Tool-Version

		try {
			jar = new JarFile("lib/patching-tool.jar");
			Manifest mf = jar.getManifest();
	
			patchingToolVersionValue = mf.getMainAttributes().getValue(
				PatcherConstants.PATCHING_TOOL_VERSION_KEY);
			patchingToolVersion = Integer.parseInt(patchingToolVersionValue);
		}
		catch (Exception e) {
			_log.info("Problems with patching tool version: " + 
				patchingToolVersionValue + ". The " + patchingToolVersion + 
				" is beign used.");
		}
		finally {
			if (jar != null) {
				try {
					jar.close();
				}
				catch (Exception e) {
					// Ignore
					_log.debug(e);
				}
			}
		}

		return patchingToolVersion;
	}

	/**
	 * Joins names with commas and no spaces: patches named a and b give "a,b". An empty collection
	 * gives "".
	 */
	public static String getPatchNames(Collection<Patch> patches) {
		if (patches.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(patches.size() * 2 - 1);

		boolean includeComma = false;

		for (Patch patch : patches) {
			if (includeComma) {
				sb.append(",");
			}
			else {
				includeComma = true;
			}

			sb.append(patch.getName());
		}

		return sb.toString();
	}

	public static Comparator<Patch> getPatchRankComparator() {
		return _patchRankComparator;
	}

	/**
	 * Compares the patch's manifest id, not its name; a null list counts as nothing installed.
	 */
	public static boolean isPatchInstalled(
		Patch patch, String[] installedPatches) {

		if (installedPatches == null) {
			return false;
		}

		String actualName = patch.getManifestId();

		for (String patchName : installedPatches) {
			if (actualName.equals(patchName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Discards an installable patch when every issue it fixes is also fixed by some installable
	 * patch later in the array. Example: A fixes X and Y, B fixes X, C fixes Y and Z; foundIssues
	 * becomes {X, Y}, whose size 2 matches A's two issues, so A is discarded in favour of B and C.
	 * If A listed X twice, its length 2 would not match a set of size 1, so A would stay.
	 */
	private static boolean _filterByIssuesFixed(Patch[] patches) {
		// Filter patches by issues

		boolean changed = false;

		for (int i = 0; i < patches.length; i++) {
			Patch patch = patches[i];

			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				(patch.getFixedIssues() != null) &&
				(patch.getFixedIssues().length != 0)) {

				Set<String> foundIssues = new HashSet<String>();
				Set<Patch> replacementPatches = new HashSet<Patch>();

				for (int j = i + 1; j < patches.length; j++) {
					Patch tested = patches[j];

					if ((tested.getStatus() != PatcherConstants.STATE_INSTALLABLE) ||
						(tested.getFixedIssues() == null) ||
						(tested.getFixedIssues().length == 0)) {

						continue;
					}

					// Collect the issues of this patch that a later patch
					// also fixes

					for (String issue : tested.getFixedIssues()) {
						for (String origIssue : patch.getFixedIssues()) {
							if (issue.equals(origIssue)) {
								foundIssues.add(issue);
								replacementPatches.add(tested);
							}
						}
					}
				}

				if (patch.getFixedIssues().length == foundIssues.size()) {
					// If the fixes of the older are fixed on the newer, we
					// discard the older

					patch.setStatus(PatcherConstants.STATE_DISCARDED);
					patch.setStatusMessage(
						"the same issues were fixed in the following patches(s): " +
							StringUtil.merge(
								replacementPatches.toArray(), ", "));

					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Repeats full backward passes until a pass marks no patch, since marking one can break the
	 * requirements of a patch already checked. Returns whether any pass marked one.
	 */
	private static boolean _filterByRequirements(Patch[] patches) {
		// Filter patches by requirements

		boolean changed = true;
		boolean allChanged = false;

		while (changed) {
			changed = false;

			for (int i = patches.length - 1; i >= 0; i--) {
				Patch patch = patches[i];

				if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {

					_filterPatchByRequirements(patches, patch);

					if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
						changed = true;

						allChanged = true;
					}
				}
			}
		}

		return allChanged;
	}

	private static void _filterPatchByRequirements(
		Patch[] patches, Patch patch) {

		// A patch whose requirements string StringUtil.isNull accepts stays installable; otherwise
		// the string is split on commas and each part is checked.
		if (StringUtil.isNull(patch.getRequirements())) {
			return;
		}

		String[] requirements =
			patch.getRequirements().split(",");

		for (String requirementText : requirements) {
			PatchRequirement requirement = new PatchRequirement(requirementText);

			// The first unmet requirement marks the patch as missing requirements and ends the
			// check.
			if (!requirement.checkRequirements(patches, patch)) {
				patch.setStatus(PatcherConstants.STATE_MISSING_REQUIREMENTS);
				patch.setStatusMessage(
					"problem with requirements: " + requirement);

				return;
			}
		}
	}

	/**
	 * Only non-portal patches need a deployed plugin, and a patch with no match gets
	 * STATE_MISSING_PLUGIN.
	 */
	private static void _filterByUnknownPlugins(
		Patch[] patches, Plugin[] plugins) {

		for (Patch patch : patches) {
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				(!patch.isPortalPatch())) {

				// Filter by plugins

				Plugin plugin = PluginUtil.getPluginByPatch(patch, plugins);

				if (plugin == null) {
					patch.setStatus(PatcherConstants.STATE_MISSING_PLUGIN);
					patch.setStatusMessage(
						"The patch would fix the " + patch.getModuleName() +
							" plugin, but the plugin is not yet deployed.");
				}
			}
		}
	}

	/**
	 * A null product version turns this check off. Otherwise versions must be exactly equal
	 * strings, so a patch for 6101 is rejected on build 6100.
	 */
	private static void _filterByVersion(
		SortedSet<Patch> patches, String productVersion) {

		if (productVersion == null) {
			return;
		}

		for (Patch patch : patches) {
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				(!productVersion.equals(patch.getProductVersion()))) {

				patch.setStatus(PatcherConstants.STATE_WRONG_VERSION);
				patch.setStatusMessage(
					"requires version " + patch.getProductVersion());
			}
		}
	}

	/**
	 * Walks backwards. Each installable incremental patch marks every earlier installable patch of
	 * the same component as outdated, so those earlier patches are then skipped as sources of
	 * outdating.
	 */
	private static boolean _filterIncrementalPatches(Patch[] patches) {
		// Filter incremental patches

		boolean changed = false;

		for (int i = patches.length - 1; i >= 0; i--) {
			Patch patch = patches[i];

			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				(patch.isIncremental())) {

				for (int j = i - 1; j >= 0; j--) {
					Patch comp = patches[j];

					if ((comp.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
						(comp.getComponent().equals(patch.getComponent()))) {

						comp.setStatus(PatcherConstants.STATE_OUTDATED);
						comp.setStatusMessage(
							patch.getName() +
								" contains the fixes included in this one");

						changed = true;
					}
				}
			}
		}

		return changed;
	}

	/**
	 * A null selection keeps all patches. Names must match Patch.getName exactly, and unselected
	 * patches get no message.
	 */
	private static void _filterSelectedPatches(
		Patch[] patches, String[] selectedPatches) {

		if (selectedPatches == null) {
			return;
		}

		List<String> patchList = Arrays.asList(selectedPatches);

		for (Patch patch : patches) {
			if ((patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) &&
				(!patchList.contains(patch.getName()))) {

				// Patches not selected are marked as filtered, without any status message.
				patch.setStatus(PatcherConstants.STATE_FILTERED);
			}
		}
	}

	/**
	 * Each subfolder is wrapped back into the de.schlichtherle File type before recursing, to
	 * match the parameter type.
	 */
	private static void _getFileList(
		File folder, String basePath, List<String> files) throws IOException {

		for (java.io.File file : folder.listFiles()) {
			if (file.isDirectory()) {
				_getFileList(new File(file), basePath, files);
			}
			else {
				String fullPath = file.getCanonicalPath();

				files.add(fullPath.substring(basePath.length()));
			}
		}
	}

	private static int _patchingToolVersion = -1;
	/**
	 * Shared by getPatchesByPlugin and returned by getPatchRankComparator.
	 */
	private static Comparator<Patch> _patchRankComparator =
		new PatchRankComparator();
	private static Logger _log = Logger.getLogger(PatchUtil.class);

}
