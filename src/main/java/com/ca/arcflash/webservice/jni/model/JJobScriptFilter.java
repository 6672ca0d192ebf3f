/*
 * Holds exclusion settings as plain fields: a name count, a list of names, and four long values.
 * Each getter and setter only reads or writes its field, with no checks. Nothing here keeps
 * nNameItems equal to the list's size. The list getter returns the stored list itself, so callers
 * change it in place. setExcludeNameList stores the reference it is given, null included.
 */
package com.ca.arcflash.webservice.jni.model;

import java.util.ArrayList;
import java.util.List;

public class JJobScriptFilter {

	private int nNameItems;
	private List<String> excludeNameList = new ArrayList<String>();
	
	private long excludeLargerThan;
	private long excludeCreatedBefore;
	private long excludeModifiedBefore;
	private long excludeOption;
	
	
	public int getnNameItems() {
		return nNameItems;
	}
	public void setnNameItems(int nNameItems) {
		this.nNameItems = nNameItems;
	}
	public List<String> getExcludeNameList() {
		return excludeNameList;
	}
	public void setExcludeNameList(List<String> excludeNameList) {
		this.excludeNameList = excludeNameList;
	}
	public long getExcludeLargerThan() {
		return excludeLargerThan;
	}
	public void setExcludeLargerThan(long excludeLargerThan) {
		this.excludeLargerThan = excludeLargerThan;
	}
	public long getExcludeCreatedBefore() {
		return excludeCreatedBefore;
	}
	public void setExcludeCreatedBefore(long excludeCreatedBefore) {
		this.excludeCreatedBefore = excludeCreatedBefore;
	}
	public long getExcludeModifiedBefore() {
		return excludeModifiedBefore;
	}
	public void setExcludeModifiedBefore(long excludeModifiedBefore) {
		this.excludeModifiedBefore = excludeModifiedBefore;
	}
	public long getExcludeOption() {
		return excludeOption;
	}
	public void setExcludeOption(long excludeOption) {
		this.excludeOption = excludeOption;
	}

}
