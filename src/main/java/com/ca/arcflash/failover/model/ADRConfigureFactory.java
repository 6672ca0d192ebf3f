package com.ca.arcflash.failover.model;

import java.io.InputStream;

import javax.xml.bind.JAXB;

/**
 * Reads the ADR configuration of a backup session (AdrConfigure.xml).
 */
public class ADRConfigureFactory {
	public static ADRConfigure parseADRConfigureXML(InputStream in) {
		// Malformed XML throws JAXB's DataBindingException; absent elements keep their defaults.
		return JAXB.unmarshal(in, ADRConfigure.class);
	}
}
