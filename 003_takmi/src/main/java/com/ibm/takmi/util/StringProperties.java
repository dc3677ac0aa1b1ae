/*
 * Holds string key/value pairs in a HashMap that is filled by setProperty or by load, which parses
 * key=value lines from a stream or a file. Every method that reads or writes the map locks the map
 * itself, so a whole load holds the lock against getProperty, setProperty and keys on other
 * threads. Keys are compared exactly, and a later line or call for the same key replaces the
 * earlier value.
 */
package com.ibm.takmi.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>(キー,値)形式のパラメータ収集クラス。
 * 
 *        <p>
 *        保持されるパラメータの内容は文字列。
 *        キーは、全角・半角の区別を行う。
 *        値は、Stringとしてそのまま返す。
 */
public final class StringProperties {
    /** デフォルトのファイル読み込み文字コード */
    public final static String DEFAULT_LOAD_ENCODING = "UTF-8";

    /** Key-Value対保管のためのMap */
    private Map keyToValueMap = null;

    /**
     * コンストラクタ。
     */
    public StringProperties() {
        super();
        this.keyToValueMap = new HashMap();
    }

    /**
     * コンストラクタ。
     */
    public StringProperties(final StringProperties copyObj) {
        this();

        // Takes a snapshot of the source's keys and puts each key's value into the new map, so the
        // same String objects end up in both maps.
        final String[] keys = (String[]) copyObj.keyToValueMap.keySet()
                .toArray(new String[0]);
        for (int i = 0, I = keys.length; i < I; i++) {
            this.keyToValueMap.put(keys[i], copyObj.keyToValueMap.get(keys[i]));
        }
    }

    /**
     * 指定キーのパラメータを返す。
     * 
     * @param key
     *            キー。
     * @return パラメータ値。指定キーに対応するものが無い場合はnull
     */
    public String getProperty(final String key) {
        String ret = null;
        synchronized (this.keyToValueMap) {
            // A null key gives null, the same result as a key that is absent.
            if (key == null) {
                return null;
            }
            ret = (String) this.keyToValueMap.get(key);
        }
        return ret;
    }

    /**
     * 指定キーに対応づけて指定されたパラメータを保管する。
     * 
     * @param key
     *            キー。
     * @param stringValue
     *            値。
     * @exception IllegalArgumentException
     *                nullキーが渡された場合。
     */
    public void setProperty(final String key, final String stringValue) {
        synchronized (this.keyToValueMap) {
            if (key == null) {
                throw new IllegalArgumentException("Null key.");
            }
            this.keyToValueMap.put(key,stringValue);
        }
    }

    /**
     * このインスタンスに登録されているパラメータのキーを得る。
     * 
     * @return キーの配列。
     */
    public String[] keys() {
        String[] ret = null;
        synchronized (this.keyToValueMap) {
            // The array is a snapshot in HashMap iteration order, so later changes to the map do
            // not affect it.
            ret = (String[]) this.keyToValueMap.keySet().toArray(new String[0]);
        }
        return ret;
    }

    /**
     * パラメータ値を入力ストリームから読み込む。
     * 
     * @param inputStream
     *            入力ストリーム。
     * @param encoding
     *            文字コード。
     * @throws IOException
     */
    public void load(final InputStream inputStream, final String encoding)
            throws IOException {
        synchronized (this.keyToValueMap) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream,encoding));

                String buffer = null;
                // Each line is trimmed first, so indented comments and lines made only of spaces
                // are skipped too.
                while ((buffer = reader.readLine()) != null) {
                    buffer = buffer.trim();
                    if (buffer.length() == 0) {
                        // 無視する。この場合は空白のみの場合にも適用される。
                    } else if (buffer.charAt(0) == '#') {
                        // #で始まるものはコメントとして無視する。
                    } else {
                        final int index=buffer.indexOf('=');
                        if (index == 0) {
                            // A line that starts with '=' discards every entry in the map,
                            // including ones loaded before this call, and ends the load with an
                            // IOException that names the line.
                            this.keyToValueMap.clear();
                            throw new IOException(new StringBuffer().append("Invalid line :[").append(buffer).append("]").toString());
                        } else if (index == -1) {
                            // A line with no '=' is stored as a key with an empty value, e.g.
                            // "debug" gives debug -> "".
                            this.keyToValueMap.put(buffer,"");
                        } else {
                            // The line is split at the first '=' and both sides are trimmed: "a =
                            // b=c" gives key "a" and value "b=c", and "a=" gives "a" and "".
                            final String key = buffer.substring(0, index).trim();
                            if (index == (buffer.length() - 1)) {
                                buffer = "";
                            } else {
                                buffer = buffer.substring(index + 1).trim();
                            }
                            this.keyToValueMap.put(key,buffer);
                        }
                    }
                }
            } finally {
                if (reader != null) {
                    // Closing the reader also closes the caller's stream, whether reading
                    // succeeded or failed.
                    reader.close();
                }
            }
        }
    }

    /**
     * パラメータをファイルから読み込む。ファイルの文字コードは{@link #DEFAULT_LOAD_ENCODING}。
     * 
     * @param inputStream
     *            入力ストリーム。
     * @throws IOException
     */
    public void load(final InputStream inputStream) throws IOException {
        load(inputStream, DEFAULT_LOAD_ENCODING);
    }

    /**
     * パラメータをファイルから読み込む。
     * 
     * @param filePath
     *            ファイルパス。
     * @param encoding
     *            ファイルの文字コード。
     * @throws IOException
     */
    public void load(final String filePath, final String encoding)
            throws IOException {
        // The FileInputStream opened here is closed by the load above once reading ends.
        this.load(new FileInputStream(filePath), encoding);
    }

    /**
     * パラメータをファイルから読み込む。ファイルの文字コードは{@link #DEFAULT_LOAD_ENCODING}。
     * 
     * @param filePath
     *            ファイルパス。
     * @throws IOException
     */
    public void load(final String filePath) throws IOException {
        this.load(filePath, DEFAULT_LOAD_ENCODING);
    }

    /**
     * 保持しているKey=Value情報の文字列化。キーはソートされず、keys()の順に並ぶ。
     * 
     * @return この文字列。
     */
    public String toString() {
        // Each value is looked up again by key under its own lock, giving one line per key, such
        // as "[key\tvalue]", in keys() order.
        String[] keys = keys();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            buffer.append("[");
            buffer.append(keys[i]);
            buffer.append("\t");
            buffer.append(this.getProperty(keys[i]));
            buffer.append("]\n");
        }
        return new String(buffer);
    }
}
