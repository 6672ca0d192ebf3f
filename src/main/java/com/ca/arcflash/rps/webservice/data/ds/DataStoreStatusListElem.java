package com.ca.arcflash.rps.webservice.data.ds;

/**
 * The status of a data store as the recovery point server reports it.
 */
public class DataStoreStatusListElem {
	/**
	 * Null until set, so reading the overall status of a fresh element throws
	 * NullPointerException.
	 */
	private DataStoreStatus dataStoreStatus;

	public DataStoreStatus getDataStoreStatus() {
		return dataStoreStatus;
	}
	public void setDataStoreStatus(DataStoreStatus dataStoreStatus) {
		this.dataStoreStatus = dataStoreStatus;
	}
}
