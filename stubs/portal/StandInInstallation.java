// Stand-in for the portal installation that the patching tool patches (the real server can't be
// had here): lays out a minimal binary installation, a minimal source tree and one sample patch zip.
// Run: java -cp target/patching-tool/lib/patching-tool.jar stubs/portal/StandInInstallation.java DIR
package portal;

import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.SourceProduct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInInstallation {

	public static final String BUILD_NUMBER = "6210";

	public static final String PLUGIN_ID = "sample/sample-portlet/1.0/war";

	public static final String PORTAL_JAR_ENTRY = "com/portal/Version.txt";

	public static final String SOURCE_FILE = AutoDiscoveryAction.SOURCE_INCLUDED_FILE;

	public static void main(String[] args) throws IOException {
		File root = new File(args[0]);

		createBinary(new File(root, "binary"));
		createSource(new File(root, "source"));
		write(new File(root, "hotfix-1.zip"), samplePatch());

		System.out.println(
			"Binary installation: " + new File(root, "binary/webapps/ROOT") +
				", source tree: " + new File(root, "source") +
					", sample patch: " + new File(root, "hotfix-1.zip"));
	}

	/**
	 * webapps/ROOT is the exploded portal, webapps/sample-portlet a plugin and lib/ext the global
	 * lib folder.
	 */
	public static File createBinary(File dir) throws IOException {
		File war = new File(dir, "webapps/ROOT");

		write(new File(war, "html/portal/view.jsp"), "original view");
		write(new File(war, "WEB-INF/web.xml"), "<web-app />");

		Manifest manifest = new Manifest();

		Attributes attributes = manifest.getMainAttributes();

		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(BinaryProduct.LIFERAY_BUILD_NUMBER_KEY, BUILD_NUMBER);
		attributes.putValue(BinaryProduct.LIFERAY_VERSION_KEY, "6.2.10");

		write(
			new File(war, PatcherConstants.PORTAL_LIB_PATH),
			zip(manifest, PORTAL_JAR_ENTRY, "original"));
		write(
			new File(dir, "lib/ext/" + AutoDiscoveryAction.DEPENDENCIES_INCLUDED_FILE),
			zip(null, "com/portal/Service.txt", "original"));
		write(
			new File(dir, "webapps/sample-portlet" + Plugin.XML_PATH),
			"<plugin-package><name>Sample Portlet</name><module-id>" +
				PLUGIN_ID + "</module-id><author>Sample</author></plugin-package>");

		return war;
	}

	public static File createSource(File dir) throws IOException {
		write(new File(dir, SOURCE_FILE), "public class PortalImpl {}");
		write(
			new File(dir + SourceProduct.RELEASE_INFO_60),
			"public class ReleaseInfo {\n\tstatic String build = \"" +
				BUILD_NUMBER + "\";\n}\n");

		return dir;
	}

	/**
	 * The patch description with the given elements (name and value pairs, written in order) and
	 * defaults for the required ones that are not given.
	 */
	public static String descriptor(String name, String... elements) {
		List<String> given = Arrays.asList(elements);

		String[] defaults = {
			"patching-tool-version", "1", "id", name, "name", name,
			"component", "hotfix", "incremental", "false", "product",
			BUILD_NUMBER, "rank", "1", "requirements", "", "version", "1"
		};

		StringBuilder sb = new StringBuilder("<patch>");

		for (int i = 0; i < defaults.length; i += 2) {
			if (!given.contains(defaults[i])) {
				_append(sb, defaults[i], defaults[i + 1]);
			}
		}

		for (int i = 0; i < elements.length; i += 2) {
			_append(sb, elements[i], elements[i + 1]);
		}

		return sb.append("</patch>").toString();
	}

	/**
	 * hotfix-1 changes view.jsp and an entry of portal-impl.jar and adds fixed.jsp in binary
	 * mode; in source mode it changes PortalImpl.java and adds Fixed.java.
	 */
	public static byte[] samplePatch() throws IOException {
		return zip(
			null, PatcherConstants.DESCRIPTOR_FILE_NAME,
			descriptor("hotfix-1", "fixed-issues", "ISSUE-1"),
			"jdk6/WAR_PATH/html/portal/view.jsp", "patched view",
			"jdk6/WAR_PATH/html/portal/fixed.jsp", "new page",
			"jdk6/WAR_PATH/" + PatcherConstants.PORTAL_LIB_PATH,
			zip(null, PORTAL_JAR_ENTRY, "patched"), "src/" + SOURCE_FILE,
			"patched source", "src/portal-impl/src/Fixed.java", "new source");
	}

	public static void write(File file, Object content) throws IOException {
		file.getParentFile().mkdirs();

		OutputStream os = new FileOutputStream(file);

		try {
			os.write(_bytes(content));
		}
		finally {
			os.close();
		}
	}

	/**
	 * Entries are name and content pairs; a content is a String or the bytes of a nested archive.
	 */
	public static byte[] zip(Manifest manifest, Object... entries)
		throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		ZipOutputStream zos = new ZipOutputStream(baos);

		if (manifest != null) {
			zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			manifest.write(zos);
		}

		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry((String)entries[i]));
			zos.write(_bytes(entries[i + 1]));
		}

		zos.close();

		return baos.toByteArray();
	}

	private static void _append(StringBuilder sb, String name, String value) {
		sb.append("<" + name + ">" + value + "</" + name + ">");
	}

	private static byte[] _bytes(Object content) {
		if (content instanceof String) {
			return ((String)content).getBytes();
		}

		return (byte[])content;
	}

}
