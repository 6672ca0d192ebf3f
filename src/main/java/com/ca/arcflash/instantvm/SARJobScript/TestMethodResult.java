package com.ca.arcflash.instantvm.SARJobScript;

/**
 * The result of one test method ("IVM" / "IVHD").
 */
public class TestMethodResult {
	/**
	 * Held as text, while TestMethod holds its test method as a number.
	 */
	private String methodName;

	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
