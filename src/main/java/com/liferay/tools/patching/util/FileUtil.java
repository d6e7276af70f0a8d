package com.liferay.tools.patching.util;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * File helpers; reading and writing go through TrueZIP, so the files may sit inside archives.
 */
public class FileUtil {

	/**
	 * A failure to close is only logged at debug level, so a finally block does not hide the first
	 * error.
	 */
	public static void closeFileInputStream(InputStream is) {
		if (is == null) {
			return;
		}

		try {
			is.close();
		}
		catch (Exception e) {
			_log.debug(e);
		}
	}

	/**
	 * The extension with its dot, e.g. "view.jsp" gives ".jsp"; "" when the file name has none.
	 */
	public static String getExtension(String fileName) {
		String name = getFileName(fileName);

		// Looks at the name only, so "a.b/file" gives "" and "x.tar.gz" gives ".gz".
		int index = name.lastIndexOf('.');

		if (index == -1) {
			return "";
		}

		return name.substring(index);
	}

	/**
	 * The last element of the path, e.g. "/opt/patches/hotfix-1.zip" gives "hotfix-1.zip".
	 */
	public static String getFileName(String path) {
		String unixPath = StringUtil.pathNormalizeToUnix(path);

		return unixPath.substring(unixPath.lastIndexOf('/') + 1);
	}

	/**
	 * The copy of the original portal JSP that a hook leaves beside the file it replaces, e.g.
	 * "view.portal.jsp" for "view.jsp".
	 */
	public static File getPortalJspBackupFile(java.io.File portalFile) {
		String extension = getExtension(portalFile.getName());

		String path = portalFile.getPath();

		// With no extension the suffix goes on the whole path, e.g. "README" gives
		// "README.portal".
		return new File(
			path.substring(0, path.length() - extension.length()) + ".portal" +
				extension);
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public static String read(java.io.File file) throws IOException {
		if (!file.exists()) {
			return null;
		}

		InputStream is = new FileInputStream(file);

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			File.cat(is, baos);

			// Decoded with the platform's default charset.
			return baos.toString();
		}
		finally {
			is.close();
		}
	}

	/**
	 * Creates the missing parent folders first when createParents is set; with append the text is
	 * added to the end of the file instead of replacing it.
	 */
	public static void write(
			java.io.File file, String s, boolean createParents, boolean append)
		throws IOException {

		// A file with no parent path skips creating folders.
		if (createParents && (file.getParentFile() != null)) {
			new File(file.getParentFile()).mkdirs();
		}

		OutputStream os = new FileOutputStream(file, append);

		try {
			// Encoded with the platform's default charset, the same one read uses.
			os.write(s.getBytes());
		}
		finally {
			os.close();
		}
	}

	private static Logger _log = Logger.getLogger(FileUtil.class);

}
