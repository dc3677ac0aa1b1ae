package com.ibm.takmi.idx.date;

/**
 * 与えられたDate文字列をTAKMIDateオブジェクトに変換するインターフェース。
 *
 */
public interface DateStringParser{
	
	/**
	 * 与えられたDateStringをパースし、TAKMIDateオブジェクトを返す。
	 */
	public TAKMIDate parse(String dateString);		
}
