package com.ca.arcflash.webservice.data.merge;

/**
 * Who pauses or resumes the merge of a node's sessions.
 */
public enum MergeAPISource {
	/**
	 * D2D_JOBS is the only source this enum holds.
	 */
	D2D_JOBS
}
