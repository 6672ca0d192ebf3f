package com.ca.arcflash.webservice;

/**
 * The instant VM service an agent offers: pausing the merge of a node's sessions while a test
 * reads them.
 */
public interface IInstantVMService {
	/**
	 * 0 when the merge of the node is paused.
	 */
	int pauseMerge(String nodeUUID);

	/**
	 * 0 when the merge of the node is resumed.
	 */
	int resumeMerge(String nodeUUID);
}
