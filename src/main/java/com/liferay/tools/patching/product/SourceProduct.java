/*
 * Patches a source tree found at the configured source path. The constructor reads a
 * four-character build number from a ReleaseInfo.java file, and that value serves as both the
 * build number and the version. Installing works through inherited helpers: it gathers new files,
 * backs up and collects the files to install through the source path translator, writes them,
 * records the new files, then writes the installed patch list. Any failure triggers revertPatches
 * and is rethrown. Reverting restores files from the backup archive under the source path and
 * deletes the installed-patches record.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SourceProduct extends BaseProduct {

	/**
	 * Reading the build number here makes construction fail with ConfigurationException when
	 * neither release file nor a build line is found, so every constructed instance already holds
	 * a build number.
	 */
	public SourceProduct() throws ConfigurationException {

		_getBuildNumber();
	}

	public String getBackupArchiveRelativePath() {
		return "";
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	@Override
	public String[] getInstalledPatches() throws Exception {
		return getInstalledPatches(Configuration.getSourcePath());
	}

	public String getInstallationFolderInPatch() {
		return SRC_FOLDER_IN_ARCHIVE;
	}

	public String getProductType() {
		return "source";
	}

	/**
	 * Returns the same value as getBuildNumber; a source tree has no separate version string.
	 */
	public String getVersion() {
		return buildNumber;
	}

	/**
	 * Source trees track no plugins. With this empty list, PatchUtil marks every installable
	 * non-portal patch as missing its plugin.
	 */
	public Plugin[] listPlugins() {
		return new Plugin[0];
	}

	public void forcedRevert() throws Exception {
		_log.info("Forced revert is not supported on source.");
	}

	public void installPatches(Patch[] patches) throws Exception {
		try {
			// Computed once and passed to both backupFiles and updateNewFiles, so both steps see
			// the same set.
			Set<String> newFiles = getNewFiles(Configuration.getSourcePath());
			Map<String, File[]> filesToInstall = backupFiles(
				Configuration.getSourcePath(), patches, newFiles,
				_sourcePathTranslator);

			installFiles(Configuration.getSourcePath(), filesToInstall);

			updateNewFiles(Configuration.getSourcePath(), newFiles);

			// The installed list is written last, so it is recorded only after every earlier step
			// succeeded.
			setInstalledPatches(Configuration.getSourcePath(), patches);
		}
		catch (Exception e) {
			_log.error("Problem occurred during installation. Rolling back...");

			revertPatches();

			throw e;
		}
		finally {
			// Runs on success and on failure: update commits pending changes to archive files, and
			// umount releases them.
			File.update();
			File.umount();
		}
	}

	public void revertPatches() throws Exception {
		revertFilesInFolder(
			Configuration.getSourcePath(),
			Configuration.getSourcePath() + "/" + BACKUP_ARCHIVE,
			_sourcePathTranslator);

		// The record file name is joined to the source path without a separator, unlike the backup
		// archive path above.
		File installedPatchesFile = new File(
			Configuration.getSourcePath() +
				INSTALLED_PATCHES_FILE_NAME);

		if (installedPatchesFile.exists()) {
			installedPatchesFile.delete();
		}
	}

	/**
	 * Returns the cached value if one is set. Otherwise it tries RELEASE_INFO_60, then
	 * RELEASE_INFO_52, and takes the four characters after BUILD_NUMBER_LINE on the first trimmed
	 * line that starts with it. For example, the line static String build = "6101"; yields 6101.
	 * If fewer than four characters follow the prefix, substring throws, and the exception is
	 * wrapped as ConfigurationException.
	 */
	public String _getBuildNumber() throws ConfigurationException {
		if (buildNumber != null) {
			return buildNumber;
		}

		File releaseInfo = new File(
			Configuration.getSourcePath() +
				RELEASE_INFO_60);

		if (!releaseInfo.exists()) {
			releaseInfo = new File(
				Configuration.getSourcePath() +
					RELEASE_INFO_52);

			if (!releaseInfo.exists()) {
				throw new ConfigurationException(
					"Unknown release in folder " + Configuration.getSourcePath());
			}
		}

		FileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;

		try {
			fis = new FileInputStream(releaseInfo);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);

			String line = null;

			while ((line = br.readLine()) != null) {
				line = line.trim();

				if (line.startsWith(BUILD_NUMBER_LINE)) {
					buildNumber = line.substring(
						BUILD_NUMBER_LINE.length(),
						BUILD_NUMBER_LINE.length() + 4);

					return buildNumber;
				}
			}
		}
		catch (Exception e) {
			throw new ConfigurationException(e);
		}
		finally {
			// Closes from the outermost reader inward. A close failure is wrapped and, because it
			// is thrown from finally, replaces any return value or earlier exception.
			try {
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
			catch (Exception e) {
				throw new ConfigurationException(e);
			}
		}

		// Reached when the file holds no line with the build prefix.
		throw new ConfigurationException(
			"Unknown release in folder " + Configuration.getSourcePath());
	}

	public static final String SRC_FOLDER_IN_ARCHIVE = "src";

	public static final String RELEASE_INFO_52 =
		"/portal-kernel/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	public static final String RELEASE_INFO_60 =
		"/portal-service/src/com/liferay/portal/kernel/util/ReleaseInfo.java";

	private static Logger _log = Logger.getLogger(SourceProduct.class);

	private static PathTranslator _sourcePathTranslator =
		new SourcePathTranslator();

	/**
	 * Matched against trimmed lines; the build number is the four characters right after its
	 * opening quote.
	 */
	private static final String BUILD_NUMBER_LINE =
		"static String build = \"";

}
