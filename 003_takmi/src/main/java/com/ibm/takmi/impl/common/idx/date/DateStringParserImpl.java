package com.ibm.takmi.impl.common.idx.date;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.date.DateStringParser;
import com.ibm.takmi.idx.date.TAKMIDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A <tt>DateStringParser</tt> object will convert an date <tt>String</tt>
 * object to an <tt>TAKMIDate</tt> object, given the <tt>SimpleDateFormat</tt>
 * object. It simply don't know which patterns are avaliable to be used, and
 * converted to Date objects.
 * 
 */
public class DateStringParserImpl implements DateStringParser {
	/**
	 * Keeps two Calendar objects as state, so one instance must not be shared across threads.
	 */
	private static final Logger logger = Logger.getLogger(DateStringParserImpl.class.getName());

	/**
	 * The constant value, which represents how many days a week.
	 */
	private static final int DAYS_PER_WEEK = 7;

	/**
	 * A <tt>GregorianCalendar</tt> object used for manipulating the
	 * <tt>Date</tt>.
	 */
	private Calendar calendar;

	/**
	 * The base <tt>DateFormat</tt> object, which will be used to convert the
	 * date <tt>String</tt> object to the <tt>Date</tt> object.
	 */
	private final DateFormat format;

	private Calendar tempCalendar;

	/**
	 * Creates a <tt>DateStringParser</tt>, to handle the <tt>Date</tt>
	 * including a <tt>String</tt> representation of the date.
	 * 
	 * @param dformat
	 *            A <tt>DateFormat</tt> object, that know how to convert the
	 *            <tt>String</tt> to the <tt>Date</tt> object.
	 * @exception InternalMilneException
	 *                An exception, when the specified <tt>DateFormat</tt>
	 *                object is <tt>null</tt>.
	 */
	public DateStringParserImpl(DateFormat dformat) throws InternalMilneException {
		calendar = new GregorianCalendar();
		tempCalendar = new GregorianCalendar();
		if (dformat == null) {
			logger.log(Level.SEVERE, "IUSS0082E Null DateFormat.");
			throw new InternalMilneException("Null DateFormat.");
		}
		format = dformat;
	}

	/**
	 * Parses a date string, and tries to split the date to many <tt>int</tt>
	 * representations including YYYYMMDD, YYYYWW, YYYY, YYYYMM, Day of Month
	 * and Day of Week.
	 * 
	 * @param str
	 *            A string representation of the date.
	 * @return A <tt>TAKMIDate</tt> object, which include the specified date
	 *         string. <tt>null</tt> will be returned, if the specified date
	 *         string is <tt>null</tt>, or failed to perse the date string
	 *         due to the date format error.
	 */
	public TAKMIDate parse(String str) {
		if (str == null)
			return null;

		TAKMIDateImpl takmiDate = null;
		try {
			Date date = format.parse(str);
			takmiDate = new TAKMIDateImpl(date);
			calendar.setTime(date);

			int year = calendar.get(Calendar.YEAR);
			int month = convertMonth(calendar.get(Calendar.MONTH));
			int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			int dayOfWeek = convertDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

			takmiDate.setValues(year, month, getYYYYWW(year, calendar), dayOfMonth,
					dayOfWeek);
		} catch (Exception e) {
			logger.log(Level.FINE, "IUSS0083I Failed to parse the given date string["
					+ str + "]", e);
			return null;
		} catch (Throwable t) {
			logger.log(Level.SEVERE,
					"IUSS0084E Failed to parse the given date string[" + str
							+ "] with an severe error.", t);
		}

		return (takmiDate);
	}

	private int convertDayOfWeek(int day) {
		switch(day){
			case Calendar.SUNDAY:
				return 1;
			case Calendar.MONDAY:
				return 2;
			case Calendar.TUESDAY:
				return 3;
			case Calendar.WEDNESDAY:
				return 4;
			case Calendar.THURSDAY:
				return 5;
			case Calendar.FRIDAY:
				return 6;
			case Calendar.SATURDAY:
				return 7;
			default:
				return -1;
		}
	}
	private int convertMonth(int month) {
		switch(month){
			case Calendar.JANUARY:
				return 1;
			case Calendar.FEBRUARY:
				return 2;
			case Calendar.MARCH:
				return 3;
			case Calendar.APRIL:
				return 4;
			case Calendar.MAY:
				return 5;
			case Calendar.JUNE:
				return 6;
			case Calendar.JULY:
				return 7;
			case Calendar.AUGUST:
				return 8;
			case Calendar.SEPTEMBER:
				return 9;
			case Calendar.OCTOBER:
				return 10;
			case Calendar.NOVEMBER:
				return 11;
			case Calendar.DECEMBER:
				return 12;
			default:
				return -1;
		}
	}

	/**
	 * Returns year*100 + week, where week 1 starts on the first day of the year that falls on the
	 * calendar's first day of week. Example with Sunday first: January 1 1998 was a Thursday (5),
	 * so min = 1 + (7 - 5) + 1 = 4 and January 4 gives 199801.
	 */
	private int getYYYYWW(int year, Calendar date) {
		int min;
		int ret;

		int dateOfYear = date.get(Calendar.DAY_OF_YEAR);
		tempCalendar.set(year, Calendar.JANUARY, 1);
		int jan1 = convertDayOfWeek(tempCalendar.get(Calendar.DAY_OF_WEEK));

		// day of the year on which the first full week begins
		int minIndex = convertDayOfWeek(date.getFirstDayOfWeek());
		if (jan1 == minIndex) {
			min = 1;
		} else if (jan1 < minIndex) {
			// Example with Monday as the first day (2): a Sunday (1) January 1 gives min = 1 + (2
			// - 1) = 2.
			min = 1 + (minIndex - jan1);
		} else {
			min = 1 + (DAYS_PER_WEEK - jan1) + minIndex;
		}

		// A day before the first full week is given the week that December 31 of the previous year
		// gets, computed with the rules of that year.
		if (min <= dateOfYear) {
			int week = ((dateOfYear - min) / 7) + 1;
			ret = ((year * 100) + week);
		} else {
			// days before the first week belong to the last week of the previous year
			GregorianCalendar butsDec31Cal = new GregorianCalendar();
			// The new calendar uses the default first day of week, which may differ from the one
			// this date's calendar uses.
			butsDec31Cal.set(year - 1, Calendar.DECEMBER, 31);
			ret = getYYYYWW(year - 1, butsDec31Cal);

		}

		return (ret);
	}

	/**
	 * Tests the functionality of this object.
	 * 
	 * @param args
	 *            A set of arguments given from the command line.
	 * @exception Exception
	 *                An exception occured while tesing.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		DateStringParserImpl parser = new DateStringParserImpl(format);
		// Sunday 4 January 1998 is the first day of week 1 when weeks start on Sunday.
		String input = "19980104";
		System.out.println("input=" + input);
		TAKMIDate date = parser.parse(input);
		System.out.println("output=" + date.getYyyymmdd() + "\t" + date.getYyyyww());
		System.out.println("TAKMIDate=[" + date + "]");
	}
}
