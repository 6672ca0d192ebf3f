/*
 * Each call reads and unmarshals the file again; nothing is cached.
 */
package com.ca.arcflash.webservice.service.internal;

import java.io.File;

import javax.xml.bind.JAXB;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;

/**
 * Reads copy (scheduled export) settings saved as XML.
 */
public class ScheduledExportConfigurationXMLDAO {

	public ScheduledExportConfiguration get(String filePath) throws Exception {
		// A missing or malformed file makes JAXB throw DataBindingException.
		return JAXB.unmarshal(new File(filePath), ScheduledExportConfiguration.class);
	}
}
