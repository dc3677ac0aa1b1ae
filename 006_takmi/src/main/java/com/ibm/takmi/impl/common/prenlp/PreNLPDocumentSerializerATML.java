/*
 * Writes pre-NLP documents into one UTF-8 XML file in the ATML layout through an XMLSerializer.
 * init reads the output path, indent size and date category path from the property map and opens
 * the output stream. start writes the prologue and opens the atml and docset elements, addDocument
 * writes one doc element per call, and end closes them. The serializer field is the shared state:
 * init sets it and end clears it, so calls after end throw or, for end itself, do nothing. main
 * runs a CSV data source into this class from the command line.
 */
package com.ibm.takmi.impl.common.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.prenlp.PreNLPDataSource;
import com.ibm.takmi.prenlp.PreNLPDocument;
import com.ibm.takmi.prenlp.PreNLPDocumentSerializer;
import com.ibm.takmi.prenlp.util.PropertyUtil;
import com.ibm.takmi.util.MultiValueHashMap;
import com.ibm.takmi.util.NameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * ATML文書のシリアライズを行うプラグイン可能なクラスです。
 */
public class PreNLPDocumentSerializerATML  implements PreNLPDocumentSerializer{

  /**
   * 出力ファイルのキー値。
   * 指定しないと実行時エラーになります。
   */
  public static final String KEY_OUTPUT_FILE = "atml.output.file";

  /**
   * 出力時のインデントサイズ。
   * 指定しないとインデントなし（1行）になります。
   */
  public static final String KEY_INDENT_SIZE = "atml.indent.size";

  /**
   * 日時カテゴリパスのキー値。
   * 日時のカテゴリになります。
   * 指定しないとデフォルト値 ".date" になります。
   */
  public static final String KEY_DATE_CATEGORY_PATH = "atml.date.category.path";

  /**
   * 出力時のエンコーディング。 "UTF-8"
   */
  public static final String ENCODING = "UTF-8";

  /**
   * ${@link #KEY_DATE_CATEGORY_PATH} のデフォルト値。 ".date"
   */
  public static final String DEFAULT_DATE_CATEGORY_PATH = ".date";

  /**
   * Messages are looked up in the named resource bundle, so strings logged below such as IUSI0043I
   * are bundle keys rather than text.
   */
  private static final Logger logger = Logger.getLogger(PreNLPDocumentSerializerATML.class.getName(), "com.ibm.takmi.prenlp.resource.Messages");
  private XMLSerializer serializer;
  private MultiValueHashMap prop;
  private String dateCategoryPath;

  /**
   * One formatter per instance is reused for every document, so each date item is written as eight
   * digits: year, month, day.
   */
  private SimpleDateFormat takmiDateFormat = new SimpleDateFormat("yyyyMMdd");

  /**
   * 引数なしコンストラクタ。
   */
  public PreNLPDocumentSerializerATML() {
    super();
  }

  /**
   * このクラスを初期化します。
   * @param prop 初期化のための情報
   * @exception MilneException プロパティの設定に不備があった場合
   */
  public void init(MultiValueHashMap prop) throws MilneException {
    if(prop == null) throw new MilneException("Null properties.");
    this.prop = prop;

    File outFile = null;
    String path = PropertyUtil.getStringValue(this.prop, KEY_OUTPUT_FILE);
    // A blank or whitespace-only path is rejected here, but the file itself is only opened further
    // down, when the serializer is built.
    if(path == null || path.trim().length() == 0)
      throw new MilneException(KEY_OUTPUT_FILE + " is not specified.");
    outFile = new File(path);

    dateCategoryPath = PropertyUtil.getStringValue(this.prop, KEY_DATE_CATEGORY_PATH);
    // Only a missing property falls back to ".date"; a configured empty string is kept as the
    // category path.
    if(dateCategoryPath == null) {
      dateCategoryPath = ".date";
      logger.log(Level.INFO, "IUSI0043I", ".date");
    }

    int indentSize = 0;
    String indentSizeStr = PropertyUtil.getStringValue(this.prop, KEY_INDENT_SIZE);
    // Without this property the indent stays 0, giving single-line output; "3" indents by three,
    // "abc" fails to parse and is wrapped, and "-1" parses but is rejected just below.
    if(indentSizeStr != null) {
      try {
        indentSize = Integer.parseInt(indentSizeStr);
      }catch (Exception e) {
        throw new MilneException("Invalid indent size : " + indentSizeStr, e);
      }
    }
    if(indentSize < 0) throw new MilneException("Indent size must be 0 or positive.");

    try {
      // The indenting flag passed here is overridden by the branch below, which decides
      // indentation from indentSize alone.
      final OutputFormat format = new OutputFormat("xml", ENCODING, true);
      format.setStandalone(true);
      if(indentSize > 0){
        format.setIndenting(true);
        format.setIndent(indentSize);
      }else{
        format.setIndenting(false);
      }
      // Any failure creating the stream, such as a missing parent directory, surfaces as a
      // MilneException from init.
      serializer = new XMLSerializer(new FileOutputStream(outFile), format);
    }catch (Exception e) {
      throw new MilneException(e);
    }
  }

