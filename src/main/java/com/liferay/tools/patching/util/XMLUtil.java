package com.liferay.tools.patching.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XMLUtil {

	/**
	 * Parses the stream and closes it, so no stream stays open inside an archive.
	 */
	public static Document getDocument(InputStream is) throws Exception {
		try {
			// A new factory with default settings is made for every document parsed.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				is);
		}
		finally {
			FileUtil.closeFileInputStream(is);
		}
	}

}
