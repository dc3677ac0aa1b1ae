/*
 * Splits a MIML file into <doc> elements and parses each into a Document, one at a time. The
 * constructor reads chunks until the first "<doc " appears and drops everything before it. hasNext
 * then searches the accumulated text for the next "</doc>", reading more chunks as needed, and
 * stores its position in nextIndex. nextDocument cuts the text up to and including that end tag,
 * wraps it in a synthetic root, and hands it to a SAX parser whose DocumentHandler builds the
 * Document. hasNext must be called before each nextDocument, because only hasNext moves nextIndex
 * to the next end tag.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.impl.common.document.DependencyFeature;
import com.ibm.takmi.impl.common.document.DependencyFeatureElement;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.ReputationFeature;
import com.ibm.takmi.impl.common.document.ReputationFeatureElement;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.util.SearchBM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * DocumentIteratorは、MIMLファイルから{@link Document}クラスのオブジェクトをパースし、順次取り出すためのクラス。{@link #hasNext()}、
 * {@link #nextDocument()}を使う。<br>
 * <p>
 * 処理は&lt;doc&gt;要素単位に行われ、読み込みには{@link #DocumentIteratorImpl(File, String, int)}で指定された1MB単位のサイズのバッファーが使われる。<br>
 * <p>
 */
public class DocumentIteratorImpl implements DocumentIterator {

    /**
     * ロガー
     */
    private static final Logger logger = Logger.getLogger(DocumentIteratorImpl.class.getName());

    /**
     * 内部で利用するSAXパーサーの実装クラス名。
     */
    private static final String SAX_PARSER_IMPLEMENTATION = "org.apache.xerces.parsers.SAXParser";

    /**
     * ドキュメントの開始を示す文字列
     */
    private static final String DOC_START = "<doc ";

    /**
     * ドキュメントの終りを示す文字列
     */
    private static final String DOC_END = "</doc>";

    /**
     * バッファーサイズの単位
     */
    private static final int CHAR_BUFFER_SIZE_UNIT = 1024 * 1024;

    /**
     * 開始文字列サーチ用Boyer-Moore法クラス
     */
    private static final SearchBM docStartSearch = new SearchBM(DOC_START);

    /**
     * 終了文字列サーチ用Boyer-Moore法クラス
     */
    private static final SearchBM docEndSearch = new SearchBM(DOC_END);

    /**
     * 入力ファイルのタイプ(miml)
     */
    private static final String DOC_TYPE = "miml";

    /**
     * SAXの実装
     */
    private XMLReader parser;

    /**
     * ドキュメント生成用SAXハンドラー
     */
    private DocumentHandler mimlHandler;

    /**
     * 初期化時に与えられたMIMLファイルオブジェクト
     */
    private final File mimlFile;

    /**
     * 初期化時に与えられたエンコーディング
     */
    private final String encoding;

    /**
     * 読み込み用バッファー
     */
    private final char[] readBuffer;

    /**
     * BufferedReader
     */
    private BufferedReader br;

    /**
     * 最後に処理をした位置
     */
    private int currentIndex;

    /**
     * 次の</doc>の位置
     */
    private int nextIndex;

    /**
     * 処理済みカウンター
     */
    private int count;

    /**
     * 読み込み済みの文字列
     */
    private StringBuffer sbuf;

    /**
     * コンストラクタ
     *
     * @param mimlFile MIMLファイル
     * @param encoding MIMLファイルのエンコーディング
     * @param bufferSizeMegaBytes 読み込み用バッファーのサイズ。{@link #CHAR_BUFFER_SIZE_UNIT} * bufferSizeMegaBytesのchar[]配列をreadBufferとして作成する。
     * @throws IOException mimlFileが見つからない、指定のencodingをサポートしていない、mimlFileが読み込めない、bufferSizeMegaBytesが負又は100より大きい等。
     */
    public DocumentIteratorImpl(final File mimlFile, final String encoding, final int bufferSizeMegaBytes) throws IOException {
	// bufferSize validation check.
	if (bufferSizeMegaBytes < 0) {
	    // The allowed range is 0 to 100 units of CHAR_BUFFER_SIZE_UNIT chars; for example, 2 gives
	    // a 2,097,152-char buffer and 100 gives 104,857,600 chars.
	    throw new IOException("Negative value is specified for bufferSize : " + bufferSizeMegaBytes);
	}
	if (bufferSizeMegaBytes > 100) {
	    throw new IOException("Buffersize is too large : " + bufferSizeMegaBytes);
	}
	this.mimlFile = mimlFile;
	this.encoding = encoding;
	this.readBuffer = new char[CHAR_BUFFER_SIZE_UNIT * bufferSizeMegaBytes];
	this.sbuf = new StringBuffer();
	this.currentIndex = 0;
	this.nextIndex = 0;
	this.count = 0;
	// initialize opens the file, so construction fails with IOException when the file is missing
	// or the encoding is unsupported.
	this.initialize();
    }

