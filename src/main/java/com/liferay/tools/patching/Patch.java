/*
 * Reads a patch folder's fixpack_documentation.xml once, in the constructor, into fields
 * describing the patch, and refuses a patch whose required patching-tool version is above the
 * running tool's. getFiles then walks the product's installation folder inside the patch and
 * appends the files found under its properties folder, all as paths relative to the patch. Status
 * and status message are the only fields changed after construction, through their setters, and
 * other classes read them, as PatchRequirement does when checking requirements.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.filter.PropertyFileNameFilter;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Patch {
	
	/**
	 * Parsing happens here, so a Patch object exists only once its descriptor was read and the
	 * tool version accepted; fileName is the patch folder path.
	 */
	public Patch(String fileName) throws Exception {	
		_fileName = fileName;
		parseFile();	
	}

	/**
	 * @return the _component
	 */
	public String getComponent() {
		return _component;
	}
	
	/**
	 * Resolves a name against the patch folder: "a.txt" on patch "/tmp/p" gives "/tmp/p/a.txt".
	 */
	public File getFile(String fileName) {
		return new File(_fileName + "/" + fileName);
	}
	
	/**
	 * @return the _fileName
	 */
	public String getFileName() {
		return _fileName;
	}

	/**
	 * @return the _fixedIssues
	 */
	public String[] getFixedIssues() {
		return _fixedIssues;
	}

	/**
	 * @return the _manifestId
	 */
	public String getManifestId() {
		return _manifestId;
	}
	
	/**
	 * @return the _moduleIds
	 */
	public String[] getModuleIds() {
		return _moduleIds;
	}

	/**
	 * @return the _moduleName
	 */
	public String getModuleName() {
		return _moduleName;
	}

	/**
	 * @return the _name
	 */
	public String getName() {
		return _name;
	}
	
	public int getPatchingToolVersion() {
		return _patchingToolVersion;
	}

	/**
	 * @return the rank
	 */
	public String getRank() {
		return _rank;
	}

	/**
	 * @return the _productVersion
	 */
	public String getProductVersion() {
		return _productVersion;
	}

	/**
	 * @return the _requirements
	 */
	public String getRequirements() {
		return _requirements;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return _status;
	}

	/**
	 * @return the status message
	 */
	public String getStatusMessage() {
		return _statusMessage;
	}

	/**
	 * @return the _version
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * @return the _incremental
	 */
	public boolean isIncremental() {
		return _incremental;
	}
	
	public boolean isPortalPatch() {
		return _portalPatch;
	}
	
	public void setStatus(int status) {
		_status = status;
	}
	
	public void setStatusMessage(String statusMessage) {
		_statusMessage = statusMessage;
	}

	/**
	 * The walk also fails on a missing folder, since that path has no child part and the substring
	 * in buildFileList throws and gets wrapped. The failure is only a warning when properties
	 * files exist, so a patch holding only properties still lists them.
	 */
	public List<String> getFiles(Product product) throws PatchFileStructureException {
		String patchFilesFolderPath = _fileName + "/" + product.getInstallationFolderInPatch();
		File patchFilesFolder = new File(patchFilesFolderPath);
		
		List<String> propertiesFileList = getPropertiesFiles();
		
		List<String> fileList = new ArrayList<String>();
		
		try {
			buildFileList(patchFilesFolder, fileList, patchFilesFolder.getAbsolutePath());
		} catch (PatchFileStructureException pfse) {
			if (propertiesFileList.size() > 0) {
				_log.warn(pfse.getMessage());
			} else {
				throw pfse;
			}
		}
		
		fileList.addAll(propertiesFileList);
		
		return fileList;
	}

	/**
	 * Paths start at the properties folder, so a file x in "/tmp/p/properties/a" is listed as
	 * "properties/a/x"; with no properties folder the list is empty.
	 */
	public List<String> getPropertiesFiles() {
		File propertiesRootFolder = new File(_fileName + "/" + _PROPERTIES_FOLDER_NAME);
		List<String> propertiesFileList = new ArrayList<String>();
		if (propertiesRootFolder.exists()) {
			propertiesFileList.addAll(_getPropertiesFilesInFolder(propertiesRootFolder));
		}
		return propertiesFileList;
	}
	
	/**
	 * Recurses depth first: names accepted by PropertyFileNameFilter in this folder come first,
	 * then those of each subfolder, each prefixed with its path from the properties folder.
	 */
	private List<String> _getPropertiesFilesInFolder(java.io.File folder) {
		
		List<String> tmpList = Arrays.asList(folder.list(new PropertyFileNameFilter()));
		
		String path = StringUtil.pathNormalizeToUnix(folder.getAbsolutePath());
		String propertiesFileSeparator = "/" + _PROPERTIES_FOLDER_NAME;
		// Cuts everything before the first "/properties" after the patch path, so a parent folder
		// of the patch whose name begins with "properties" is kept out.
		int index = path.indexOf(
			propertiesFileSeparator,
			StringUtil.pathNormalizeToUnix(new File(_fileName).getAbsolutePath()).length());
		if (index != -1) {
			path = path.substring(index + 1);
		}
		
		List<String> retList = new ArrayList<String>();
		for (String fileName : tmpList) {
			String relativePath = path + (path.length() > 0 ? "/" : "");
			String relativeFileName = relativePath + fileName;
			retList.add(relativeFileName);
		}
		
		java.io.File[] foldersIn = folder.listFiles();
		
		for (java.io.File childFolder : foldersIn) {
			if(childFolder.isDirectory()) {
				retList.addAll(_getPropertiesFilesInFolder(childFolder));
			}
		}
		
		return retList;
	}
	
	/**
	 * The version check runs before any other field is read, so a descriptor written for a newer
	 * tool reports the version mismatch rather than a format error on a later field.
	 */
	private void parseFile() throws Exception {
		File descriptionFile = new File(_fileName + "/" + _DESCRITION_FILE_NAME);
		
		Document doc = XMLUtil.getDocument(new FileInputStream(descriptionFile));
		
		_patchingToolVersion = getIntElement(doc, "patching-tool-version");
		
		int curVersion = PatchUtil.getPatchingToolVersion();
		
		if (_patchingToolVersion > curVersion) {
			_log.debug("Patch with filename "+_fileName+" requires patching-tool version " +
					   _patchingToolVersion + ", installation is stopped.");
			
			String onlyFn = FileUtil.getFileName(_fileName);
			
			throw new PatchingToolIsOutDatedException(
					"'" + onlyFn+"' patch requires Patching Tool version " + _patchingToolVersion + 
					", which is incompatible with Patching Tool version " + curVersion + ". Please " +
					"update Patching Tool to version " + _patchingToolVersion + " in order to use " +
					"this patch.");
		}
		
		_component = getElement(doc, "component");
		// Any text other than exactly "true", including empty text, leaves the patch
		// non-incremental.
		_incremental = "true".equals(getElement(doc, "incremental"));
		_manifestId = getElement(doc, "id");
		_moduleIds = _getXmlArrayElement(doc, "module-id");
		
		// No module-id element, or a blank first one, marks a portal patch with the single id
		// "portal".
		if(_moduleIds == null) {
			_moduleIds = new String[] {PORTAL_MODULE_ID};
			_portalPatch = true;
		} else {
			_portalPatch = false;
		}
		
		// module-name is optional and falls back to the portal name; fixed-issues below is
		// optional too.
		_moduleName = getElement(doc, "module-name", PORTAL_MODULE_NAME, false);
		_name = getElement(doc, "name");
		_productVersion = getElement(doc, "product");
		_rank = getElement(doc, "rank");
		_requirements = getElement(doc, "requirements");
		_version = getIntElement(doc, "version");
		
		String fixedIssues = getElement(doc, "fixed-issues","", false);
		
		if (fixedIssues != "") {
			// Splits on commas without trimming, so "A, B" gives "A" and " B".
			_fixedIssues = fixedIssues.split(",");
		} else {
			_fixedIssues = new String[] {};
		}
	}

	private String getElement(Document doc, String nodeName) throws PatchFormatException {		
		return getElement(doc, nodeName,"", true);
	}
	
	/**
	 * Exactly one matching element is accepted; none or several throw when required and give
	 * defaultValue otherwise. Text that StringUtil.isNull flags yields defaultValue even for a
	 * required field, so getIntElement then parses "" and reports a parsing problem.
	 */
	private String getElement(Document doc, String nodeName, String defaultValue, boolean required) throws PatchFormatException {
		// getElementsByTagName matches at any depth, so a same-named element nested elsewhere
		// counts toward the duplicate check.
		NodeList nodes = doc.getElementsByTagName(nodeName);
		if(nodes.getLength() != 1) {
			if(required) {
				throw new PatchFormatException("Missing or too many xml descriptor field: " + nodeName);
			}
			return defaultValue;
		}
			
		String content = nodes.item(0).getTextContent();
		if(StringUtil.isNull(content)) {
			return defaultValue;
		}
				
		return content;
	}
	
	/**
	 * Wraps the NumberFormatException from non-numeric, empty or int-overflowing text as a
	 * PatchFormatException.
	 */
	private int getIntElement(Document doc, String nodeName) throws PatchFormatException {
		int value=0;
		
		try {
			value = Integer.parseInt(getElement(doc, nodeName));
		} catch(NumberFormatException nfe) {
			throw new PatchFormatException("Problem parsing value of " + nodeName,nfe);
		}
		
		return value;
	}
	
	/**
	 * Returns null, not an empty array, when the tag is absent or its first occurrence is blank; a
	 * blank later occurrence throws instead.
	 */
	private String[] _getXmlArrayElement(Document doc, String name) throws PatchFormatException {
		NodeList nodes = doc.getElementsByTagName(name);
		
		if (nodes.getLength() < 1 || StringUtil.isNull(nodes.item(0).getTextContent())) {
			return null;
		}
		
		String[] values = new String[nodes.getLength()];
		
		for (int i=0; i < nodes.getLength(); i++) {
		
			String value  = nodes.item(i).getTextContent();
		
			if (StringUtil.isNull(value)) {
				throw new PatchFormatException(name + " is null or empty");
			}
		
			values[i] = value;
		}
		return values;
	}

	/**
	 * Adds each non-directory path relative to basePath, in Unix form: basePath "/p/webapps" and
	 * file "/p/webapps/a/b.jar" give "a/b.jar". de.schlichtherle.io.File can present an archive as
	 * a directory; a .zip archive is listed as one entry, while other archives are walked into.
	 * Any error, including a null child list, becomes a PatchFileStructureException naming the
	 * file.
	 */
	public void buildFileList(File file, List<String> fileList, String basePath) throws PatchFileStructureException {
		try {
			if (file.isDirectory() && !(file.isArchive() && file.getAbsolutePath().endsWith(".zip"))) {
				for (java.io.File child : file.listFiles()) {
					buildFileList(new File(child), fileList, basePath);
				}
			} else {
				fileList.add(StringUtil.pathNormalizeToUnix(file.getAbsolutePath().substring(basePath.length() + 1)));
			}
		} catch (Exception e) {
			throw new PatchFileStructureException("File: "+ file.getAbsolutePath(),e);
		}
	}
	
	@Override
	public String toString() {
		return _manifestId;
	}
	
	private String _component;
	private String _fileName;
	private String[] _fixedIssues;
	private boolean _incremental;
	private String _manifestId;
	private String[] _moduleIds;
	private String _moduleName;
	private String _name;
	private int _patchingToolVersion;
	private boolean _portalPatch;
	private String _productVersion;
	private String _requirements;
	private String _rank;
	/**
	 * Set from outside; PatchRequirement counts this patch only when it equals
	 * PatcherConstants.STATE_INSTALLABLE.
	 */
	private int _status;
	private String _statusMessage;
	private int _version;

	public static final String PORTAL_MODULE_NAME = "Liferay Portal";
	
	public static final String PORTAL_MODULE_ID = "portal";
	
	/**
	 * Root folder of properties files inside a patch, and the first segment of their listed paths.
	 */
	private static final String _PROPERTIES_FOLDER_NAME = "properties";
	
	private static final String _DESCRITION_FILE_NAME = "fixpack_documentation.xml";
	
	private static Logger _log = Logger.getLogger(Patch.class);
}
