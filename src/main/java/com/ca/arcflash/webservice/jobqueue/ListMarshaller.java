/*
 * Saves a list of one element type to an XML file through JAXB and reads it back. Saving wraps the
 * list in ListWrapper and marshals it to memory before writing the file; an empty list deletes the
 * file. Reading buffers the whole file, unmarshals it through a StAX reader and appends the items
 * to the caller's collection. Both directions build a JAXBContext from ListWrapper and the element
 * class given at construction, so that class must be bindable by JAXB. Exceptions inside the
 * marshalling and reading blocks are logged, not thrown.
 */
package com.ca.arcflash.webservice.jobqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class ListMarshaller<T> {
	
	private final static Logger logger = Logger.getLogger(ListMarshaller.class);

	 private Class<T> clz;
	   /**
	    * Package-private, so only code in this package creates one; clz is the element class JAXB
	    * needs beside ListWrapper to bind each ListItem.
	    */
	   ListMarshaller(Class<T> clz) {
	        this.clz = clz;
	    }
	   
	 
	    // Writes the list to the given file as XML; an empty list deletes the file
	public void saveListToFile(List<T> list, String filePath) {
		File file = new File(filePath);
		// For a non-empty list the parent is dereferenced below outside the try block, so filePath
		// must contain a directory part.
		File directory = file.getParentFile();

		if(!list.isEmpty()) {
		if (!directory.exists()) {
			// mkdirs creates every missing directory of the path.
			directory.mkdirs();
		}

		try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
			ListWrapper<T> wrapper = new ListWrapper<T>(list);
			JAXBContext context = JAXBContext.newInstance(ListWrapper.class,
					clz);
			Marshaller marshal = context.createMarshaller();
			// Marshals into memory first, and opens (truncates) the file only after that
			// succeeded, so a marshalling failure keeps the previously saved list.
			marshal.marshal(wrapper, buffer);
			try (FileOutputStream outStream = new FileOutputStream(file)) {
				outStream.write(buffer.toByteArray());
				outStream.flush();
			}
			logger.debug(String.format("wrote list of type [%s] to file [%s]",
					clz.getName(), filePath));
		} catch (Exception e) {
			logger.error(String.format(
					"failed to write list of type [%s] to file [%s]",
					clz.getName(), filePath), e);
		}
		}
		else {
			if (file.exists()) {
				// The boolean result of delete is not checked.
				file.delete();
			}
			logger.debug(String.format(
					"delete the file %s for empty list",filePath));
		}

	}

	/**
	 * Appends to result without clearing it; a missing file returns with result untouched.
	 */
	public void readListFromFile(String fileName, Collection<T> result) {
		File file = new File(fileName);

		if (!file.exists()) {
			return;
		}

		try (FileInputStream inputStream = new FileInputStream(file);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();) {

			byte[] inBytes = new byte[1024];
			int readNum = -1;

			// read returns -1 at end of file, which ends the loop; the whole file is held in
			// memory before parsing.
			while ((readNum = inputStream.read(inBytes)) > 0) {
				stream.write(inBytes, 0, readNum);
			}
			byte[] objBytes = stream.toByteArray();
			try (ByteArrayInputStream input = new ByteArrayInputStream(objBytes)) {
				// A new context is built on each call, for ListWrapper plus the element class.
				JAXBContext context = JAXBContext.newInstance(ListWrapper.class, clz);
				Unmarshaller ummarshal = context.createUnmarshaller();
				// parse without DTDs or external entities
				XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(input);
				@SuppressWarnings("unchecked")
				ListWrapper<T> wrapper = (ListWrapper<T>) ummarshal.unmarshal(reader);
				// list stays null when the root List element holds no ListItem elements.
				if (wrapper != null && wrapper.list != null) {
					for (T itme : wrapper.list) {
						result.add(itme);
					}
					logger.info(String.format("Load %d %s jobs from file %s", wrapper.list.size(), clz.getName(),
							fileName));
				} else {
					logger.info(String.format("No job was found in file %s", fileName));
				}
			}
		} catch (Exception e) {
			// Any failure is only logged, with its cause, and items already added to result are
			// left in place.
			logger.error(String.format("failed to load jobs from file %s", fileName), e);
		}
	}

	/**
	 * Maps to a root "List" element with one "ListItem" child per entry; the package-visible field
	 * carries the annotation directly.
	 */
	@XmlRootElement(name = "List")
	public static class ListWrapper<T> {
		@XmlElement(name = "ListItem")
		List<T> list;

		// required by JAXB
		public ListWrapper() {
		}

		public ListWrapper(List<T> list) {
			this.list = list;
		}
	}

}
