/*
 * Builds and writes the metadata XML for one input during indexing, and only when the group
 * identifier is 0; for any other group every method leaves state untouched and processDocument
 * returns 0. init chooses an output directory under the index directory that is named after the
 * input file. It also fills a shared MetadataFeature with the start time, configuration paths and
 * a document-ID range that starts at zero. It then creates an Input object and a two-slot counter
 * array for the base data, under the null key, and for each text entry, under its name.
 * processDocument adds document IDs and feature counts to those entries, and serialize stamps the
 * end time and the counts into the shared feature and writes one file per entry. The expected
 * order is init, then processDocument for each document, then serialize, then close.
 */
package com.ibm.takmi.impl.std.idx.metadata;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataIndexWriter implements FileIndexerComponent {

	/**
	 * データベース構築によって生成されるメタデータファイルファイルの名称
	 */
	public static final String METADATA_FILENAME = "database_metadata.xml";
	
	/**
	 * データベース構築によって生成されるメタデータファイルファイルの文字エンコーディング
	 */
	public static final String METADATA_FILE_ENCODING = "UTF-8";

	/**
	 * データベースの構成ディレクトリを基準にしたメタデータ格納ディレクトリの相対パスを保持するプロパティキー
	 */
	public static final String PATH_METADATA = "metadata";

	/**
	 * データベースが存在するフォルダを指し示すパスを保持するプロパティキー
	 */
	public static final String PARAM_DATABASE_DIRECTORY = "database_directory";

	/**
	 * データベースの構成ファイルのパスを保持するプロパティキー
	 */
	public static final String PARAM_DATABASE_CONFIG_FILE = "database_config_file";

	/**
	 * データベースに含まれる文書IDの最小値を保持するプロパティキー
	 */
	public static final String PARAM_MIN_DOC_ID = "min_doc_id";
	
	/**
	 * データベースに含まれる文書IDの最大値を保持するプロパティキー
	 */
	public static final String PARAM_MAX_DOC_ID = "max_doc_id";
	
	/**
	 * キーワードフィーチャ数を保持するプロパティキー
	 */
	public static final String PARAM_KEYWORD_FEATURE_NUM = "keyword_feature_number";
	
	/**
	 * スタンダードフィーチャ数を保持するプロパティキー
	 */
	public static final String PARAM_STANDARD_FEATURE_NUM = "standard_feature_number";

	/**
	 * 処理開始時間を保持するプロパティキー
	 */
	public static final String PARAM_PROCESS_INIT_TIMESTAMP = "process_init_timestamp";

	/**
	 * 処理開始時間を保持するプロパティキー
	 */
	public static final String PARAM_PROCESS_INIT_FORMATTED_TIMESTAMP = "process_init_timestamp_formatted";

	/**
	 * 処理終了時間を保持するプロパティキー
	 */
	public static final String PARAM_PROCESS_END_TIMESTAMP = "process_end_timestamp";

	/**
	 * 処理終了時間を保持するプロパティキー
	 */
	public static final String PARAM_PROCESS_END_FORMATTED_TIMESTAMP = "process_end_timestamp_formatted";

	private static final Logger logger = Logger.getLogger(MetadataIndexWriter.class.getName());

	/**
	 * データベースの設定ファイルを表すデータベース定義
	 */
	private DatabaseConfiguration dbConfig;

	/**
	 * カテゴリツリー
	 */
	private CategoryTree categoryTree;
 
	/**
	 * インデックスの生成に用いるインデクサ
	 */
	private FileIndexer fileIndexer;
	
	/**
	 * 入力を表す入力定義
	 */
	private DataEntry dataEntry;

	/**
	 * グループ識別子
	 */
	private int groupId;
	
	/**
	 * メタデータの出力先ディレクトリ
	 */
	private File outputDirectory;
	
	/**
	 * メタデータファイルの実体
	 */
	private MetadataFeature metadataFeature;

	/**
	 * 各入力処理の実行結果を保持するマップ (Key: テキスト処理名 Value :　MetadataFeature.Inputの設定)
	 */
	private HashMap inputMap;

	/**
	 * 各入力処理の実行結果を保持するマップ (Key: テキスト処理名 Value :　整数の2値配列 int[]). int[0]にはスタンダードフィーチャの個数、int[1]にはキー概念フィーチャの個数が入る。
	 */
	private HashMap processedFeatureNumMap;
	
	/**
	 * Subdirectory, under the metadata directory, that holds one encoded folder per text entry;
	 * MetadataIndexGroupMerger builds its paths with the same name.
	 */
	public static final String TEXT_DIRECTORY_NAME = "text";
	
	/**
	 * テキスト処理定義の集合
	 */
	private String[] textEntries;
	
	/**
	 * Decides whether keyword elements that have begin and end both 0 count toward a text entry;
	 * nothing in this class changes it from true.
	 */
	private boolean isTextEntryIncludeDocumentCategorization = true;

	@Override
	public void init(DatabaseConfiguration dbConfig, FileIndexer fileIndexer, CategoryTree categoryTree, DataEntry dataEntry, int groupId) throws InternalMilneException {
		this.dbConfig = dbConfig;
		this.categoryTree = categoryTree;
		this.fileIndexer = fileIndexer;
		this.dataEntry = dataEntry;
		this.groupId = groupId;
		this.textEntries = dbConfig.getTextEntries();
		
		// Groups other than 0 keep outputDirectory, metadataFeature and both maps null, and the
		// later methods check groupId before using them.
		if (this.groupId == 0) {
			//既定の入力ディレクトリ
			File inputDir = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
			
			//設定定義によって指定されているファイル (入力ファイル)
			File inputFile = null;
			// "relative" resolves the path against the database directory; any other path type
			// uses the path exactly as given.
			if("relative".equals(dataEntry.getPathType())) {
				inputFile = new File(dbConfig.getDirectory(), dataEntry.getPath());
			} else {
				inputFile = new File(dataEntry.getPath());
			}
			
			//指定されているdirectoryのチェックを行う。
			String indexfileParam = null;
			try {
				// If the input file's canonical parent is the default input directory, the index
				// folder is just the file name, for example "docs.csv". Otherwise it is the whole
				// canonical path URL-encoded into one segment, for example "/data/x.csv" becomes
				// "%2Fdata%2Fx.csv".
				if(inputDir.getCanonicalPath().equals(inputFile.getCanonicalFile().getParent())) {
					//インデックスファイル名に対応する文字列
					indexfileParam = inputFile.getName();
				} else {
					indexfileParam = inputFile.getCanonicalPath();
					try {
						indexfileParam = URLEncoder.encode(indexfileParam, MetadataIndexWriter.METADATA_FILE_ENCODING);
					} catch(UnsupportedEncodingException e) {}
				}
			} catch(IOException e) {
				// Canonical path resolution touches the file system and may throw IOException.
				throw new InternalMilneException(e);
			}
			
			
			//インデックスファイルを格納するフォルダ
			File dbDir = new File(FileIndexer.getIndexDirectory(dbConfig), indexfileParam);
			
			//メタデータの格納先ディレクトリを表す相対パス
			String relativeOutputPath = dbConfig.getPathProperty(PATH_METADATA);
			
			//メタデータの格納先ディレクトリ
			this.outputDirectory = new File(dbDir, relativeOutputPath);
			
			//メタデータ用のフィーチャを構築する。
			this.metadataFeature = new MetadataFeature();
			long currentTimeStamp = System.currentTimeMillis();
			this.metadataFeature.setParameter(PARAM_PROCESS_INIT_TIMESTAMP, Long.toString(currentTimeStamp));
			this.metadataFeature.setParameter(PARAM_PROCESS_INIT_FORMATTED_TIMESTAMP, new Date(currentTimeStamp).toString());
			this.metadataFeature.setParameter(PARAM_DATABASE_CONFIG_FILE, this.dbConfig.getFilePath());
			this.metadataFeature.setParameter(PARAM_DATABASE_DIRECTORY, this.dbConfig.getDirectory() == null ? "null" : this.dbConfig.getDirectory().getAbsolutePath());
			this.metadataFeature.setParameter(PARAM_MIN_DOC_ID, Integer.toString(0));
			// IDs are rebased to start at 0. For example, an input with IDs 100 to 149 is recorded
			// as 0 to 49.
			this.metadataFeature.setParameter(PARAM_MAX_DOC_ID, Integer.toString(this.dataEntry.getMaxDocId() - this.dataEntry.getMinDocId()));
			
			MetadataFeature.Input input = new MetadataFeature.Input();
			input.setMinDocId(0);
			input.setMaxDocId(this.dataEntry.getMaxDocId() - this.dataEntry.getMinDocId());
			String path = dataEntry.getPath();
			String pathType = dataEntry.getPathType();
			if("relative".equals(pathType)) {
				input.setPath((new File(this.dbConfig.getDirectory(), path)).getAbsolutePath());
			} else {
				input.setPath(path);
			}
			this.inputMap = new HashMap();
			// HashMap accepts a null key, and null stands for the base data that has no text
			// entry.
			this.inputMap.put(null, input);
			if(textEntries != null) {
				for(int i = 0; i < textEntries.length; i ++) {
					// Each text entry gets its own Input with the same range and path, so the
					// document-ID lists grow independently.
					input = new MetadataFeature.Input();
					input.setMinDocId(0);
					input.setMaxDocId(this.dataEntry.getMaxDocId() - this.dataEntry.getMinDocId());
					if("relative".equals(pathType)) {
						input.setPath((new File(this.dbConfig.getDirectory(), path)).getAbsolutePath());
					} else {
						input.setPath(path);
					}
					this.inputMap.put(textEntries[i], input);
				}
			}
			this.processedFeatureNumMap = new HashMap();
			// Slot 0 counts standard features and slot 1 counts keyword features; Java zero-fills
			// the new arrays.
			this.processedFeatureNumMap.put(null, new int[2]);
			if(textEntries != null) {
				for(int i = 0; i < textEntries.length; i ++) {
					this.processedFeatureNumMap.put(textEntries[i], new int[2]);
				}
			}
		}
	}

	@Override
	public Class[] requiredIndexers() {
		return new Class[0];
	}

	@Override
	public int processDocument(DocumentWrapperForIndexers doc) throws InternalMilneException {
		// Only the base entry's size is returned; the sizes computed for text entries update their
		// counters but are discarded here.
		int indexSize = processDocument(doc, null);
		if(textEntries != null) {
			for(int i = 0; i < textEntries.length; i ++) {
				processDocument(doc, textEntries[i]);
			}
		}
		return indexSize;
	}
	private int processDocument(DocumentWrapperForIndexers doc, String textEntryName) throws InternalMilneException {
		
		int indexSize = 0;
		
		if (this.groupId == 0) {
			
			// Looked up by the same names that init used as keys, so every configured entry finds
			// its Input and counter array.
			MetadataFeature.Input input = (MetadataFeature.Input) this.inputMap.get(textEntryName);
			
			//現時点までに処理したフィーチャ数 (スタンダード、キーワード)
			int[] processedFeatureNumArray = (int[]) this.processedFeatureNumMap.get(textEntryName);
			
			//処理対象入力内のあるinner documentを指し示す文書ID
			int currentDocId = doc.getInnerDocument().getID();
			
			//処理対象入力内の各文書の文書IDを保持する。
			if(textEntryName == null) {
				// The base entry takes every document and counts all of its standard and keyword
				// features.
				input.addDocumentId(currentDocId);
				StandardFeature stdFet = (StandardFeature) doc.getFeature(StandardFeature.class);
				if (stdFet != null) {
					int size = stdFet.getSize();
					processedFeatureNumArray[0] += size;
					indexSize += size;
				}
				KeywordFeature keyFet = (KeywordFeature) doc.getFeature(KeywordFeature.class);
				if (keyFet != null) {
					int size = keyFet.getSize();
					processedFeatureNumArray[1] += size;
					indexSize += size;
				}
				
			} else {
				// A document joins a text entry only if it has at least one text element with that
				// entry's name and a non-empty range.
				TextListFeature textListFet = (TextListFeature) doc.getFeature(TextListFeature.class);
				ArrayList textRangeList = new ArrayList();
				if(textEntryName != null && textListFet != null) {
					TextListFeatureElement[] textElements = textListFet.getFeatureElements();
					for(int i = 0; i < textElements.length; i ++) {
						// Elements where begin is not less than end are ignored, so empty or
						// inverted ranges never qualify a document.
						if(textEntryName.equals(textElements[i].getName()) && textElements[i].getBegin() < textElements[i].getEnd()) {
							int[] textRange = new int[] {textElements[i].getBegin(), textElements[i].getEnd()};
							textRangeList.add(textRange);
						}
					}
				}
				if(textRangeList.size() != 0) {
					input.addDocumentId(currentDocId);
					// Standard features are counted in full once the document qualifies; they are
					// not filtered by range.
					StandardFeature stdFet = (StandardFeature) doc.getFeature(StandardFeature.class);
					if (stdFet != null) {
						int size = stdFet.getSize();
						processedFeatureNumArray[0] += size;
						indexSize += size;
					}
					KeywordFeature keyFet = (KeywordFeature) doc.getFeature(KeywordFeature.class);
					if (keyFet != null) {
						KeywordFeatureElement[] keywordElements = keyFet.getFeatureElements();
						for(int i = 0; i < keywordElements.length; i ++) {
							int begin = keywordElements[i].getBegin();
							int end = keywordElements[i].getEnd();
							// A keyword counts only if it lies entirely inside one range. With
							// ranges [10,20] and [30,40], a keyword at [12,18] counts but one at
							// [18,32] does not. An element at [0,0] has no position and is counted
							// according to the flag.
							if(begin != 0 || end != 0) {
								boolean isInRange = false;
								for(int j = 0; j < textRangeList.size(); j ++) {
									int[] textRange = (int[]) textRangeList.get(j);
									if(begin >= textRange[0] && end <= textRange[1]) {
										isInRange = true;
										break;
									}
								}
								if(isInRange) {
									indexSize ++;
									processedFeatureNumArray[1] ++;
								}
							} else if (isTextEntryIncludeDocumentCategorization) {
								indexSize ++;
								processedFeatureNumArray[1] ++;
							}
						}
					}
				}
			}
			
			//更新した要素をマップに保持する。
			this.inputMap.put(textEntryName, (Object) input);
			this.processedFeatureNumMap.put(textEntryName, (Object) processedFeatureNumArray);
			
		}
		
		return indexSize;
	}

	@Override
	public void serialize() throws InternalMilneException {
		this.serialize(null);
		if(textEntries != null) {
			for(int i = 0; i < textEntries.length; i ++) {
				this.serialize(textEntries[i]);
			}
		}
	}
	/**
	 * The single metadataFeature is reused for every entry. Each call overwrites the end time, the
	 * counts and the input, so each file carries its own entry's values but the shared start and
	 * configuration parameters.
	 */
	private void serialize(String textEntryName) throws InternalMilneException {
		if (this.groupId == 0) {
			MetadataFeature.Input input = (MetadataFeature.Input) this.inputMap.get(textEntryName);
			int[] stats_array = (int[]) this.processedFeatureNumMap.get(textEntryName); 
			
			long currentTimeStamp = System.currentTimeMillis();
			this.metadataFeature.setParameter(PARAM_PROCESS_END_TIMESTAMP, Long.toString(currentTimeStamp));
			this.metadataFeature.setParameter(PARAM_PROCESS_END_FORMATTED_TIMESTAMP, new Date(currentTimeStamp).toString());
			this.metadataFeature.setParameter(PARAM_STANDARD_FEATURE_NUM, Integer.toString(stats_array[0]));
			this.metadataFeature.setParameter(PARAM_KEYWORD_FEATURE_NUM, Integer.toString(stats_array[1]));
			
			this.metadataFeature.setInput(input);
			
			//メタデータの出力先ディレクトリ
			File outputDirectory = this.outputDirectory;
			// Same folder layout that MetadataIndexGroupMerger reads from.
			if(textEntryName != null) {
				outputDirectory = new File(outputDirectory, MetadataIndexWriter.TEXT_DIRECTORY_NAME);
				try {
					outputDirectory = new File(outputDirectory, URLEncoder.encode(textEntryName, MetadataIndexWriter.METADATA_FILE_ENCODING));
				} catch(UnsupportedEncodingException e) {}
			}
			if ( outputDirectory.exists() == false ){
				// A newly created directory is logged at INFO; failure to create it aborts with an
				// exception.
				if ( outputDirectory.mkdirs() == true ){
					logger.log(Level.INFO, "IUSS0506I the index directory is created: " + outputDirectory.getAbsolutePath());
				} else {
					logger.log(Level.SEVERE, "IUSS0507E failed to create the index directory: " + outputDirectory.getAbsolutePath());
					throw new InternalMilneException("failed to create the index directory: " + outputDirectory.getAbsolutePath());
				}
			}
			
			BufferedWriter writer = null;
			File outputFile = new File(outputDirectory, MetadataIndexWriter.METADATA_FILENAME);
			try {
				// Opening the stream truncates any earlier metadata file at this path.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), MetadataIndexWriter.METADATA_FILE_ENCODING));
				MetadataFileSerializer serializer = new MetadataFileSerializer();
				serializer.serialize(writer, this.metadataFeature);
			} catch(IOException e) {
				logger.log(Level.SEVERE, "IUSS0508E Failed to write metadata to file [" + outputFile.getAbsolutePath() + "]");
				throw new InternalMilneException("Failed to write metadata to file [" + outputFile.getAbsolutePath() + "]", e);
			} finally {
				if( writer != null ) {
					try {
						writer.close();
					} catch(IOException e) {
						throw new InternalMilneException(e);
					}
				}
			}
		}
	}

	/**
	 * No work is done after indexing.
	 */
	@Override
	public void postProcess() throws InternalMilneException {
	}

	@Override
	public void close() throws InternalMilneException {
		// serialize must run before close, because it reads these maps and they are set to null
		// here.
		if (this.groupId == 0) {
			if (this.inputMap != null) {
				this.inputMap.clear();
				this.inputMap = null;
			}
			if (this.processedFeatureNumMap != null) {
				this.processedFeatureNumMap.clear();
				this.processedFeatureNumMap = null;
			}
		}
	}
}
