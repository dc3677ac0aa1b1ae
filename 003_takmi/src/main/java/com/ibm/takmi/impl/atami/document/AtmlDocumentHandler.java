/*
 * A SAX handler that builds one Document per parse. startDocument creates a new Document and
 * clears the element flags. startElement records the doc id, adds a keyword feature for each item
 * or nk4:kw element, and sets a flag on entering title, original or textlist. characters buffers
 * text only while a flag is set, and endElement stores that buffer as the title or the input.
 * endDocument attaches the collected features and resets the buffers; getDocument hands the result
 * out once, so the caller must fetch it after each parse and before the next.
 */
package com.ibm.takmi.impl.atami.document;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.DocumentImpl;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.XMLDocumentHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * ATMLファイル内の各ドキュメントからDocumentオブジェクトを生成するハンドラクラス
 * 
 */
public class AtmlDocumentHandler extends XMLDocumentHandler {
	
	/**
	 * Holds the Document under construction from startDocument until getDocument takes it.
	 */
	private Document doc;
	private boolean isInTitle;
	private boolean isInOriginal;
	private boolean isInTextList;
	/**
	 * Collects keyword features across the whole parse and is replaced in endDocument, so the next
	 * document starts with an empty set.
	 */
	private StandardFeature standardFeature =new StandardFeature();
	/**
	 * A single text buffer serves title, original and textlist; it is cleared after each of them
	 * closes, so title text does not carry into the input.
	 */
	private StringBuffer sbuf = new StringBuffer();
	
	/**
	 * Clears the field while returning it, so a second call before the next parse returns null.
	 */
	public Document getDocument(){
		Document d = doc;
		doc = null;
		return d;
	}
	
	public void startDocument() throws SAXException{
		isInTitle = false;
		isInOriginal = false;
		isInTextList = false;
		doc = new DocumentImpl();
	}
	public void endDocument() throws SAXException{
		doc.setFeature(this.standardFeature);
		sbuf = new StringBuffer();
		standardFeature =new StandardFeature();
	}
	
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException{
		
		
		// item is matched by local name, so any prefix or namespace is accepted, while nk4:kw
		// below must match the qualified name exactly. The empty namespace URI selects attributes
		// that have no namespace.
		if(localName.equals("item")){
			String name = attributes.getValue("","name");
			String val = attributes.getValue("","val");
			this.standardFeature.addElement(new KeywordFeatureElement(name,val));
		}
		else if(qName.equals("nk4:kw")){
			String name = attributes.getValue("","name");
			String val = attributes.getValue("","val");

			this.standardFeature.addElement(new KeywordFeatureElement(name,val));
		}
		else if(localName.equals("doc")){
			String id = 	attributes.getValue("","id");
			// If the doc element has no id attribute, SAX getValue returns null and the document
			// ID is set to null.
			doc.setDocumentID(id);
		}
		else if(localName.equals("title")){
			this.isInTitle = true;
		}
		else if(localName.equals("textlist")){
			this.isInTextList = true;
		}
		
		else if(localName.equals("original")){
			this.isInOriginal = true;
		}

		
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException{
		
		if(localName.equals("title")){
			this.doc.setTitle(new String(this.sbuf));
			sbuf = new StringBuffer();
			this.isInTitle = false;
		}
		
		else if(localName.equals("original")){
			// original and textlist both set the input; if a document has both, the element that
			// closes last wins.
			this.doc.setInput(new String(this.sbuf));
			sbuf = new StringBuffer();
			this.isInOriginal = false;
		}
		else if(localName.equals("textlist")){
			this.doc.setInput(new String(this.sbuf));
			sbuf = new StringBuffer();
			this.isInTextList = false;
		}

		
	}
	
	/**
	 * SAX may deliver one element's text in several calls, so each call appends rather than
	 * replaces.
	 */
	public void characters(char[] ch,int start,int length) throws SAXException{
		if(this.isInTitle){
			sbuf.append(ch,start,length);
		}
		
		else if(this.isInOriginal){
			sbuf.append(ch,start,length);
		}
		else if(this.isInTextList){
			this.sbuf.append(ch,start,length);
		}

		
	}
	
	
	

}
