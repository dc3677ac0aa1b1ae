/*
 * Static helpers that build and take apart strings: joining collections, iterators and arrays with
 * a delimiter, cutting at the last separator, tokenizing, replacing substrings and repeating. Each
 * helper first deals with null and empty input, mostly by returning null, an empty result or its
 * argument unchanged, and only then does the real work. No helper keeps state between calls.
 */
package com.ibm.takmi.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class StringUtils {
    /**
     * The default delimiter for split when none or an empty one is given.
     */
    private static final String WHITE_SPACE = " ";
    /**
     * コンストラクタ
     * @see java.lang.Object#Object()
     */
    public StringUtils() {
        super();
    }

    /**
     * 指定された文字列コレクションを特定の文字列で挟んで列挙する。
     * 
     * @param stringColl
     *            文字列コレクション。
     * @param delimiter
     *            区切り文字列。
     * @return 連結文字列。
     */
    public static String concatenate(Collection stringColl, String delimiter) {
        // A null collection gives null and an empty one gives "", so callers can tell the two
        // apart. Every element must be non-null, since each is converted with toString.
        if (stringColl == null)
            return null;

        if (stringColl.size() < 1)
            return "";

        if (stringColl.size() == 1) {
            return stringColl.iterator().next().toString();
        }

        StringBuffer buffer = new StringBuffer();
        // The delimiter is written only while another element follows, so ["a","b","c"] with ","
        // gives "a,b,c" with no delimiter at the end.
        for (Iterator iter = stringColl.iterator(); iter.hasNext();) {
            buffer.append(iter.next().toString());
            if (iter.hasNext()) {
                buffer.append(delimiter);
            }
        }

        return new String(buffer);
    }

    /**
     * 指定された文字列コレクションを特定の文字列で挟んで列挙する。
     * 
     * @param stringIter
     *            文字列コレクションのイテレータ。
     * @param delimiter
     *            区切り文字列。
     * @return 連結文字列。
     */
    public static String concatenate(Iterator stringIter, String delimiter) {
        if (stringIter == null)
            return null;

        if (!stringIter.hasNext())
            return "";

        StringBuffer buffer = new StringBuffer();
        while (stringIter.hasNext()) {
            // The delimiter goes in only once the buffer holds text, so elements with empty text
            // at the start leave no delimiter: "", "b" with "," gives "b", while "a", "", "b"
            // gives "a,,b".
            if (buffer.length() > 0) {
                buffer.append(delimiter);
            }
            buffer.append(stringIter.next().toString());
        }

        return new String(buffer);
    }

    /**
     * 指定された文字列の配列を特定の文字列で挟んで列挙する。 配列の要素にnull値が含まれる場合は列挙対象に含めない。
     * 
     * @param strings
     *            文字列の配列。
     * @param delimiter
     *            区切り文字列。
     * @return 連結文字列。
     */
    public static String concatenate(String[] strings, String delimiter) {
        if (strings == null)
            return null;

        if (strings.length < 1)
            return "";

        // A single element is returned as it is, even when it is null, so null skipping applies
        // only to arrays of two or more elements.
        if (strings.length == 1)
            return strings[0];

        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                // The delimiter goes only between non-null elements: {"a","b",null} with "," gives
                // "a,b".
                if (!first) {
                    buffer.append(delimiter);
                }
                buffer.append(strings[i]);
                first = false;
            }
        }

        return new String(buffer);
    }

    /**
     * 指定された配列を指定の区切り文字で挟んで変換する。
     * 
     * @param numbers
     *            数値の配列。
     * @param delimiter
     *            区切り文字列。
     * @return 連結文字列。
     */
    public static String concatenate(int[] numbers, String delimiter) {
        if (numbers == null)
            return null;

        if (numbers.length < 1)
            return "";

        if (numbers.length == 1)
            return Integer.toString(numbers[0]);

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < numbers.length; i++) {
            // The delimiter follows every number except the last: {1,2,3} with "-" gives "1-2-3".
            buffer.append(numbers[i]);
            if (i != numbers.length - 1) {
                buffer.append(delimiter);
            }
        }

        return new String(buffer);
    }

    /**
     * 指定されたObjectの配列を特定の文字列で挟んで列挙する。 配列の要素にnull値が含まれる場合は列挙対象に含めない。
     * 
     * @param objects
     *            オブジェクトの配列。
     * @param delimiter
     *            区切り文字列。
     * @return 連結文字列。
     */
    public static String concatenate(Object[] objects, String delimiter) {
        if (objects == null)
            return null;

        if (objects.length < 1)
            return "";

        if (objects.length == 1) {
            // A single null element is skipped and gives an empty string.
            return objects[0] == null ? "" : objects[0].toString();
        }

        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < objects.length; i++) {
            // Nulls are skipped together with their delimiter, so {null,"x",null,"y"} with ","
            // gives "x,y".
            if (objects[i] != null) {
                if (!first) {
                    buffer.append(delimiter);
                }
                buffer.append(objects[i].toString());
                first = false;
            }
        }

        return new String(buffer);
    }
    
    
    /**
     * 指定された文字列で、指定された区切り文字により最後に区切られた部分までの
     * 文字列を取得します。<br>
     * <br>
     * [例1]<br>
     * 文字列が<code>"abc.ABC.123"</code>で、<br>
     * 区切り文字が<code>"."</code>の場合は<br>
     * 結果は<code>"abc.ABC"</code>となります。<br>
     * <br>
     * [例2]<br>
     * 文字列が<code>"abc"</code>で、<br>
     * 区切り文字が<code>"."</code>の場合は<br>
     * 結果は<code>"abc"</code>となります。<br>
     * <br>
     * <br>
     * 
     * @param str
     *            文字列（該当文字列がnullまたは空の場合は、該当文字列がそのまま返す。）
     * @param sepStr
     *            区切り文字（nullまたは空の場合で、該当文字列がそのまま返す。）
     * @return 最後に区切られた文字までの文字列
     */
    public static String substringBeforeLast(String str, String sepStr) {
        // 該当文字列が無ければそのまま返す。
        if (str == null || str.equals("")) {
            return str;
        }
        // 区切り文字が無ければ該当文字列をそのまま返す。
        if (sepStr == null || sepStr.equals("")) {
            return str;
        }
        // The last occurrence of the whole separator is used, not of any single character in it:
        // "a::b::c" with "::" gives "a::b". A separator that never occurs returns str unchanged.
        int ind = str.lastIndexOf(sepStr);
        if (ind == -1) {
            return str;
        }
        return str.substring(0, ind);
    }
    
    /**
     * 指定された文字列を空白文字で区切る。
     * 
     * @param line 文字列
     * @return 区切り文字列の配列
     */
    public static String[] split(String line) {
        return split(line,WHITE_SPACE);
    }
    /**
     * 指定された文字列を特定の文字列で区切る。
     * 
     * @param line 文字列
     * @param delimiter 区切り文字
     * @return 区切り文字列の配列
     */
    public static String[] split(String line,String delimiter) {
        if(line == null){
            return null;
        }else if(line.length() == 0){
            return new String[0];
        }
        
        // A null or empty delimiter falls back to a single space.
        if (delimiter == null || "".equals(delimiter)) {
            delimiter = WHITE_SPACE;
        }
        
        // StringTokenizer treats each character of delimiter as its own delimiter and drops empty
        // tokens, so "a,,b;c" with ",;" gives ["a","b","c"], and a line made only of delimiters
        // gives an empty array.
        StringTokenizer tokens = new StringTokenizer(line, delimiter);
        LinkedList list = new LinkedList();
        while (tokens.hasMoreTokens()) {
            list.add(tokens.nextToken());
        }
        
        // The list is copied into a String[] one element at a time because toArray() without an
        // argument returns Object[].
        Object[] array = list.toArray();
        String[] results = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            results[i] = (String) array[i];
        }
        return results;
    }
    
    /**
     * 文字列中の指定文字列をすべて置換文字列に置き換える。
     * いずれかの引数がnullまたは空の場合は、文字列をそのまま返す。
     * 
     * @param str 文字列
     * @param srcStr 置換対象文字列
     * @param rplStr 置換文字列
     * @return 置換後の文字列
     */
    public static String replace(String str, String srcStr, String rplStr) {
        
        if(str == null){
            return str;
        }else if("".equals(str)){
            return str;
        }
        
        if(srcStr == null){
            return str;
        }else if("".equals(srcStr)){
            return str;
        }
        
        // An empty replacement also returns str unchanged, so occurrences cannot be removed by
        // replacing them with "".
        if(rplStr == null){
            return str;
        }else if("".equals(rplStr)){
            return str;
        }
        
        String temp = "";
        int fromIndex = 0;
        int toIndex = 0;
        // Each search starts just past the previous match, so matches do not overlap: "aXbXc" with
        // "X" and "-" gives "a-b-c", and "aaa" with "aa" and "b" gives "ba".
        while((toIndex = str.indexOf(srcStr,fromIndex)) >= 0){
            temp = temp + str.substring(fromIndex,toIndex) + rplStr;
            fromIndex = toIndex + srcStr.length();
        }
        // The text after the last match is appended once the search finds nothing more.
        temp = temp + str.substring(fromIndex,str.length());
        return temp;
    }
    
    /**
     * 指定回数分、指定された文字列を連結させる
     * 
     * @param str 連結させる対象となる文字列
     * @param repeat 連結させる回数 (正数を指定する事)
     */
    public static String repeat(String str, int repeat) {
        
        // null or "" is returned as it is, whatever the count.
        if(str == null || str.length() < 1){
         return str;   
        }
        
        // repeat sets the buffer size, so it must not be negative; zero gives "", and "ab" with 3
        // gives "ababab".
        StringBuffer sb = new StringBuffer(str.length() * repeat);
        for (int i = 0; i < repeat; i++) {
            sb.append(str);
        }
      
        return new String(sb);
    }
}
