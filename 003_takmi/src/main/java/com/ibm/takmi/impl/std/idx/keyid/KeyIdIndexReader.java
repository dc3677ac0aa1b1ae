/*
 * Gives two lookups over the final keyword-id index, with one IntStringMapReader and one
 * SerializableStringIntHashtableReader open for each group. Id to keyword picks the group by
 * dividing by the per-group keyword count, reads the offset within that group, and caches the
 * result. Keyword to id picks the group from the keyword's hash code modulo the group count. The
 * groupId and keyword fields are scratch values that every lookup overwrites, so calls on one
 * instance share them.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.SerializableStringIntHashtableReader;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IntStringCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  * SerializableStringIntHashtableを使用したキーワードID用インデックスファイルの読み込みクラスです。
  *
  */
public class KeyIdIndexReader {

  /** ロガー */
  private static final Logger logger = Logger.getLogger(KeyIdIndexWriter.class.getName());

  /** IntStringMapReader */
  private IntStringMapReader isReaders[];
  /** SerializableStringIntHashtableReader */
  private SerializableStringIntHashtableReader siReaders[];
  /** サイズ配列 */
  private int sizeArray[];
  /** グループ数 */
  private int numberOfGroups;
  /** グループ単位のキーワード数 */
  private int numberOfKeywordsPerGroup;
  /** キーワードの数 */
  private int numberOfKeywords;
  /** 各ハッシュの保有キーワード数配列 */
  private int numberOfKeywordsArray[];
  /** キーワード情報のキャッシュ */
  private IntStringCache cache;
  /** グループID用ワーク */
  private int groupId;
  /** キーワード用ワーク */
  private String keyword;

  /**
   * コンストラクタ
   * @param config DatabaseConfiguration
   * @param cacheSize int
   * @throws InternalMilneException Milneの内部エラーです
   */
  public KeyIdIndexReader(DatabaseConfiguration config, int cacheSize) throws InternalMilneException {
    // All groups' readers are opened here. The per-group hashtable sizes feed count,
    // numberOfKeywords, numberOfKeywordsArray and sizeArray, so the two totals are equal and the
    // two arrays hold the same values.
    File indexDir = IndexGroupMerger.getFinalIndexDirectory(config);
    File keywordIdDir = new File(indexDir, config.getPathProperty("keyword_id"));
    this.numberOfGroups = config.getIntegerParam("standard", "number_of_groups");
    this.numberOfKeywordsPerGroup = config.getIntegerParam("standard", "number_of_keywords_per_group");
    this.isReaders = new IntStringMapReader[numberOfGroups];
    for (int groupId = 0; groupId < numberOfGroups; groupId++) {
      isReaders[groupId] = new IntStringMapReader(keywordIdDir, KeyIdIndexWriter.FILE_NAME, groupId);
    }
    int count = 0;
    this.siReaders = new SerializableStringIntHashtableReader[numberOfGroups];
    this.numberOfKeywords = 0;
    this.numberOfKeywordsArray = new int[numberOfGroups];
    this.sizeArray = new int[numberOfGroups]; 
    for (int groupId = 0; groupId < numberOfGroups; groupId++) {
      // The hashtable file name is built by StringIdWriter.fileName from the same base name and
      // group id.
      File indexFile = new File(keywordIdDir, StringIdWriter.fileName(KeyIdIndexWriter.FILE_NAME, groupId));
      siReaders[groupId] = new SerializableStringIntHashtableReader(indexFile);
      numberOfKeywords += siReaders[groupId].size();
      numberOfKeywordsArray[groupId] = siReaders[groupId].size();
      count += siReaders[groupId].size();
     sizeArray[groupId] = siReaders[groupId].size();
    }
    logger.log(Level.INFO, "IUSS0404I " + "The keyword id index reader loaded: count=" + count);
    this.cache = new IntStringCache(cacheSize);
  }

