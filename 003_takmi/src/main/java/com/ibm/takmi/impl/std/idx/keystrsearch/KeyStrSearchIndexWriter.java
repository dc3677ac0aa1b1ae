/*
 * Builds a character bi-gram index of standard-feature keywords, grouped by category, for string
 * search. Each document's keywords are collected per category id, optionally copied to ancestor
 * categories and the root, and cut into two-character and single-character grams with their
 * positions. These grams go into in-memory tables: one for the main entry, keyed by null, and one
 * per configured text entry. When the summed position count passes five million, the tables are
 * written to numbered temp files and rebuilt. The calls are expected in this order: init,
 * processDocument per document, serialize, postProcess to merge and delete the temp files, then
 * close. All of this happens only when groupId is 0.
 */
package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the indexer component callbacks. The table map, the temp file counter and the
 * directory fields are shared between the document pass and the merge pass, so one instance must
 * see the whole call sequence.
 */
public class KeyStrSearchIndexWriter implements FileIndexerComponent {
    private static final Logger logger = Logger.getLogger(KeyStrSearchIndexWriter.class.getName());

    /** パス指定 */
    protected static final String PATH_ENTRY_KEY_STR_SEARCH = "key_str_search";

    /**
     * Base name of the merged output, written under outDirectory or a text entry subfolder,
     * alongside pointer data from CatPointerIndexWriter.
     */
    protected static final String FILE_NAME = "key_str_search";

    protected static final String FILE_EXT = ".bigram";

    protected static final String TEMP_DIRECTORY_NAME = "temp";

    /**
     * Temp files are named with this prefix plus tempFileIndex, such as key_str_search_0 and
     * key_str_search_1. postProcess rebuilds the same names to read them back.
     */
    protected static final String TEMP_FILE_NAME = "key_str_search_";

    protected static final String TEMP_FILE_EXT = ".bigram";

    /** カテゴリツリー */
    private CategoryTree categoryTree;

    /** カテゴリIDの上限 */
    private int categoryIdUpperBound;

    /**
     * Only group 0 builds anything. Every other method checks this before touching the tables or
     * directories, which stay null for other groups.
     */
    private int groupId;

    /** インデックス出力ディレクトリ */
    private File outDirectory;

    /**
     * Root of the temp output, a "temp" folder inside outDirectory. postProcess deletes it
     * recursively after merging.
     */
    private File tempDirectory;

    /**
     * 一時ファイル インデックス情報を保持
     */
    private HashMap catCharBiGramIndexTableMap;

    /** 文字列検索の定数 */
    private KeyStrSearchConstants keyStrSearchConstants;

    /**
     * 一時ファイルのインデックス
     */
    private int tempFileIndex;

    /** 標準特徴をルートにインデックスするなら true */
    private boolean isStandardFeatureIndexedInRootCategory = false;

    /** カテゴリ引き上げをしないカテゴリPathのセット. */
    private Set nonLiftedCategoryPathSet;

    private static final boolean isKeywordFeatureIndexed = false;

    /** テキストエントリインデックスファイル用ディレクトリ */
    public static final String TEXT_DIRECTORY_NAME = "text";

    /** テキストエントリのリスト */
    private String[] textEntries;

    private boolean isTextEntryIncludeDocumentCategorization = true;

