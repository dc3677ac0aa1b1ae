/*
 * Reads category-to-document postings from the CAT_TO_DOC table and turns them into ranked
 * per-category results. getDocumentsForCategory runs one query per category and decodes the
 * DOC_ARRAY blob into document IDs. getFreqArray and getDocSetArray call it for each requested
 * category, optionally narrow the IDs with filter lists, and keep the best entries in a TreeSet
 * ordered by descending count and then ascending category ID. The set is trimmed after every
 * insertion, so it never grows past the limit, and its iteration order becomes the order of the
 * returned arrays. Connections come from the indexer factory fetched from the configuration in the
 * constructor.
 */
package com.ibm.takmi.impl.rdb.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.util.IdSetOperationUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * データベースのカテゴリー別文書索引（CAT_TO_DOC表）から文書集合別のカテゴリー出現分布を得ます。
 *
 */
public class RdbCatToDocIndexReader {
    
    private static final String RESOURCE_BUNDLE_NAME=
            "com.ibm.takmi.impl.rdb.resource.Messages";
    private static final Logger logger = Logger.getLogger(
            RdbCatToDocIndexReader.class.getName(),
            RESOURCE_BUNDLE_NAME);

    /**
     * One category ID is bound to the parameter, and only the first returned row is used;
     * DOC_COUNT says how many ints to read from DOC_ARRAY.
     */
    private static final String SQL_SELECT = "SELECT DOC_COUNT, DOC_ARRAY FROM CAT_TO_DOC WHERE CATEGORY = ? FOR READ ONLY";

    private RdbIndexerFactoryImpl indexerFactory = null;

    public RdbCatToDocIndexReader(DatabaseConfiguration configuration) throws InternalMilneException {
        // The cast requires the configured "Indexer" factory to be the RDB implementation; any
        // other type throws ClassCastException at construction.
        indexerFactory = (RdbIndexerFactoryImpl)configuration.getFactory("Indexer");        
    }

    /**
     * 指定したカテゴリーIDに該当する文書IDの配列を返します。
     * 
     * @param catid カテゴリーID
     * @return 文書IDの配列
     * @throws InternalMilneException
     */
    public int[] getDocumentsForCategory(int catid) throws InternalMilneException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = indexerFactory.getConnection();
            stmt = conn.prepareStatement(SQL_SELECT);
            stmt.setInt(1, catid);
            rs = stmt.executeQuery();

