package com.ca.arcflash.webservice.scheduler;

/**
 * Period backups of an advanced schedule that fall at the same time: flag holds the periods
 * (1 daily, 2 weekly, 4 monthly, 16 annually) the time conflicts for, current the ones that run.
 */
public class ConfilctData {
	/**
	 * The period values combine by OR: a daily and weekly conflict gives 3.
	 */
	private int flag;
	private int current;

	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public int getCurrent() {
		return current;
	}
	public void setCurrent(int current) {
		this.current = current;
	}
}
