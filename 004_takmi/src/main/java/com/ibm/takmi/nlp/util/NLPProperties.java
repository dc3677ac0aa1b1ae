package com.ibm.takmi.nlp.util;

/**
 * NLP処理の設定値。<br>
 * 値はJavaのシステムプロパティ（-Dpattern.matching.max.compile.size=1000 など）から取得する。
 */
public class NLPProperties {

	/**
	 * このクラスはインスタンス化されません。
	 */
	private NLPProperties() {
		super();
	}

	/**
	 * キーに対応する値を取得する。
	 * @param	key	プロパティのキー
	 * @return	値。設定されていない場合は null
	 */
	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * キーに対応する値を取得する。
	 * @param	key	プロパティのキー
	 * @param	def	設定されていない場合の値
	 * @return	値。設定されていない場合は def
	 */
	public static String getProperty(String key, String def) {
		// Only Java system properties are read, at each call, so a value set with
		// System.setProperty at run time is seen by the next call.
		return System.getProperty(key, def);
	}
}
