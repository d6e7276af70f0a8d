/*
 * Backs up, installs and reverts the files of patches for a product. backupFiles maps each patch
 * entry to a pair of files: its source inside the patch and its target on disk. The current target
 * is copied into a backup archive, and targets that do not exist yet are collected as new files.
 * installFiles then overwrites each target, or appends to it for property files.
 * revertFilesInFolder copies every backup back, deletes the listed new files and removes the
 * archive. PathTranslator implementations turn entry names into target paths.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationKeys;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for products, which handles backup, installation and revert
 * of files.
 */
public abstract class BaseProduct implements Product {

	/**
	 * The leading slash is there because the name is appended directly to a folder path: "/srv"
	 * gives "/srv/patching-installed-patches.txt".
	 */
	public static final String INSTALLED_PATCHES_FILE_NAME =
		"/patching-installed-patches.txt";

	/**
	 * Kept inside the backup archive next to the backed-up files. revertFiles skips it because it
	 * is listed in REVERSION_EXCLUDED_FILES.
	 */
	protected static final String NEW_FILES_FILE = "new_files.list";

	public void revertFilesInFolder(
			String basePath, String backupArchive,
			PathTranslator translator)
		throws Exception {

		try {
			if (_log.isDebugEnabled()) {
				_log.debug(" Reverting folder: '" + basePath + "'");
			}

			File backupArchiveFile = new File(backupArchive);

			if (backupArchiveFile.exists()) {
				// The archive's own absolute path is the prefix, so revertFiles can cut each
				// backup path down to the patch entry name it was stored under.
				revertFiles(
					backupArchiveFile.getAbsolutePath(), backupArchiveFile,
					translator);

				// Commits file changes

				File.update();

				// Umounts ZIP files

				File.umount();

				// Removing new files

				removeNewFiles(basePath, translator);

				// Removing backup

				backupArchiveFile.deleteAll();
			}
			else if (_log.isDebugEnabled()) {
				_log.debug("There are no backup files.");
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Runs whether or not reverting threw, so pending archive changes are written and the
			// archives released in either case.
			File.update();
			File.umount();
		}
	}

	/**
	 * Uses the static set, so a given absolute path gets the header only once per JVM, however
	 * many patches append to it.
	 */
	protected void appendPropertiesHeader(File portalFile, StringBuffer sb) {
		if (!_propertiesWithHeader.contains(portalFile.getAbsolutePath())) {
			sb.append(
				"##" + StringPool.LINE_SEPARATOR +
				PatcherConstants.PROPERTY_FILE_LIMITER +
				StringPool.LINE_SEPARATOR +
				"##" + StringPool.LINE_SEPARATOR + StringPool.LINE_SEPARATOR);

			_propertiesWithHeader.add(portalFile.getAbsolutePath());
		}
	}

	protected void appendPropertiesFile(
			File patchedFile, File portalFile, String filename)
		throws IOException {

		// Slashes become dots so the temp file lands directly in the temp directory:
		// "properties/portal.properties" becomes "properties.portal.properties".
		String filenameForTemp = filename.replace("/", ".");

		File tempFile = new File(
			PatcherConstants.SYSTEM_TMP_DIR, filenameForTemp);

		patchedFile.copyTo(tempFile);

		String propertyFileInPatchContents = FileUtil.read(tempFile);

		if (propertyFileInPatchContents == null) {
			propertyFileInPatchContents = "";
		}

		StringBuffer stringToAppend = new StringBuffer();

		// Two line separators keep the appended block apart from the last line already in the
		// file.
		stringToAppend.append(
			StringPool.LINE_SEPARATOR + StringPool.LINE_SEPARATOR);

		appendPropertiesHeader(portalFile, stringToAppend);

		stringToAppend.append(propertyFileInPatchContents);

		// The same temp file is reused: the patch contents are already in memory, so it now takes
		// the portal file's contents, or none when there is no portal file yet, before the new text
		// is written and the result is copied back.
		tempFile.delete();

		portalFile.copyTo(tempFile);

		FileUtil.write(tempFile, stringToAppend.toString(), false, true);

		portalFile.copyFrom(tempFile);
	}

	/**
	 * Files are processed patch by patch and entry by entry. An entry with a ".." segment throws,
	 * which stops the backup, but files already copied stay in the archive. Non-property entries
	 * are keyed by name, so when two patches ship the same file the later patch in the array wins.
	 * Property entries are keyed "name#manifestId", for example "properties/portal.properties#42",
	 * so every patch's block is kept and later appended.
	 */
	protected Map<String, File[]> backupFiles(
			String basePath, Patch[] patches,
			Set<String> newFiles, PathTranslator pathTranslator)
		throws Exception {

		Map<String, File[]> filesToInstall = new HashMap<String, File[]>();

		File basePathFile = new File(basePath);

		// Used to show hooked file paths relative to the base path

		String canonicalBasePath = basePathFile.getCanonicalPath();

		for (Patch patch : patches) {
			if (_log.isDebugEnabled()) {
				_log.debug(
					"Backuping files related to patch '" + patch.getName() +
					"'.");
				_log.debug(" Backup folder: '" + basePath + "'");
			}

			for (String filename : patch.getFiles(this)) {
				if (_hasParentSegment(filename)) {
					throw new IOException(
						"Invalid file name in patch '" + patch.getName() +
						"': " + filename);
				}

				File portalFile = new File(pathTranslator.patcherToPortal(filename));
				File patchedFile = null;

				// If a hook replaced the file, only the original portal
				// version is overridden

				if (isHookableFile(filename)) {
					File hookPortalFile = FileUtil.getPortalJspBackupFile(
						portalFile);

					if (hookPortalFile.exists()) {
						String hookedFileName = portalFile.getCanonicalPath();

						if (hookedFileName.startsWith(canonicalBasePath)) {
							// Adding one skips the separator: base "/srv/war" and file
							// "/srv/war/html/a.jsp" give "html/a.jsp".
							hookedFileName = hookedFileName.substring(
								canonicalBasePath.length() + 1);
						}

						// The target switches to the saved original, but the backup is still
						// stored under the entry's own name. revertFiles relies on this when it
						// looks for the ".portal" file.
						portalFile = hookPortalFile;

						_log.warn(
							"WARNING: the file " + hookedFileName + " was changed" +
							" by a hook. Only the original version of " +
							"the file will be overridden. Please " +
							"merge the changes to your custom " +
							"development.");
					}
				}

				// Property entries are taken from the patch root, and all other entries from the
				// installation folder inside the patch.
				if (filename.endsWith(".properties")) {
					patchedFile = patch.getFile(filename);
				}
				else {
					patchedFile = patch.getFile(
						getInstallationFolderInPatch() + "/" + filename);
				}

				// The check has to be here, because of the hooks

				if (portalFile.exists()) {
					backupFile(basePath, portalFile, filename);
				}
				else {
					newFiles.add(filename);
				}

				if (filename.endsWith(".properties")) {
					filesToInstall.put(
						filename + "#" + patch.getManifestId(),
						new File[] { patchedFile, portalFile });
				}
				else {
					filesToInstall.put(
						filename, new File[] { patchedFile, portalFile });
				}

				_log.debug("  " + filename + " has been saved.");
			}
		}

		return filesToInstall;
	}

	/**
	 * The path has the form "basePath/<relative path>/<archive>/<entry name>". An existing backup
	 * is never overwritten, so the copy saved first survives later calls for the same entry.
	 */
	protected void backupFile(
		String basePath, File portalFile, String filename) {

		StringBuffer backupFileName = new StringBuffer();

		backupFileName.append(basePath);

		backupFileName.append("/");

		backupFileName.append(getBackupArchiveRelativePath());

		backupFileName.append("/");

		backupFileName.append(BACKUP_ARCHIVE);

		backupFileName.append("/");

		backupFileName.append(filename);

		File backupFile = new File(backupFileName.toString());

		if (!backupFile.exists()) {
			backupFile.getParentFile().mkdirs();

			backupFile.copyFrom(portalFile);
		}
	}

	/**
	 * Map entries come out in HashMap order, which does not follow the order of the patches. For
	 * property files that order decides the sequence of the appended blocks.
	 */
	protected void installFiles(String basePath, Map<String, File[]> filesToInstall)
		throws Exception {

		if (_log.isDebugEnabled()) {
			_log.debug(
				"Installing files in " +
					Configuration.getProperty(ConfigurationKeys.PATCHING_MODE) +
					" mode.");
			_log.debug("Install folder: '" + basePath + "'.");
		}

		for (Map.Entry<String, File[]> fileData : filesToInstall.entrySet()) {
			String filename = fileData.getKey();

			// Get the real filename in case of properties
			if (filename.contains(".properties#")) {
				// Cuts at the last '#', so "properties/portal.properties#42" becomes
				// "properties/portal.properties".
				filename = filename.substring(0, filename.lastIndexOf('#'));
			}

			File patchedFile = fileData.getValue()[0];
			File portalFile = fileData.getValue()[1];

			if (!portalFile.getParentFile().exists()) {
				portalFile.getParentFile().mkdirs();
			}

			if (!filename.endsWith(".properties")) {
				portalFile.copyFrom(patchedFile);
			}
			else {
				appendPropertiesFile(patchedFile, portalFile, filename);
			}

			_log.debug(
				"  " + filename + " has been overridden.");
		}
	}

	/**
	 * Reads the file under the given path on every call. A missing or empty file gives an empty
	 * array.
	 */
	protected String[] getInstalledPatches(String path)
		throws Exception {

		String[] installedPatches = new String[0];

		File installedPatchesFile = new File(
			path + INSTALLED_PATCHES_FILE_NAME);

		String installedPatchesContent = FileUtil.read(installedPatchesFile);

		if ((installedPatchesContent != null) &&
			(installedPatchesContent.length() > 0)) {

			installedPatches = installedPatchesContent.split(" ");
		}

		return installedPatches;
	}

	/**
	 * Reads one name per line and trims each. A missing list gives an empty set, and duplicate
	 * lines collapse into one entry.
	 */
	protected Set<String> getNewFiles(String rootPath) throws Exception {
		File newFilesFile = getNewFilesFile(rootPath);

		Set<String> newFiles = new HashSet<String>();

		if (!newFilesFile.exists()) {
			return newFiles;
		}

		FileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;

		try {
			fis = new FileInputStream(newFilesFile);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);

			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();

				newFiles.add(line);
			}
		}
		finally {
			if (br != null) {
				br.close();
			}

			if (isr != null) {
				isr.close();
			}

			if (fis != null) {
				fis.close();
			}
		}

