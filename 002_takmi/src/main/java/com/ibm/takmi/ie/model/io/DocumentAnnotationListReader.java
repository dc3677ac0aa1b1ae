/*
 * Loads DocumentAnnotation lists from a directory of annotation XML files named "[document
 * ID].annotation.xml" and merges them into a caller-supplied list. Both public entry points check
 * that the directory is readable and collect the files, then hand an array to the private read.
 * The private read parses each file with one shared DocumentAnnotationReader. It merges each
 * annotation into an existing entry with the same document ID, or appends it. If a reverse table
 * was supplied through the setter beforehand, it then records, for each LabeledPositions ID, the
 * annotation that owns it.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.model.DocumentAnnotation;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.util.FileNameSuffixFilter;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link DocumentAnnotation}リストを読み込むクラスです。<br>
 * <br>
 * ファイル名は
 * <pre>
 * [文書ID].annotation.xml
 * </pre>
 * とする。
 * タグはdocument_annotationsとする。
 * 
 *
 */
public class DocumentAnnotationListReader {
	
	/**
	 * Log keys such as "IUSC0210I" are looked up in the named resource bundle.
	 */
	private static final Logger logger = Logger.getLogger(DocumentAnnotationListReader.class.getName(),
			"com.ibm.takmi.docat.resource.Messages");
	
	public static final String ANNOTATION_FILE_SUFFIX = ".annotation.xml";
	/**
	 * The result order of readAll follows File.listFiles, which the platform does not guarantee to
	 * be sorted.
	 */
	private static final FileNameSuffixFilter fileNameFilter = new FileNameSuffixFilter(ANNOTATION_FILE_SUFFIX);
	
	private final CategoryTree categoryTree;
	/**
	 * Stays null unless the setter is called, and read skips the reverse table while it is null.
	 */
	private IntKeyHashTable labeledPositionsIdToDocumentAnnotationMap = null;

	/**
	 * コンストラクタ。<br>
	 * {@link Document}からカテゴリを参照するために{@link CategoryTree}を必要とする。
	 * 
	 * @param categoryTree {@link CategoryTree}
	 */
	public DocumentAnnotationListReader(CategoryTree categoryTree){
		this.categoryTree = categoryTree;
	}
	
	/**
	 * 指定したディレクトリ直下の全てのDocumentAnnotationを読み込む。
	 * 
	 * @param dir 対象ディレクトリ
	 * @return 読み込んだ順でDocumentAnnotationリスト、存在しない場合には読み込んだList
	 * @throws InternalMilneException ファイルの読み込みに失敗した場合
	 */
	public List readAll(File dir) throws InternalMilneException {
		return readAll(dir, new ArrayList());
	}
	
	/**
	 * 指定したディレクトリ直下の全てのDocumentAnnotationを読み込む。<br>
	 * {@link Document}IDが、既に存在する{@link DocumentAnnotation}と一致し、
	 * 内容が等しいときにはマージする。<br>
	 * 
	 * @param dir 対象ディレクトリ
	 * @param loadedList 既に読み込んだリスト
	 * @return 読み込んだ順でDocumentAnnotationリスト、存在しない場合には読み込んだList
	 * @throws InternalMilneException ファイルの読み込みに失敗した場合
	 */
	public List readAll(File dir, List loadedList) throws InternalMilneException {

		try {
			// An unreadable directory is not an error here: it is logged at CONFIG and the given
			// list is returned as is, which may be null.
			FileUtil.validateDirectoryForR(dir);
		} catch (InternalMilneException e) {
			if(logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, "IUSC0210I", dir.getAbsolutePath());
			}
			return loadedList;
		}
		
