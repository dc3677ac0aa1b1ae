/*
 * Streams doc records out of an ATML file without parsing the whole file: it reads fixed-size
 * chunks and searches the buffered text for "<doc " and "</doc>". initialize discards everything
 * before the first "<doc ". hasNext locates the next "</doc>" from currentIndex, reading more
 * chunks and dropping consumed text as needed. next and nextDocument then cut out the slice up to
 * and including that tag. nextDocument wraps the slice in a namespaced wrap root and parses it
 * with a static XMLReader and handler, locked on the reader. hasNext must run before each next or
 * nextDocument call, because it sets nextIndex.
 */
package com.ibm.takmi.impl.atami.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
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
 * ATMLファイルから&lt;doc&gt;要素を順に切り出し、Documentとして返すイテレータです。
 *  FeatureElementは&lt;item&gt;要素、またはnk4:kw要素で指定され、
 *  パース時にどちらのタグにも対応する。
 * 
 */



public class AtmlDocumentIteratorImpl implements DocumentIterator{
	
	/**
	 * Used only when XMLReaderFactory cannot create its default reader.
	 */
	private static final String SAX_PARSER_IMPLEMENTATION
							= "org.apache.xerces.parsers.SAXParser";
						
	private static final Logger logger = Logger.getLogger(
										AtmlDocumentIteratorImpl.class.getName());
											
	private static final String DOC_START = "<doc ";
	private static final String DOC_END = "</doc>";

	/**
	 * The unit for bufferSize, in chars; bufferSize 2 gives a 2,097,152-char buffer.
	 */
	private static final int CHAR_BUFFER_SIZE_UNIT = 1024 * 1024;
	private static final String DOC_TYPE = "atml";
	
	/**
	 * Static searchers shared by all instances; they are only queried, never changed.
	 */
	private static final SearchBM docStartSearch =new SearchBM(DOC_START);
	private static final SearchBM docEndSearch =new SearchBM(DOC_END);
	
	//XMLReaderの初期化処理
	//createXMLReaderで標準設定を読む。
	//設定されていない場合、デフォルトのXMLReaderを指定する。
	private static  XMLReader xmlReader;

	static{
		// If neither reader can be created, the RuntimeException thrown below fails class
		// initialization, and the class cannot be used.
		try{
			xmlReader = XMLReaderFactory.createXMLReader();
		}catch(SAXException e){
			try{
				xmlReader
					=XMLReaderFactory.createXMLReader(SAX_PARSER_IMPLEMENTATION);
				logger.log(Level.FINE,
						"IUSS0068I Default XMLReader is specified : "
						+SAX_PARSER_IMPLEMENTATION);
			}catch(SAXException se){
				logger.log(Level.SEVERE,
						"IUSS0069E Failed to initialize SAX parser",
						se);
				throw new RuntimeException("Failed to initialize SAX parser",se);
				
			}
		}
	}
	/**
	 * One handler serves every instance; nextDocument uses it only while holding the xmlReader
	 * lock, so two parses never interleave their state.
	 */
	private static final AtmlDocumentHandler handler
						= new AtmlDocumentHandler();

	
	private final File atmlFile;
	private final String encoding;
	private final char[] readBuffer;
	private BufferedReader br;
	private StringBuffer sbuf;

	/**
	 * currentIndex is where unconsumed text starts in sbuf, nextIndex is where hasNext found the
	 * next "</doc>" (or -1), and count is the number of records returned.
	 */
	private int currentIndex;
	private int nextIndex;
	private int count;

	
	//bufferSizeは1M文字単位で指定する。
	public AtmlDocumentIteratorImpl(File atmlFile,String encoding,int bufferSize) 
										throws IOException{
		// Sizes outside 0 to 100 are rejected before anything is allocated; 100 would mean
		// 104,857,600 chars.
		if(bufferSize <0){
			throw new IOException("Negative value is specified "
								+"for bufferSize : "+bufferSize);
		}
		if(bufferSize > 100 ){
			throw new IOException("Buffersize is too large : "+bufferSize);
		}

		this.atmlFile = atmlFile;
		this.encoding = encoding;
		readBuffer = new char[CHAR_BUFFER_SIZE_UNIT *bufferSize];

		sbuf = new StringBuffer();

		currentIndex = 0;
		nextIndex = 0;
		count = 0;

		// Opens the file at once, so a missing file or an unsupported encoding name fails the
		// constructor with an IOException.
		initialize();
	}