    /**
     * コンストラクタ
     *
     * @param mimlFile MIMLファイル
     * @param encoding MIMLファイルのエンコーディング
     * @throws IOException mimlFileが見つからない、指定のencodingをサポートしていない、mimlFileが読み込めない等。
     */
    public DocumentIteratorImpl(final File mimlFile, final String encoding) throws IOException {
	// The default of 1 gives a 1,048,576-char read buffer.
	this(mimlFile, encoding, 1);
    }

    // ////////////////////////////////////////////////////////////////
    // public methods.
    // ////////////////////////////////////////////////////////////////

    /**
     * ファイルタイプを返す。<br>
     * 常に「miml」が返る。
     *
     * @return ファイルタイプ
     */
    public String getType() {
	return DOC_TYPE;
    }

    /**
     * 初期化処理。
     */
    private void initialize() throws IOException {
	// The BufferedReader is sized to match readBuffer, so each fillBuffer call can ask for one
	// full chunk.
	br = new BufferedReader(new InputStreamReader(new FileInputStream(mimlFile), encoding), readBuffer.length);
	int numChars = -1;
	int index = -1;
	// Reads chunk by chunk, searching the whole accumulated text from 0 each time, until "<doc "
	// appears or the file ends.
	do {
	    numChars = this.fillBuffer();
	    if (numChars == -1) {
		break;
	    }
	    sbuf.append(readBuffer, 0, numChars);
	    index = docStartSearch.indexOf(sbuf, 0);
	} while (index == -1);
	// At end of file with no "<doc ", the parser and handler are left null and sbuf is emptied, so
	// a later hasNext finds no end tag and returns false.
	if (numChars == -1) {
	    // ドキュメントが見つからなかった場合は、パーサーを初期化せずに終了する。
	    sbuf = new StringBuffer();
	    return;
	} else {
	    // Keeps only the text from "<doc " onward, so anything before the first document, such as
	    // an XML declaration or a root start tag, never reaches the parser.
	    StringBuffer tmpBuf = new StringBuffer();
	    tmpBuf.append(sbuf.substring(index));
	    sbuf = tmpBuf;
	}
	// XMLReaderFactory.createXMLReader() picks the platform's default SAX driver. The Xerces class
	// name is tried only if that fails, and if both fail an unchecked exception is thrown.
	try {
	    // SAXパーサーの初期化
	    parser = XMLReaderFactory.createXMLReader();
	} catch (SAXException saxe1) {
	    try {
		// 失敗した場合は、Xercesの実装を指定する。
		parser = XMLReaderFactory.createXMLReader(SAX_PARSER_IMPLEMENTATION);
		logger.log(Level.FINE, "IUSS0252I Default XMLReader is specified : " + SAX_PARSER_IMPLEMENTATION);
	    } catch (SAXException saxe2) {
		logger.log(Level.SEVERE, "IUSS0253E Failed to initialize SAX parser", saxe2);
		throw new RuntimeException("Failed to initialize SAX parser", saxe2);
	    }
	}
	try {
	    mimlHandler = new DocumentHandler();
	} catch (InternalMilneException me) {
	    // Handler construction errors are reported as IOException to fit the constructor's
	    // signature.
	    throw new IOException(me.getMessage());
	}
    }

    /**
     * ファイナライザ。
     * {@link #close()}の呼び出しが保証されていないため、ここでも{@link #close()}を呼び出す。
     */
    protected void finalize() throws Throwable {
	try {
	    this.close();
	} finally {
	    super.finalize();
	}
    }

    /**
     * リソースを開放する。<br>
     *
     * @throws InternalMilneException クローズ時に{@link IOException}が発生した場合。
     */
    public void close() throws InternalMilneException {
	try {
	    // br is set to null after closing, so repeated close calls, including the one from
	    // finalize, do nothing.
	    if (br != null) {
		br.close();
		br = null;
	    }
	} catch (IOException ioe) {
	    throw new InternalMilneException(ioe);
	}
    }