  /**
   * ATMLファイルの出力を開始します。
   * @throws MilneException 書き込みに失敗した場合。
   *                        または、${@link #end()}の後に呼び出された場合。
   */
  public void start() throws MilneException {
    // The serializer is null both before init and after end, and either case throws here.
    if(serializer == null) throw new MilneException("start() is called after end() has been called.");
    try {
      serializer.startDocument();
      // Binds the default namespace with a null prefix before the root element; end releases it
      // after closing the root.
      serializer.startPrefixMapping(null, "urn:atami");
      serializer.startElement(null, "atml", null, null);
      serializer.startElement("docset", null);
    }catch(SAXException e) {
      throw new MilneException(e);
    }
  }

  /**
   * プリ自然言語処理後のドキュメントを追加します。
   * {@link #start()}の後かつ {@link #end()}の前に呼び出して下さい。
   * @param doc プリ自然言語処理後の ATML 形式のドキュメント。
   * @exception MilneException ドキュメントの追加に失敗した場合。
   *                           または、{@link #end()} より後に呼び出した場合。
   */
  public void addDocument(PreNLPDocument doc) throws MilneException {
    if(serializer == null) throw new MilneException("end() has already been called.");
    if(doc == null) throw new MilneException("Null document.");
    try {
      AttributesImpl attr = new AttributesImpl();
      String docID = doc.getDocumentID();
      // This check sits inside the try, so a missing id reaches the caller wrapped as "Failed to
      // add a document."
      if(docID == null) throw new MilneException("Null id.");
      attr.addAttribute(null, "id", "", null, docID);
      serializer.startElement(null, "doc", null, attr);

      serializer.startElement(null, "title", null, null);
      String title = doc.getTitle();
      // A null title still produces an empty title element.
      if(title == null) title = "";
      char[] titleChars = title.toCharArray();
      serializer.characters(titleChars, 0, titleChars.length);
      serializer.endElement("title");

      serializer.startElement("itemset", null);
      Date date = doc.getDate();
      String dateStr = null;
      // A document without a date is stamped with the current day at the moment it is written.
      if(date != null) {
        dateStr = takmiDateFormat.format(date);
      }else {
        dateStr = takmiDateFormat.format(new Date(System.currentTimeMillis()));
      }
      // The date item always comes first in the itemset, ahead of the document's own items.
      attr = new AttributesImpl();
      attr.addAttribute(null, "name", "", null, dateCategoryPath);
      attr.addAttribute(null, "val", "", null, dateStr);
      serializer.startElement(null, "item", null, attr);
      serializer.endElement("item");

      NameValuePair[] items = doc.getItems();
      // A null items or texts array, or a null text value, throws inside the try and is reported
      // as a failed document.
      for(int i = 0; i< items.length; i++) {
        attr = new AttributesImpl();
        attr.addAttribute(null, "name", "", null, items[i].getName());
        attr.addAttribute(null, "val", "", null, items[i].getValue());
        serializer.startElement(null, "item", null, attr);
        serializer.endElement("item");
      }
      serializer.endElement("itemset");

      serializer.startElement(null, "textlist", null, null);
      NameValuePair[] texts = doc.getTexts();
      for(int i = 0; i< texts.length; i++) {
        attr = new AttributesImpl();
        attr.addAttribute(null, "name", "", null, texts[i].getName());
        serializer.startElement(null, "text", null, attr);
        char[] valChars = texts[i].getValue().toCharArray();
        serializer.characters(valChars, 0, valChars.length);
        serializer.endElement("text");
      }
      serializer.endElement("textlist");

      serializer.endElement("doc");
    }catch (Exception e) {
      throw new MilneException("Failed to add a document.", e);
    }
  }

