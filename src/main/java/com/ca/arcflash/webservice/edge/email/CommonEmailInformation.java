package com.ca.arcflash.webservice.edge.email;

/**
 * What alert e-mails carry about where they come from.
 */
public class CommonEmailInformation {
	/**
	 * The product part an alert is about.
	 */
	public enum PRODUCT_TYPE {
		/**
		 * getValue hands out these numbers, not the ordinals, so reordering the constants keeps
		 * the numbers the same.
		 */
		ASSURED_RECOVERY(1), ARCFlash(2), CIFS(3), OFFICE365(4);

		private final int value;

		PRODUCT_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
