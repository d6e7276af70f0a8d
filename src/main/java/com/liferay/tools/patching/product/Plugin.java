/*
 * Loads a plugin's name, author and module id from the descriptor under its folder's WEB-INF,
 * preferring the XML file over the properties file. The properties route accepts only plugins
 * whose module-group-id is liferay-ee. It derives the module id from the folder name or, failing
 * that, from the plugin name and product version. Any parse problem surfaces as
 * PluginFormatException, and BinaryProduct's _addPlugin then skips the folder.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PluginFormatException;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Plugin {

	public static final String PROPERTIES_PATH =
		"/WEB-INF/liferay-plugin-package.properties";

	public static final String XML_PATH =
		"/WEB-INF/liferay-plugin-package.xml";

	/**
	 * Fields are set only by the parse helpers; the XML descriptor wins whenever it exists, even
	 * if a properties file is also present.
	 */
	public Plugin(Product product, String path)
		throws PluginFormatException {

		_path = path;
		_product = product;

		File pluginXml = new File(path + "/" + XML_PATH);

		if (pluginXml.exists()) {
			_parseXml(pluginXml);
		}
		else {
			File pluginProps = new File(path + "/" + PROPERTIES_PATH);

			if (!pluginProps.exists()) {
				throw new PluginFormatException(
					"Couldn't find plugin descriptors.");
			}

			_parseProperties(pluginProps);
		}
	}

	public String getName() {
		return _name;
	}

	public String getModuleId() {
		return _moduleId;
	}

	/**
	 * The vendor is the descriptor's author value.
	 */
	public String getVendor() {
		return _author;
	}

	public String getPath() {
		return _path;
	}

	@Override
	public String toString() {
		return _name;
	}

	private String _constructModuleId(File propsFile, Properties props) {
		String groupId = _getProperty(props, "module-group-id");

		//Try to parse war name

		try {
			StringBuffer sb = new StringBuffer();

			// The props file sits under <folder>/WEB-INF, so two parents up names the plugin
			// folder.
			String pluginFileName = FileUtil.getFileName(
					propsFile.getParentFile().getParent());

			Matcher m = _pluginNamePattern.matcher(pluginFileName);

			if (m.find()) {
				sb.append(groupId);
				sb.append("/");
				sb.append(m.group(1));
				sb.append("-");
				sb.append(m.group(2));
				sb.append("/");
				sb.append(m.group(3));
				sb.append("/war");

				return sb.toString();
			}
		}
		catch (Exception e) {
		}

		StringBuffer sb = new StringBuffer();

		String version = _getProperty(props, "module-incremental-version");

		sb.append(groupId);
		sb.append("/");
		sb.append(_name.toLowerCase().replaceAll("[^a-z0-9-]", "-"));
		sb.append("-plugin");
		sb.append("/");
		sb.append(_product.getVersion());
		sb.append(".");
		sb.append(version);
		sb.append("/war");

		return sb.toString();
	}

	/**
	 * Returns null for an absent key, otherwise the value with surrounding whitespace trimmed.
	 */
	private String _getProperty(Properties props, String name) {
		String value = props.getProperty(name);

		if (value == null) {
			return null;
		}

		return value.trim();
	}

	private String _getXmlElement(Document doc, String name)
		throws PluginFormatException {

		NodeList nodes = doc.getElementsByTagName(name);

		// Zero or repeated elements are both rejected, so the tag must appear exactly once
		// anywhere in the document.
		if (nodes.getLength() != 1) {
			throw new PluginFormatException("Missing XML element " + name);
		}

		// Text is not trimmed here, unlike property values.
		String value = nodes.item(0).getTextContent();

		if (StringUtil.isNull(value)) {
			throw new PluginFormatException(name + " is null or empty");
		}

		return value;
	}

	private void _parseProperties(File file)
		throws PluginFormatException {

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);

			Properties props = new Properties();
			props.load(fis);

			_name = _getProperty(props, "name");
			_author = _getProperty(props, "author");

			// Checked before the module id is built, so on this route the module id always starts
			// with liferay-ee.
			String groupId = _getProperty(props, "module-group-id");

			if (!"liferay-ee".equals(groupId)) {
				throw new PluginFormatException(
					"Not an EE plugin (module-group-id is not 'liferay-ee').");
			}

			// Needs _name set above, because the fallback module id is built from it.
			_moduleId = _constructModuleId(file, props);

		}
		catch (PluginFormatException e) {
			throw e;
		}
		catch (Exception e) {
			throw new PluginFormatException(e);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	private void _parseXml(File file) throws PluginFormatException {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);

			Document doc = XMLUtil.getDocument(fis);

			// The XML route takes the module id as written and does not check the group id.
			_name = _getXmlElement(doc, "name");

			_moduleId = _getXmlElement(doc, "module-id");

			_author = _getXmlElement(doc, "author");

		}
		catch (PluginFormatException e) {
			throw e;
		}
		catch (Exception e) {
			throw new PluginFormatException(e);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}
	}

	private String _author;
	private String _moduleId;
	private String _name;
	private String _path;
	private Product _product;

	/**
	 * Groups are a name, one lower-case word and a version of digits and dots; find() lets the
	 * match sit inside a longer name.
	 */
	private static Pattern _pluginNamePattern =
		Pattern.compile("(.*)-([a-z]+)-([0-9.]+).war");
}
