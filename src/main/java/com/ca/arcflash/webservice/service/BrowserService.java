package com.ca.arcflash.webservice.service;

/**
 * Browses destinations through the native engine.
 */
public class BrowserService extends BaseService {
	/**
	 * One shared instance; callers reach it only through getInstance.
	 */
	private static final BrowserService instance = new BrowserService();

	public static BrowserService getInstance() {
		return instance;
	}
}
