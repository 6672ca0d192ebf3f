package com.ca.arcflash.service.common;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Helpers the services share: saving a bean to a file as XML and reading it back.
 */
public class CommonUtils {

	/**
	 * Writes the JAXB bean to the file.
	 */
	public static void serializedToDisk(Object bean, String fileName)
			throws ClassNotFoundException, FileNotFoundException, JAXBException {
		File file = new File(fileName);
		// A bare file name has no parent; for a path, mkdirs' result is not checked, and a folder
		// that could not be made fails in marshal.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// The context is built from the bean's runtime class, so a subclass is written with its
		// own fields.
		Marshaller marshaller = JAXBContext.newInstance(bean.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(bean, file);
	}

	/**
	 * Reads a bean of the type written by serializedToDisk.
	 */
	public static Object deSerializedFromDisk(String fileName, Class<?> type) throws FileNotFoundException, JAXBException {
		File file = new File(fileName);
		// A missing path or a directory throws FileNotFoundException before JAXB is reached.
		if (!file.isFile()) {
			throw new FileNotFoundException(fileName);
		}
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(file);
	}
}