	public String getType(){
		return DOC_TYPE;
	}

	

	public AtmlDocumentIteratorImpl(File atmlFile,String encoding)
					 	throws IOException{
		// Uses one unit, a 1,048,576-char buffer.
		this(atmlFile,encoding,1);

	}


	

	private void initialize() throws IOException{
	
		// The BufferedReader is given the same size as readBuffer, so each fillBuffer call can
		// return up to a full chunk.
		br = new BufferedReader(
					new InputStreamReader(new FileInputStream(atmlFile),encoding),
						readBuffer.length);

		int index = -1;
		int len = -1;
		// Reads chunk by chunk until "<doc " appears, searching the whole buffer from 0 each time.
		while((len = this.fillBuffer()) != -1){
			sbuf.append(readBuffer,0,len);
			index = docStartSearch.indexOf(sbuf,0);
			if (index != -1) break;
		}
		
		//<doc が見つからずに入力が終わった場合
		if(len == -1 ){
			sbuf = new StringBuffer();

			return;
		}

		//最初の<doc 以後だけを抽出してsbufに戻す。
		StringBuffer tmp = new StringBuffer();
		// Drops anything before the first record, such as an XML declaration or a root start tag.
		tmp.append(sbuf.substring(index));
		sbuf = tmp;
		
	}



	/**
	 * Closes the reader if the caller never called close.
	 */
	protected void finalize() throws Throwable{
		try{
			this.close();
		}
		finally{
			super.finalize();
		}
	}

	public void close() throws InternalMilneException{
	 try{
		if(br != null){
			br.close();
			// Setting br to null makes a second close do nothing.
			br = null;
			
		}

	 }catch(IOException ioe){
		throw new InternalMilneException(ioe);
	 }
	}

	/**
	 * 次の</doc>が見つかるまでファイルを読み進める。
	 * 
	 */
	public boolean hasNext(){
		
		int newCurrent = 0;


		//既に読んだバッファ内をdocEndSearchで前進スキャンし、
		//</doc>がある位置のインデックスを取得する。
		nextIndex = docEndSearch.indexOf(sbuf,currentIndex);
		if(nextIndex != -1){
			return true;
		}

		// Keeps only the unconsumed tail and resets currentIndex to 0, so the buffer holds just
		// the pending record plus newly read chunks.
		StringBuffer tmp = new StringBuffer(sbuf.length() - currentIndex);
		tmp.append(sbuf.substring(currentIndex));
		sbuf = tmp;

		int len = -1;
		currentIndex = 0;
		try{
			// After a miss, the next search starts one tag length before the end. With sbuf at
			// 1,000 chars it starts at 994, which still finds a "</doc>" split across two reads.
			while((len =this.fillBuffer())!=-1){
				sbuf.append(readBuffer,0,len);
				nextIndex = docEndSearch.indexOf(sbuf,newCurrent);
				if(nextIndex != -1){
					return true;
				}

				//</doc>が読込みの境界をまたぐ場合に備え、末尾から</doc>の長さ分前から次回検索する
				newCurrent 
					= (sbuf.length()-DOC_END.length()>=0)?
					 sbuf.length()-DOC_END.length(): 0;

			}

			//EOFに達した
			return false;    

		}catch(IOException e){
			logger.log(Level.SEVERE,
				"IUSS0070E I/O error occurred during the read from"
					+this.atmlFile.getAbsolutePath(),
				e);
			// I/O errors are logged and reported as the end of the records.
			return false;
		}
		catch(RuntimeException re){
			logger.log(Level.SEVERE,
				"IUSS0071E Severe runtime error occurred during the read from"
					+this.atmlFile.getAbsolutePath(),
				re);


			// Runtime exceptions are logged and rethrown, while other Throwables below are logged
			// and end the iteration.
			throw re;
		}
		catch(Throwable te){
			logger.log(Level.SEVERE,
				"IUSS0072E Severe error occurred during the read from"
					+this.atmlFile.getAbsolutePath(),
				te);

			//処理継続のためthrowしない。
			return false;
		}
	}

