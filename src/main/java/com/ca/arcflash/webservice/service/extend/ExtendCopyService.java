/*
 * Abstract base for copy services that also implement IJobDependency, with integer codes for CIFS
 * and Office 365 node types.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.service.BaseService;

public abstract class ExtendCopyService extends BaseService implements IJobDependency {
    public static final int CIFS_NODE_TYPE = 1;
    public static final int OFFICE365_NODE_TYPE = 2;
}
