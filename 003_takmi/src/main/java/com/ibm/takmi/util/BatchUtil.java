package com.ibm.takmi.util;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * <p> バッチ処理をする上でつかう共通要素</p>
 **/
public class BatchUtil{
	/**
	 * システムのランタイム(java.lang.Runtime)
	 **/
	private static final Runtime RUNTIME = Runtime.getRuntime();

	/**
	 * intの配列の先頭からの任意の個数の要素を一つの文字列に
	 * 連結した文字を返す。デバッグ用。
	 * @param array int array
	 * @param length 範囲(array.length 以下)
	 **/
	public static String intArrayToString(int[] array, int length){
		// length may exceed array.length, because the loop stops at whichever limit comes first.
		// Each element, including the last, is followed by a space.
		String s = "";
		for (int i = 0; i < array.length && i < length; i++){
			s += (array[i] + " ");
		}
		return s;
	}

	/**
	 * 文字列を右側に半角空白を足すことでformする。
	 * @param s 文字列
	 * @param size 整形化文字列。sの長さがsizeより小さい場合、sizeになるまで空白を足す
	 **/
	static public String form(String s, int size){
		// Strings already at size or longer are returned unchanged and are never truncated.
		while (s.length() < size){
			s += " ";
		}
		return s;
	}

	/**
	 * int値をフォームする
	 * @param i 整数値
	 * @param size フォーム
	 **/
	static public String form(int i, int size){
		return form(String.valueOf(i), size);
	}

	/**
	 * double値をフォームする
	 * @param d 実数値
	 * @param size フォーム
	 **/
	static public String form(double d, int size){
		return form(String.valueOf(d), size);
	}

	/**
	 * 入力を促すメッセージを出し、
	 * stdinから1行受け取る。
	 *
	 * @param stdin 入力ソース(BufferedReader)
	 * @param stderr メッセージの出力先(PrintStream)
	 * @param prompt プロンプトメッセージ
	 * @return stdinから入力された文字列
	 **/
	static public String prompt(BufferedReader stdin, PrintStream stderr, String prompt) throws Exception {
		stderr.print(prompt + ": ");
		// Returns null at end of input. Callers use null to stop their loops.
		return stdin.readLine();
	}

	/**
	 * このジョブが現在使用しているメモリ量を計算して返す(バイト)。
	 * @return このジョブが現在使用しているメモリ量(バイト)
	 **/
	static public long memoryUsage(){
		// This is heap in use by the whole JVM, not just this job. It changes with garbage
		// collection.
		return RUNTIME.totalMemory() - RUNTIME.freeMemory();
	}
}
