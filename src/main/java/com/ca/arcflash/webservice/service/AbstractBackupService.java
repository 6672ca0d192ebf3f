package com.ca.arcflash.webservice.service;

/**
 * What the backup services share.
 */
public abstract class AbstractBackupService extends BaseService {
	/**
	 * The account that connects to a backup destination.
	 */
	public static class CONN_INFO {
		private String domain;
		private String userName;
		private String pwd;

		public String getDomain() {
			return domain;
		}
		public void setDomain(String domain) {
			this.domain = domain;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPwd() {
			return pwd;
		}
		public void setPwd(String pwd) {
			this.pwd = pwd;
		}
	}
}