            // A category with no row yields an empty array, so the callers compute a count of zero
            // and leave it out.
            if (rs.next()) {
                int freq = rs.getInt(1);
                Blob b1 = rs.getBlob(2);
                DataInputStream input = new DataInputStream(b1.getBinaryStream());
                // readInt takes four bytes per ID, in big-endian order, so freq 3 reads the first
                // 12 bytes of the blob; a shorter blob raises EOFException, which the IOException
                // handler wraps.
                int[] docs = new int[freq];
                for (int i = 0; i < freq; i++) {
                    docs[i] = input.readInt();
                }
                return docs;
            } else {
                return new int[0];
            }
        } catch (IOException e) {
            // A null exception message is logged as an empty string; both handlers log at SEVERE
            // and rethrow the cause wrapped in InternalMilneException.
            logger.log(Level.SEVERE,(e.getMessage()!=null)?e.getMessage():"",e);
            throw new InternalMilneException(e);
        } catch (SQLException e) {
            logger.log(Level.SEVERE,(e.getMessage()!=null)?e.getMessage():"",e);
            throw new InternalMilneException(e);
        } finally {
            // Each close has its own try, so a failure in one does not skip the others; close
            // errors are ignored.
            try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException e) { }
            try { if (stmt != null) stmt.close(); } catch (SQLException e) { }
            try { if (rs != null) rs.close(); } catch (SQLException e) { }
        }

    }

    /**
     * 指定したカテゴリーIDの配列と、必要に応じフィルタ文書IDリスト（カテゴリー出現分布を求める対象の絞込み
     * 条件）、ベースフィルタ文書IDリスト（全体と比較する場合の比較対象絞込み条件）、得られたカテゴリー出現
     * 分布の行数上限を指定し、調査対象であるカテゴリーIDの出現状況を格納したFreqArrayオブジェクトを生成
     * して返します。
     * 
     * @param catids
     * @param filterDocs
     * @param baseFilterDocs
     * @param cutOff
     * @return カテゴリー出現分布を格納したFreqArrayオブジェクト
     * @throws InternalMilneException
     */
    public FreqArray getFreqArray(int[] catids, int[] filterDocs, int[] baseFilterDocs, int cutOff) throws InternalMilneException {
        // The set orders lines through DistributionLineImpl.compareTo, with the highest freq
        // first.
        SortedSet set = new TreeSet();
        int[] docs = null;

        for (int i1 = 0; i1 < catids.length; i1++) {
            DistributionLineImpl dl = new DistributionLineImpl();
            dl.cat = catids[i1];
            docs = getDocumentsForCategory(catids[i1]);
            // freq counts the category's documents that are also in filterDocs; baseFreq counts
            // those in baseFilterDocs, or every document of the category when there is no base
            // filter. With no filter, both equal the full count.
            if (filterDocs != null) {
                dl.freq = IdSetOperationUtil.andNum(docs, filterDocs);
                if (baseFilterDocs != null) {
                    dl.baseFreq = IdSetOperationUtil.andNum(docs, baseFilterDocs);
                } else {
                    dl.baseFreq = docs.length;
                }
            } else {
                dl.freq = docs.length;
                dl.baseFreq = docs.length;
            }

            // Zero counts are never stored. Removing the last element keeps the top cutOff lines:
            // with 5 and 3 held and cutOff 2, adding 4 gives 5, 4, 3, and then 3 is dropped. A
            // cutOff of zero or less leaves the set empty.
            if (dl.freq > 0) {
                set.add(dl);
                if (set.size() > cutOff) set.remove(set.last());
            }
        }

        // The three arrays are filled in the set's sorted order, so index i of each describes the
        // same category.
        Iterator iter = set.iterator();
        int i = 0;
        int[] cats = new int[set.size()];
        int[] freqs = new int[set.size()];
        int[] baseFreqs = new int[set.size()];

        while (iter.hasNext()) {
            DistributionLineImpl dl = (DistributionLineImpl)iter.next();
            cats[i] = dl.cat;
            freqs[i] = dl.freq;
            baseFreqs[i] = dl.baseFreq;
            i++;
        }

        return new FreqArray(cats, freqs, baseFreqs);
    }

    /**
     * 指定したカテゴリーIDの配列と、必要に応じフィルタ文書IDリスト（カテゴリー別文書IDを求める対象の絞込み
     * 条件）、得られたカテゴリー文書集合の行数上限を指定し、調査対象であるカテゴリーID別文書集合を格納した
     * DocSetArrayオブジェクトを生成して返します。
     * 
     * @param catids
     * @param filterDocs
     * @param max
     * @return カテゴリー別文書集合を格納したDocSetArrayオブジェクト
     * @throws InternalMilneException
     */
    public DocSetArray getDocSetArray(int[] catids, int[] filterDocs, int max) throws InternalMilneException {
        SortedSet set = new TreeSet();

        for (int i = 0; i < catids.length; i++) {
            DistributionLineWithDocArrayImpl dl = new DistributionLineWithDocArrayImpl();
            dl.cat = catids[i];
            int[] udocs = getDocumentsForCategory(catids[i]);
            if (filterDocs != null) {
                // The array returned by IdSetOperationUtil.and replaces the category's list, and
                // its length decides the ranking.
                dl.docs = IdSetOperationUtil.and(udocs, filterDocs);
            } else {
                dl.docs = udocs;
            }

            if (dl.docs.length > 0) {
                set.add(dl);
                // The trimming works as in getFreqArray, with max as the limit.
                if (set.size() > max) set.remove(set.last());
            }
        }

        Iterator it = set.iterator();
        int i = 0;
        int[] cats = new int[set.size()];
        int[][] docs = new int[set.size()][];

        while (it.hasNext()) {
            DistributionLineWithDocArrayImpl dl = (DistributionLineWithDocArrayImpl)it.next();
            cats[i] = dl.cat;
            docs[i] = dl.docs;
            i++;
        }

        return new DocSetArray(cats, docs);
    }

    /**
     * リソースを破棄します。
     */
    public void close() {
    }

    /**
     * Uses raw Comparable; the TreeSets above rely on its compareTo for ranking and for treating
     * elements as duplicates.
     */
    private interface DistributionLine extends Comparable {

        public int getCat();

        public int getFreq();

    }

    /**
     * Holds one category's filtered count and its baseline count for getFreqArray.
     */
    private class DistributionLineImpl implements DistributionLine {
        int cat;
        int freq;
        int baseFreq;

        DistributionLineImpl() {
        }

        DistributionLineImpl(int cat, int freq, int baseFreq) {
            this.cat = cat;
            this.freq = freq;
            this.baseFreq = baseFreq;
        }

        public int getCat() {
            return cat;
        }

        public int getFreq() {
            return freq;
        }

        public int compareTo(Object o) {
            return compareTo((DistributionLineImpl)o);
        }

        public int compareTo(DistributionLineImpl o) {
            if (freq != o.freq) {
                // This gives descending frequency: for freq 5 against 3 the result is 3 - 5 = -2,
                // so the line with 5 sorts first.
                return o.freq - freq;
            }
            // Ties go to the smaller category ID. Because TreeSet drops an element that compares
            // as 0, a category ID repeated in catids is stored once.
            return cat - o.cat;
        }

        public boolean equals(Object obj) {
            return equals((DistributionLineImpl)obj);
        }

        public boolean equals(DistributionLineImpl o) {
            // Equality matches compareTo: the same category and the same count.
            return (cat == o.cat && freq == o.freq);
        }

        public int hashCode() {
            return cat + freq;
        }

    }

    /**
     * Carries the category's document IDs themselves for getDocSetArray, and ranks by how many
     * there are.
     */
    private class DistributionLineWithDocArrayImpl implements DistributionLine {
        int cat;
        int[] docs;

        DistributionLineWithDocArrayImpl() {
        }

        DistributionLineWithDocArrayImpl(int cat, int[] docs) {
            this.cat = cat;
            this.docs = docs;
        }

        public int getCat() {
            return cat;
        }

        public int getFreq() {
            return docs.length;
        }

        public int compareTo(Object o) {
            return compareTo((DistributionLineWithDocArrayImpl)o);
        }

        public int compareTo(DistributionLineWithDocArrayImpl o) {
            if (docs.length != o.docs.length) {
                // Same ordering as DistributionLineImpl, with array length as the count: larger
                // sets first, then the smaller category ID.
                return o.docs.length - docs.length;
            }
            return cat - o.cat;
        }

        public boolean equals(Object obj) {
            return equals((DistributionLineWithDocArrayImpl)obj);
        }

        public boolean equals(DistributionLineWithDocArrayImpl o) {
            return (cat == o.cat && docs.length == o.docs.length);
        }

        public int hashCode() {
            return cat + docs.length;
        }

    }
}
