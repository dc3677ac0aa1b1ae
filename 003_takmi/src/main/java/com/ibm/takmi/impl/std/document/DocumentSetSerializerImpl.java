/*
 * Writes a set of Documents as one XML document: a <miml> root, an optional <header> text element,
 * then each added document as a <doc> element. Every constructor builds one XMLSerializer and
 * passes it to a DocumentSerializerImpl, which therefore writes documents inside the root without
 * starting new XML documents. Calls must run start once, addDocument any number of times, then end
 * once. isStart records the first step and a null docSerializer marks the last, and start,
 * addDocument and end each check the state that applies before writing. end sets both serializer
 * references to null, so any later start, addDocument or end throws InternalMilneException.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.document.DocumentSetSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;

/**
 * 標準のDocumentSetSerializer。<br>
 * Documentは{@link #addDocument(Document)}によって1件ずつ追加される。<br>
 * {@link #start()}と{@link #end()}で囲い、XMLのヘッダ、タグを生成する。<br>
 */
public class DocumentSetSerializerImpl implements DocumentSetSerializer {

    /**
     * ロガー
     */
    private static final Logger logger = Logger.getLogger(DocumentSetSerializerImpl.class.getName());

    /**
     * MIMLエンベロープの開始タグ
     */
    private static final String TAG_MIML = "miml";

    /**
     * HEADERタグ
     */
    private static final String TAG_HEADER = "header";

    /**
     * シリアライズ用クラス。
     */
    private XMLSerializer xmlSerializer;

    /**
     * ドキュメントシリアライザー。
     */
    private DocumentSerializerImpl docSerializer;

    /**
     * header
     */
    private String header;

    /**
     * コンストラクタの際にfalseになり、start()がコールされるとtrueになる。<br>
     */
    private boolean isStart;

    /**
     * コンストラクタ。
     *
     * @param header
     *            header
     * @param outputStream
     *            出力先ストリーム
     * @param doRaw インデントを行うかどうか
     * @param indent インデント用文字数
     */
    public DocumentSetSerializerImpl(String header, OutputStream outputStream, boolean doRaw, int indent) {
	this.xmlSerializer = new org.apache.xml.serialize.XMLSerializer();
	this.xmlSerializer.setOutputByteStream(outputStream);
	OutputFormat of = new OutputFormat();
	// doRaw is passed to setIndenting, so true turns indentation on, and indent sets the width of
	// each level.
	of.setIndenting(doRaw);
	of.setIndent(indent);
	this.xmlSerializer.setOutputFormat(of);
	// The same XMLSerializer is shared with docSerializer, so the header, each document and the
	// closing tag all go to one output in call order.
	this.docSerializer = new DocumentSerializerImpl(this.xmlSerializer);
	this.header = header;
    }

