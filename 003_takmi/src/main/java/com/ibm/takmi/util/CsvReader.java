/*
 * Splits character text from a Reader into records of String fields, one array per line, where
 * quoted fields may hold commas and line breaks as plain text. hasNext parses one row ahead into
 * buffer and next hands that row over, or parses directly when nothing is buffered. getRow works
 * one character at a time; inside quotes it holds the previous character back in prevChar, so that
 * it can tell a closing quote from a doubled one. The flags isEOF and ignoreLF carry state from
 * one row to the next, and setReader resets them.
 */
package com.ibm.takmi.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * CSVファイルを読み込むReader.
 * 
 * CSVの規約はこちら。
 * <ul>
 *   <li>ダブルクォートで囲まれた文字は、文字として解釈される。</li>
 *   <li>カンマは、デリミタとして解釈される。</li>
 *   <li>2つ連続したダブルクォーテーションは、1つのダブルクォーテーションとして解釈される。</li>
 * </ul>
 * このReaderは、NULLやEOFを、空文字として扱う。(NULLやEOFを示す値は返さない)
 * また、タブなどのデリミタは受け付けない。
 */
public class CsvReader {
    /**
     * ダブルクォートの整数値
     */
    private static final int DOUBLE_QUOTE = '\"';

    /**
     * デリミタの整数値
     */
    private static final int DELIMITER = ',';

    /**
     * NULLは文字だとみなされる。
     */
    private static final int NULL_CHAR = -2;

    /**
     * EOFはファイルの終了だとみなされる。
     */
    private static final int EOF = -1;

    /**
     * EOFに達したか否かを示すフラグ。
     */
    private boolean isEOF = false;

    /**
     * 読み込みを行うReader
     */
    private Reader reader;

    /**
     * CR+LF(\r\n)の場合、CRの後のLF(\n)を読み飛ばすために使用
     */
    private boolean ignoreLF = false;

    /**
     * 次の行の内容を解析しておくために使用
     */
    private String[] buffer = null;

    /**
     * コンストラクタ
     */
    public CsvReader() {
    }

    /**
     * コンストラクタ
     * 
     * @param reader 読み込みに使用するReader
     */
    public CsvReader(Reader reader) {
        setReader(reader);
    }

