/*
 * Builds a character-bigram string-search index in two phases. processDocument adds postings for
 * each document's whole input (the null key) and for each configured text entry's sections to
 * in-memory tables held in indexTableMap. When the buffered position count passes 5,000,000, every
 * table is written to a numbered temp file under directory/temp and replaced with an empty one.
 * serialize writes the remaining tables as the last numbered file, then postProcess merges each
 * entry's numbered files into one final file and deletes the temp directory. Only group 0 does any
 * of this; every other group id returns early from each method.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * StrSearchプログラムで用いる索引関連のライターです。.
 */
public class StrSearchIndexWriter implements FileIndexerComponent {

    private static final Logger logger =
        Logger.getLogger(StrSearchIndexWriter.class.getName());
    
    /** 
     * str_search関連の索引ディレクトリを表すディレクトリ名
     */
    public final static String PATH_STR_SEARCH = "str_search";

    /**
     * str_searchに関する索引のファイル名（拡張子なし）
     */
    public final static String FILE_NAME = "str_search";

    /** 
     * インデックスファイルを置くディレクトリ
     */
    private File directory;

    /** 
     * テンポラリファイルを置ディレクトリ
     */
    private File tempDirectory;
    
    /** 
     * グループ id
     */
    private int groupId;
    
    /** テンポラリディレクトリ名 . */
    private static final String TEMP_DIRECTORY_NAME = "temp";

    /** テンポラリファイル名. */
    private static final String TEMP_FILE_NAME = "str_search_";

    /** ファイル拡張子. */
    public final static String EXT = ".bigram";


    /**
     * 索引用のテンポラリファイル名のインデックス(ユニーク)
     */
    private int tempFileIndex;

    /**
     * 索引テーブル
     */
    private HashMap indexTableMap;

    /**
     * 定数のクラス
     */
    private StrSearchConstants constants;

    /** テキスト情報を見る場合の親ディレクトリ名 . */
    public static final String TEXT_DIRECTORY_NAME = "text";

    /** 見るテキストエントリ */
    private String[] textEntries;
    
