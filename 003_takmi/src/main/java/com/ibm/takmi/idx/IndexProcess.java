/*
 * Defines the base class for indexing: a subclass turns raw text and its metadata into a Document,
 * and this class writes that Document through the IndexWriter given to the constructor. addToIndex
 * runs process() and then IndexWriter.addDocument, and turns any failure into one of the int
 * return codes instead of throwing, so one bad input does not stop the caller. addToIndex and
 * close are both synchronized on the instance, so a write and a close never overlap. Subclasses
 * also supply the date metadata key and format, the database name and document removal.
 */
package com.ibm.takmi.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.util.Metadata;

import java.text.DateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * インデッキシングを行うインタフェース。
 * <br>
 * <br>このインタフェースの抽象メソッドはアプリケーションで実装してもらいます。
 * <br>
 */
public abstract class IndexProcess {

	
	/**
	 * addToIndex()の正常終了時に返すリターンコード。
	 */
	public static final int SUCCESS =0;

	
	/**
	 * addToIndex()内部のprocess()でテキストの解析に失敗したことを示す。
	 */
	public static final int FAIL_TO_PROCESS_TEXT = 1;


	/**
	 * IndexWriterへの書き込みに失敗したことを示す。
	 */
	public static final int FAIL_TO_WRITE_TO_INDEX = 2;


	/**
	 * 処理失敗の原因がこれまで以外だったことを示す。
	 */
	public static final int FAIL_OTHER_REASONS = 3;

	/**
	 * 処理対象のデータからDocumentIDを抽出するためのキー
	 */
	public static final String KEY_DOC_ID = "doc_id";

	/**
	 * 処理対象のデータからタイトルを抽出するためのキー
	 */
	public static final String KEY_TITLE = "title";

	/**
	 * One logger is shared by every instance; each message carries an IUSS code that identifies
	 * the failure point.
	 */
	private final static Logger logger = Logger.getLogger(IndexProcess.class.getName());


	/**
	 * Only the constructor assigns this field, and it rejects null, so every later call can use it
	 * without a null check.
	 */
	private IndexWriter indexWriter;

	
	/**
	 * 具象クラスのための利用可能なコンストラクタを提供する。
	 */
	public IndexProcess(IndexWriter indexWriter) throws InternalMilneException{
		// Rejecting null here means addToIndex and close never pass a null writer further down.
		if( indexWriter != null){
			this.indexWriter = indexWriter;			
		}	
		else{
			//nullが下位モジュールに渡されないようにするため、
			//ここでnullチェック。
			logger.log(Level.SEVERE,"IUSS0063E Null IndexWriter is given.");
			throw new InternalMilneException("Null IndexWriter is given.");
		}
			
	}



	/**
	 * 入力文をprocess()で処理し、その結果をIndexに書き込む。
	 * <br><br>
	 * このメソッドで下位モジュールから例外が通知された場合、システム全体を
	 * 停止させることのないようにキャッチして返却値としてエラーを識別するようにする。
	 * <br><br>
	 * @param	rawText		処理対象のテキスト
	 * @param	metadata	テキストに付加されたメタデータ。
	 * @return	処理の結果。成功した場合はSUCCESSを、解析に失敗した場合はFAIL_TO_PROCESS_TEXTを、
	 * 			書き込みに失敗した場合はFAIL_TO_WRITE_TO_INDEXを返す。
	 */
	public synchronized int addToIndex(String rawText,Metadata metadata)
	{

		// Stays null if process() fails; the null check below covers a subclass that returns null
		// without throwing.
		Document doc =null;

	
		//parse処理
		try{
			// Throwable is caught, not just InternalMilneException, so even runtime errors and
			// Errors from the subclass become FAIL_TO_PROCESS_TEXT.
			doc = process(rawText, metadata);
		}catch(Throwable te){
			logger.log(Level.SEVERE,"IUSS0064E Failed to parse the text : "
								+"rawText=["+rawText+"]",te);
			return FAIL_TO_PROCESS_TEXT;
		}
		
		// A null result counts as a parse failure, so the writer never receives a null Document.
		if( doc == null ){
			logger.log(Level.SEVERE,"IUSS0065E Failed to parse the text : "
									+"rawText=["+rawText+"]");
			return FAIL_TO_PROCESS_TEXT;
		}

		//IndexWriterへの書き込み	
		try{
			// The same metadata passed to process() goes to the writer unchanged; any Throwable
			// from the writer becomes FAIL_TO_WRITE_TO_INDEX.
			this.indexWriter.addDocument(doc, metadata);
		}catch(Throwable te){	
			logger.log(Level.SEVERE,"IUSS0066E Failed to write to the indices "
								+" : rawText=[" + rawText + "], "
								,te);
			return FAIL_TO_WRITE_TO_INDEX;
		}

		// Reached only when both parsing and writing finished without a Throwable.
		return SUCCESS;
	}


