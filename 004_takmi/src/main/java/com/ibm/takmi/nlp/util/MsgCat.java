package com.ibm.takmi.nlp.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * メッセージカタログ。<br>
 * リソースバンドルを参照して各メッセージをフォーマットする。
 */
public class MsgCat {
	private static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials "
		+ "Program Number: 5724-V36 "
		+ "(c) Copyright Examplesoft Ltd. 2006, 2008. All Rights Reserved."
		+ "The source code for this program is not published or otherwise " 
		+ "divested of its trade secrets, irrespective of what has "
		+ "been deposited with the U.S. Copyright Office.";

	public static final String RESOURCE = "com.ibm.takmi.nlp.resource.Messages";
	/**
	 * The bundle loads when the class initializes, so a missing resource makes every use of this
	 * class fail.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle(RESOURCE);

	public static final String INITIALIZING_ANNOTATOR = "IUSN0030I";
	public static final String DUMP_CONFIG_PARAMETER = "IUSN0031I";

	/**
	 * このクラスはインスタンス化されません。
	 */
	private MsgCat() {
		super();
		// Throwing here also blocks instances created through reflection.
		throw new IllegalStateException("This class will never be instantiated");
	}


	/**
	 * throwable からメッセージを生成するメソッド。
	 * 
	 * @param	throwable	例外 
	 * @return	String message	フォーマットされた例外メッセージ。
	 */
	public static final String getMsg(Throwable throwable) {
		// Only throwable.toString() reaches the message, so the stack trace is not included.
		String format = BUNDLE.getString("EXCEPTION_CAUGHT");
		return MessageFormat.format(format, throwable.toString());
	}

	/**
	 * 入力したThrowableとDocument IDからメッセージを生成するメソッド。
	 * 
	 * @param	throwable	例外
	 * @param	docID	DocID
	 * @return	String message	フォーマットされた例外メッセージ。
	 */
	public static final String getMsg(Throwable throwable,
			String docID) {
		String format = BUNDLE.getString("EXCEPTION_CAUGHT_WITH_DOCID");
		// The document id is argument {0} and the exception text is {1}, and the pattern must use
		// them in that order.
		return MessageFormat.format(format, docID, throwable.toString());
	}

	

	/**
	 * module,function からメッセージを生成する。
	 * @param	module	モジュール名
	 * @param	function	関数名
	 * @return	メッセージ
	 */
	public static final String traceEntry(String module, String function) {
		String format = BUNDLE.getString("IUSN0050I");
		return MessageFormat.format(format, module, function);
	}

	/**
	 * module,function からメッセージを生成する。
	 * @param	module	モジュール名
	 * @param	function	関数名
	 * @return	メッセージ
	 */
	public static final String traceExit(String module, String function) {
		String format = BUNDLE.getString("IUSN0051I");
		return MessageFormat.format(format, module, function);
	}

	/**
	 * module,function,message,data からメッセージを生成する。
	 * @param	module	モジュール名
	 * @param	function	関数名
	 * @param	message	メッセージ
	 * @param	data	出力対象のデータ
	 * @return	メッセージ
	 */
	public static final String traceData(String module, String function,
			String message, String data) {
		String format = BUNDLE.getString("IUSN0052I");
		return MessageFormat.format(format, module, function, message, data);
	}


	/**
	 * キーに対応するメッセージを取得する。
	 * @param	name	メッセージのキー
	 * @return	メッセージ
	 */
	public static final String getMsg(String name) {
		// The pattern is returned raw, without MessageFormat, so quotes and {n} placeholders are
		// left as they are. An unknown key throws MissingResourceException here and in every
		// overload.
		return BUNDLE.getString(name);
	}

	/**
	 * キーと引数からメッセージを生成する。
	 * @param	key	メッセージのキー
	 * @param	params	引数の配列
	 * @return	メッセージ
	 */
	public static final String getMsg(String key, Object[] params) {
		String format = BUNDLE.getString(key);
		// MessageFormat treats single quotes in the pattern as escapes, so literal apostrophes
		// must be doubled in the bundle. Placeholders with no matching argument are left in the
		// text.
		return MessageFormat.format(format, params);
	}

	/**
	 * キーと引数からメッセージを生成する。
	 * @param	key	メッセージのキー
	 * @param	param	引数
	 * @return	メッセージ
	 */
	public static final String getMsg(String key, Object param) {
		// A caller that passes an Object[] statically selects the array overload instead. Only a
		// value typed as Object is wrapped as a single argument.
		return getMsg(key, new Object[] { param });
	}

	/**
	 * キーと引数からメッセージを生成する。
	 * @param	key	メッセージのキー
	 * @param	param1	引数1
	 * @param	param2	引数2
	 * @return	メッセージ
	 */
	public static final String getMsg(String key, Object param1,
			Object param2) {
		return getMsg(key, new Object[] { param1, param2 });
	}

	/**
	 * キーと引数からメッセージを生成する。
	 * @param	key	メッセージのキー
	 * @param	param1	引数1
	 * @param	param2	引数2
	 * @param	param3	引数3
	 * @return	メッセージ
	 */
	public static final String getMsg(String key, Object param1,
			Object param2, Object param3) {
		return getMsg(key, new Object[] { param1, param2, param3 });
	}

	/**
	 * キーと引数からメッセージを生成する。
	 * @param	key	メッセージのキー
	 * @param	param1	引数1
	 * @param	param2	引数2
	 * @param	param3	引数3
	 * @param	param4	引数4
	 * @return	メッセージ
	 */
	public static final String getMsg(String key, Object param1,
			Object param2, Object param3, Object param4) {
		return getMsg(key, new Object[] { param1, param2, param3, param4 });
	}

	/**
	 * キーと引数からメッセージを生成する。
	 * @param	key	メッセージのキー
	 * @param	param1	引数1のint値
	 * @param	param2	引数2のint値
	 * @param	param3	引数3
	 * @return	メッセージ
	 */
	public static final String getMsg(String key, int param1,
			int param2, Object param3) {
		// The ints are boxed so MessageFormat can apply number formatting to {0} and {1}.
		return getMsg(key, new Object[] { new Integer(param1),
				new Integer(param2), param3 });
	}
	
}