		return newFiles;
	}

	/**
	 * Uses the same layout as backupFile, so the list lives inside the backup archive. Relative to
	 * the archive root its name is "new_files.list", which revertFiles excludes.
	 */
	protected File getNewFilesFile(String rootPath) {
		StringBuffer newFilesFileName = new StringBuffer();

		newFilesFileName.append(rootPath);

		newFilesFileName.append("/");

		newFilesFileName.append(getBackupArchiveRelativePath());

		newFilesFileName.append("/");

		newFilesFileName.append(BACKUP_ARCHIVE);

		newFilesFileName.append("/");

		newFilesFileName.append(NEW_FILES_FILE);

		return new File(newFilesFileName.toString());
	}

	/**
	 * Any path without "/WEB-INF/" counts as hookable. For example, "WAR_PATH/html/a.jsp" is
	 * hookable and "WAR_PATH/WEB-INF/lib/x.jar" is not.
	 */
	protected boolean isHookableFile(String filePath) {
		if (filePath.contains("/WEB-INF/")) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * binarySearch needs REVERSION_EXCLUDED_FILES kept in sorted order. A negative result means
	 * the name is not listed, so the file is reverted.
	 */
	protected boolean isRevertionIncluded(String fileRelativePath) {
		return Arrays.binarySearch(
			REVERSION_EXCLUDED_FILES, fileRelativePath) < 0;
	}

	/**
	 * Entries with a ".." segment are skipped rather than thrown on. Listed files that no longer
	 * exist are ignored.
	 */
	protected void removeNewFiles(String basePath, PathTranslator translator)
		throws Exception {

		Set<String> newFiles = getNewFiles(basePath);

		for (String fileName : newFiles) {
			if (_hasParentSegment(fileName)) {
				_log.debug("  Skipping invalid file name: " + fileName);

				continue;
			}

			File portalFile = new File(translator.patcherToPortal(fileName));

			if (portalFile.exists()) {
				portalFile.delete();

				_log.debug("  " + portalFile.getAbsolutePath() + " has been " +
					"deleted.");
			}
		}
	}

	/**
	 * Walks the backup folder recursively, always passing the same prefix, so every file's
	 * relative path is its original entry name. A write-permission failure throws and leaves the
	 * files already restored in place.
	 */
	protected void revertFiles(
			String folderPrefix, File folder, PathTranslator translator)
		throws Exception {

		if (folder.listFiles() == null) {
			_log.debug(
				"There was a problem with the folder: " +
				folder.getCanonicalPath());
			return;
		}

		for (java.io.File child : folder.listFiles()) {
			File backupedFile = new File(child);

			if (backupedFile.isFile()) {
				// Normalized to forward slashes so the "/WEB-INF/" check and the translators'
				// "/"-based prefixes match on any platform. The separator is dropped by the extra
				// character in the substring.
				String fileAbsolutePath = StringUtil.pathNormalizeToUnix(
					backupedFile.getAbsolutePath());

				String fileRelativePath = fileAbsolutePath.substring(
					folderPrefix.length() + 1);

				File portalFile = null;

				// In case backed file is a hook JSP, only the revert
				// file should be moved to the "portal" file

				boolean hookedFile = false;

				if (!isHookableFile(fileRelativePath)) {
					portalFile = new File(
						translator.patcherToPortal(fileRelativePath));
				}
				else {
					String fileExtension =
						FileUtil.getExtension(fileRelativePath);

					// Builds the name of the saved original by putting ".portal" in front of the
					// extension matched at the end of the path. If that file exists, the hook's
					// copy is left alone and only the original is restored.
					String portalJspName = fileRelativePath.replaceFirst(
						fileExtension + "$",
						".portal" + fileExtension);

					portalFile = new File(
						translator.patcherToPortal(portalJspName));
					if (portalFile.exists()) {
						hookedFile = true;
					}
					else {
						portalFile =
							new File(translator.patcherToPortal(fileRelativePath));
					}
				}

				// Excluded files, like the new files list, are not reverted

				if (isRevertionIncluded(fileRelativePath)) {
					if (!portalFile.canWrite()) {
						throw new IOException("There's no write premission " +
							"for the following file: " +
								portalFile.getCanonicalPath());
					}

					portalFile.copyFrom(backupedFile);

					if (!hookedFile) {
						_log.debug(
							"  " + fileRelativePath + " has been reverted.");
					}
					else {
						_log.debug(
							"  Only 'portal' file has been reverted for " +
							fileRelativePath + ", because it had been replaced " +
							"by a " +
							" hook. To avoid this message, " +
							"please read the " +
							"documentation."
						);
					}
				}
			}
			else {
				revertFiles(folderPrefix, backupedFile, translator);
			}
		}
	}

	/**
	 * Space-separated, the format getInstalledPatches splits on.
	 */
	protected void setInstalledPatches(String path, Patch[] patches)
		throws Exception {

		// Written under the given folder, which is the same location getInstalledPatches reads
		// from.
		String installedPatchesValue = StringUtil.merge(patches, " ");

		File installedPatchesFile = new File(
			path + INSTALLED_PATCHES_FILE_NAME);

		FileUtil.write(installedPatchesFile, installedPatchesValue, true, false);
	}

	/**
	 * Each name is written with the platform line separator and the default charset. getNewFiles
	 * reads the list back with the same charset and trims each line.
	 */
	protected void updateNewFiles(
			String basePath, Set<String> newFiles)
		throws Exception {

		File newFilesFile = getNewFilesFile(basePath);

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(newFilesFile);

			for (String fileName : newFiles) {
				fos.write(fileName.getBytes());

				fos.write(StringPool.LINE_SEPARATOR.getBytes());
			}
		}
		finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Splits on both '/' and '\' and looks for a segment equal to "..". "WAR_PATH/../x" returns
	 * true, while "a..b/c" and the empty string return false.
	 */
	private static boolean _hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compared against paths relative to the archive root, so only a top-level "new_files.list" is
	 * excluded. This array must stay sorted for isRevertionIncluded.
	 */
	protected static final String[] REVERSION_EXCLUDED_FILES =
		new String[] { NEW_FILES_FILE };

	protected String buildNumber;
	protected String[] installedPatches;

	/**
	 * Static and never cleared, so it is shared by every product instance in the JVM and keyed by
	 * absolute path.
	 */
	private static Set<String> _propertiesWithHeader = new HashSet<String>();

	private static Logger _log = Logger.getLogger(BaseProduct.class);

}