    /**
     * 次のドキュメントがあるかないかをチェックする。
     *
     * @return 次のドキュメントがある場合true
     */
    public boolean hasNext() {
	// 最後にnextDocument()を呼び出した時にcurrentIndexは、</doc>の直後までずれている。
	// currentIndexから</doc>を探す。
	// sbufに既に含まれればtrueが戻る。
	this.nextIndex = docEndSearch.indexOf(sbuf, this.currentIndex);
	// A hit inside text already buffered needs no reading. For example, after a document ending at
	// 500, a search from currentIndex 500 finds the next "</doc>" without touching the file.
	if (nextIndex != -1) {
	    return true;
	} else {
	    // sbufに含まれなかった場合は、sbufをcurrentIndexよりも右だけにして、currentIndexを先頭にする。
	    StringBuffer tmpBuf = new StringBuffer(sbuf.length() - this.currentIndex);
	    // Dropping the consumed text keeps sbuf from growing across the whole file. Positions
	    // restart at 0, so a nextIndex found in this branch is relative to the trimmed buffer.
	    tmpBuf.append(sbuf.substring(this.currentIndex));
	    sbuf = tmpBuf;
	    this.currentIndex = 0;
	    // バッファーに読み込みながらsbufに追加していく。
	    try {
		int numChars = 0;
		int fromIndex = 0;
		// After each miss, fromIndex backs up by the length of DOC_END from the old end, so a tag
		// split across two chunks is still found. With 1,048,576 chars in sbuf, the next search
		// starts at 1,048,570 and catches "</d" + "oc>" across the join.
		while ((numChars = this.fillBuffer()) != -1) {
		    sbuf.append(readBuffer, 0, numChars);
		    nextIndex = docEndSearch.indexOf(sbuf, fromIndex);
		    if (nextIndex != -1) {
			return true;
		    } else {
			// sbuf.append(readBuffer)で切られた</doc>が見逃されないようにする。
			// 次の検索はsbufの末尾からDOC_END.length()だけ戻った位置から行う。
			fromIndex = (sbuf.length() - DOC_END.length() >= 0) ? sbuf.length() - DOC_END.length() : 0;
		    }
		}
		// 最後まで読み出してもdocEndが見つからなかった
		return false;
	    } catch (IOException ioe) {
		// A read failure is logged and ends iteration as if the file were exhausted. A runtime
		// exception is logged and rethrown, and any other Throwable is logged and treated as end
		// of input.
		logger.log(Level.SEVERE,
			"IUSS0254E I/O error occurred during the read from" + this.mimlFile.getAbsolutePath(),
			ioe);
		return false;
	    } catch (RuntimeException runtimeException) {
		logger.log(Level.SEVERE,
			"IUSS0255E Severe runtime error occurred during the read from" + this.mimlFile.getAbsolutePath(),
			runtimeException);
		throw runtimeException;
	    } catch (Throwable se) {
		logger.log(Level.SEVERE, "IUSS0256E Severe error occurred during the read from" + this.mimlFile.getAbsolutePath(), se);
		return false;
	    }
	}
    }

    /**
     * 次のドキュメントを取得する。<br>
     * nullは返らない。以下の場合に例外が出る。
     * <ul>
     * <li>NoSuchElementException -- {@link #hasNext()}がfalseを返した後に呼び出された時
     * <li>InternalMilneException -- ドキュメントのパース又は生成に失敗した時
     * </ul>
     *
     * @return Document オブジェクト
     */
    public Document nextDocument() throws InternalMilneException {
	// hasNext()がtrueを返したら</doc>は見つかっててnextIndexに格納されているはず。
	if (nextIndex == -1) {
	    // nextIndex is -1 only after a hasNext search that found nothing, so this rejects calls
	    // made after hasNext returned false.
	    throw new NoSuchElementException("nextDocument() called after hasNext() returned false.");
	}
	// nextIndexは</doc>の先頭を指すので、</doc>の長さ分の位置をnextIndexに設定する。
	nextIndex += DOC_END.length();
	// The slice runs from currentIndex through the end of "</doc>", so it may carry whitespace or
	// text between documents. The <wrap> root and the declaration give the parser one well-formed
	// document. For example, with currentIndex 0 and "</doc>" at 120, nextIndex becomes 126 and
	// chars 0 to 125 are parsed.
	String docString = ((new StringBuffer()).append("<?xml version=\"1.0\"?><wrap>")
		.append(sbuf.substring(this.currentIndex, nextIndex)).append("</wrap>").toString());
	// currentIndex advances before parsing, so a document that fails to parse is still skipped on
	// the next hasNext.
	this.currentIndex = nextIndex;
	Document doc = null;
	this.count++;
	try {
	    // SAXパーサーを使ってドキュメントを得る。
	    synchronized (parser) {
		// The parser and handler are shared by this instance, so setting the handler, parsing and
		// reading the result all happen under one lock on the parser.
		InputSource docInputSource = new InputSource(new StringReader(docString));
		parser.setContentHandler(mimlHandler);
		parser.parse(docInputSource);
		doc = mimlHandler.getDocument();
	    }
	} catch (SAXException saxe) {
	    // The message of a parse failure carries the whole wrapped text.
	    throw new InternalMilneException("Failed to parse the docString[" + docString + "]", saxe);
	} catch (IOException ioe) {
	    throw new InternalMilneException("Failed to parse the docString[" + docString + "]", ioe);
	} catch (RuntimeException runtimeException) {
	    logger.log(Level.SEVERE, "IUSS0257E Failed to parse the docString[" + docString + "]", runtimeException);
	    throw runtimeException;
	} catch (Throwable e) {
	    throw new InternalMilneException("Failed to parse the docString[" + docString + "]", e);
	}
	// A parse that completes without the handler producing a Document is reported as a failure
	// rather than returned as null.
	if (doc == null) {
	    throw new InternalMilneException("Document generation failed.");
	} else {
	    return doc;
	}
    }

