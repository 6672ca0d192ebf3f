package com.ca.arcflash.webservice.edge.email;

/**
 * What alert mails of all products share: the product a mail is about.
 */
public class CommonEmailInformation {
	public enum PRODUCT_TYPE {
		ARCFlash(1), CIFS(2), OFFICE365(3), ASSURED_RECOVERY(4);

		private final int value;

		PRODUCT_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