    /**
     * Records the group and text entries, and for group 0 resolves the index directory. If the
     * input directory sits directly inside the default input directory, its bare name is used;
     * otherwise its full canonical path is URL-encoded as UTF-8, so that separators become part of
     * one path component. For example, <default>/docs gives "docs", while /data/x gives
     * "%2Fdata%2Fx".
     */
    @Override
	public void init(DatabaseConfiguration dbConf, FileIndexer indexer, CategoryTree catTree, DataEntry dataEntry, int groupID) throws InternalMilneException {
    	this.groupId = groupID;
    	this.textEntries = dbConf.getTextEntries();
        // Non-zero groups set up no tables or directories, so the other public methods must also
        // return early for them.
        if (this.groupId != 0) {
        	return;
        }
    	
    	{
        	File defaultInputDir = new File(dbConf.getDirectory() , DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
        	
        	File inputDir = null;
        	// Only the path type "relative" is resolved against the database directory; any other
        	// value is used as given.
        	if ("relative".equals(dataEntry.getPathType())) {
        		inputDir = new File(dbConf.getDirectory() , dataEntry.getPath());
        	} else {
        		inputDir = new File(dataEntry.getPath());
        	}
        	
        	String dirName = null;
        	try {
				if (defaultInputDir.getCanonicalPath().equals(inputDir.getCanonicalFile().getParent())) {
					dirName = inputDir.getName();
				} else {
					dirName = inputDir.getCanonicalPath();
					try {
						dirName = URLEncoder.encode(dirName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						//無視する。
					}
				}
			} catch (IOException e) {
				// Canonical path resolution can fail with IOException, which is rethrown wrapped.
				throw new InternalMilneException(e);
			}
			File indexDirectory = new File(FileIndexer.getIndexDirectory(dbConf), dirName);
			// Final layout: index root / dirName / the configured str_search path property.
			this.directory = new File(indexDirectory, dbConf.getPathProperty(StrSearchIndexWriter.PATH_STR_SEARCH));
    	}
        
        //一時的に作成するテンポラリファイルを置くディレクトリ 例 directory/temp
        this.tempDirectory = new File(directory, StrSearchIndexWriter.TEMP_DIRECTORY_NAME);
        this.indexTableMap = new HashMap();
        // The null key holds the table for the whole document input, plus one table per text
        // entry. These keys must match the ones used by processDocument, serializeTempFile and
        // postProcess.
        indexTableMap.put(null, new CharBiGramIndexTable());
        if (this.textEntries != null) {
        	for (int i = 0; i < textEntries.length; i++) {
        		indexTableMap.put(textEntries[i], new CharBiGramIndexTable());
        	}
        }
        // Counts the temp files written so far, so it is also the number of the next file.
        this.tempFileIndex = 0;

        // Supplies the stop-bigram check used when adding postings.
        constants = new StrSearchConstants(dbConf);
	}

	/**
	 * Returns an empty array, so this indexer depends on no other indexer.
	 */
	public Class[] requiredIndexers() {
		//依存関係なし
		return new Class[0];
	}

	/**
	 * Indexes the whole input once, then once per text entry, and sums what each call returns.
	 * Each call returns its table's total buffered positions, not this document's share, so the
	 * sum is everything held in memory since the last flush. The return value is always 0.
	 */
	public int processDocument(DocumentWrapperForIndexers document)
			throws InternalMilneException {
		
        if (this.groupId != 0) {
            return 0;
        }
		
		
		int size = processDocument(document, null);
		if (this.textEntries != null) {
			for (int i = 0; i < this.textEntries.length; i++) {
				size += processDocument(document, this.textEntries[i]);
			}
		}
		
		
		// Example: if the tables hold 4,999,990 positions and this document adds 20, the sum of
		// 5,000,010 triggers a flush. The map is refilled with empty tables so that the flushed
		// postings are not written again into the next numbered file.
		if (size > 5000000) {
		    //新しくテンポラリファイルを作成する
		    serializeTempFile();
		    indexTableMap.clear();
		    indexTableMap.put(null, new CharBiGramIndexTable());
	        if (this.textEntries != null) {
	        	for (int i = 0; i < textEntries.length; i++) {
	        		indexTableMap.put(textEntries[i], new CharBiGramIndexTable());
	        	}
	        }
		}
		
		return 0;
	}
	
	private int processDocument(DocumentWrapperForIndexers document, String textEntry) throws InternalMilneException {
		int size = 0;
        
        if (this.groupId != 0) {
            return 0;
        }
		
		// Picks the table for this entry; null selects the whole-input table.
		CharBiGramIndexTable indexTable = (CharBiGramIndexTable) indexTableMap.get(textEntry);
		
        String input = document.getInnerDocument().getInput();
        int id = document.getInnerDocument().getID();
        
        // A null input is treated as empty, so the document adds no postings; it is only logged.
        if (input == null) {
        	input = "";
			logger.log(Level.INFO, "IUSS0602I The input of the document is null. ext_document_id="
					+ document.getInnerDocument().getDocumentID() + " document_id=" + document.getInnerDocument().getID() );            
        }

        
        String sectionInput = input;
        
        // For a text entry, the indexed text joins every section with that name, cut from the full
        // input by begin/end offsets. Without a TextListFeature the text is empty. Positions are
        // offsets into this joined text. For example, sections [0,3) and [10,12) give 5
        // characters, and input offset 10 gets position 3.
        if (textEntry != null) {
        	input = "";
            TextListFeature feature = (TextListFeature) document.getFeature(TextListFeature.class);
            if (feature != null) {
            	TextListFeatureElement[] e = feature.getFeatureElements();
            	for (int i = 0; i < e.length; i++) {
            		if (textEntry.equals(e[i].getName())) {
            			input += sectionInput.substring(e[i].getBegin(), e[i].getEnd());
            		}
            	}
            }
        }
        
        // Each offset i gets a posting (document ID, i) for the bigram input[i..i+1] and another
        // for input[i] padded with U+0000. The last character gets only the padded single. For
        // example, "abc" gives ab@0, a@0, bc@1, b@1 and c@2. Stop bigrams from constants are
        // skipped.
        for (int i = 0; i < input.length(); i++) {
            if (i + 1 < input.length()) {
                // New key and position arrays are made for every put, so no two postings share an
                // array.
                char[] c = new char[2];
                c[0] = input.charAt(i);
                c[1] = input.charAt(i+1);
                int[] position = new int[2];
                position[0] = id;
                position[1] = i;

                //2文字
                if (!this.constants.isStopCharBiGram(c)) {
                    indexTable.put(c, position);
                }
                
                //1文字
                c = new char[2];
                c[0] = input.charAt(i);
                c[1] = (char)0x0000;
                position = new int[2];
                position[0] = id;
                position[1] = i;
                if (!this.constants.isStopCharBiGram(c)) {
                    indexTable.put(c, position);
                }
            } else {
                //1文字だけど、最後のキャラクタなのでそのまま入れます。
                char[] c = new char[2];
                c[0] = input.charAt(i);
                c[1] = (char)0x0000;
                int[] position = new int[2];
                position[0] = id;
                position[1] = i;
                if (!this.constants.isStopCharBiGram(c)) {
                    indexTable.put(c, position);
                }
            }
        }		
		
		// This is the table's total since its creation, which includes earlier documents.
		size = indexTable.getNumberOfPosition();
		return size;
	}

	
	/**
	 * ファイルを生成する
	 * @throws InternalMilneException 例外
	 */
	private void serializeTempFile() throws InternalMilneException {
	    // Writes the whole-input table, then every entry table, under the same file number. The
	    // increment afterwards gives the next flush a new name and tells postProcess how many
	    // files to merge.
	    serializeTempFile(null);
        if (this.textEntries != null) {
        	for (int i = 0; i < textEntries.length; i++) {
        	    serializeTempFile(textEntries[i]);
        	}
        }
        tempFileIndex++;
	}
	
	/**
	 * ファイルを生成する
	 *
	 * @throws InternalMilneException 例外
	 */
	private void serializeTempFile(String textEntry) throws InternalMilneException {

	    // The whole-input table goes to the temp directory itself; entry tables go to
	    // temp/text/<URL-encoded entry>.
	    CharBiGramIndexTable indexTable = (CharBiGramIndexTable) indexTableMap.get(textEntry);
	    File indexDir = tempDirectory;

	    if (textEntry != null) {
			indexDir = new File(indexDir, StrSearchIndexWriter.TEXT_DIRECTORY_NAME);
			try {
				indexDir = new File(indexDir, URLEncoder.encode(textEntry, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// なにもしない
			}
		}
	    
	    //存在しない場合は、ディレクトリを作成する
	    if (!indexDir.exists()) {
	        // A directory that cannot be created stops indexing with an exception.
	        if (!indexDir.mkdirs()) {
	            logger.log(Level.SEVERE, "IUSS0601E failed to create the temp index directory: " + indexDir.getAbsolutePath());
	            throw new InternalMilneException("failed to create the temp index directory: " + indexDir.getAbsolutePath());
	        }
	    }
	    
	    VirtualFileWriter out = null;
	    try {
	        // File names are str_search_<n>.bigram; for example, the first flush writes
	        // str_search_0.bigram.
	        out = new VirtualFileWriter(indexDir, TEMP_FILE_NAME + tempFileIndex, EXT, true);
	        indexTable.serialize(out);
	    } catch (IOException e) {
	        logger.log(Level.SEVERE, "IUSS0603E IO error: failed to write to the index file: " + VirtualFileWriter.getAbsolutePath(indexDir, TEMP_FILE_NAME + tempFileIndex, EXT)); 
	        throw new InternalMilneException("IO error: failed to write to the index file: " + VirtualFileWriter.getAbsolutePath(indexDir, TEMP_FILE_NAME + tempFileIndex, EXT), e); 
	    } finally {
	        // The file is closed even after a write failure. A close failure throws from finally
	        // and replaces any exception from the write.
	        if (out != null) {
	            try {
	                out.close();
	            } catch (IOException e) {
			        logger.log(Level.SEVERE, "IUSS0604E IO error: failed to close the index file: " + VirtualFileWriter.getAbsolutePath(indexDir, TEMP_FILE_NAME + tempFileIndex, EXT)); 
	                throw new InternalMilneException("IO error: failed to close the index file: " + VirtualFileWriter.getAbsolutePath(indexDir, TEMP_FILE_NAME + tempFileIndex, EXT), e); 
	            }
	        }
	    }
	}
	
	/**
	 * Flushes the tables left in memory as the last numbered file, even if they are empty. It must
	 * run before postProcess, which merges files 0 to tempFileIndex-1.
	 */
	public void serialize() throws InternalMilneException {
	    if (this.groupId != 0) {
	        return ;
	    }
        serializeTempFile();
	}

	/**
	 * Merges the whole-input files first, then each entry's files. The temp directory is removed
	 * only after all merges succeed, and a failed delete is an error.
	 */
	public void postProcess() throws InternalMilneException {
	    if (this.groupId != 0) {
	        return ;
	    }
        postProcess(null);
        if (this.textEntries != null) {
        	for (int i = 0; i < textEntries.length; i++) {
        		postProcess(textEntries[i]);
        	}
        }
	    
	    //すべての索引が作成されるおわると不要になるので、ここでファイルを削除する
	    if (!FileUtil.removeDirRecursive(this.tempDirectory)) {
	        logger.log(Level.SEVERE, "IUSS0608E IO error :failed to delete string search temp file index directory. directory=" + this.tempDirectory.getAbsolutePath());
	        throw new InternalMilneException("IO error :failed to delete string search temp file index directory. directory=" + this.tempDirectory.getAbsolutePath()); 
	    }
	}
	
	
	/**
	 * ２番目のフェーズ。つまり、テンポラリファイルのマージを実行する。
	 * @param textEntry テキストエントリ
	 * @throws InternalMilneException 例外
	 */
	private void postProcess(String textEntry) throws InternalMilneException {
        if (this.groupId != 0) {
	        return ;
	    }
	    
        // The final layout mirrors the temp layout: directory/str_search.bigram, and
        // directory/text/<URL-encoded entry>/str_search.bigram for each entry.
        File indexDir = directory;

	    if (textEntry != null) {
			indexDir = new File(indexDir, StrSearchIndexWriter.TEXT_DIRECTORY_NAME);
			try {
				indexDir = new File(indexDir, URLEncoder.encode(textEntry, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// なにもしない
			}
		}
        
        if (!indexDir.exists()) {
            //存在しない場合は、ディレクトリを作成する
            if (!indexDir.mkdirs()) {
                logger.log(Level.SEVERE, "IUSS0600E failed to create the index directory: " + indexDir.getAbsolutePath());
                throw new InternalMilneException("failed to create the index directory: " + indexDir.getAbsolutePath());
            }
    	    logger.log(Level.INFO, "IUSS0599I the index directory is created: " + indexDir.getAbsolutePath());
        }
        
        File tempIndexDir = tempDirectory;

	    if (textEntry != null) {
			tempIndexDir = new File(tempIndexDir, StrSearchIndexWriter.TEXT_DIRECTORY_NAME);
			try {
				tempIndexDir = new File(tempIndexDir, URLEncoder.encode(textEntry, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// なにもしない
			}
		}
	    
        
        // One reader per numbered temp file, all opened before the merge starts; with
        // tempFileIndex 3 they read str_search_0 to str_search_2.
        VirtualFileReader[] fileReaders = new VirtualFileReader[tempFileIndex];
        VirtualFileWriter indexWriter = null;
        try {
            for (int j = 0; j < tempFileIndex; j++) {
                fileReaders[j] = new VirtualFileReader(tempIndexDir, TEMP_FILE_NAME + j, EXT);
            }
    
            indexWriter = new VirtualFileWriter(indexDir, StrSearchIndexWriter.FILE_NAME, EXT, true);
            // Passes every reader and the single writer to InternalFileMerger.merge, which writes
            // into this entry's final file.
            InternalFileMerger.merge(null, fileReaders, indexWriter);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0605E IO error: failed to merge temporary files. files=" + VirtualFileWriter.getAbsolutePath(tempIndexDir, TEMP_FILE_NAME + "?", EXT)); 
            throw new InternalMilneException("IO error: failed to merge temporary files. files=" + VirtualFileWriter.getAbsolutePath(tempIndexDir, TEMP_FILE_NAME + "?", EXT), e);
        } finally {
            // Every reader and the writer are closed even when one close fails. Only the last
            // close failure is rethrown, and it replaces any exception raised in the try block.
            InternalMilneException ee = null;
            
            for (int j = 0; j < tempFileIndex; j++) {
                if (fileReaders[j] != null) {
                    try {
                        fileReaders[j].close();
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "IUSS0606E IO error: failed to close the temporary index file. file=" + VirtualFileWriter.getAbsolutePath(tempIndexDir, TEMP_FILE_NAME + "?", EXT));
                        ee = new InternalMilneException("IO error: failed to close the temporary index file. file=" + VirtualFileWriter.getAbsolutePath(tempIndexDir, TEMP_FILE_NAME + "?", EXT), e);
                    }
                }
            }
            
            if (indexWriter != null) {
                try {
                    indexWriter.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IUSS0607E IO error: failed to close the file-index file. file=" + VirtualFileWriter.getAbsolutePath(indexDir, StrSearchIndexWriter.FILE_NAME, EXT));
                    ee = new InternalMilneException("IO error: failed to close the file-index file. file=" + VirtualFileWriter.getAbsolutePath(indexDir, StrSearchIndexWriter.FILE_NAME, EXT), e);
                }
            }
            
            if (ee != null) {
                throw ee;
            }
        }
    }
	    
	    
	
	
	/**
	 * Drops the in-memory tables; files on disk are left as they are.
	 */
	public void close() throws InternalMilneException {
        if (this.groupId != 0) {
	        return ;
	    }
        if (this.indexTableMap != null) {
            this.indexTableMap.clear();
            this.indexTableMap = null;
        }
	}
	
	
}
