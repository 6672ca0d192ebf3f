package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.data.backup.RetryPolicy;

/**
 * Catalog jobs of recovery points.
 */
public class CatalogService extends BaseService {
	private static final CatalogService instance = new CatalogService();

	public static CatalogService getInstance() {
		return instance;
	}

	/**
	 * A catalog job is not run again when it failed or was missed.
	 */
	public RetryPolicy defaultRetryPolicy() {
		// Both retry switches are turned off; every other setting keeps the default of a new
		// RetryPolicy.
		RetryPolicy policy = new RetryPolicy();
		policy.setFailedEnabled(false);
		policy.setMissedEnabled(false);
		return policy;
	}
}
