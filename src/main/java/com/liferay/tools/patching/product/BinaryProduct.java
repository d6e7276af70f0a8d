/*
 * Patches a deployed portal and the plugin folders beside it, reading product facts from the
 * manifest of the portal library under the war path. The constructor needs the build number from
 * that manifest. listPlugins finds plugins once per instance and caches them. installPatches
 * groups patches per plugin, backs up and copies files through a PathTranslator chosen per target,
 * and then records the installed patch ids. On failure it reverts the portal and all listed
 * plugins from their backup archives; forcedRevert instead copies back each patch's own backup
 * folder. The de.schlichtherle File type lets these paths reach inside zip and jar archives.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.comparator.PluginComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationConstants;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public class BinaryProduct extends BaseProduct {

	/**
	 * Read by the constructor; if StringUtil.isNull rejects this value, construction fails.
	 */
	public static final String LIFERAY_BUILD_NUMBER_KEY =
		"Liferay-Portal-Build-Number";


	public static final String LIFERAY_VERSION_KEY = "Liferay-Portal-Version";

	/**
	 * Backup zip kept inside each patched war or plugin folder; revertPatches restores from it,
	 * and the pre-patch portal manifest is saved into it.
	 */
	public static final String BACKUP_ARCHIVE_PATH =
		"/WEB-INF/patching-backup.zip";

	/**
	 * Stored space-separated, matching the split in getInstalledPatches.
	 */
	public static final String
		LIFERAY_INSTALLED_PATCHES_KEY = "Liferay-Portal-Installed-Patches";

	public BinaryProduct() throws ConfigurationException {
		try {
			String mfBuildNumber =
				_getPortalImplManifestAttribute(LIFERAY_BUILD_NUMBER_KEY);

			_version =
				_getPortalImplManifestAttribute(LIFERAY_VERSION_KEY);

			// A missing attribute arrives as an empty string, so StringUtil.isNull decides whether
			// the product is recognised; the version is not checked.
			if (StringUtil.isNull(mfBuildNumber)) {
				throw new ConfigurationException(
					"Unknown product version.");
			}

			buildNumber = mfBuildNumber;
		}
		catch (ConfigurationException ce) {
			throw ce;
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * Backup archive is located at the package that contains the web.xml
	 */
	public String getBackupArchiveRelativePath() {
		return "WEB-INF/";
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	/**
	 * The folder used inside a patch is named after the JDK version, falling back to the default
	 * constant when setJDKVersion was not called.
	 */
	public String getInstallationFolderInPatch() {
		return getJDKVersion();
	}

	@Override
	public String[] getInstalledPatches() throws Exception {
		// Returns the inherited installedPatches value when it is set; the sorted set below is a
		// local with the same name.
		if (installedPatches != null) {
			return installedPatches;
		}

		// The TreeSet drops ids repeated between the portal and plugins and sorts them, e.g.
		// portal "p-2 p-1" plus plugin "p-1" gives [p-1, p-2].
		SortedSet<String> installedPatches = new TreeSet<String>();

		String patchList =
			_getPortalImplManifestAttribute(LIFERAY_INSTALLED_PATCHES_KEY);

		if (!StringUtil.isNull(patchList)) {
			String[] portalPatches = patchList.split(" ");

			installedPatches.addAll(Arrays.asList(portalPatches));
		}

		// Each plugin's own record under its WEB-INF is merged in, read by the inherited overload.
		for (Plugin plugin : listPlugins()) {
			String[] pluginInstalled =
				getInstalledPatches(plugin.getPath() + "/WEB-INF/");

			installedPatches.addAll(Arrays.asList(pluginInstalled));
		}

		return installedPatches.toArray(new String[installedPatches.size()]);
	}

	public String getJDKVersion() {
		return (_jdkVersion == null) ? ConfigurationConstants.DEFAULT_JDK_VERSION : _jdkVersion;
	}

	public String getProductType() {
		return "binary";
	}

	public String getVersion() {
		return _version;
	}

	public Plugin[] listPlugins() {
		// Discovery runs once; later calls return the same array even if configuration changes,
		// and an unknown method leaves an empty array cached.
		if (_plugins != null) {
			return _plugins;
		}

		// The comparator only orders plugins; _addPlugin separately rejects a second plugin with
		// the same module id.
		SortedSet<Plugin> plugins =
			new TreeSet<Plugin>(new PluginComparator());

		String discoveryMethod =
			Configuration.getProperty(ConfigurationKeys.PLUGIN_DISCOVERY_METHOD);

		// Unset behaves as auto-discovery; with both, folder discovery runs first, so on a module
		// id clash the folder plugin is kept over the manual one.
		if (StringUtil.isNull(discoveryMethod)
				|| discoveryMethod.equals("auto-discovery")) {

			_discoverPluginsByPath(plugins);
		}
		else if (discoveryMethod.equals("manual")) {

			_discoverPluginsByManualConfig(plugins);
		}
		else if (discoveryMethod.equals("both")) {

			_discoverPluginsByPath(plugins);
			_discoverPluginsByManualConfig(plugins);
		}
		else {
			_log.error(
				"Unknown plugin discovery method: '"
				+ discoveryMethod + "'. Plugins won't be loaded. Please "
					+ "check the "
					+ ConfigurationKeys.PLUGIN_DISCOVERY_METHOD
					+ " value in the configuration.");
		}

		_plugins = new Plugin[plugins.size()];

		plugins.toArray(_plugins);

		StringBuffer sb = new StringBuffer();

		for (Plugin plugin : _plugins) {
			sb.append(plugin.getModuleId());
			sb.append(" ");
		}

		_log.debug("Discovered plugin ids: " + sb);

		return _plugins;
	}

	public void setJDKVersion(String jdkVersion) {
		_jdkVersion = jdkVersion;
	}

	/**
	 * Restores from the backup folder shipped inside each patch found in the patches folder, not
	 * from the backup archives used by revertPatches.
	 */
	public void forcedRevert() throws Exception {
		Patch[] patches =
			PatchUtil.getAvailablePatches(
				Configuration.getProperty(ConfigurationKeys.PATCHES_FOLDER), this);

		for (Patch patch : patches) {
			_log.debug(
				"Reverting files of " +patch.getManifestId());

			File filesFolder = patch.getFile("/backup");

			// A patch without a backup folder is skipped instead of failing the revert.
			if (!filesFolder.exists()) {
				_log.debug(
					"Fix pack " + patch.getManifestId() +
						" doesn't contain the necessary backup files, " +
						"skipping.");

				continue;
			}

			String[] files = PatchUtil.getFileList(filesFolder);

			for (String file : files) {
				try {
					File sourceFile = patch.getFile("/backup/" + file);

					PathTranslator pathTranslator =
						_getPathTranslator(patch);

					String portalFileName = pathTranslator.patcherToPortal(file);

					File portalFile = new File(portalFileName);

					// mkdir creates only one level, so a deeper chain of missing folders is not
					// created here.
					if (!portalFile.getParentFile().exists()) {
						portalFile.getParentFile().mkdir();
					}

					_log.debug(
						"Overwriting " + portalFile.getCanonicalPath() +
							" with " + sourceFile.getCanonicalPath());

					portalFile.copyFrom(sourceFile);
				}
				catch (Exception e) {
					_log.debug(e);
				}
			}
		}
	}

	public void installPatches(Patch[] allPatches)
		throws Exception {

		try {
			Map<String, SortedSet<Patch>> patchesByPlugin =
				PatchUtil.getPatchesByPlugin(allPatches, listPlugins());

			// Each key is the portal id or a plugin module id; patches for a plugin that
			// listPlugins does not return are skipped.
			for (String pluginId : patchesByPlugin.keySet()) {
				String warPath = Configuration.getWarPath();

				SortedSet<Patch> patchSet = patchesByPlugin.get(pluginId);
				Patch[] patches = patchSet.toArray(new Patch[patchSet.size()]);

				boolean portal = PluginUtil.isPortal(pluginId);
				Plugin plugin = null;

				// Portal files use the shared translator; a plugin gets one rooted at its own
				// folder.
				PathTranslator pathTranslator = _portalPathTranslator;

				if (!portal) {
					plugin = PluginUtil.getPluginById(
						pluginId, listPlugins());

					if (plugin == null) {
						continue;
					}

					warPath = plugin.getPath();
					pathTranslator = new PluginPathTranslator(warPath);
				}

				// The order matters to these inherited steps: the new-file set is read first,
				// passed to backupFiles, and written back by updateNewFiles only after
				// installFiles.
				Set<String> newFiles = getNewFiles(warPath);

				Map<String, File[]> filesToInstall =
					backupFiles(warPath, patches, newFiles, pathTranslator);

				installFiles(warPath, filesToInstall);

				updateNewFiles(warPath, newFiles);

				// The portal records ids in its library manifest, a plugin in a file under its
				// WEB-INF.
				if (portal) {
					_setPortalImplManifestInstalledPatchesAttribute(patches);
				}
				else {
					setInstalledPatches(warPath + "/WEB-INF/", patches);
				}
			}
		}
		catch (Exception e) {
			_log.error(
				"Problem occurred during installation. Rolling back...");

			revertPatches();

			throw e;
		}
		finally {
			File.update(false, true, false, true);
			File.umount(false, true, false, true);
		}
	}

	/**
	 * Reverts the portal first, then each listed plugin, deleting each plugin's installed-patches
	 * file after its files are restored.
	 */
	public void revertPatches() throws Exception {
		revertFilesInFolder(Configuration.getWarPath(),
			Configuration.getWarPath() + "/" + BACKUP_ARCHIVE_PATH,
			_portalPathTranslator);

		for (Plugin plugin : listPlugins()) {
			PathTranslator pluginPathTranslator =
				new PluginPathTranslator(plugin.getPath());

			revertFilesInFolder(
				plugin.getPath(),
				plugin.getPath() + "/" + BACKUP_ARCHIVE_PATH, pluginPathTranslator);

			File installedPatchesFile =
				new File(plugin.getPath() + "/WEB-INF/" +
					INSTALLED_PATCHES_FILE_NAME);

			if (installedPatchesFile.exists()) {
				installedPatchesFile.delete();
			}
		}
	}

	/**
	 * Excluded paths and folders that fail to load as plugins are dropped with a debug message;
	 * for a repeated module id the plugin added first is kept.
	 */
	private void _addPlugin(SortedSet<Plugin> plugins, String path) {
		try {
			if (_isPluginExcluded(path)) {
				return;
			}

			Plugin plugin = new Plugin(this, path);
			Plugin otherPlugin = PluginUtil.getPluginById(plugin.getModuleId(),
					plugins);

			if (otherPlugin != null) {
				_log.debug("More plugins are using the same module id, but"
						+ " the patching-tool can only handle one instance of"
						+ " the same plugin. Please edit the configuration to"
						+ " exclude one of the plugins and use profiles.");

				_log.debug("Problematic paths: "
					+ otherPlugin.getPath() + "," + plugin.getPath());

				_log.debug(plugin.getPath() + " is discarded.");

				return;
			}

			plugins.add(plugin);
		}
		catch (Exception e) {
			_log.debug(
				"Skipping the " + FileUtil.getFileName(path)
					+ " due to problem: " + e.getMessage());
		}
	}

	/**
	 * PLUGIN_LIST is split on commas without trimming, so key chat reads PLUGIN_PREFIX +
	 * "chat.path", and a key with a stray space looks up a different property.
	 */
	private void _discoverPluginsByManualConfig(SortedSet<Plugin> plugins) {
		String keysProperty = Configuration.getProperty(ConfigurationKeys.PLUGIN_LIST);

		if (StringUtil.isNull(keysProperty)) {
			return;
		}

		String[] keys = keysProperty.split(",");

		for (String key : keys) {
			String pathProperty = ConfigurationKeys.PLUGIN_PREFIX + key + ".path";
			String path = Configuration.getProperty(pathProperty);

			if (StringUtil.isNull(path)) {
				_log.debug("Skipping plugin " + key + " as the "
						+ pathProperty + " contains no value");

				continue;
			}

			_addPlugin(plugins, path);
		}
	}

	private void _discoverPluginsByPath(SortedSet<Plugin> plugins) {
		// Plugins are the siblings of the portal war folder; tunnel-web, the portal's own folder
		// and plain files are skipped.
		String pluginBasePath = Configuration.getWarPath() + "/../";
		String portalFolder = StringUtil.getLastFolderName(
			Configuration.getWarPath());

		File pluginsRoot = new File(pluginBasePath);

		for (String folder : pluginsRoot.list()) {
			String folderPath = pluginsRoot + "/" + folder;

			File pluginFolder = new File(folderPath);

			if ((folder.equals("tunnel-web")) ||
				(folder.equals(portalFolder))) {

				continue;
			}

			if (pluginFolder.isDirectory()) {

				_addPlugin(plugins, folderPath);
			}
		}
	}

	/**
	 * Portal patches share the static translator; other patches map into the folder of the plugin
	 * that listPlugins matches to the patch.
	 */
	private PathTranslator _getPathTranslator(Patch patch) {
		if (patch.isPortalPatch()) {
			return _portalPathTranslator;
		}

		Plugin plugin = PluginUtil.getPluginByPatch(patch, listPlugins());

		return new PluginPathTranslator(plugin.getPath());
	}

	/**
	 * Returns "" rather than null for an absent attribute.
	 */
	private static String _getPortalImplManifestAttribute(String attributeName)
		throws Exception {

		String mfAttributeValue = null;

		// The path runs into the portal-impl jar; the archive-aware File lets a plain stream read
		// the manifest inside it.
		File portalImplManifest = new File(
			Configuration.getWarPath() + "/" +
				PatcherConstants.PORTAL_LIB_PATH +
					"/META-INF/MANIFEST.MF");

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(portalImplManifest);

			// Only main attributes are searched; per-entry sections are ignored.
			Attributes attributes = new Manifest(fis).getMainAttributes();

			mfAttributeValue = attributes.getValue(attributeName);
		}
		finally {
			if (fis != null) {
				fis.close();
			}
		}

		if (mfAttributeValue == null) {
			return "";
		}

		return mfAttributeValue;
	}

	/**
	 * Paths are compared in canonical form, so an entry "/opt/x/../deploy/chat" excludes
	 * "/opt/deploy/chat"; an entry that cannot be resolved is logged and ignored.
	 */
	private boolean _isPluginExcluded(String path) {
		String excludedConfig = Configuration.getProperty(
				ConfigurationKeys.PLUGIN_EXCLUDE_PATHS);

		if (StringUtil.isNull(excludedConfig)) {
			return false;
		}

		String[] excludedPlugins = excludedConfig.split(",");

		File pluginPath = new File(path);

		for (String excludedPath : excludedPlugins) {
			try {
				File excludedFile = new File(excludedPath);

				if (pluginPath.getCanonicalPath().equals(
					excludedFile.getCanonicalPath())) {

					return true;
				}
			}
			catch (IOException e) {
				_log.debug(e);
			}
		}

		return false;
	}

	/**
	 * Writes the space-joined ids of the given patches as the installed-patches attribute,
	 * replacing any earlier value.
	 */
	private void _setPortalImplManifestInstalledPatchesAttribute(
			Patch[] patches)
		throws Exception {

		String installedPatchesValue = StringUtil.merge(patches, " ");

		File portalImplManifest = new File(Configuration.getWarPath()
			+ "/" + PatcherConstants.PORTAL_LIB_PATH + "/META-INF/MANIFEST.MF");

		// Backup MANIFEST.MF

		StringBuilder sb = new StringBuilder();

		File backupArchiveFile = new File(Configuration.getWarPath()
			+ "/" + BACKUP_ARCHIVE_PATH);

		sb.append(backupArchiveFile.getAbsolutePath());
		sb.append("/");
		sb.append(PatcherConstants.WAR_PATH_FOLDER);
		sb.append("/");
		sb.append(PatcherConstants.PORTAL_LIB_PATH);
		sb.append("/META-INF/MANIFEST.MF");

		File backupFile = new File(sb.toString());

		// The manifest is copied into the backup archive only when no copy exists, so repeated
		// installs keep the one taken before the first patch.
		if (!backupFile.exists()) {
			backupFile.getParentFile().mkdirs();
			backupFile.copyFrom(portalImplManifest);
		}

		// Update the portal-impl.jar

		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(portalImplManifest);

			Manifest mf = new Manifest(fis);

			mf.getMainAttributes().putValue(
				LIFERAY_INSTALLED_PATCHES_KEY, installedPatchesValue);

			// The input is closed before the same file is opened for writing; the finally block
			// closes it again.
			fis.close();

			fos = new FileOutputStream(portalImplManifest);

			// Manifest.write rewrites the whole file, keeping the other attributes read above.
			mf.write(fos);
		}
		finally {
			if (fis != null) {
				fis.close();
			}

			if (fos != null) {
				fos.close();
			}
		}
	}

	private static Logger _log =
		Logger.getLogger(BinaryProduct.class);

	/**
	 * Shared by all instances and reused for every portal target.
	 */
	private static PathTranslator _portalPathTranslator =
		new BinaryPathTranslator();

	/**
	 * Null until setJDKVersion is called.
	 */
	private String _jdkVersion;
	/**
	 * Filled by the first listPlugins call.
	 */
	private Plugin[] _plugins;
	private String _version;

}
