package com.liferay.tools.patching;

import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.init.Init;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import portal.StandInInstallation;

/**
 * Runs the tool as its launcher does, in the test working folder, on installations laid out by
 * the stand-in. Every test class runs in a JVM of its own, as the tool's caches are static.
 */
public abstract class PatcherTestCase {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void setUpTool() throws Exception {
		Init.init();

		// Captures each message with only a newline, which is the form the assertions compare
		// against.
		Logger.getRootLogger().addAppender(
			new WriterAppender(new PatternLayout("%m%n"), log));

		// profile() appends, so property files left in the working folder by earlier runs would
		// leak into these tests.
		for (File file : new File(".").listFiles()) {
			if (file.getName().endsWith(".properties")) {
				file.delete();
			}
		}

		patches = temp.newFolder("patches");
	}

	@Before
	public void clearLog() {
		// log is static and shared, so each test starts with an empty buffer.
		log.getBuffer().setLength(0);
	}

	protected static void addPatch(
			String name, String descriptor, Object... entries)
		throws Exception {

		// The descriptor goes first as a name and content pair; the caller's entries follow as
		// further pairs.
		Object[] zipEntries = new Object[entries.length + 2];

		zipEntries[0] = PatcherConstants.DESCRIPTOR_FILE_NAME;
		zipEntries[1] = descriptor;

		System.arraycopy(entries, 0, zipEntries, 2, entries.length);

		StandInInstallation.write(
			new File(patches, name + ".zip"),
			StandInInstallation.zip(null, zipEntries));
	}

	/**
	 * Adds the stand-in's sample patch, hotfix-1, to the patches folder.
	 */
	protected static void addSamplePatch() throws Exception {
		StandInInstallation.write(
			new File(patches, "hotfix-1.zip"),
			StandInInstallation.samplePatch());
	}

	/**
	 * Lays out the stand-in binary installation anew, with an empty patches folder, and writes the
	 * default profile for it.
	 */
	protected static File binary(String... profileLines) throws Exception {
		File dir = new File(temp.getRoot(), "binary");

		// The old layout and all patches are removed, so no patch is installed at the start.
		_deleteAll(dir);

		_deleteAll(patches);

		patches.mkdirs();

		File war = StandInInstallation.createBinary(dir);

		// Deleted first because profile() appends; the caller's lines then follow the defaults.
		new File("default.properties").delete();

		profile(
			"default", "patching.mode=binary", "war.path=" + war + "/",
			"global.lib.path=" + dir + "/lib/ext/",
			"patches.folder=" + patches);

		profile("default", profileLines);

		return war;
	}

	/**
	 * Runs the tool with the command line arguments and returns its exit code.
	 */
	protected static int patcher(String... args) throws Exception {
		// Reflection is used because run is not public. It is static, so it is invoked on null.
		Method run = Patcher.class.getDeclaredMethod("run", String[].class);

		run.setAccessible(true);

		// The cast passes the array as one argument instead of spreading it as varargs.
		return (Integer)run.invoke(null, (Object)args);
	}

	/**
	 * Adds the lines to the profile's properties file in the working folder.
	 */
	protected static void profile(String name, String... lines)
		throws Exception {

		StringBuilder sb = new StringBuilder();

		for (String line : lines) {
			sb.append(line + "\n");
		}

		// Appends, so repeated calls add lines rather than replace the file.
		Files.write(
			new File(name + ".properties").toPath(),
			sb.toString().getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * The text of an entry inside a zip or jar file, or null when there is no such entry.
	 */
	protected static String readEntry(File archive, String entry)
		throws Exception {

		ZipFile zipFile = new ZipFile(archive);

		try {
			ZipEntry zipEntry = zipFile.getEntry(entry);

			if (zipEntry == null) {
				return null;
			}

			InputStream is = zipFile.getInputStream(zipEntry);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Reads byte by byte; the text is decoded with the default charset.
			for (int c; (c = is.read()) != -1;) {
				baos.write(c);
			}

			return baos.toString();
		}
		finally {
			zipFile.close();
		}
	}

	protected static final StringWriter log = new StringWriter();

	protected static File patches;

	/**
	 * Recursive. listFiles is null for plain files and missing paths, which are then simply
	 * deleted.
	 */
	private static void _deleteAll(File file) {
		File[] children = file.listFiles();

		if (children != null) {
			for (File child : children) {
				_deleteAll(child);
			}
		}

		file.delete();
	}

}