  /**
   * ATMLファイルの出力を終えます。
   * {@link #start()}を呼んだ後にこのメソッドを呼びます。
   * 初期化されていない場合や既に終了している場合は何もしません。
   * @exception MilneException 書き込みに失敗した場合。
   */
  public void end() throws MilneException {
    // A second call, or a call without init, returns quietly because the field is null.
    if(serializer == null) return;
    try {
      // Closes elements in the reverse order that start opened them.
      serializer.endElement("docset");
      serializer.endElement("atml");
      serializer.endPrefixMapping(null);
      serializer.endDocument();
    }catch (SAXException e) {
      throw new MilneException(e);
    }finally {
      if(serializer != null) {
        serializer = null;
      }
    }
  }

  /**
   * コマンドラインテスト用
   *
   * @param args "csvfile" 1つをとり、同じディレクトリに拡張子.atmlで 処理結果を吐きます。
   */
  public static void main(String[] args) throws Exception {
    if(args.length != 1) {
      System.out.println("Usage : java " +  PreNLPDocumentSerializerATML.class.getName() + " csvfile");
      System.exit(1);
    }
    File in = new File(args[0]);

    MultiValueHashMap prop = new MultiValueHashMap();
    prop.put("csv.character.encoding", "MS932");

    //本文として扱う列
    prop.put("csv.column.text.indexes", "6");
    prop.put("csv.column.text.indexes", "5");

    prop.put("csv.row.firstindex", "2");
    prop.put("csv.column.names", "1 row");
    prop.put("csv.column.names", "2 row");
    prop.put("csv.column.names", "3 row");
    prop.put("csv.column.names", "usr/0");
    prop.put("csv.column.names", "5 row");
    prop.put("csv.column.names", "6 row");
    prop.put("csv.column.index.id", "1");
    prop.put("csv.column.index.date", "2");
    prop.put("csv.column.index.title", "3");

    prop.put("csv.date.format.list", "yyyyMMdd");
    prop.put("csv.date.format.list", "yyyy-MM-dd");
    prop.put("csv.date.format.list", "yyyy/MM/dd");

    prop.put(KEY_DATE_CATEGORY_PATH, ".date");
    prop.put(KEY_INDENT_SIZE, "3");
    // The output sits next to the input with ".atml" appended, so data.csv is written as
    // data.csv.atml.
    prop.put(KEY_OUTPUT_FILE, new File(args[0] + ".atml").getAbsolutePath());

    System.out.println("Start.");
    long start = System.currentTimeMillis();

    //データソースの用意
    PreNLPDataSource dataSource = new PreNLPDataSourceCSV();
    // The same map is handed to both the data source and the serializer, so it carries the CSV and
    // ATML keys together.
    prop.put("csv.input.file", in.getAbsolutePath());
    dataSource.init(prop);

    //Serializerの用意
    PreNLPDocumentSerializer serializer = new PreNLPDocumentSerializerATML();
    serializer.init(prop);


    // Calls follow the required order: init, start, addDocument per record, then end.
    serializer.start();
    while(dataSource.hasNext())
    {
      PreNLPDocument doc = dataSource.next();
      serializer.addDocument(doc);
    }


    serializer.end();
    System.out.println("Done.");

    long end = System.currentTimeMillis();
    System.out.println("Elapsed : " + (end - start) + " msec.");
  }

}