    /**
     * 初期化
     *
     * @param conf
     *            データベース設定オブジェクト
     * @param config
     *            インデクサ
     * @param tree
     *            カテゴリーツリー
     * @param dName
     *            データ定義
     * @param groupId
     *            グループID
     */
    public void init(DatabaseConfiguration conf, FileIndexer config, CategoryTree tree, DataEntry dName, int groupId)
        throws InternalMilneException {
        this.categoryTree = tree;
        // Tables are sized by this bound, and the indexing loop scans category ids from 0 up to
        // one less than it.
        this.categoryIdUpperBound = categoryTree.categoryIdUpperBound();
        this.groupId = groupId;
        textEntries = conf.getTextEntries();
        // Everything below, including directories, tables and flags, is set up only for group 0.
        if (this.groupId == 0) {
            // インデックス保存ディレクトリ
            File docroot = new File(conf.getDirectory(),
                    DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
            File datafile = null;
            // A "relative" path type resolves against the configuration directory; any other value
            // is used as given.
            if ("relative".equals(dName.getPathType())) {
                datafile = new File(conf.getDirectory(), dName.getPath());
            } else {
                datafile = new File(dName.getPath());
            }

            String dir = null;
            try {
                // If the data file sits directly in the default input folder, its bare file name
                // becomes the index subfolder, so a file data.xml there gives subfolder data.xml.
                // Otherwise the whole canonical path is URL-encoded, so separators become escapes
                // and it still forms a single folder name.
                if (docroot.getCanonicalPath().equals(datafile.getCanonicalFile().getParent())) {
                    dir = datafile.getName();
                } else {
                    dir = datafile.getCanonicalPath();
                    try {
                        // UTF-8 is a charset every Java platform must support, so this empty
                        // handler is not reached in practice.
                        dir = URLEncoder.encode(dir, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    }
                }
            } catch (IOException e) {
                // Canonical path resolution touches the file system and can fail; that failure is
                // rethrown as the indexer's own exception.
                throw new InternalMilneException(e);
            }

            // Output ends up as index directory, then the data subfolder, then the path configured
            // under key_str_search.
            this.outDirectory = new File(
                    new File(FileIndexer.getIndexDirectory(conf), dir), conf.getPathProperty(PATH_ENTRY_KEY_STR_SEARCH));
            this.tempDirectory = new File(this.outDirectory, TEMP_DIRECTORY_NAME);

            catCharBiGramIndexTableMap = new HashMap();
            // The null key holds the main entry table, and each text entry name maps to its own
            // table. This gives each entry an independent index and its own set of temp files.
            catCharBiGramIndexTableMap.put(null, new CatCharBiGramIndexTable(categoryIdUpperBound));
            // text entry ごとに idx を管理する
            if (textEntries != null) {
                for (int i = 0; i < textEntries.length; i++) {
                    catCharBiGramIndexTableMap.put(textEntries[i], new CatCharBiGramIndexTable(categoryIdUpperBound));
                }
            }

            this.keyStrSearchConstants = new KeyStrSearchConstants(conf);

            // Counts the flushes done so far. It is also the number of temp files per key that
            // postProcess expects to read.
            tempFileIndex = 0;

            // 標準特徴をルートにインデックスするかどうか
            String rootFlag = conf.getParam("standard", "standard_feature_indexed_in_root_category");
            // "yes" turns root indexing on. Any other non-null value except "no" logs a warning
            // and leaves it off, and a missing value or "no" keeps it off.
            if (rootFlag != null && "yes".equals(rootFlag)) {
                logger.log(Level.INFO, "IUSS0409I Standard features will be added to the root category.");
                isStandardFeatureIndexedInRootCategory = true;
            } else if (rootFlag != null && !"no".equals(rootFlag)) {
                logger.log(Level.WARNING,
                        new StringBuffer().append("IUSS0410W Unknown flag is specified [").append(rootFlag).append(
                                "] for ").append("standard_feature_indexed_in_root_category")
                                .append(", this flag will be set false.").toString());
                isStandardFeatureIndexedInRootCategory = false;
            } else {
                isStandardFeatureIndexedInRootCategory = false; // デフォルトはfalse
            }

            // Subroot paths in this set are excluded from lifting keywords to ancestor categories
            // in processDocument.
            nonLiftedCategoryPathSet = conf.getCategoryTypeConfiguration().getNonLiftedCategoryPathSet(
                    this.categoryTree);

            // テキストエントリのbi-gramインデックスに、カテゴリ分類情報を含めるフラグ
            // yes指定:含めない
            // 指定無しと no指定: 含める
            String textEntryParam = conf.getParam("standard", "text_entry_not_include_document_categorization");
            // Only an exact "yes" clears the flag; a missing value or any other value leaves it
            // true.
            if (textEntryParam != null && "yes".equals(textEntryParam)) {
                isTextEntryIncludeDocumentCategorization = false;
            }
        }
    }

    /**
     * No other indexers have to run before this one.
     */
    public Class[] requiredIndexers() {
        return new Class[] {};
    }

    /**
     * ドキュメント処理
     *
     * @param document
     *            ドキュメント
     * @return 常に 0
     */
    public int processDocument(DocumentWrapperForIndexers document) throws InternalMilneException {
        // The main table is filled first, then one pass runs per text entry. n adds up the
        // position counts each table reports after this document.
        if (groupId == 0) {
            // メインエントリ
            int n = processDocument(document, null);
            // テキストエントリ
            if (textEntries != null) {
                for (int i = 0; i < textEntries.length; i++) {
                    n += processDocument(document, textEntries[i]);
                }
            }

            // For example, if the main table reports 3,000,000 and one text entry 2,500,000, n is
            // 5,500,000. Every table is then written as temp file number tempFileIndex and
            // replaced by an empty one. The map is rebuilt with the same keys because
            // serializeTempFile and postProcess look tables up by null and by each text entry
            // name.
            if (n > 5000000) { // 一時ファイルに書き出してテーブルを作り直す
                serializeTempFile();
                catCharBiGramIndexTableMap.clear();
                catCharBiGramIndexTableMap.put(null, new CatCharBiGramIndexTable(categoryIdUpperBound));
                if (textEntries != null) {
                    // text entry ごとに idx を管理する
                    for (int i = 0; i < textEntries.length; i++) {
                        catCharBiGramIndexTableMap.put(textEntries[i], new CatCharBiGramIndexTable(categoryIdUpperBound));
                    }
                }
            }
        }
        // Always returns 0; the count only drives the flush decision.
        return 0;
    }

    /**
     * Adds one document's keywords to the table for textEntryKey, where null means the main entry.
     * Returns the position count that table reports afterwards.
     */
    private int processDocument(DocumentWrapperForIndexers document, String textEntryKey)
            throws InternalMilneException {
        int n = 0;
        if (groupId == 0) {
            // インデックスデータを保存するテーブル
            CatCharBiGramIndexTable catCharBiGramIndexTable = (CatCharBiGramIndexTable) catCharBiGramIndexTableMap
                    .get(textEntryKey);
            // ドキュメントID
            int docID = document.getInnerDocument().getID();
            // Per-document map from category id to a sorted array of keywords without duplicates,
            // filled by addCidKeyword.
            IntKeyHashTable catKeywordTable = new IntKeyHashTable();

            // テキストエントリ配列
            TextListFeature textListFeatureTmp = (TextListFeature) document.getFeature(TextListFeature.class);
            ArrayList textEntryArray = new ArrayList();
            // For a text entry, collects the begin/end pairs of elements with that name, skipping
            // empty ranges where begin is not below end.
            if (textEntryKey != null && textListFeatureTmp != null) {
                TextListFeatureElement[] textListFeatureElements = textListFeatureTmp.getFeatureElements();
                for (int i = 0; i < textListFeatureElements.length; i++) {
                    // textEntryKey と テキスト名が一致
                    if (textEntryKey.equals(textListFeatureElements[i].getName())) {
                        if (textListFeatureElements[i].getBegin() < textListFeatureElements[i].getEnd()) {
                            int[] textPos = new int[2];
                            textPos[0] = textListFeatureElements[i].getBegin();
                            textPos[1] = textListFeatureElements[i].getEnd();
                            textEntryArray.add(textPos);
                        }
                    }
                }
            }

            // カテゴリ別キーワードリストに対して標準特徴を追加
            StandardFeature standardFeature = (StandardFeature) document.getFeature(StandardFeature.class);
            if (standardFeature != null) {
                KeywordFeatureElement[] standardFeatureElements = standardFeature.getFeatureElements();
                for (int i = 0; i < standardFeatureElements.length; i++) {
                    // メインエントリ、または該当するテキストエントリを持つドキュメントのみ処理する
                    if (textEntryKey == null || textEntryArray.size() != 0) {
                        String category = standardFeatureElements[i].getCategory();
                        String keyword = standardFeatureElements[i].getValue();
                        if (category != null && keyword != null) {
                            // カテゴリ
                            Category theCategory = categoryTree.getCategory(category);
                            // Features whose category is not found in the tree are skipped without
                            // notice.
                            if (theCategory != null) {
                                // カテゴリID
                                int cId = categoryTree.getCategoryId(category);
                                addCidKeyword(catKeywordTable, cId, keyword);
                                if (isStandardFeatureIndexedInRootCategory) {
                                    // ルートカテゴリを含める設定のとき
                                    addCidKeyword(catKeywordTable, categoryTree.getRootCategory().getCategoryId(),
                                            keyword);
                                }

                                String subRootCategoryPath = CategoryUtils.getSubRootCategoryPath(category);

                                // Lifting applies only when a subroot path can be derived and that
                                // path is not listed as non-lifted.
                                if (subRootCategoryPath != null) {
                                    if (!nonLiftedCategoryPathSet.contains(subRootCategoryPath)) {
                                        // カテゴリ引き上げ処理対象の標準特徴の場合
                                        if (!categoryTree.isRootCategory(theCategory)) {
                                            // ルート直下まで親カテゴリへ引き上げる
                                            Category iterCategory = theCategory;
                                            // Walks up from the feature's category and adds the
                                            // keyword to each ancestor, stopping once the parent
                                            // is the root, so the root is never added here. For a
                                            // category three levels below the root, the keyword
                                            // lands in that category and its two ancestors.
                                            for (;;) {
                                                Category parentCategory = categoryTree.getParent(iterCategory);
                                                if (categoryTree.isRootCategory(parentCategory)) {
                                                    break;
                                                }
                                                cId = parentCategory.getCategoryId();
                                                addCidKeyword(catKeywordTable, cId, keyword);
                                                iterCategory = parentCategory;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // カテゴリ結合キーワードを bi-gram したものをインデックスへ
            for (int cId = 0; cId < categoryIdUpperBound; cId++) {
                if (catKeywordTable.containsKey(cId)) {
                    String[] serializedKeywords = (String[]) (String[]) catKeywordTable.get(cId);
                    if (serializedKeywords != null) {
                        // The keywords of one category are treated as one string joined by a
                        // one-character separator. offset is where the current keyword starts in
                        // that joined string.
                        int offset = 0;
                        for (int t = 0; t < serializedKeywords.length; t++) {
                            for (int i = 0; i < serializedKeywords[t].length(); i++) {
                                // Every character except the last yields a bi-gram with the next
                                // character, plus a uni-gram of itself padded with 0x00, both at
                                // the same position. The last character yields only its uni-gram.
                                // For keywords ["ab","cd"] this gives ab@0, a\0@0, b\0@1, then
                                // cd@3, c\0@3, d\0@4.
                                if (i + 1 < serializedKeywords[t].length()) {
                                    //bi-gram
                                    char[] biGram = new char[2];
                                    biGram[0] = serializedKeywords[t].charAt(i);
                                    biGram[1] = serializedKeywords[t].charAt(i + 1);
                                    // Each value stored in the table pairs the document id with
                                    // the position in the joined keyword string.
                                    int[] arrayForTableKey = new int[2];
                                    arrayForTableKey[0] = docID;
                                    arrayForTableKey[1] = i + offset;
                                    // ストップ文字列bi-gramでなければ、
                                    // ( ストップ文字列ならば、インデックスしない )
                                    if (!keyStrSearchConstants.isStopCharBiGram(biGram)) {
                                        // これを table に追加
                                        catCharBiGramIndexTable.put(cId, biGram, arrayForTableKey);
                                    }
                                    //bi-gram対象外の単文字コード
                                    char[] uniGram = new char[2];
                                    uniGram[0] = serializedKeywords[t].charAt(i);
                                    uniGram[1] = 0x00;
                                    int[] uniGramEntry = new int[2];
                                    uniGramEntry[0] = docID;
                                    uniGramEntry[1] = i + offset;
                                    // ストップ文字列bi-gramでなければ、テーブルに追加
                                    if (!keyStrSearchConstants.isStopCharBiGram(uniGram)) {
                                        // これを table に追加
                                        catCharBiGramIndexTable.put(cId, uniGram, uniGramEntry);
                                    }
                                    continue;
                                } else {
                                    //bi-gram対象外の単文字コード <== 最後の文字のみ
                                    char[] biGram = new char[2];
                                    biGram[0] = serializedKeywords[t].charAt(i);
                                    biGram[1] = 0x00;
                                    int[] arrayForTableKey = new int[2];
                                    arrayForTableKey[0] = docID;
                                    arrayForTableKey[1] = i + offset;
                                    // ストップ文字列bi-gramでなければ、テーブルに追加
                                    if (!keyStrSearchConstants.isStopCharBiGram(biGram)) {
                                        // これを table に追加
                                        catCharBiGramIndexTable.put(cId, biGram, arrayForTableKey);
                                    }
                                } //if
                            }
                            // The extra one leaves a gap for the separator, so no gram spans two
                            // keywords; two keywords "ab" and "cd" start at 0 and 3.
                            offset += (serializedKeywords[t].length() + 1); // 1 はキーワード間の区切り文字分
                        }
                    }
                }
            }
            // The table is shared by all documents until the next flush, and the count it reports
            // is what the five-million threshold is compared against.
            n = catCharBiGramIndexTable.getNumberOfPosition();
        }
        return n;
    }

    /**
     * カテゴリキーワードテーブルに追加する。同じカテゴリにすでに同じキーワードがあったら追加しない。
     */
    private void addCidKeyword(IntKeyHashTable catKeywordTable, int cId, String keyword) {
        String[] keywordArray = null;
        if (catKeywordTable.containsKey(cId)) {
            String[] currentList = (String[]) catKeywordTable.get(cId);
            int index = Arrays.binarySearch(currentList, keyword);
            if (index < 0) {
                String[] newList = new String[currentList.length + 1];
                System.arraycopy(currentList, 0, newList, 0, -(index + 1));
                newList[-(index + 1)] = keyword;
                System.arraycopy(currentList, -(index + 1), newList, -(index + 1) + 1, currentList.length
                        + (index + 1));
                keywordArray = newList;
            } else {
                keywordArray = currentList;
            }
        } else {
            String[] newList = new String[1];
            newList[0] = keyword;
            keywordArray = newList;
        }
        catKeywordTable.put(cId, keywordArray);
    }

    /**
     * 上限値に達したカテゴリ別bi-gramインデックス情報を一時ファイルにシリアライズする。
     */
    private void serializeTempFile() throws InternalMilneException {
        // Writes the main entry and then each text entry under the same file number, and advances
        // the number once. Every key folder therefore holds files numbered 0 to tempFileIndex-1.
        serializeTempFile(null);
        // text entry ごとに、temp idx ファイルを出力
        if (textEntries != null) {
            for (int i = 0; i < textEntries.length; i++) {
                serializeTempFile(textEntries[i]);
            }
        }

        tempFileIndex++;
    }

    /**
     * Writes one key's table to temp for the main entry, or to temp/text/<URL-encoded name> for a
     * text entry, creating the folder when it is absent.
     */
    private void serializeTempFile(String key) throws InternalMilneException {
        // インデックスデータを保存しているテーブル
        CatCharBiGramIndexTable catCharBiGramIndexTable = (CatCharBiGramIndexTable) catCharBiGramIndexTableMap.get(key);

        // 一時ファイル作成先
        File targetDirectory = tempDirectory;
        if (key != null) {
            targetDirectory = new File(targetDirectory, TEXT_DIRECTORY_NAME);
            try {
                targetDirectory = new File(targetDirectory, URLEncoder.encode(key, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        // The folder must exist before writing; if it is absent and mkdirs fails, the error is
        // logged and thrown.
        if ((!targetDirectory.exists()) && (!targetDirectory.mkdirs())) {
            logger.log(Level.SEVERE, new StringBuffer().append(
                    "IUSS0601E failed to create the temp index directory: ").append(
                    targetDirectory.getAbsolutePath()).toString());
            throw new InternalMilneException("failed to create the temp index directory: "
                    + targetDirectory.getAbsolutePath());
        }

        // インデックス情報の出力先ストリーム
        CatPointerIndexWriter pointerOut = new CatPointerIndexWriter(categoryIdUpperBound, targetDirectory,
                TEMP_FILE_NAME + tempFileIndex);
        VirtualFileWriter out = null;
        try {
            out = new VirtualFileWriter(targetDirectory, TEMP_FILE_NAME + tempFileIndex, TEMP_FILE_EXT, true);
        } catch (IOException e) {
            logger.log(Level.SEVERE, new StringBuffer().append(
                    "IUSS0603E IO error: failed to write to the index file: ").append(
                    VirtualFileWriter.getAbsolutePath(targetDirectory, TEMP_FILE_NAME + tempFileIndex, TEMP_FILE_EXT))
                    .toString());
            throw new InternalMilneException("IO error: failed to write to the index file: "
                    + VirtualFileWriter.getAbsolutePath(targetDirectory, TEMP_FILE_NAME + tempFileIndex, TEMP_FILE_EXT),
                    e);
        }
        try {
            catCharBiGramIndexTable.serialize(pointerOut, out);
        } catch (IOException e) {
            logger.log(Level.SEVERE, new StringBuffer().append(
                    "IUSS0603E IO error: failed to write to the index file: ").append(out.getAbsolutePath()).toString());
            throw new InternalMilneException("IO error: failed to write to the index file: "
                    + out.getAbsolutePath(), e);
        }
        if (pointerOut != null) {
            pointerOut.close();
        }
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, new StringBuffer().append(
                    "IUSS0604E IO error: failed to close the index file: ").append(out.getAbsolutePath()).toString());
            throw new InternalMilneException("IO error: failed to close the index file: " + out.getAbsolutePath(), e);
        }
    }

    /**
     * Writes whatever is still in the tables as the last temp file. It must run before
     * postProcess, which reads only files 0 to tempFileIndex-1.
     */
    public void serialize() throws InternalMilneException {
        if (groupId == 0) {
            serializeTempFile(); // あまったぶんのシリアライズ
        }
    }

    /**
     * Merges the main entry and then each text entry. Only after every merge succeeds is the whole
     * temp tree deleted, and a failed delete is thrown as an error.
     */
    public void postProcess() throws InternalMilneException {
        if (groupId == 0) {
            postProcess(null);
            if (textEntries != null) {
                for (int i = 0; i < textEntries.length; i++) {
                    postProcess(textEntries[i]);
                }
            }
            if (!FileUtil.removeDirRecursive(tempDirectory)) {
                logger.log(Level.SEVERE, new StringBuffer().append(
                        "IUSS0608E IO error :failed to delete string search temp file index directory. directory=")
                        .append(tempDirectory.getAbsolutePath()).toString());
                throw new InternalMilneException(
                        "IO error :failed to delete string search temp file index directory. directory="
                                + tempDirectory.getAbsolutePath());
            }
        }
    }

    /**
     * 複数の一時ファイルをマージして、インデックスファイルを出力する。
     *
     * @param key
     *            テキストエントリ名 (null ならメインエントリ)
     * @throws InternalMilneException
     */
    private void postProcess(String key) throws InternalMilneException {
        // The output layout mirrors the temp layout: outDirectory for the main entry and
        // outDirectory/text/<URL-encoded name> for a text entry.
        if (groupId == 0) {
            File targetDirectory = outDirectory;
            if (key != null) {
                targetDirectory = new File(targetDirectory, TEXT_DIRECTORY_NAME);
                try {
                    targetDirectory = new File(targetDirectory, URLEncoder.encode(key, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
            if (!targetDirectory.exists()) {
                if (!targetDirectory.mkdirs()) {
                    logger.log(Level.SEVERE, new StringBuffer().append(
                            "IUSS0600E failed to create the index directory: ").append(
                            targetDirectory.getAbsolutePath()).toString());
                    throw new InternalMilneException("failed to create the index directory: "
                            + targetDirectory.getAbsolutePath());
                }
                logger.log(Level.INFO, new StringBuffer().append("IUSS0599I the index directory is created: ").append(
                        targetDirectory.getAbsolutePath()).toString());
            }

            File roofTempDirectory = tempDirectory;
            if (key != null) {
                roofTempDirectory = new File(roofTempDirectory, TEXT_DIRECTORY_NAME);
                try {
                    roofTempDirectory = new File(roofTempDirectory, URLEncoder.encode(key, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
            // temp ファイルの読み込み
            CatPointerIndexReader[] pointerReaders = new CatPointerIndexReader[tempFileIndex];
            VirtualFileReader[] readers = new VirtualFileReader[tempFileIndex];
            VirtualFileWriter out = null;
            try {
                for (int i = 0; i < tempFileIndex; i++) {
                    pointerReaders[i] = new CatPointerIndexReader(categoryIdUpperBound, roofTempDirectory,
                            TEMP_FILE_NAME + i);
                    readers[i] = new VirtualFileReader(roofTempDirectory, TEMP_FILE_NAME + i, TEMP_FILE_EXT);
                }
                // 出力先ファイル作成
                CatPointerIndexWriter pointerOut = new CatPointerIndexWriter(categoryIdUpperBound, targetDirectory,
                        FILE_NAME);
                out = new VirtualFileWriter(targetDirectory, FILE_NAME, FILE_EXT, true);

                // マージ処理
                KeyStrSearchInternalFileMerger.merge(null, categoryIdUpperBound, pointerReaders, readers, pointerOut,
                        out);

                // temp ファイルのクローズ
                for (int i = 0; i < tempFileIndex; i++) {
                    try {
                        if (readers[i] != null) {
                            readers[i].close();
                        }
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, new StringBuffer().append(
                                "IUSS0606E IO error: failed to close the temporary index file. file=").append(
                                VirtualFileWriter.getAbsolutePath(roofTempDirectory, TEMP_FILE_NAME + "?",
                                        TEMP_FILE_EXT)).toString());
                        throw new InternalMilneException(
                                "IO error: failed to close the temporary index file. file="
                                        + VirtualFileWriter.getAbsolutePath(roofTempDirectory, TEMP_FILE_NAME + "?",
                                                TEMP_FILE_EXT), e);
                    }
                }

                // 出力先ファイルのクローズ
                if (pointerOut != null) {
                    pointerOut.close();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, new StringBuffer().append(
                        "IUSS0605E IO error: failed to merge temporary files. files=").append(
                        VirtualFileWriter.getAbsolutePath(roofTempDirectory, TEMP_FILE_NAME + "?", TEMP_FILE_EXT))
                        .toString());
                throw new InternalMilneException("IO error: failed to merge temporary files. files="
                        + VirtualFileWriter.getAbsolutePath(roofTempDirectory, TEMP_FILE_NAME + "?", TEMP_FILE_EXT), e);
            }
            // The .bigram writer is closed outside the merge try block, so a close failure gets
            // its own message naming the final file.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, new StringBuffer().append(
                        "IUSS0607E IO error: failed to close the file-index file. file=").append(
                        VirtualFileWriter.getAbsolutePath(targetDirectory, FILE_NAME, FILE_EXT)).toString());
                throw new InternalMilneException("IO error: failed to close the file-index file. file="
                        + VirtualFileWriter.getAbsolutePath(targetDirectory, FILE_NAME, FILE_EXT), e);
            }
        }
    }

    /**
     * Releases the tables. Only group 0 ever created the map, so other groups have nothing to
     * clear.
     */
    public void close() throws InternalMilneException {
        if (groupId == 0) {
            if (catCharBiGramIndexTableMap != null) {
                catCharBiGramIndexTableMap.clear();
                catCharBiGramIndexTableMap = null;
            }
        }
    }

}