    /**
     * 次の行があるか否かをチェックする。
     * 
     * @return 次の行があれば、true
     */
    public boolean hasNext() throws IOException {
        // Once filled, buffer holds the row until next takes it, so calling hasNext several times
        // in a row reads no further input.
        if (buffer == null) {
            buffer = getRow();
            if (buffer == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 次の行に相当する文字列の配列を返す。
     * 
     * @return 次の行
     * @throws IOException IO例外が発生
     */
    public String[] next() throws IOException {
        String[] result = null;
        // A row peeked by hasNext is handed out first and the slot cleared; without a peek, next
        // parses directly and returns null when no rows remain.
        if (buffer != null) {
            result = buffer;
            buffer = null;
        } else {
            result = getRow();
        }
        return result;
    }

    /**
     * 次の行を読み込む。
     * 
     * @return 次の行
     * @throws IOException IO例外が発生
     */
    private String[] getRow() throws IOException {

        if (isEOF || reader == null) {
            return null;
        }

        int read;
        List stringList = new ArrayList();
        // Reader.read cannot return -2, so prevChar == quote stays false until an opening quote
        // sets quote.
        int prevChar = NULL_CHAR;
        int quote = NULL_CHAR;
        boolean inQuotation = false;
        StringBuffer s = new StringBuffer();
        while ((read = reader.read()) != EOF) {
            // 前回の処理で、行末が2文字のうち、最初の終端が来ているか否か
            if (ignoreLF) {
                // The previous row ended on CR; a directly following LF is dropped so CR+LF counts
                // as one line break, while any other character is handled normally.
                ignoreLF = false;
                if (read == '\n') {
                    continue;
                }
            }

            // 文字列の終端が来たか否か
            if (inQuotation) {
                // A quote counts as closing only when a comma or line break follows it; the
                // closing quote is not appended, and control falls through so the branches below
                // end the field or row.
                if (prevChar == quote && (read == DELIMITER || isNewLine(read))) {
                    inQuotation = false;
                    quote = NULL_CHAR;
                } else {
                    // The previous character is appended, not the current one. For the input
                    // "a""b", the a is appended when the first inner quote arrives, that quote is
                    // appended when the second arrives, the second is dropped while b is read
                    // ahead into prevChar, b is appended at the closing quote, and the comma ends
                    // the field as a"b.
                    s.append((char) prevChar);
                    // ダブルクオーテーションが2つ連続したようなとき
                    if (prevChar == quote && read == quote) {
                        prevChar = reader.read();
                        continue;
                    }
                    prevChar = read;
                    continue;
                }
            }

            // ダブルクオート
            if (read == DOUBLE_QUOTE) {
                // A quote met outside a quoted section opens one; the next character is read at
                // once and stored as prevChar below, which starts the one-character lag the quoted
                // branch relies on.
                quote = read;
                inQuotation = true;
                read = reader.read();
            }
            // デリミタ
            else if (read == DELIMITER) {
                stringList.add(new String(s));
                s = new StringBuffer();

            }
            // 改行
            else if (isNewLine(read)) {
                if (read == '\r') {
                    ignoreLF = true;
                }
                // The pending field is added even when empty: a blank line gives a one-element
                // array holding an empty string, and a,\n gives a and an empty string.
                stringList.add(new String(s));
                s = new StringBuffer();
                break;
            }
            // その他の文字
            else {
                s.append((char) read);
            }
            prevChar = read;
        }

        // ファイルの終端に達したか否か
        if (read == EOF) {
            isEOF = true;
            // 閉じダブルクォートでファイルが終わった場合は、クォートを閉じる
            if (prevChar == quote) {
                prevChar = NULL_CHAR;
                inQuotation = false;
            }
        }
        // An unterminated quoted field at end of input still holds its last character in prevChar;
        // it is flushed unless it is a line break, a comma or the -2 start marker.
        if (inQuotation && !ignorable(prevChar)) {
            s.append((char) prevChar);
        }
        // At end of input an empty trailing field is dropped, so text ending in a, with no line
        // break yields only a, unlike the line-break case above.
        if (s.length() > 0) {
            stringList.add(new String(s));
        }

        // Null is returned only when no field was seen, as for empty input or input that ends
        // right after a line break.
        if (stringList.size() > 0) {
            return toStringArray(stringList);
        }

        return null;
    }

    /**
     * 文字列のリストを文字列の配列に変換して返す。
     * 
     * @param stringList 文字列のリスト
     * @return 文字列の配列
     */
    private String[] toStringArray(List stringList) {
        String[] buffer = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            buffer[i] = (String) stringList.get(i);
        }
        return buffer;
    }

    /**
     * Readerが閉じられる。 Readerを操作した後は、必ずcloseするようにする。
     * 
     * @throws IOException IO例外が発生
     */
    public void close() throws IOException {
        // Clearing reader makes later getRow calls return null and a second close do nothing.
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    /**
     * 引数の文字が、改行を示す文字か否か。
     * 
     * @param read 読み込んだ文字
     * @return 改行を示す文字ならば、true
     */
    private boolean isNewLine(int read) {
        return read == '\r' || read == '\n';
    }

    /**
     * 処理を無視しても良い文字か否かを判定する。 以下の文字が処理の対象外とみなされる。
     * <ul>
     *   <li>改行</li>
     *   <li>カンマ</li>
     *   <li>NULL文字</li>
     * </ul>
     * 
     * @param read 判定対象の文字
     * @return 引数が処理の対象外の文字ならば、true
     */
    private boolean ignorable(int read) {
        return isNewLine(read) || (read == DELIMITER) || (read == NULL_CHAR);
    }

    /**
     * 読み込みを行うReaderを取得する。
     * 
     * @return 読み込みを行うReader
     */
    public Reader getReader() {
        return reader;
    }

    /**
     * 読み込みを行うReaderを設定する。
     * 
     * @param reader 読み込みを行うReader
     */
    public void setReader(Reader reader) {
        // Clearing both flags lets one instance read a new source; buffer is left as is, so a row
        // already peeked from the old reader is still returned first by next.
        this.isEOF = false;
        this.ignoreLF = false;
        this.reader = reader;
    }

    /**
     * エントリーの要素の数が、ラベルの要素の数と異なる場合に、警告を表示する。
     * 
     * @param num タイトルバーを除いた各行の要素の数
     * @param numOfEntry エントリーの数
     * @param keyArray タイトルバーの配列
     */
    private void debugMessage(int num, int numOfEntry, String[] keyArray) {
        if (num < keyArray.length) {
            System.err.println("Warning: The number of columns is bigger than the labels line. At entry "
                    + numOfEntry + ".");
            System.err.println("Some clumms are missing.");
            System.err.println("Num of Elements: " + keyArray.length);

        } else if (num > keyArray.length) {
            System.err.println("Warning: The number of columns is smaller than the labels line. At line "
                    + numOfEntry + ".");
            System.err.println("Some clumms are null.");
            System.err.println("Num of Elements: " + keyArray.length);
        }
    }

    /**
     * 解析ライブラリのメインメソッド<br>
     * 第一引数にCSVの入力ファイル名、第二引数にその文字コードを指定することで使用可能。
     * 
     * @param args args [0]にファイル名、args[1]に文字コードを指定。
     * @throws FileNotFoundException
     * @throws IOException
     */

    public static final void main(String[] args) throws FileNotFoundException, IOException {

        if (args.length != 2) {
            System.out.println("Args: fileName encodingName");
            return;
        }

        String fileName = args[0];
        String encodingName = args[1];

        BufferedReader bufReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileName), encodingName));
        CsvReader csvReader = new CsvReader(bufReader);

        while (csvReader.hasNext()) {
            String[] array = csvReader.next();
            System.out.print("[");
            for (int i = 0; i < array.length; i++) {
                // Fields are printed between quotes without escaping, so the row a,b shows as
                // ["a","b"].
                System.out.print("\"" + array[i] + "\"");
                if (i != array.length - 1) {
                    System.out.print(",");
                }
            }
            System.out.println("]");
        }
        bufReader.close();
    }

}