	/**
	 * Returns the raw record text, including its start and end tags, as a String.
	 */
	public Object next(){

		if(nextIndex == -1 ){
			throw new NoSuchElementException("Next called after hasNext() returned false.");
		}

		// Moves past the closing tag: if "</doc>" starts at 120, nextIndex becomes 126 and the
		// slice ends with the tag.
		nextIndex += DOC_END.length();

		String ret = sbuf.substring(currentIndex,nextIndex);
		
		currentIndex = nextIndex;
		count++;
		return ret;
	}


	public Document nextDocument() 
			 		throws InternalMilneException{
		if(nextIndex == -1 ){
			throw new NoSuchElementException("nextDocument() called after hasNext() returned false.");
		}

		nextIndex += DOC_END.length();
		String docString = sbuf.substring(currentIndex,nextIndex);
		currentIndex = nextIndex;
		count++;

		Document ret = null;
		try{
			//同期化クリティカルセクションの作成
			synchronized(xmlReader){

				xmlReader.setContentHandler(handler);
				//<wrap>要素で囲み、パースする
				InputSource inputSource 
					= new InputSource(
		new StringReader(
		"<?xml version=\"1.0\"?><wrap xmlns=\"urn:atami\" xmlns:lal=\"urn:lal\">"
				+docString
				+"</wrap>"));


				//docStringをパースし、Documentを生成する。
				xmlReader.parse(inputSource);
		
			
				// Fetching the result also clears it in the handler, ready for the next parse.
				ret = handler.getDocument();

			}
		}catch(SAXException se){
			throw new InternalMilneException("Failed to parse the docString["+docString+"]",se);
		}catch(IOException ie){
			throw new InternalMilneException("Failed to parse the docString["+docString+"]",ie);
		}catch(RuntimeException re){
			logger.log(Level.SEVERE,
				"IUSS0073E Failed to parse the docString["+docString+"]",
				re);
			throw re;
		}catch(Throwable te){
			throw new InternalMilneException("Failed to parse the docString["+docString+"]",te);
		}

		// Covers a parse that finished without producing a document.
		if(ret == null){
			throw new InternalMilneException("Document generation failed.");
		}
		return ret;	
	}

	/**
	 * ファイルからreadBufferに読み込む
	 * @return 読み込んだ文字数。終端に達した場合は-1
	 */
	private int fillBuffer() throws IOException{

		// May return fewer chars than the buffer holds; callers append only len chars.
		return br.read(readBuffer,0,readBuffer.length);
	}

	/**
	 * Command-line check: it iterates a UTF-8 ATML file, prints each document's ID, title and
	 * input, reports progress every 1,000 documents, and prints the total count and elapsed time.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length != 2){
			System.out.println("Usage : java AtmlDocumentIteratorImpl atmlfile buffersize");
			System.out.println("buffersize must be specified by between 1 and 100");
			System.exit(1);
		}

		System.out.println("Start.");

		AtmlDocumentIteratorImpl it;
		// A buffer size that is not numeric fails here with NumberFormatException, and one outside
		// 0 to 100 fails in the constructor.
		int bufferSize =Integer.parseInt(args[1]);
		it = new AtmlDocumentIteratorImpl(new File(args[0]),"UTF-8",bufferSize);


		int count = 0;
		long startTime = System.currentTimeMillis();
		while(it.hasNext()){
			Document doc = it.nextDocument();

			System.out.println("ID:"+doc.getDocumentID()
						+" TITLE : "+doc.getTitle());
			System.out.println("\tINPUT:["+doc.getInput()+"]");
			
			count++;
			if(count % 1000 == 0){
				System.out.println("***** "+count+" documents processed *****");

			}


		}
		long endTime =System.currentTimeMillis();
		it.close();
		System.out.println("Done, "+count +" documents were processed.");
		System.out.println("Elapsed time : "+(endTime-startTime)+" ms.");
		

	


	}
	
	}
