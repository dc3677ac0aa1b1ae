/*
 * Writes one Document as a <doc> element through an XMLSerializer: an id attribute, <title> and
 * <input> text, then output from each registered FeatureSerializer, in registration order, when
 * the document has that feature. The first constructor registers the standard feature serializers,
 * so custom ones added later run after them, and all of them share the same XMLSerializer. The
 * stream and writer constructors create their own serializer and set isInnerOutputStream, which
 * makes every serialize call a complete XML document. When the serializer is passed in, the caller
 * owns startDocument and endDocument.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.document.DocumentSerializer;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.FeatureSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 標準のDocumentSerializer。<br>
 * Documentは{@link #serialize(Document)}によって1件ずつ出力される。
 */
public class DocumentSerializerImpl implements DocumentSerializer {

	/**
	 * シリアライズ用クラス。
	 */
	private final XMLSerializer xmlSerializer;

	/**
				 * 自分でXMLSerializerをセットしたかどうかを保持しておく変数
				 */
	private boolean isInnerOutputStream;

	/**
	 * FeatureSerializerのリスト。コンストラクタでデフォルトFeatureのシリアライザーを入れる。
	 */
	private final List featureSerializerList;

	/**
	 * attr
	 */
	private final AttributesImpl docAttr;

	/**
	 * コンストラクタ。<br>
	 *
	 * @param xmlSerializer
	 *            使用するXMLSerializer。
	 */
	public DocumentSerializerImpl(XMLSerializer xmlSerializer) {
		if (xmlSerializer == null) {
			throw new NullPointerException("Null XMLSerializer.");
		}
		this.xmlSerializer = xmlSerializer;
		this.featureSerializerList = new ArrayList();
		this.docAttr = new AttributesImpl();
		// One placeholder attribute is created once. serialize overwrites slot 0 with the "id"
		// attribute for each document instead of rebuilding the list.
		docAttr.addAttribute("", "", "", "", "");
		// 標準システムSerializerをリストに加える。
		this.setFeatureSerializer(new StandardFeatureSerializer(this.xmlSerializer));
		this.setFeatureSerializer(new KeywordFeatureSerializer(this.xmlSerializer));
		this.setFeatureSerializer(new DependencyFeatureSerializer(this.xmlSerializer));
		this.setFeatureSerializer(new ReputationFeatureSerializer(this.xmlSerializer));
		this.setFeatureSerializer(new TextListFeatureSerializer(this.xmlSerializer));
	}

	/**
	 * コンストラクタ。
	 *
	 * @param outputStream
	 *            出力先ストリーム
	 * @param doRaw インデントを行うかどうか
	 * @param indent インデント用文字数
	 */
	public DocumentSerializerImpl(OutputStream outputStream, boolean doRaw, int indent) {
		this(new org.apache.xml.serialize.XMLSerializer());
		this.xmlSerializer.setOutputByteStream(outputStream);
		OutputFormat of = new OutputFormat();
		// doRaw is passed to setIndenting, so true turns indentation on, and indent sets the width
		// of each level.
		of.setIndenting(doRaw);
		of.setIndent(indent);
		this.xmlSerializer.setOutputFormat(of);
		// Marks this instance as owner of the output, so each serialize call also emits
		// startDocument and endDocument.
		this.isInnerOutputStream = true;
	}

	/**
	 * コンストラクタ。
	 *
	 * @param outputStream
	 *            出力先ストリーム
	 */
	public DocumentSerializerImpl(OutputStream outputStream) {
		// Defaults to no indentation and a width of 0.
		this(outputStream, false, 0);
	}

	/**
	 * コンストラクタ。
	 *
	 * @param writer
	 *            出力先ライター
	 * @param doRaw インデントを行うかどうか
	 * @param indent インデント用文字数
	 */
	public DocumentSerializerImpl(Writer writer, boolean doRaw, int indent) {
		this(new org.apache.xml.serialize.XMLSerializer());
		this.xmlSerializer.setOutputCharStream(writer);
		OutputFormat of = new OutputFormat();
		of.setIndenting(doRaw);
		of.setIndent(indent);
		this.xmlSerializer.setOutputFormat(of);
		this.isInnerOutputStream = true;
	}