    /**
     * コンストラクタ。
     *
     * @param header
     *            header
     * @param outputStream
     *            出力先ストリーム
     */
    public DocumentSetSerializerImpl(String header, OutputStream outputStream) {
	this(header, outputStream, false, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param header
     *            header
     * @param writer
     *            出力先ライター
     * @param doRaw インデントを行うかどうか
     * @param indent インデント用文字数
     */
    public DocumentSetSerializerImpl(String header, Writer writer, boolean doRaw, int indent) {
	this.xmlSerializer = new org.apache.xml.serialize.XMLSerializer();
	this.xmlSerializer.setOutputCharStream(writer);
	OutputFormat of = new OutputFormat();
	of.setIndenting(doRaw);
	of.setIndent(indent);
	this.xmlSerializer.setOutputFormat(of);
	// As in the stream constructor, the document serializer writes through this same
	// XMLSerializer.
	this.docSerializer = new DocumentSerializerImpl(this.xmlSerializer);
	this.header = header;
    }

    /**
     * コンストラクタ。
     *
     * @param header
     *            header
     * @param writer
     *            出力先ライター
     */
    public DocumentSetSerializerImpl(String header, Writer writer) {
	this(header, writer, false, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param outputStream
     *            出力先ストリーム
     */
    public DocumentSetSerializerImpl(OutputStream outputStream) {
	// The cast selects the header constructor, and a null header means start writes no <header>
	// element.
	this((String) null, outputStream);
    }

    /**
     * コンストラクタ。
     *
     * @param writer
     *            出力先ライター
     */
    public DocumentSetSerializerImpl(Writer writer) {
	this((String) null, writer);
    }

    /**
     * 開始処理のための設定を行う。<br>
     * このメソッドの呼び出しはドキュメントの追加に先行して行う必要がある。<br>
     * 
     * @exception InternalMilneException 例外発生時
     */
    public synchronized void start() throws InternalMilneException {
	logger.log(Level.FINE, "IUSS0258I start() has been called.");
	// A null docSerializer means end has already run, and a second start would emit a second root.
	if (this.docSerializer == null) {
	    throw new InternalMilneException("start() is called after end() has been called.");
	}
	if (isStart) {
	    throw new InternalMilneException("start() cannot be called twice.");
	}
	// --- XMLヘッダー部を出力する ---
	try {
	    this.xmlSerializer.startDocument();
	    // miml開始タグを出力
	    this.xmlSerializer.startElement(TAG_MIML, null);
	    // A null header skips the element, while any non-null header, even a zero-length one,
	    // writes a <header> element.
	    if (this.header != null) {
		this.xmlSerializer.startElement(TAG_HEADER, null);
		this.xmlSerializer.characters(this.header.toCharArray(), 0, this.header.toCharArray().length);
		this.xmlSerializer.endElement(TAG_HEADER);
	    }
	} catch (SAXException se) {
	    logger.log(Level.SEVERE, "IUSS0259E Failed to process start()", se);
	    throw new InternalMilneException(se);
	} finally {
	    // isStart is set even when writing fails, so a failed start cannot be retried and later
	    // addDocument calls are allowed.
	    isStart = true;
	}
    }

    /**
     * ドキュメントを追加する。<br>
     *
     * @param doc
     *            serialized document
     * 
     * @exception InternalMilneException 例外発生時
     */
    public void addDocument(Document doc) throws InternalMilneException {
	if (this.docSerializer == null) {
	    throw new InternalMilneException("addDocument() is called after end() has been called.");
	}
	// Without this check, documents would be written before the <miml> root is opened.
	if (!isStart) {
	    throw new InternalMilneException("addDocument() is called before start() is called.");
	}
	this.docSerializer.serialize(doc);
    }

    /**
     * 終了処理のための終端の記入を行う。<br>
     * このメソッドの呼び出しは全ての処理終了時に行う。また、このメソッドを抜けた時点で、このDocumentSetSerializerに関連する全てのメソッドは
     * {@link InternalMilneException}を投げる。
     * 
     * @exception InternalMilneException 例外発生時
     */
    public synchronized void end() throws InternalMilneException {
	logger.log(Level.FINE, "IUSS0260I end() has been called.");
	// A null docSerializer here means end has already run.
	if (this.docSerializer == null) {
	    logger.log(Level.SEVERE, "IUSS0261E end() cannot be called twice.");
	    throw new InternalMilneException("end() cannot be called twice.");
	}
	if (!isStart) {
	    logger.log(Level.SEVERE, "IUSS0262E end() is called before start() is called.");
	    throw new InternalMilneException("end() is called before start() is called.");
	}
	try {
	    // miml終了タグを出力
	    this.xmlSerializer.endElement(TAG_MIML);
	    this.xmlSerializer.endDocument();
	} catch (SAXException se) {
	    logger.log(Level.SEVERE, "IUSS0263E Failed to process end()", se);
	    throw new InternalMilneException(se);
	} finally {
	    this.xmlSerializer = null;
	    this.docSerializer = null;
	}
    }

    // ////////////////////////////////////////////////////////////////
    // main method for debug.
    // ////////////////////////////////////////////////////////////////

    public static void main(String args[]) throws Exception {
	// Copies a UTF-8 MIML file into a new envelope with an empty header and an indent of 3,
	// calling start, addDocument and end in the required order.
	if (args.length != 2) {
	    System.out.println("Usage : java DocumentSetSerializerImpl inputmimlfile outputfilename");
	    System.exit(1);
	}
	// 入力mimlファイル
	final File miml = new File(args[0]);
	// 出力用ストリーム
	OutputStream os = new FileOutputStream(args[1]);
	DocumentIterator di = new DocumentIteratorImpl(miml, "utf-8");
	DocumentSetSerializer serializer = new DocumentSetSerializerImpl("", os, true, 3);
	serializer.start();
	while (di.hasNext()) {
	    serializer.addDocument(di.nextDocument());
	}
	serializer.end();
	System.out.println("Done.");
    }
}
