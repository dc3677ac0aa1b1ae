/*
 * Copies the metadata XML of an index group from its input-side directory to its output-side
 * directory and stamps it with process start and end times. The file for the base data (no text
 * entry) is handled first, then one file for each configured text entry, in configured order. Each
 * path is built as <group dir>/<metadata path>/database_metadata.xml, or with text/<URL-encoded
 * entry name> inserted before the file name for a text entry. init must run before merge, because
 * merge reads the configuration, the merger, the start time and the entry list that init stores.
 */
package com.ibm.takmi.impl.std.idx.metadata;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 入力側のインデクス群のメタデータファイルを読み込み、処理時刻を更新して出力側のインデクス群へ書き出す。
 */
public class MetadataIndexGroupMerger implements IndexGroupMergerComponent {

	private static final Logger logger = Logger.getLogger(MetadataIndexGroupMerger.class.getName());

	/**
	 * データベースの設定ファイルを表すデータベース設定ファイル
	 */
	private DatabaseConfiguration dbConfig;

	/**
	 * インデックス群を作成するインデックス群マージャ
	 */
	private IndexGroupMerger indexGroupMerger;

	/**
	 * カテゴリツリー。この引数は使用しない。
	 */
	private CategoryTree categoryTree;

	/**
	 * Taken once in init, so every file written by one merger instance shares the same start time.
	 */
	private long initTimeStamp;

	/**
	 * テキスト処理定義の集合
	 */
	String[] textEntries;

	@Override
	public void init(DatabaseConfiguration dbConfig, IndexGroupMerger indexGroupMerger, CategoryTree categoryTree) throws InternalMilneException {
		this.dbConfig = dbConfig;
		this.indexGroupMerger = indexGroupMerger;
		this.categoryTree = categoryTree;
		this.initTimeStamp = System.currentTimeMillis();
		// Snapshot of the entry names; later merge calls iterate this array, and a null array
		// means only the base file is merged.
		textEntries = dbConfig.getTextEntries();
	}
	
	@Override
	public void merge(int[] docIdInterval) throws InternalMilneException {
		// Passing null selects the base metadata file. An exception for any entry stops the loop,
		// and files already written for earlier entries stay on disk.
		this.merge(docIdInterval, null);
		if(textEntries != null) {
			for(int i = 0; i < textEntries.length; i ++) {
				this.merge(docIdInterval, textEntries[i]);
			}
		}
	}
	private void merge(int[] docIdInterval, String textEntry) throws InternalMilneException {
		if (docIdInterval == null) {
			throw new InternalMilneException("Null docIdInterval.");
		}
		// The interval must hold exactly two values, but the values themselves never affect which
		// file is read or written.
		if (docIdInterval.length!=2) {
			throw new InternalMilneException("Illegal docIdInterval : length=" + docIdInterval.length);
		}
		File metadataDir = new File(indexGroupMerger.getInDocIdIntervalDirectory(), dbConfig.getPathProperty(MetadataIndexWriter.PATH_METADATA));
		if(textEntry != null) {
			metadataDir = new File(metadataDir, MetadataIndexWriter.TEXT_DIRECTORY_NAME);
			try {
				// Encoding makes the entry name a single path segment; for example "a b/c" becomes
				// "a+b%2Fc". UTF-8 is a charset every Java platform must support, so the empty
				// catch is not reached.
				metadataDir = new File(metadataDir, URLEncoder.encode(textEntry, MetadataIndexWriter.METADATA_FILE_ENCODING));
			} catch(UnsupportedEncodingException e) {}
		}
		File metadataFile = new File(metadataDir, MetadataIndexWriter.METADATA_FILENAME);
		
		// canRead is false for a missing file as well as an unreadable one, so both cases end
		// here.
		if(!metadataFile.canRead()) {
			logger.log(Level.SEVERE, "IUSS0503E Metadata file [" + metadataFile.getAbsolutePath() + "] cannot be read.");
			throw new InternalMilneException("Metadata file [" + metadataFile.getAbsolutePath() + "] cannot be read.");
		}
		MetadataFileReader reader = new MetadataFileReader(metadataFile.getAbsolutePath());
		MetadataFeature feature = reader.getMetadataFeature();
		// Taken per file after reading, so each entry gets its own end time while sharing the
		// start time.
		long endTimeStamp = System.currentTimeMillis();
		feature.setParameter(MetadataIndexWriter.PARAM_PROCESS_INIT_TIMESTAMP, Long.toString(this.initTimeStamp));
		feature.setParameter(MetadataIndexWriter.PARAM_PROCESS_INIT_FORMATTED_TIMESTAMP, new Date(this.initTimeStamp).toString());
		feature.setParameter(MetadataIndexWriter.PARAM_PROCESS_END_TIMESTAMP, Long.toString(endTimeStamp));
		feature.setParameter(MetadataIndexWriter.PARAM_PROCESS_END_FORMATTED_TIMESTAMP, new Date(endTimeStamp).toString());

		// Mirrors the input layout under the output directory, using the same encoding as the read
		// side and as MetadataIndexWriter, so readers look in the same place.
		File outputDirectory = new File(indexGroupMerger.getOutDocIdIntervalDirectory(), dbConfig.getPathProperty(MetadataIndexWriter.PATH_METADATA));
		if(textEntry != null) {
			outputDirectory = new File(outputDirectory, MetadataIndexWriter.TEXT_DIRECTORY_NAME);
			try {
				outputDirectory = new File(outputDirectory, URLEncoder.encode(textEntry, MetadataIndexWriter.METADATA_FILE_ENCODING));
			} catch(UnsupportedEncodingException e) {}
		}
		if (outputDirectory.exists() == false){
			// mkdirs also creates any missing parent directories; it reports false when creation
			// fails.
			if (outputDirectory.mkdirs() == false) {
				logger.log(Level.SEVERE, "IUSS0504E IO error: failed to create the directory: directory=" + outputDirectory.getAbsolutePath());
				throw new InternalMilneException("IO error: failed to create the directory: directory=" + outputDirectory.getAbsolutePath());
			}
		}
		
		BufferedWriter writer = null;
		File outputFile = new File(outputDirectory, MetadataIndexWriter.METADATA_FILENAME);
		try {
			// FileOutputStream truncates any existing file at this path, so the previous output is
			// replaced.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), MetadataIndexWriter.METADATA_FILE_ENCODING));
			MetadataFileSerializer serializer = new MetadataFileSerializer();
			serializer.serialize(writer, feature);
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IUSS0505E Failed to write metadata to file [" + outputFile.getAbsolutePath() + "]");
			throw new InternalMilneException("Failed to write metadata to file [" + outputFile.getAbsolutePath() + "]", e);
		} finally {
			// Closing flushes the buffered XML; a failure here is rethrown as
			// InternalMilneException.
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
