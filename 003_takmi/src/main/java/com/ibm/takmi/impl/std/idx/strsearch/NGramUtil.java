/*
 * Sorts arrays of char sequences into ascending lexicographic order and converts two-char bi-grams
 * to and from a single int. It also has a small formatter and a self-test main. sortedPointers
 * drives a recursive three-way quicksort over index arrays instead of moving the char arrays, and
 * sort then copies the rows into a new array in that order. compare supplies the ordering and
 * returns a positive value when its first argument sorts earlier. main checks the bi-gram round
 * trip and times the sort on three generated data sets.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class NGramUtil {
	
	//
	// スタティック・メソッド (データのソート)
	//
	
	public static synchronized int[] sortedPointers(char[][] data){
		int[][] pointers = new int[2][data.length];
		for(int i = 0; i < data.length; i ++){
			pointers[0][i] = i;
			pointers[1][i] = i;
		}
		
		sort(pointers, data, 0, data.length, 0);

		return pointers[0];
	}
			
	/**
	 * Returns new arrays that hold copies of each row in sorted order, leaving the input rows as
	 * they are. Duplicate rows all appear, next to one another.
	 */
	public static synchronized char[][] sort(char[][] _data){
		// 戻り値
		char[][] data = new char[_data.length][];

		int[] pointers = sortedPointers(_data);
		for(int i = 0; i < _data.length; i ++){
			data[i] = new char[_data[pointers[i]].length];
			for(int j = 0; j < data[i].length; j ++)
				data[i][j] = _data[pointers[i]][j];
		}
				
		return data;
	}
	
	/**
	 * Three-way quicksort of the index range [from, to), with the entry at from as pivot. The
	 * parity of level picks the row to read (level & 1) and the row to write ((level + 1) & 1), so
	 * each recursion level swaps their roles without allocating.
	 */
	private static synchronized void sort(int[][] pointers, char[][] data, int from, int to, int level){
		// データ範囲が空の場合
		if(to == from)
			return;
		// データ範囲が一つの場合
		else if(to - from == 1){
			// A single entry is already in place. Copying it to the write row keeps both rows
			// equal at this position, which sortedPointers relies on when it returns row 0.
			pointers[(level + 1) & 1][from] = pointers[level & 1][from];
			return;
		}
		
		// データ範囲の先頭要素をピボットとする
		char[] pivot = data[pointers[level & 1][from]];
		
		// fromNum counts entries that sort before the pivot and fills them from the front. toNum
		// counts entries that sort after it and fills them from the back, so those land in reverse
		// scan order until their recursive call sorts them.
		int fromNum = 0, toNum = 0;
		
		// データをpivotより後ろにある部分と前にある部分に分離
		for(int i = from; i < to; i ++){
			// compare returns a positive value when its first argument sorts earlier, so this test
			// selects the entries smaller than the pivot.
			if(compare(data[pointers[level & 1][i]], pivot) > 0)
				pointers[(level + 1) & 1][from + fromNum++] = pointers[level & 1][i];
			
			if(compare(pivot, data[pointers[level & 1][i]]) > 0)
				pointers[(level + 1) & 1][to - 1 - toNum++] = pointers[level & 1][i];
		}
		
		// pivotと同じデータをfrom+fromNumからfrom+fromNum+pivotNumの間に集める
		int pivotNum = 0;
		// Equal entries, including the pivot itself, fill the gap between the two partitions, so
		// fromNum + pivotNum + toNum covers the whole range. They are then copied back into the
		// read row as well, so these positions are settled and match in both rows before level is
		// incremented.
		for(int i = from; i < to; i ++){
			if(Arrays.equals(data[pointers[level & 1][i]], pivot))
				pointers[(level + 1) & 1][from + fromNum + pivotNum++] = pointers[level & 1][i];
		}
		
		// pivotと同じデータをコピー
		for(int i = from + fromNum; i < from + fromNum + pivotNum; i ++)
			pointers[level & 1][i] = pointers[(level + 1) & 1][i];
		
		// 読み込み側と書き込み側のポインタ配列を入れ替える
		level ++;
		
		// 再帰的にデータをソートする
		if(fromNum > 0)
			sort(pointers, data, from, from + fromNum, level);
		// Both sub-ranges are now read from the row just written, because level was incremented.
		// The pivot block between them is never visited again.
		if(toNum > 0)
			sort(pointers, data, to - toNum, to, level);
	}
	
	/**
	 * 指定された2つのcharの配列を比較する
	 */
	public static int compare(char a[], char b[]){
		// Walks the shared prefix, and the first differing char decides, e.g. "ab" against "ac"
		// returns 1 at index 1.
		for (int index = 0; index < Math.min(a.length, b.length); index ++){
			if (a[index] < b[index])
				return 1;
			else if (a[index] > b[index])
				return -1;
		}

		// With an equal prefix the shorter array sorts first, e.g. compare("ab", "abc") returns 1.
		// Equal length and content return 0.
		if (a.length < b.length)
			return 1;
		else if (a.length > b.length)
			return -1;
		else
			return 0;
	}
	
	/**
	 * Puts the first char in the high 16 bits and the second char in the low 16. The parts do not
	 * overlap, so + acts like |. For example {0x0041, 0x0042} gives 0x00410042, and a first char
	 * of 0x8000 or more gives a negative int. biGram needs at least two elements.
	 */
	public static int charBiGramToInt(char[] biGram){
		return ((biGram[1] & 0xffff) << 0) + ((biGram[0] & 0xffff) << 16);
	}

	public static char[] intToCharBiGram(int n){
		char[] biGram = new char[2];
		
		// The 0xFFFF mask removes the sign bits that >> copies in for negative packed values. This
		// way intToCharBiGram(charBiGramToInt(b)) restores b for any pair of chars, which main
		// checks.
		int mask = (1 << 16) - 1;
		biGram[0] = (char)((n >> 16) & mask);
		biGram[1] = (char)((n >> 0) & mask);
		
		return biGram;
	}
	
	public static int hashCode(int n){
		// The multiplication wraps on int overflow, so large inputs give wrapped or negative
		// results.
		return 37 * n;
	}
	
	/**
	 * Writes the chars followed by their code points, e.g. "ab" becomes "ab(97,98)" and an empty
	 * array becomes "()".
	 */
	public static String stringValueOf(char[] n){
		// nullの場合は "null" を返す
		if(n == null)
			return "null";
		
		// "str(" というヘッダ文字列
		String toStringValue = new String(n) + "(";

		for(int i = 0; i < n.length; i ++){
			// 区切り文字
			if(i > 0)
				toStringValue += ",";
			
			// char -> int
			toStringValue += (int)n[i];
		}
		// ")" というフッタ文字列
		toStringValue += ")";
		
		return toStringValue;
	}
		
	/**
	 * First, a million random bi-grams must survive the int round trip, or the process exits with
	 * status 1. Then three data sets are each generated and sorted, with their creation and sort
	 * times printed in milliseconds. Up to the first 100 sorted rows of each are printed with
	 * their code points.
	 */
	public static void main(String[] args){
		//
		// bi-gramのchar値とintとの変換
		//
		for(int i = 0; i < 1000000; i ++){
			char[] ch1 = new char[2];
			// Math.random() is below 1, so the product stays below 65536 and the cast can produce
			// any char value from 0 to 65535.
			ch1[0] = (char)(Math.random() * (1 << 16));
			ch1[1] = (char)(Math.random() * (1 << 16));
			
			int n = charBiGramToInt(ch1);
			char[] ch2 = intToCharBiGram(n);
			
			if(ch1[0] != ch2[0] || ch1[1] != ch2[1]){
				System.err.println("ERROR: ORIGINAL_BI_GRAM=" + new String(ch1) + " CONVERTED_BI_GRAM=" + new String(ch2));
				System.exit(1);
			}
		}
		System.err.println("FINFISHED");
		
		//
		// ソート（テストケース1）
		//
		long stTime = System.currentTimeMillis();
		System.err.println("CREATE DATA.");
		char[][] data1 = createData1();
		long etTime = System.currentTimeMillis();
		long stTime2 = System.currentTimeMillis();
		System.err.println("SORT.");
		char[][] sortedData = sort(data1);
		long etTime2 = System.currentTimeMillis();
		System.err.println("DATA_CREATION_TIME: " + (etTime - stTime));
		System.err.println("SORT_TIME: " + (etTime2 - stTime2));
		
		for(int i = 0; i < Math.min(sortedData.length, 100); i ++){
			System.err.print(new String(sortedData[i]) + "\t");
			for(int j = 0; j < sortedData[i].length; j++){
				System.err.print((int)sortedData[i][j] + " ");
			}
			System.err.println();
		}

		//
		// ソート（テストケース2）
		//
		stTime = System.currentTimeMillis();
		System.err.println("CREATE DATA.");
		data1 = createData2();
		etTime = System.currentTimeMillis();
		stTime2 = System.currentTimeMillis();
		System.err.println("SORT.");
		sortedData = sort(data1);
		etTime2 = System.currentTimeMillis();
		System.err.println("DATA_CREATION_TIME: " + (etTime - stTime));
		System.err.println("SORT_TIME: " + (etTime2 - stTime2));
		
		for(int i = 0; i < Math.min(sortedData.length, 100); i ++){
			System.err.print(new String(sortedData[i]) + "\t");
			for(int j = 0; j < sortedData[i].length; j++){
				System.err.print((int)sortedData[i][j] + " ");
			}
			System.err.println();
		}

		//
		// ソート（テストケース3）
		//
		stTime = System.currentTimeMillis();
		System.err.println("CREATE DATA.");
		data1 = createData3();
		etTime = System.currentTimeMillis();
		stTime2 = System.currentTimeMillis();
		System.err.println("SORT.");
		sortedData = sort(data1);
		etTime2 = System.currentTimeMillis();
		System.err.println("DATA_CREATION_TIME: " + (etTime - stTime));
		System.err.println("SORT_TIME: " + (etTime2 - stTime2));
		
		for(int i = 0; i < Math.min(sortedData.length, 100); i ++){
			System.err.print(new String(sortedData[i]) + "\t");
			for(int j = 0; j < sortedData[i].length; j++){
				System.err.print((int)sortedData[i][j] + " ");
			}
			System.err.println();
		}
	}
	
	// テストケース1: 日本語テキスト
	private static char[][] createData1(){
		// Collects every substring of length 1, 2 and 3. A source of length L yields L + (L-1) +
		// (L-2) entries, because the last positions have no room for longer n-grams.
		LinkedList list = new LinkedList();

		String src = "10:00 に出社は遅い方ですか？遅くない方ですか？";
		
		for(int i = 0; i < src.length(); i ++){
			// uni-gram
			list.add(src.substring(i, i+1));
			
			// bi-gram
			if(i+1 < src.length())
				list.add(src.substring(i, i+2));
			// tri-gram
			if(i+2 < src.length())
				list.add(src.substring(i, i+3));
		}
		
			// Each collected string becomes its own char array, in list order.
			char[][] data = new char[list.size()][];
			
		Iterator i = list.listIterator();
		int num = 0;
		while(i.hasNext()){
			String value = (String)i.next();
			
			data[num] = new char[value.length()];
			
			for(int j = 0; j < value.length(); j ++)
				data[num][j] = value.charAt(j);
			num ++;
		}
			
		return data;
	}
		
	// テストケース2: Unicode乱数
	private static char[][] createData2(){
		StringBuffer buffer = new StringBuffer();
		// 100,000 random chars give 100,000 + 99,999 + 99,998 = 299,997 n-grams.
		for(int i = 0; i < 100000; i ++){
			buffer.append((char)(Math.random() * (1 << 16)));
		}
		String src = buffer.toString();
		
		LinkedList list = new LinkedList();

		for(int i = 0; i < src.length(); i ++){
			// uni-gram
			list.add(src.substring(i, i+1));
			
			// bi-gram
			if(i+1 < src.length())
				list.add(src.substring(i, i+2));
			// tri-gram
			if(i+2 < src.length())
				list.add(src.substring(i, i+3));
		}
		
		char[][] data = new char[list.size()][];
		
		Iterator i = list.listIterator();
		int num = 0;
		while(i.hasNext()){
			String value = (String)i.next();
			
			data[num] = new char[value.length()];
			
			for(int j = 0; j < value.length(); j ++)
				data[num][j] = value.charAt(j);
			num ++;
		}
		
		list = null;
		i = null;
		
		return data;
	}
		
	// テストケース3: Unicode乱数のbi-gram (100万件ランダム)
	private static char[][] createData3(){
		// A million random two-char rows, the same shape as the bi-grams charBiGramToInt packs.
		// Duplicates may occur, and sort keeps them all.
		char[][] data = new char[1000000][2];
		
		for(int i = 0; i < data.length; i ++){
			data[i][0] = (char)(Math.random() * (1 << 16));
			data[i][1] = (char)(Math.random() * (1 << 16));
		}
		
		return data;
	}
}