	/**
	 * 与えられたテキストを処理するメソッド。このメソッドはアプリケーションにより
	 * 実装される。
	 * @param	lineOfText	処理対象テキスト
	 * @param	metadata	テキストに付加されたメタデータ。
	 * @return	与えられたテキストが処理された結果。結果はDocumentインターフェースの
	 * 			オブジェクトとして提供されます。
	 * @throws	InternalMilneException
	 */
	protected abstract Document process(
	
								String lineOfText,
								Metadata metadata)
								throws InternalMilneException;




	/**
	 * このアプリケーションでインデキシングの際にDateカテゴリを利用する場合に、
	 * メタデータの日付の項目名を返すメソッド。
	 * @return	 Dateのメタデータの項目名
	*/
	public abstract String getKeyOfDate();

	
	/**
	 * Dateカテゴリに対応するメタデータの日付フォーマットを返す。
	 * @return	Dateカテゴリに対応する日付フォーマット。
	*/
	public abstract DateFormat getFormatOfDate();
	
	
	/**
	 * データベース名を返す。
	 * @return	データベース名。
	 * @throws	InternalMilneException
	 */
	public abstract String getDatabaseName()
		throws InternalMilneException;
	
	/**
	 * インデックスから文書を削除する。
	 * @param	id 文書ID
	 *
	 * @return	処理の結果。成功した場合はSUCCESSを、個々のメソッドごとに意味のあるエラーが
	 * 			発生した場合は、FAIL_TO_PROCESS_TEXT、FAIL_TO_WRITE_TO_INDEX、FAIL_OTHER_REASONS
	 * 			等を返す。
	 *
	 * @exception InternalMilneException,UnsupportedOperationException

	 */
	public abstract int removeFromIndex(int id)
			throws InternalMilneException,UnsupportedOperationException;

	/**
	 * インデックスから文書を削除する。
	 * @param	id 文書ID
	 *
	 * @return	処理の結果。成功した場合はSUCCESSを、個々のメソッドごとに意味のあるエラーが
	 * 			発生した場合は、FAIL_TO_PROCESS_TEXT、FAIL_TO_WRITE_TO_INDEX、FAIL_OTHER_REASONS
	 * 			等を返す。
	 *
	 * @exception InternalMilneException,UnsupportedOperationException

	 */
	public abstract int removeFromIndex(String id)
			throws InternalMilneException,UnsupportedOperationException;

	/**
	 * 保持しているIndexWriterをcloseする。
	 * @throws	InternalMilneException
	 */
	public synchronized void close()
		throws InternalMilneException{
			try{
				// The constructor makes this check always true, but it keeps close from failing on
				// a null writer.
				if(indexWriter != null){
					indexWriter.close();
				}
			}
			catch(Throwable te){
				logger.log(Level.SEVERE, "IUSS0067E Failed to close resources.", te);
				// Unlike addToIndex, close reports failure by throwing, with the original
				// Throwable kept as the cause.
				throw new InternalMilneException("Failed to close resourcees.",te);
			}
			
	}
	
	
}
