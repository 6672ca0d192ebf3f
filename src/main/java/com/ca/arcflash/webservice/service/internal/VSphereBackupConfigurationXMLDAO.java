package com.ca.arcflash.webservice.service.internal;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Converts between the saved configuration of one VM and the plan it belongs to.
 */
public class VSphereBackupConfigurationXMLDAO {

	/**
	 * The plan of the VM configuration, with all its settings and no VM list yet.
	 */
	public VSphereBackupConfiguration VMConfigToVSphereConfig(VMBackupConfiguration vmConfig) throws ServiceException {
		return convert(vmConfig, VSphereBackupConfiguration.class);
	}

	/**
	 * The configuration of one VM of the plan, with all the plan's settings.
	 */
	public VMBackupConfiguration VSphereConfigToVMConfig(VSphereBackupConfiguration vsphereConfig)
			throws ServiceException {
		return convert(vsphereConfig, VMBackupConfiguration.class);
	}

	/**
	 * Writes one type as XML and reads it back as the other. Elements the target has no field for
	 * are dropped, and target fields with no element keep their defaults.
	 */
	private static <T> T convert(Object config, Class<T> type) throws ServiceException {
		try {
			StringWriter xml = new StringWriter();
			JAXB.marshal(config, xml);
			return JAXB.unmarshal(new StringReader(xml.toString()), type);
		} catch (DataBindingException e) {
			// Binding failures come back as a service error carrying the binding message.
			throw new ServiceException(e.getMessage(), FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}
}
