package com.ibm.takmi.impl.common.idx.date;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.date.TAKMIDate;

import java.util.Date;

/**
 * An implementation of <tt>TAKMIDate</tt> object, which will be used to
 * realize an date value in an unified way.
 * 
 */
public class TAKMIDateImpl implements TAKMIDate {
	/**
	 * A <tt>Date</tt> object, which represents the date.
	 */
	private Date date;

	/**
	 * An <tt>int</tt> value, which represents the year format is YYYY.
	 */
	private int yyyy;

	/**
	 * An <tt>int</tt> value, which represents the year and month.
	 */
	private int yyyymm;

	/**
	 * An <tt>int</tt> value, which represents the year and week in the year
	 * in YYYYWW format.
	 */
	private int yyyyww;

	/**
	 * An <tt>int</tt> value, which represents the year, month and date of the
	 * month in YYYYMMDD format.
	 */
	private int yyyymmdd;

	/**
	 * An <tt>int</tt> value, which represents the date of the month.
	 */
	private int dayOfMonth;

	/**
	 * An <tt>int</tt> value, which represents the date of the week.
	 */
	private int dayOfWeek;

	/**
	 * Creates a <tt>TAKMIDateImpl</tt> object.
	 */
	public TAKMIDateImpl(Date date) throws InternalMilneException {
		// -1 marks values not yet set; setValues overwrites them from the parsed date.
		yyyy = -1;
		yyyymm = -1;
		yyyyww = -1;
		yyyymmdd = -1;
		dayOfMonth = -1;
		dayOfWeek = -1;

		setDate(date);
	}

	/**
	 * Sets the given values to this object.
	 */
	public void setValues(int yyyy, int mm, int yyyyww, int dd, int dayOfWeek) {
		this.yyyy = yyyy;
		if (yyyy == -1 || mm == -1)
			this.yyyymm = -1;
		else
			this.yyyymm = yyyy * 100 + mm;
		this.yyyyww = yyyyww;
		if (yyyy == -1 || mm == -1 || dd == -1)
			this.yyyymmdd = -1;
		else
			this.yyyymmdd = yyyy * 10000 + mm * 100 + dd;
		this.dayOfMonth = dd;
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * Returns the date.
	 * 
	 * @return A <tt>Date</tt> object.
	 */
	public Date getDate() {
		return (date);
	}

	/**
	 * Returns the day of the month.
	 * 
	 * @return An <tt>int</tt> value, which indicate the day of the month.
	 */
	public int getDayOfMonth() {
		return (dayOfMonth);
	}

	/**
	 * Returns the day of the week.
	 * 
	 * @return An <tt>int</tt> value, which indicate day of week..
	 */
	public int getDayOfWeek() {
		return (dayOfWeek);
	}

	/**
	 * Returns the year.
	 * 
	 * @return An <tt>int</tt> value, which represents the year, in YYYY
	 *         format.
	 */
	public int getYyyy() {
		return (yyyy);
	}

	/**
	 * Returns the year and month.
	 * 
	 * @return An <tt>int</tt> value, which represents the year and month
	 *         in YYYYMM format.
	 */
	public int getYyyymm() {
		return (yyyymm);
	}

	/**
	 * Returns the year, month and day of the month.
	 * 
	 * @return An <tt>int</tt> value, which represents the year, month and
	 *         day of the month in YYYYMMDD format.
	 */
	public int getYyyymmdd() {
		return (yyyymmdd);
	}

	/**
	 * Returns the year and week of the year.
	 * 
	 * @return An <tt>int</tt> value, which represents the year and week of
	 *         the year in YYYYWW format.
	 */
	public int getYyyyww() {
		return (yyyyww);
	}

	/**
	 * Sets the date.
	 * 
	 * @param newDate
	 *            A <tt>Date</tt> object, which represents the new date.
	 */
	public void setDate(Date newDate) throws InternalMilneException {
		// Date is never null after construction; this method throws rather than accept null.
		if (newDate == null) {
			throw (new InternalMilneException("Null date."));
		}
		date = newDate;
	}

	/**
	 * Sets the date of the month.
	 * 
	 * @param newDateOfMonth
	 *            An <tt>int</tt> value, which represents the new date of the
	 *            month.
	 */
	public void setDayOfMonth(int newDateOfMonth) {
		dayOfMonth = newDateOfMonth;
	}

	/**
	 * Sets the date of the week.
	 * 
	 * @param newDateOfWeek
	 *            An <tt>int</tt> value, which represents the new date of the
	 *            week.
	 */
	public void setDayOfWeek(int newDateOfWeek) {
		dayOfWeek = newDateOfWeek;
	}

	/**
	 * Sets the year.
	 * 
	 * @param newyear
	 *            The year, should be specified in YYYY format.
	 */
	public void setYyyy(int newyear) {
		// The individual setters do not update derived values, so yyyymm and yyyymmdd are left as
		// they were.
		yyyy = newyear;
	}

	/**
	 * Sets the year and month.
	 * 
	 * @param newyearmonth
	 *            The year and month, should be specified in YYYYMM format.
	 */
	public void setYyyymm(int newyearmonth) {
		yyyymm = newyearmonth;
	}

	/**
	 * Sets the year, month and date of the month.
	 * 
	 * @param newyearmonthday
	 *            The year, month and date of the month, should be specified
	 *            in YYYYMMDD format.
	 */
	public void setYyyymmdd(int newyearmonthday) {
		yyyymmdd = newyearmonthday;
	}

	/**
	 * Sets the year and week of the year.
	 * 
	 * @param newyearweek
	 *            The year and week of the year, should be specified in
	 *            YYYYWW format.
	 */
	public void setYyyyww(int newyearweek) {
		yyyyww = newyearweek;
	}

	/**
	 * Returns a <tt>String</tt> representation of this date.
	 * 
	 * @return A <tt>String</tt> object, which represents the date.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("date:" + ((date != null) ? date.toString() : "null"));
		str.append("\tyyyy:" + yyyy);
		str.append("\tyyyymm:" + yyyymm);
		str.append("\tyyyymmdd:" + yyyymmdd);
		str.append("\tyyyyww:" + yyyyww);
		str.append("\tdayOfMonth:" + dayOfMonth);
		str.append("\tdayOfWeek:" + dayOfWeek);
		return (new String(str));
	}
}
