package com.ibm.takmi.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * CSVファイルを書き込むWriter.
 * <p>
 * CSVの規約はこちら。
 * <p>
 * <ul>
 *   <li>指定された文字列が、カンマ、改行、ダブルクォートのいずれかを含む場合に、ダブルクォートで囲む。</li>
 *   <tt>
 *     "moji,retu,wo,kugiru,toki,ha,dabURUkuOTE,de,HeHEEEE"
 *   </tt>
 * </ul>
 * </p>
 * <p>
 * 内部でダブルクォートは2つ連続した形で記録される。
 * </p>
 * <p>
 * このWriterは出力をバッファリングするので、
 * CsvWriterを使用した後は、必ずCsvWriter自体をcloseしなければならない。
 * </p>
 */
public class CsvWriter {
    /**
     * 使用するエンコーディングのデフォルト値
     */
    private static final String DEFAULT_ENCODING = "Windows-31J";

    /**
     * 使用するCSVの区切り文字のデフォルト値
     */
    private static final String CSV_SEPARATOR = ",";

    /**
     * 使用するニューラインのデフォルト値
     */
    private static final String NEW_LINE = "\n";

    /**
     * ダブルクオーテーションの文字列表現
     */
    private static final String QUOTE = "\"";

    /**
     * {@link #QUOTE}をエスケープした文字列表現
     */
    private static final String ESCAPED_QUOTE = "\"\"";

    /**
     * 出力を行うWriter
     */
    private final PrintWriter writer;

    /**
     * CSVファイルの改行記号
     */
    private String newLine = NEW_LINE;

    /**
     * CSVファイルの区切り文字
     */
    private String csvSeparator = CSV_SEPARATOR;

    /**
     * ファイル名を指定しての、デフォルトのエンコード方式でCSVを記録するWriterの生成
     * 
     * @param fileName ファイル名
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public CsvWriter(String fileName) throws FileNotFoundException, UnsupportedEncodingException {
        // This constructor always writes in Windows-31J; use the File, encoding constructor for
        // anything else.
        this(new File(fileName), DEFAULT_ENCODING);
    }

    /**
     * ファイルとエンコード方式を指定しての、CSVを記録するWriterの生成
     * 
     * @param file 出力先のファイル
     * @param encoding エンコード方式
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     */
    public CsvWriter(File file, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
        // PrintWriter swallows IOException, so write does not report write errors even though it
        // declares IOException; close reports them through checkError.
        writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
    }

    /**
     * リストのデータを1行として記録する。
     * <p>
     * もし指定された文字列が、デリミタまたは改行、ダブルクオーテーションを含んだ場合は、
     * 文字列全体がダブルクオーテーションで囲まれる。
     * </p>
     * 
     * @param values 1行分の値のリスト
     * @throws IOException
     */
    public void write(List values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            Object obj = values.get(i);
            // A null element writes nothing, so it appears as an empty field between separators.
            if (obj != null) {
                String string = obj.toString();
                // デリミタか改行、ダブルクオートを含む場合は特殊な扱い
                if ((string.indexOf(csvSeparator) == -1) && (string.indexOf(newLine) == -1)
                        && (string.indexOf(QUOTE) == -1)) {
                    writer.print(string);
                } else {
                    writer.print(QUOTE);
                    // Quotes inside a value are doubled, so a"b is written as "a""b".
                    writer.print(StringUtils.replace(string, QUOTE, ESCAPED_QUOTE));
                    writer.print(QUOTE);
                }
            }
            // The separator goes only between values; an empty list writes just a newline.
            if (i != values.size() - 1) {
                writer.print(csvSeparator);
            }
        }
        writer.print(newLine);
    }

    /**
     * PrintWriterをcloseする。
     * 
     * @throws IOException IO例外の発生
     */
    public void close() throws IOException {
        // Closing also flushes the buffered output; without it the end of the file may never be
        // written.
        if (writer != null) {
            writer.close();
            if (writer.checkError()) {
                throw new IOException("Failed to write CSV file");
            }
        }
    }

    /**
     * 行の区切りに用いる文字列(改行記号)を取得する。既定値は"\n"。
     * 
     * @return 行の区切りに用いる文字列(改行記号)
     */
    public final String getNewLine() {
        return newLine;
    }

    /**
     * 行の区切りに用いる文字列(改行記号)を指定する。
     * 
     * @param newLine 行の区切りに用いる文字列(改行記号)
     */
    public final void setNewLine(String newLine) {
        this.newLine = newLine;
    }

    /**
     * カンマなどのデリミタを取得する。既定値は","。
     * 
     * @return デリミタ
     */
    public final String getCsvSeparator() {
        return csvSeparator;
    }

    /**
     * カンマなどのデリミタを設定する。
     * 
     * @param csvSeparator 設定するデリミタ
     */
    public final void setCsvSeparator(String csvSeparator) {
        this.csvSeparator = csvSeparator;
    }
}
