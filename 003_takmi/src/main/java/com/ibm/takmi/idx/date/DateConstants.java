/*
 * Shared constants for date categories: -1 marks a date that is not set, and six strings name the
 * category type for each date granularity.
 */
package com.ibm.takmi.idx.date;

public class DateConstants{
	
	public static final int DATE_NOT_SET = -1;

	public static final String TYPE_YYYYMMDD 
			= "date_category_yyyymmdd";
	public static final String TYPE_YYYYMM 
			= "date_category_yyyymm";
	public static final String TYPE_YYYYWW 
			= "date_category_yyyyww";
	public static final String TYPE_YYYY 
			= "date_category_yyyy";			
	public static final String TYPE_DAYOFWEEK 
			= "date_category_day_of_week";
	public static final String TYPE_DAYOFMONTH 
			= "date_category_day_of_month";

}
