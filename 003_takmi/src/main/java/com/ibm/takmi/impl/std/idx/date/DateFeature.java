/*
 * Holds one document's date as several integer keys at different granularities: year, year and
 * month, year and week, full date, day of month and day of week. A value of -1 in any field means
 * that part is unknown. Instances come from a parsed date, from separate parts, or as a fully
 * unknown date.
 */
package com.ibm.takmi.impl.std.idx.date;

import com.ibm.takmi.idx.date.TAKMIDate;
import com.ibm.takmi.impl.std.idx.IndexerFeature;

public class DateFeature implements IndexerFeature {
	/**
	 * Each combined key packs its parts into one decimal integer, for example 2004 and 3 become
	 * 200403, so keys of the same kind sort in date order.
	 */
	private int yyyy;
	private int yyyymm;
	private int yyyyww;
	private int yyyymmdd;
	private int dayOfMonth;
	private int dayOfWeek;
	
	public DateFeature(TAKMIDate date) {
		this.yyyy = date.getYyyy();
		this.yyyymm = date.getYyyymm();
		this.yyyyww = date.getYyyyww();
		this.yyyymmdd = date.getYyyymmdd();
		this.dayOfMonth = date.getDayOfMonth();
		this.dayOfWeek = date.getDayOfWeek();
	}
	
	/**
	 * Stands for a document with no usable date, with every field set to -1.
	 */
	public DateFeature() {
		this.yyyy = -1;
		this.yyyymm = -1;
		this.yyyyww = -1;
		this.yyyymmdd = -1;
		this.dayOfMonth = -1;
		this.dayOfWeek = -1;
	}

	/**
	 * A combined key is -1 whenever the year or any of its own parts is -1. For example (2004, 3,
	 * 12, 5, d) gives yyyymm 200403, yyyyww 200412 and yyyymmdd 20040305, while (-1, 3, 12, 5, d)
	 * gives -1 for all three keys. dayOfMonth and dayOfWeek are copied as given, even when the
	 * year is unknown.
	 */
	public DateFeature(
		int yyyy, int mm, int ww, int dd, int d) {
			this.yyyy = yyyy;
			if (yyyy == -1 || mm == -1) {
				this.yyyymm = -1;
			} else {
				this.yyyymm = yyyy * 100 + mm;
			}
			if (yyyy == -1 || ww == -1) {
				this.yyyyww = -1;
			} else {
				this.yyyyww = yyyy * 100 + ww;
			}
			if (yyyy == -1 || mm == -1 || dd == -1) {
				this.yyyymmdd = -1;
			} else {
				this.yyyymmdd = yyyy * 10000 + mm * 100 + dd;
			}
			this.dayOfMonth = dd;
			this.dayOfWeek = d;
	}

	/**
	 * @return Returns the dayOfMonth.
	 */
	public int getDayOfMonth() {
		return dayOfMonth;
	}
	/**
	 * @return Returns the dayOfWeek.
	 */
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	/**
	 * @return Returns the yyyy.
	 */
	public int getYyyy() {
		return yyyy;
	}
	/**
	 * @return Returns the yyyymm.
	 */
	public int getYyyymm() {
		return yyyymm;
	}
	/**
	 * @return Returns the yyyymmdd.
	 */
	public int getYyyymmdd() {
		return yyyymmdd;
	}
	/**
	 * @return Returns the yyyyww.
	 */
	public int getYyyyww() {
		return yyyyww;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("yyyy=").append(yyyy)
			.append(", yyyymm=").append(yyyymm)
			.append(", yyyyww=").append(yyyyww)
			.append(", yyyymmdd=").append(yyyymmdd)
			.append(", dayOfMonth=").append(dayOfMonth)
			.append(", dayOfWeek=").append(dayOfWeek);
		return new String(buf);
	}

}