    /**
     * mimlFileからデータをreadBufferに読み込む。
     */
    private int fillBuffer() throws IOException {
	// Returns the number of chars read, up to readBuffer.length, or -1 at end of file.
	return br.read(readBuffer, 0, readBuffer.length);
    }

    // ////////////////////////////////////////////////////////////////
    // main method for debug.
    // ////////////////////////////////////////////////////////////////

    /**
     * mainメソッド
     *
     * @param args コマンドライン引数(MIMLファイル)
     */
    public static void main(String args[]) throws Exception {
	// Iterates a UTF-8 file, printing progress every 1000 documents and the elapsed milliseconds,
	// which cover only the loop.
	if (args.length != 1) {
	    System.out.println("Usage : java DocumentIteratorImpl mimlfile");
	    System.exit(1);
	}

	System.out.println("Start.");
	// test init
	DocumentIteratorImpl diImpl = new DocumentIteratorImpl(new File(args[0]), "UTF-8");
	int count = 0;
	long start = System.currentTimeMillis();
	while (diImpl.hasNext()) {
	    diImpl.nextDocument();
	    count++;
	    if (count % 1000 == 0) {
		System.out.println("***** " + count + " documents processed *****");
	    }
	}
	long end = System.currentTimeMillis();
	// test close
	diImpl.close();
	System.out.println("Done, " + count + " documents were processed.");
	System.out.println("Elapsed time : " + (end - start) + " ms.");
    }

    /**
     * ドキュメント内のフィーチャーをデバッグ用に出力するメソッド。
     *
     * @param doc {@link Document}オブジェクト
     */
    public static void printDoc(final Document doc) throws Exception {
	System.out.println("title:" + doc.getTitle());
	System.out.println("docid:" + doc.getDocumentID());
	System.out.println("input:" + doc.getInput());
	// Each feature is looked up by class and skipped when the document has none of that kind.
	KeywordFeature keywordFeature = (KeywordFeature) doc.getFeature(KeywordFeature.class);
	if (keywordFeature != null) {
	    KeywordFeatureElement[] keys = keywordFeature.getFeatureElements();
	    for (int i = 0; i < keys.length; i++) {
		System.out.println("keyword:" + keys[i].getOccurrenceID() + "," + keys[i].getCategory() + "," + keys[i].getValue()
			+ "," + keys[i].getBegin() + "," + keys[i].getEnd());
	    }
	}
	DependencyFeature dependencyFeature = (DependencyFeature) doc.getFeature(DependencyFeature.class);
	if (dependencyFeature != null) {
	    DependencyFeatureElement[] deps = dependencyFeature.getFeatureElements();
	    for (int i = 0; i < deps.length; i++) {
		System.out.println("dependency:" + deps[i].getCategory() + "," + deps[i].getSource().getOccurrenceID() + ","
			+ deps[i].getDestination().getOccurrenceID());
	    }
	}
	ReputationFeature rep = (ReputationFeature) doc.getFeature(ReputationFeature.class);
	if (rep != null) {
	    ReputationFeatureElement[] elems = rep.getFeatureElements();
	    for (int i = 0; i < elems.length; i++) {
		System.out.print("reputation:" + elems[i].getCategory());
		// Each reputation element prints its category, then each attribute as a (key,value) pair.
		for (String key : elems[i].getAttributeKeys()) {
		    System.out.print(",(" + key + "," + elems[i].getAttribute(key) + ")");
		}
		System.out.println();
	    }
	}
	TextListFeature textListFeature = (TextListFeature) doc.getFeature(TextListFeature.class);
	if (textListFeature != null) {
	    TextListFeatureElement[] elements = textListFeature.getFeatureElements();
	    for (int i = 0; i < elements.length; i++) {
		System.out.print("textlist: ");
		TextListFeatureElement e = elements[i];
		System.out.println(e.getName() + "\t" + e.getBegin() + "--" + e.getEnd());
	    }
	}
    }
}