		// listFiles returns null if the path cannot be listed, and the private read treats that
		// like an empty result.
		return read(dir, dir.listFiles(fileNameFilter), loadedList);
	}
	
	/**
	 * {@link Document}IDのリストを指定して、それぞれのDocumentAnnotationを読み込む。<br>
	 * 
	 * @param dir 対象ディレクトリ
	 * @param documentIds {@link Document}IDのリスト
	 * @param loadedList 既に読み込んだリスト
	 * @return 読み込んだ順でDocumentAnnotationリスト、存在しない場合には読み込んだList
	 * @throws InternalMilneException 読み込みに失敗した場合
	 */
	public List read(File dir, int[] documentIds, List loadedList) throws InternalMilneException {
		try {
			FileUtil.validateDirectoryForR(dir);
		} catch (InternalMilneException e) {
			if(logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, "IUSC0211I", dir.getAbsolutePath());
			}
			return loadedList;
		}
		
		List readFileList = new ArrayList();
		// Each ID maps to one file name; for example, 42 gives "42.annotation.xml" in dir. Missing
		// entries and entries that are not regular files are skipped without logging.
		for (int i = 0; i < documentIds.length; i++) {
			File contentFile = new File(dir, documentIds[i] + ANNOTATION_FILE_SUFFIX);
			if (!contentFile.exists()){
				continue;
			}
			if (!contentFile.isFile()) {
				continue;
			}
			readFileList.add(contentFile);
		}
		File[] readFiles = 
			(File[]) readFileList.toArray(new File[readFileList.size()]);
		return read(dir,readFiles, loadedList);
	}
	
	private List read(File dir, File[] files, List loaded) throws InternalMilneException {
		// With no files, the given list is returned unchanged, even if it is null.
		if (files == null || files.length < 1) {
			if(logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, "IUSC0212I", dir.getAbsolutePath());
			}
			return loaded;
		}
		
		if (loaded == null){
			loaded = new ArrayList();
		}
		
		// One reader is reused for every file, because its read method resets all per-file parsing
		// state.
		DocumentAnnotationReader reader = new DocumentAnnotationReader(categoryTree);
		
		//documentIDの取り出し
		//マージしやすくするため
		Map loadedDocumentMap = new HashMap();
		// Keyed by document ID; if the loaded list already holds two entries with the same ID, the
		// later one wins in the map.
		for (int i = 0; i < loaded.size(); i++) {
			DocumentAnnotation annotation = (DocumentAnnotation) loaded.get(i);
			String documentId = annotation.getDocument().getDocumentID();
			loadedDocumentMap.put(documentId, annotation);
		}
		
		for(int i = 0; i < files.length; i++){
			// An exception from this check is not caught here and ends the whole call, unlike
			// parse failures below, which only skip the file.
			FileUtil.validateFileForR(files[i]);
			// Files rejected by the category ID check are skipped before any parsing.
			if (!CategoryIdFileUtil.validateCategoryId(files[i], categoryTree)) {
				continue;
			}
			
			List newDocumentAnnotationList = null;
			try {
				newDocumentAnnotationList = reader.read(files[i]);
				if (logger.isLoggable(Level.INFO)) {
					if (newDocumentAnnotationList != null && newDocumentAnnotationList.size() > 0){
						logger.log(Level.INFO, "IUSC0213I", 
								new Object[]{new Integer(newDocumentAnnotationList.size()), files[i].getAbsolutePath()});
					}
				}
			}catch(InternalMilneException e){
				// A file that fails to parse is skipped, and annotations already taken from
				// earlier files are kept.
				logger.log(Level.WARNING, "IUSC0214W Reading Document Annotation error", e);
				continue;
			}
			// After a category path mismatch the reader ignores the rest of the file, so whatever
			// it collected is dropped by skipping the file entirely.
			if (!reader.isValidCategoryId()){
				continue;
			}
			for(int j = 0; newDocumentAnnotationList != null && j < newDocumentAnnotationList.size(); j++){
				DocumentAnnotation newAnnotation = 
						(DocumentAnnotation) newDocumentAnnotationList.get(j);
				// If an entry for this ID exists and DocumentAnnotation.equals holds, the two are
				// merged in place and the list size stays the same. Otherwise the new one is
				// appended, but the map keeps pointing to the first entry, so later duplicates are
				// compared against that first one.
				String newDocumentId = newAnnotation.getDocument().getDocumentID();
								
				//同じDocumentIDのものがloadedにあるか
				if (loadedDocumentMap.containsKey(newDocumentId)){
					//すでにあるもの
					DocumentAnnotation oldAnnotation = 
							(DocumentAnnotation) loadedDocumentMap.get(newDocumentId);
					//loadedListにoldAnnotationが残っている可能性がある
					
					//新旧が等しいかどうか
					if (oldAnnotation.equals(newAnnotation)){
						//新旧同じ場合マージ
						merge(oldAnnotation, newAnnotation);
					}else {
						//新旧違うときは新を追加
						loaded.add(newAnnotation);
					}
					
					
				}else {
					//古いものがない場合(新しい情報が出てきた)
					//loadedMapに登録
					loadedDocumentMap.put(newDocumentId, newAnnotation);
					//loadedにそのまま
					loaded.add(newAnnotation);
				}
			}
		}
		
		//LabeledPositionsのIDから所属するDocumentAnnotationへの逆参照テーブルを作成する.
		for (int i = 0; i < loaded.size(); i++) {
			// The table is rebuilt over the whole list, including entries from earlier calls; a
			// repeated LabeledPositions ID keeps the last annotation put.
			DocumentAnnotation documentAnnotation = (DocumentAnnotation) loaded.get(i);
			
			List list = documentAnnotation.getLabeledPositionsList();
			for (int j = 0; j < list.size(); j++) {
				LabeledPositions labeledPositions = (LabeledPositions) list.get(j);
				if (labeledPositionsIdToDocumentAnnotationMap != null) {
					labeledPositionsIdToDocumentAnnotationMap.put(
							labeledPositions.getId(), documentAnnotation);
				}
			}
		}
		
		return loaded;
	}
	
	/**
	 * マージする.<br>
	 * DocumentIDが同じDocumentAnnotationは、文書ごと1つ保持するのみ.
	 * ただし保持するLabeledPositionsは存在する全てのもの.
	 * 
	 * @param oldAnnotation マージ先
	 * @param newAnnotation マージ元
	 * @return 常にtrue
	 */
	private boolean merge(DocumentAnnotation oldAnnotation, DocumentAnnotation newAnnotation){
		//annotatedは論理和をとり、LabeledPositionsは合併する
		
		oldAnnotation.setAnnotated(oldAnnotation.isAnnotated() || newAnnotation.isAnnotated());
		// annotated becomes the logical OR of both flags. For example, false merged with true
		// gives true, and the new positions are appended to the old annotation.
		oldAnnotation.addAllLabeledPositions(newAnnotation.getLabeledPositionsList());
		
		// The result is always true, and the only caller ignores it.
		return true;
	}
	
	/**
	 * {@link LabeledPositions#getId()}を指定して、対応する{@link DocumentAnnotation}を取得するための{@link IntKeyHashTable}を返す。<br>
	 * ここで対応する{@link DocumentAnnotation}とは、その{@link DocumentAnnotation}の{@link DocumentAnnotation#getLabeledPositionsList()}の中に取得できる
	 * {@link LabeledPositions}である。
	 * 
	 * @return {@link IntKeyHashTable}
	 */
	public IntKeyHashTable getLabeledPositionsIdToDocumentAnnotationMap() {
		// Returns the same table that was given to the setter, filled in place by read.
		return labeledPositionsIdToDocumentAnnotationMap;
	}
	
	/**
	 * {@link IntKeyHashTable}を設定する。
	 * @see #getLabeledPositionsIdToDocumentAnnotationMap()
	 * @param labeledPositionsIdToDocumentAnnotationMap {@link IntKeyHashTable}
	 */
	public void setLabeledPositionsIdToDocumentAnnotationMap(
			IntKeyHashTable labeledPositionsIdToDocumentAnnotationMap) {
		// The table must be set before readAll or read is called for it to be filled.
		this.labeledPositionsIdToDocumentAnnotationMap = labeledPositionsIdToDocumentAnnotationMap;
	}
}