  /**
   * キーワードIDを元にキーワードを取得
   * @param keywordId int
   * @return String キーワード
   * @throws InternalMilneException Milneの内部エラーです
   */
  public String getKeyword(int keywordId) throws InternalMilneException {
    // A negative id is rejected before the cache is checked.
    if (keywordId < 0) {
      String errorMessage = "Invalid parameter: Keyword id is negative: keyword_id=" + keywordId;
      logger.log(Level.SEVERE, "IUSS0405E " + errorMessage);
      throw new InternalMilneException(errorMessage);
    }
    keyword = cache.get(keywordId);
    if (keyword == null) {
      // Example: with 1000 keywords per group, id 2345 goes to group 2 at offset 345. An id whose
      // group is at or beyond numberOfGroups is an error.
      groupId = keywordId / numberOfKeywordsPerGroup;
      if (groupId < numberOfGroups) {
        keyword = isReaders[groupId].get(keywordId - groupId * numberOfKeywordsPerGroup);
        cache.put(keywordId, keyword);
        return keyword;
      } else {
        String errorMessage =
              "Invalid parameter: Keyword id over number_of_keywords_in_keyword_group * number_of_keyword_groups requested. "
              + "keyword_id=" + keywordId + " Check the database configuration.";
        logger.log(Level.SEVERE, "IUSS0406E " + errorMessage);
        throw new InternalMilneException(errorMessage);
      }
    }
    // Reached only on a cache hit.
    return keyword;
  }

  /**
   * キーワードを元にキーワードIDを取得
   * @param keyword String
   * @return int　キーワードID
   * @throws InternalMilneException Milneの内部エラーです
   */
  public int getKeywordId(String keyword) throws InternalMilneException {
    if (keyword == null) {
      // A null keyword returns Integer.MIN_VALUE without any lookup.
      return Integer.MIN_VALUE;
    }

    // Masking the sign bit keeps the remainder non-negative for negative hash codes, so a given
    // keyword always lands in the same group.
    groupId = (keyword.hashCode() & 0x7FFFFFFF) % numberOfGroups;
    return siReaders[groupId].get(keyword);
  }

  /**
   * ファイルクローズ
   * @throws InternalMilneException Milneの内部エラーです
   */
  public void close() throws InternalMilneException {
    // Every reader is closed even after one fails. Only the last failure is rethrown, after all
    // closes have been tried.
    InternalMilneException ine = null;
    for (int groupId = 0; groupId < numberOfGroups; groupId++) {
      if (siReaders[groupId] != null) {
        try {
          siReaders[groupId].close();
        } catch (InternalMilneException e) {
          ine = e;
        }
      }
    }
    for (int groupId = 0; groupId < numberOfGroups; groupId++) {
      if (isReaders[groupId] != null) {
        try {
          isReaders[groupId].close();
        } catch (InternalMilneException e) {
          ine = e;
        }
      }
    }
    if (ine != null) {
      throw ine;
    }
  }

  /**
   * キーワード数取得
   * @return int キーワード数
   */
  public int getNumberOfKeywords() {
    return numberOfKeywords;
  }

  /**
   * 各ハッシュの保有キーワード数取得
   * @return int[] 各ハッシュの保有キーワード数
   */
  public int[] getNumberOfKeywordsArray() {
    // Returns the field itself, so changes made by a caller show up here.
    return numberOfKeywordsArray;
  }
  /**
   * 各インデックスのサイズ取得
   * @return int[] 各インデックスのサイズ
   */
  public int[] getSizeArray() {
    return sizeArray;
  }

  /**
   * KeywordIdIndexReadTest MAIN
   * @param args String[]
   * @throws Exception
   */
  public static void main(String[] args)
    throws Exception
  {
    // args[0] is the configuration file. Ids typed on standard input are looked up with a cache of
    // 1000000 entries, and results go to standard error. Non-integer input is reported and
    // skipped, and the loop ends when the prompt returns null.
    File conf = new File(args[0]);

    DatabaseConfiguration dbConfig = new DatabaseConfiguration(conf, "");
    new DatabaseConfigurationReader(conf).read(dbConfig);

    KeyIdIndexReader reader = new KeyIdIndexReader(dbConfig, 1000000);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String keywordIdString = null;
    while ((keywordIdString = BatchUtil.prompt(in, System.err, "KEYWORD_ID: ")) != null) {
      int keywordId;
      try {
        keywordId = Integer.parseInt(keywordIdString);
      } catch (Exception e) {
        System.err.println("INVALID_VALUE: KEYWORD_ID_MUST_BE_INTEGER. VALUE=" + keywordIdString);
        continue;
      }
      try {
        String keyword = reader.getKeyword(keywordId);
        System.err.println("KEYWORD=" + keyword);
      } catch (InternalMilneException ine) {
        System.err.println("ERROR: ERROR_MSG=" + ine.getMessage());
      }
    }
  }
}
