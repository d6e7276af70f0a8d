/*
 * Contract for a patchable product: it reports build, version, installed patch ids and plugins,
 * and installs, reverts or force-reverts patches; BinaryProduct implements it for a deployed
 * portal.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;

public interface Product {

	public static final String BACKUP_ARCHIVE = "patching-backup.zip";

	public String getBackupArchiveRelativePath();

	public String getBuildNumber();

	public String getInstallationFolderInPatch();

	public String[] getInstalledPatches()
		throws Exception;

	public String getProductType();

	public String getVersion();

	public void forcedRevert() throws Exception;

	public void installPatches(Patch[] allPatches) throws Exception;

	public void revertPatches() throws Exception;

	public Plugin[] listPlugins();

}
