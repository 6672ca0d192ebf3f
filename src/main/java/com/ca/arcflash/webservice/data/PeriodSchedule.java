package com.ca.arcflash.webservice.data;

/**
 * A daily, weekly or monthly schedule of a plan.
 */
public class PeriodSchedule {
}