	/**
	 * コンストラクタ。
	 *
	 * @param writer
	 *            出力先ライター
	 */
	public DocumentSerializerImpl(Writer writer) {
		// Defaults to no indentation and a width of 0.
		this(writer, false, 0);
	}

	/**
	 * FeatureSerializerを追加する。<br> Serializeを利用者独自のものにする場合はこのメソッドで利用者が実装するFeatureSerializerを追加する。<br>
	 * 追加されたFeatureSerializerは全て保持され、追加された順に使われる。<br> このメソッドはスレッドセーフではない。<br>
	 * {@link #serialize(Document)}メソッド内では、各FeatureSerializerのfeatureClassに対応するFeatureがドキュメントに設定されていれば、
	 * そのFeatureSerializerを利用する。<br>
	 * 標準のFeatureSerializerは初期化時から設定されているので、入力情報をそのまま出力する場合には何もする必要がない。
	 *
	 * @param fSerializer
	 *            FeatureSerializer
	 */
	public void setFeatureSerializer(FeatureSerializer fSerializer) {
		if (fSerializer == null) {
			throw new NullPointerException("Null FeatureSerializer.");
		}
		// Duplicates are kept, so two serializers for the same feature class would both write that
		// feature.
		this.featureSerializerList.add(fSerializer);
	}

	/**
	 * ドキュメントをシリアライズする。<br>
	 *
	 * @param doc
	 *            serialized document
	 *
	 * @exception InternalMilneException
	 *                 例外発生時
	 */
	public void serialize(Document doc) throws InternalMilneException {
		try {
			if (this.isInnerOutputStream) {
				this.xmlSerializer.startDocument();
			}
			String id = doc.getDocumentID();
			this.docAttr.setAttribute(0, "", "id", "", "", id);
			this.xmlSerializer.startElement("", "doc", "", this.docAttr);

			// タイトルの出力
			String title = doc.getTitle();
			this.xmlSerializer.startElement("title", null);
			// A null title still yields an empty <title> element, using a zero-length array and a
			// length of 0.
			this.xmlSerializer.characters(title == null ? new char[] {} : title.toCharArray(), 0, title == null ? 0 : title.toCharArray().length);
			this.xmlSerializer.endElement("title");

			// インプットの出力
			String input = doc.getInput();
			this.xmlSerializer.startElement("input", null);
			// A null input likewise yields an empty <input> element.
			this.xmlSerializer.characters(input == null ? new char[] {} : input.toCharArray(), 0, input == null ? 0 : input.toCharArray().length);
			this.xmlSerializer.endElement("input");

			// リストのサイズ取得
			int listSize = this.featureSerializerList.size();

			// すべてのFeatureSerializerにFeatureを投げる
			for (int i = 0; i < listSize; i++) {
				FeatureSerializer curSerializer = (FeatureSerializer) this.featureSerializerList.get(i);
				// getFeature gives null when the document lacks this serializer's feature class,
				// and that serializer is then skipped.
				Feature feature = doc.getFeature(curSerializer.getFeatureClass());
				if (feature != null) {
					curSerializer.serialize(feature);
				}
			}

			this.xmlSerializer.endElement("doc");
			if (this.isInnerOutputStream) {
				this.xmlSerializer.endDocument();
			}
		} catch (SAXException se) {
			// SAX errors raised while writing are wrapped in InternalMilneException.
			throw new InternalMilneException(se);
		}
	}

	// ////////////////////////////////////////////////////////////////
	// main method for debug.
	// ////////////////////////////////////////////////////////////////

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Usage : java DocumentSerializerImpl mimlFile encoding");
			System.exit(1);
		}
		// 入力mimlファイル
		final File miml = new File(args[0]);
		// 入力mimlファイルのエンコーディング
		final String enc = args[1];
		// Round-trips a MIML file. Each parsed document is written with an indent of 2 to a file
		// named after the input with ".output.miml" appended, and because this instance owns the
		// stream, each document is written as its own XML document.
		System.out.println("Start.");
		// 出力ストリームを生成
		DocumentSerializerImpl ds = new DocumentSerializerImpl(new FileOutputStream(miml.getName() + ".output.miml"), true,
				2);
		// test init
		DocumentIterator di = new DocumentIteratorImpl(miml, enc);
		// パース結果を出力
		while (di.hasNext()) {
			Document doc = di.nextDocument();
			ds.serialize(doc);
		}
		System.out.println("Done.");
	}
}
