package com.ca.arcflash.webservice.service.internal;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes XML documents to files, as they are: readers walk the child nodes as elements, so no
 * indentation is added.
 */
public class XMLDAO {

	public static void doc2XmlFile(Document doc, String path) throws Exception {
		File file = new File(path);
		// Creates any missing parent folders; a bare file name has no parent and is written
		// relative to the working directory.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// A default transformer copies the document unchanged, and an existing file is
		// overwritten.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}
}
