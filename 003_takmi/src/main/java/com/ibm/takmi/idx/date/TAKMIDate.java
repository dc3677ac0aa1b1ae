package com.ibm.takmi.idx.date;

import java.util.Date;

/**
 * TAKMIにおいて日付カテゴリを扱うための型。
 * 一つのオブジェクトは日付カテゴリの各階層を表現するための値を参照するメソッドを提供する。
 */
public interface TAKMIDate{

	/**
	 * 日付値をDateで返す。
	 * @return Date
	 */
	
	public Date getDate();
	/**
	 * 日付値をyyyyの4桁のintで返す。
	 * @return yyyy
	 */
	public int getYyyy();

	/**
	 * 日付値をyyyymmの6桁のintで返す。
	 * @return yyyymm
	 */
	public int getYyyymm();

	/**
	 * 日付値をyyyywwの6桁のintで返す。
	 * @return yyyyww
	 */
	public int getYyyyww();


	/**
	 * 日付値をyyyymmddの8桁のintで返す。
	 * @return yyyymmdd
	 */
	public int getYyyymmdd();

	/**
	 * 曜日値を数値で返す。
	 * @return 曜日値
	 */
	public int getDayOfWeek();

	/**
	 * 日付値を数値で返す。
	 * @return 日
	 */
	public int getDayOfMonth();


}
