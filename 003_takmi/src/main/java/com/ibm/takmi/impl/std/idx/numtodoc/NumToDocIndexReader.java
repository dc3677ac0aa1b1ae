/*
 * Answers per-category queries over a numeric value index stored in two paired files. For each
 * category, a pointer table locates a list of (value, cumulative position) entries in the ".nlist"
 * file and a run of document IDs in the ".darray" file. The constructor reads both pointer tables
 * and opens both readers. Each query then seeks to the category's list, walks its entries in
 * order, and takes each value's frequency as the difference between consecutive positions, reading
 * IDs from ".darray" only when sets or docIds filtering are needed. Results can be limited to a
 * value range or a sorted docIds set, or merged into fixed-width groups. All queries move the same
 * two shared readers, so the public methods are synchronized, and close releases the readers.
 */
package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.result.NumberDocSetArray;
import com.ibm.takmi.impl.std.idx.result.NumberFreqArray;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * クラス NumToDocIndexReader は, 数値非階層ファイルインデックスを取得する読み込みクラスである.
 * <p>
 * インデックスのディレクトリを参照して,カテゴリに対応する各値ごとの度数分布や,各値ごとの文書IDの一覧を取得する.
 * <p>
 * 本クラスの public なメソッドは,synchronized で保護されているので, 複数の Thread から同時に呼び出しても安全である.値の一覧の表示順は,値の昇順.
 */
public class NumToDocIndexReader {
    /**
     * Receives the SEVERE messages written when a data file cannot be opened or when the two
     * pointer tables disagree about a category.
     */
    private static final Logger logger = Logger
            .getLogger(NumToDocIndexReader.class.getName());

    /**
     * Returned whenever a frequency query finds nothing to read: the category has no entries, or
     * the requested value range is empty. The same object is handed to every such caller instead
     * of a fresh one.
     */
    private static final NumberFreqArray EMPTY_FREQ_ARRAY = new NumberFreqArray();

    /**
     * Counterpart of EMPTY_FREQ_ARRAY for the queries that return document sets; it is likewise
     * shared by every empty result.
     */
    private static final NumberDocSetArray EMPTY_DOCSET_ARRAY = new NumberDocSetArray();

    /**
     * Resolved once in the constructor to the num_to_doc folder, or to its text/<encoded index
     * group> subfolder; both pointer tables and both data files are read from here.
     */
    private File directory;

    /**
     * Per category, the ".nlist" data is an int entry count followed by that many pairs of an int
     * value and a long position. Each position is the cumulative number of document IDs in the
     * category's ".darray" run up to and including that value.
     */
    private VirtualFileReader nlistFileReader;

    /**
     * Holds the category's document IDs as 4-byte ints, grouped by value in the same order as the
     * ".nlist" entries. The IDs for the k-th value occupy positions from the previous entry's
     * position up to its own, so reads must consume every ID of a value to stay aligned with the
     * next one.
     */
    private VirtualFileReader darrayFileReader;

    /**
     * Indexed by category ID and read with categoryIdUpperBound as its bound. Long.MIN_VALUE marks
     * a category that has no entries, and every query then returns an empty result.
     */
    private long[] nlistCatPointers;

    /**
     * Indexed like nlistCatPointers. Whenever a category has an ".nlist" pointer it is expected to
     * have one here too; queries that need document IDs throw "Index may be broken" when it is
     * Long.MIN_VALUE.
     */
    private long[] darrayCatPointers;

    /**
     * Exclusive upper bound on category IDs. Every public query rejects IDs outside [0,
     * categoryIdUpperBound) with an InternalMilneException before the pointer arrays are indexed,
     * so a bad ID never surfaces as an ArrayIndexOutOfBoundsException.
     */
    private int categoryIdUpperBound;

    /**
     * Reads the index with no index group, so the files are taken directly from the num_to_doc
     * folder under groupMergedIndexDirectory.
     */
    public NumToDocIndexReader(DatabaseConfiguration config,
            int categoryIdUpperBound, File groupMergedIndexDirectory)
            throws InternalMilneException {
        this(config, categoryIdUpperBound, groupMergedIndexDirectory, null);
    }

    /**
     * NumToDocIndexReaderオブジェクトを生成する.<br>
     * TakmiDBをオフラインで構築または更新する場合などのように,インデックス生成中のTakmiDBから照会を行う場合, <br>
     * TakmiDBのパスからインデックスグループ密結合インデックスパスを引いたフォルダをgroupMergedIndexDirectoryとして引数で渡す.<br>
     * 上記以外の場合,TakmiDBのパスからインデックスグループ密結合インデックスパスを引いたフォルダの中にある,
     * 最終世代番号の.last/index/のフォルダをgroupMergedIndexDirectoryとして引数で渡す.
     * （IndexGroupMerger.getFinalIndexDirectoryが担当する処理を参照）
     * @param config
     *            TakmiDBの設定
     * @param categoryIdUpperBound
     *            カテゴリIDの上限（この値を含まない）
     * @param groupMergedIndexDirectory
     *            照会対象のTakmiDBの最終ファイルインデックスディレクトリ
     * @throws InternalMilneException
     *             groupMergedIndexDirectory以下のファイルのオープンに失敗した場合
     */
    public NumToDocIndexReader(DatabaseConfiguration config,
            int categoryIdUpperBound, File groupMergedIndexDirectory,
            String indexGroupId) throws InternalMilneException {
        // The folder name comes from the "num_to_doc" path property in the configuration and is
        // resolved relative to the given index directory; the index group subfolder, if any, is
        // appended below it.
        this.directory = new File(groupMergedIndexDirectory, config
                .getPathProperty("num_to_doc"));

        // indexGroupId が指定された場合，text/indexGroupId のフォルダを対象にする
        if (indexGroupId != null) {
            // With an index group the folder becomes num_to_doc/text/<encoded id>. URL-encoding
            // keeps characters such as '/' or a space in the id from adding path levels or
            // breaking the name, so "a b" becomes "a+b".
            this.directory = new File(directory, "text");
            try {
                this.directory = new File(directory, URLEncoder.encode(
                        indexGroupId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 は常にサポートされている
            }
        }

        // Kept for the bounds check at the start of every public query.
        this.categoryIdUpperBound = categoryIdUpperBound;

        // The pointer tables are loaded before any data file is opened. The file name prefixes are
        // taken from NumToDocIndexGroupMerger, so this reader and that class agree on which files
        // belong to the index.
        this.nlistCatPointers = new CatPointerIndexReader(categoryIdUpperBound,
                directory, NumToDocIndexGroupMerger.getNlistFileNamePrefix())
                .read();
        // Uses the distribution prefix and is indexed the same way, so one category ID addresses
        // both tables.
        this.darrayCatPointers = new CatPointerIndexReader(categoryIdUpperBound,
                directory,
                NumToDocIndexGroupMerger.getDistributionFileNamePrefix()).read();
        try {
            // The reader opens the ".nlist" file set under the same prefix that its pointer table
            // used.
            this.nlistFileReader = new VirtualFileReader(directory,
                    NumToDocIndexGroupMerger.getNlistFileNamePrefix(), ".nlist");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0523E Failed to open a VirtualFile.",
                    e);
            // Nothing has been opened yet on this path, so close() only passes its null checks;
            // calling it keeps the cleanup path the same as for the second reader.
            close();
            throw new InternalMilneException("Failed to open a VirtualFile.", e);
        }
        try {
            this.darrayFileReader = new VirtualFileReader(directory,
                    NumToDocIndexGroupMerger
                            .getDistributionFileNamePrefix(), ".darray");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0524E Failed to open a VirtualFile.",
                    e);
            // The ".nlist" reader is already open at this point, so close() releases it before the
            // exception leaves the constructor and no file handle stays open in a half-built
            // object.
            close();
            throw new InternalMilneException("Failed to open a VirtualFile.", e);
        }
    }

    /**
     * 与えられたカテゴリに対する整数値の度数分布を取得する．
     * 
     * categoryIdのカテゴリに属する文書を対象にして，値 vs. 度数 の度数分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @return categoryIdのカテゴリに対する度数分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberFreqArray getIntegerFreqDistribution(
            int categoryId, boolean nonZeroOnly) throws InternalMilneException {
        // A rejected ID throws a descriptive exception instead of an array index error from the
        // pointer table.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        long nlistPointer = nlistCatPointers[categoryId];
        // Long.MIN_VALUE in the pointer table means the category has no values, so nothing is
        // read.
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_FREQ_ARRAY;
        }

        IntBuffer numbers = new IntBuffer();
        IntBuffer freqs = new IntBuffer();

        try {
            // Only the ".nlist" file is needed here, because each frequency follows from the
            // positions alone and no document ID is read.
            nlistFileReader.seek(nlistPointer);

            int nlistSize = nlistFileReader.readIntSequential();
            // Starting at 0 makes the first frequency equal to the first entry's position. For
            // example, positions 3, 3, 7 give frequencies 3, 0, 4, and with nonZeroOnly the middle
            // value is dropped.
            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // The cast assumes the ID count of a single value fits in an int.
                int freq = (int) (newPosition - currentPosition);
                if (!nonZeroOnly || freq > 0) {
                    numbers.append(number);
                    freqs.append(freq);
                }

                // This runs for skipped entries too, so each later difference measures only its
                // own entry.
                currentPosition = newPosition;
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped, and no partial result is returned.
            throw new InternalMilneException(e);
        }

        // Both arrays hold one slot per kept entry, in the order the entries were read.
        return new NumberFreqArray(numbers.toIntArray(), freqs.toIntArray());
    }

    /**
     * 値に上限・下限値のついた 与えられたカテゴリに対する整数値の度数分布を取得する．
     * 
     * categoryIdのカテゴリに属する文書を対象にして，値 vs. 度数 の度数分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @param lowerBound
     *            値の下限値
     * @param upperBound
     *            値の上限値
     * @return categoryIdのカテゴリに対する度数分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberFreqArray getIntegerFreqDistribution(
            int categoryId, boolean nonZeroOnly, int lowerBound, int upperBound)
            throws InternalMilneException {
        // Same walk as the unbounded overload, with values outside [lowerBound, upperBound] left
        // out. Both bounds are inclusive.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // An inverted range is answered without touching the files.
        if (lowerBound > upperBound)
            return EMPTY_FREQ_ARRAY;
        // The empty-range check runs first, so an inverted range returns the empty result even for
        // a category that has entries.
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_FREQ_ARRAY;
        }

        IntBuffer numbers = new IntBuffer();
        IntBuffer freqs = new IntBuffer();

        try {
            nlistFileReader.seek(nlistPointer);

            int nlistSize = nlistFileReader.readIntSequential();
            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // Values below the range are skipped, but currentPosition still advances, so the
                // first in-range value's frequency is measured from the right place. With
                // positions 2, 5 for values 3, 5 and lowerBound 5, value 5 gets 5 - 2 = 3.
                if (number < lowerBound) {
                    currentPosition = newPosition;
                    continue;
                }
                // Stopping at the first value above upperBound relies on the entries being stored
                // in ascending value order; the entries after it are never read.
                if (number > upperBound)
                    break;
                // Computed only for in-range values, because skipped ones need nothing but their
                // position.
                int freq = (int) (newPosition - currentPosition);
                if (!nonZeroOnly || freq > 0) {
                    numbers.append(number);
                    freqs.append(freq);
                }

                currentPosition = newPosition;
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        return new NumberFreqArray(numbers.toIntArray(), freqs.toIntArray());
    }

    /**
     * 値に上限・下限値のついた 与えられたカテゴリに対する整数値の度数分布を取得する．
     * 
     * categoryIdのカテゴリに属する文書を対象にして，値 vs. 度数 の度数分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @param lowerBound
     *            値の下限値
     * @param upperBound
     *            値の上限値
     * @return categoryIdのカテゴリに対する度数分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberFreqArray getIntegerFreqDistribution(
            int categoryId, int[] docIds, boolean nonZeroOnly,
            int lowerBound, int upperBound) throws InternalMilneException {
        // Counts per value only the category's documents that also appear in docIds, within an
        // inclusive value range. The ".darray" IDs are read so the filter can be applied.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // An inverted range returns the shared empty result before any file access.
        if (lowerBound > upperBound)
            return EMPTY_FREQ_ARRAY;
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_FREQ_ARRAY;
        }
        // A category listed in ".nlist" must also have an ID run. If it does not, the tables
        // disagree, so the error is logged with both identifiers and thrown instead of reading
        // from an unknown position.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0525E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        IntBuffer freqs = new IntBuffer();

        try {
            nlistFileReader.seek(nlistPointer);

            int nlistSize = nlistFileReader.readIntSequential();
            // This first seek marks the category's start; the seek inside the loop moves past any
            // IDs that belong to skipped values.
            darrayFileReader.seek(darrayPointer);

            long currentPosition = 0;
            // Lets the ".darray" reader be repositioned once, at the first in-range value, instead
            // of reading and discarding the IDs of every value below lowerBound.
            boolean darraySubtreeSeeked = false;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                if (number < lowerBound) {
                    currentPosition = newPosition;
                    continue;
                }
                if (number > upperBound)
                    break;
                if (!darraySubtreeSeeked) {
                    // Each ID takes 4 bytes, and currentPosition counts the IDs of the skipped
                    // values. For values 3, 5, 9 with positions 2, 5, 6 and lowerBound 5, value 3
                    // is skipped, the seek lands at darrayPointer + 8, three IDs are read for 5,
                    // and one ID for 9 follows sequentially.
                    darrayFileReader.seek(darrayPointer + 4 * currentPosition);
                    darraySubtreeSeeked = true;
                }
                // The raw count for this value is also the number of IDs that must be read to
                // reach the next value's IDs.
                int freq = (int) (newPosition - currentPosition);
                // currentPositionからfreq個のintをdistributionArrayへ読み出す
                int[] distributionArray = new int[freq];
                for (int j = 0; j < distributionArray.length; j++) {
                    distributionArray[j] = darrayFileReader
                            .readIntSequential();
                }
                // 読み出したdistributionArrayからdocIdsに含まれるもの以外を
                // 切り捨てる
                distributionArray = IdSetOperationUtil.and(distributionArray,
                        docIds);
                // The frequency recorded is the filtered count, so a value can be dropped under
                // nonZeroOnly even though the category has documents for it.
                if (!nonZeroOnly || distributionArray.length > 0) {
                    numbers.append(number);
                    freqs.append(distributionArray.length);
                }

                currentPosition = newPosition;
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        // The frequencies reflect only documents in docIds, so they can be lower than the ones
        // from the overloads without docIds.
        return new NumberFreqArray(numbers.toIntArray(), freqs.toIntArray());
    }

    /**
     * 与えられたカテゴリに対する整数値の度数分布を計算する．
     * 
     * categoryId のカテゴリに属する文書のうち，docIds で与えられる文書のみを対象とした 値 vs. 度数 の度数分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @return categoryId のカテゴリに docIds に含まれる文書のみを対する度数分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberFreqArray getIntegerFreqDistribution(
            int categoryId, int[] docIds, boolean nonZeroOnly)
            throws InternalMilneException {
        // The full int range stands in for "no bounds", so no entry is skipped and the ".darray"
        // run is read from its start. Calling another synchronized method re-enters the monitor
        // already held.
        return getIntegerFreqDistribution(categoryId, docIds, nonZeroOnly,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * 与えられたカテゴリに対する整数値の分布を取得する．
     * 
     * categoryId のカテゴリに属する文書を対象にした，値 vs. 文書ID集合 の分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合は true を，すべて取得したい場合は false
     * @param lowerBound
     *            取得したい値の範囲の下限（境界値を含む）
     * @param upperBound
     *            取得したい値の範囲の上限（境界値を含む）
     * @return categoryId のカテゴリに対する値 vs. 文書ID集合 の分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerDistribution(int categoryId,
            boolean nonZeroOnly, int lowerBound, int upperBound)
            throws InternalMilneException {
        // Returns, for each value in the inclusive range, the category's document IDs exactly as
        // stored, with no docIds filter.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // An inverted range returns the shared empty result without any file access.
        if (lowerBound > upperBound)
            return EMPTY_DOCSET_ARRAY;
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_DOCSET_ARRAY;
        }
        // The ID arrays come from ".darray", so a missing pointer there is treated as an
        // inconsistent index and thrown.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0526E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        List<int[]> docsList = new ArrayList<int[]>();

        try {
            nlistFileReader.seek(nlistPointer);

            int nlistSize = nlistFileReader.readIntSequential();
            darrayFileReader.seek(darrayPointer);

            // Tracks the same cumulative position as in the frequency queries, which here also
            // tells how far into the ".darray" run the first in-range value starts.
            long currentPosition = 0;
            boolean darraySubtreeSeeked = false;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // Skipped values only advance currentPosition; their IDs are passed over by the
                // one-time seek below.
                if (number < lowerBound) {
                    currentPosition = newPosition;
                    continue;
                }
                if (number > upperBound)
                    break;
                if (!darraySubtreeSeeked) {
                    // Jumps 4 bytes per skipped ID. With no lower bound currentPosition is still 0
                    // here, so the seek lands on darrayPointer itself.
                    darrayFileReader.seek(darrayPointer + 4 * currentPosition);
                    darraySubtreeSeeked = true;
                }
                int freq = (int) (newPosition - currentPosition);
                // currentPositionからfreq個のintをdistributionArrayへ読み出す
                int[] distributionArray = new int[freq];
                for (int j = 0; j < distributionArray.length; j++) {
                    distributionArray[j] = darrayFileReader
                            .readIntSequential();
                }
                // With nonZeroOnly false, values without IDs still appear, each with an empty
                // array.
                if (!nonZeroOnly || distributionArray.length > 0) {
                    numbers.append(number);
                    docsList.add(distributionArray);
                }

                currentPosition = newPosition;
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        // Values and ID arrays are parallel: index i of one belongs to index i of the other.
        int[] numbersArray = numbers.toIntArray();
        int[][] docsArray = new int[docsList.size()][];
        for (int i = 0; i < docsArray.length; i++) {
            docsArray[i] = docsList.get(i);
        }

        return new NumberDocSetArray(numbersArray, docsArray);
    }

    /**
     * 与えられたカテゴリに対する整数値の分布を取得する．
     * 
     * categoryId のカテゴリに属する文書を対象にした，値 vs. 文書ID集合 の分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合は true を，すべて取得したい場合は false
     * @return categoryId のカテゴリに対する値 vs. 文書ID集合 の分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerDistribution(int categoryId,
            boolean nonZeroOnly) throws InternalMilneException {
        // Delegates with the full int range, so every stored value is considered.
        return getIntegerDistribution(categoryId, nonZeroOnly,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * 与えられたカテゴリに対する整数値の分布を取得する．
     * 
     * categoryId のカテゴリに属する文書のうち，docIds で与えられる文書のみを対象とした 値 vs. 文書ID集合 の分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @return categoryId のカテゴリに対する docIds に含まれる文書のみを対する値 vs. 文書ID集合 の分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerDistribution(int categoryId,
            int[] docIds) throws InternalMilneException {
        // Delegates with nonZeroOnly false, so values that have no document in docIds still
        // appear, each with an empty array.
        return getIntegerDistribution(categoryId, docIds, false);
    }

    /**
     * 与えられたカテゴリに対する整数値の分布を取得する．
     * 
     * categoryId のカテゴリに属する文書のうち，docIds で与えられる文書のみを対象とした 値 vs. 文書ID集合 の分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @return categoryId のカテゴリに対する docIds に含まれる文書のみを対する値 vs. 文書ID集合 の分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerDistribution(int categoryId,
            int[] docIds, boolean nonZeroOnly) throws InternalMilneException {
        // Same as the bounded docIds overload, without a value range. Every entry is read, so the
        // ".darray" reader is never repositioned after the first seek.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_DOCSET_ARRAY;
        }
        // A present ".nlist" pointer paired with a missing ".darray" pointer means the index is
        // inconsistent; the error is logged and thrown.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0527E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        List<int[]> docsList = new ArrayList<int[]>();

        try {
            nlistFileReader.seek(nlistPointer);

            int nlistSize = nlistFileReader.readIntSequential();
            // This is the only seek into ".darray" here, because no value is skipped and the IDs
            // of each value follow those of the one before.
            darrayFileReader.seek(darrayPointer);

            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // The difference of consecutive positions is both the value's frequency and the
                // number of IDs to read next.
                int freq = (int) (newPosition - currentPosition);
                // currentPositionからfreq個のintをdistributionArrayへ読み出す
                int[] distributionArray = new int[freq];
                // All IDs of the value are read before filtering, which keeps the reader aligned
                // with the next entry.
                for (int j = 0; j < distributionArray.length; j++) {
                    distributionArray[j] = darrayFileReader
                            .readIntSequential();
                }
                // 読み出したdistributionArrayからdocIdsに含まれるもの以外を
                // 切り捨てる
                distributionArray = IdSetOperationUtil.and(distributionArray,
                        docIds);
                // The filtered array is kept, and with nonZeroOnly false a value whose IDs all
                // fall outside docIds still appears with an empty array.
                if (!nonZeroOnly || distributionArray.length > 0) {
                    numbers.append(number);
                    docsList.add(distributionArray);
                }

                currentPosition = newPosition;
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        // Values and filtered ID arrays stay parallel.
        int[] numbersArray = numbers.toIntArray();
        int[][] docsArray = new int[docsList.size()][];
        for (int i = 0; i < docsArray.length; i++) {
            docsArray[i] = docsList.get(i);
        }

        return new NumberDocSetArray(numbersArray, docsArray);
    }

    /**
     * 与えられたカテゴリに対する整数値の分布を取得する．
     * 
     * categoryId のカテゴリに属する文書のうち，docIds で与えられる文書のみを対象とした 値 vs. 文書ID集合 の分布を取得する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param lowerBound
     *            取得したい値の範囲の下限（境界値を含む）
     * @param upperBound
     *            取得したい値の範囲の上限（境界値を含む）
     * @return categoryId のカテゴリに対する docIds に含まれる文書のみを対する値 vs. 文書ID集合 の分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerDistribution(int categoryId,
            int[] docIds, int lowerBound, int upperBound)
            throws InternalMilneException {
        // Delegates with nonZeroOnly false, so in-range values with no document in docIds still
        // appear with empty arrays.
        return getIntegerDistribution(categoryId, docIds, false,
                lowerBound, upperBound);
    }

    /**
     * 与えられたカテゴリに対する整数値の分布を取得する．
     * 
     * categoryId のカテゴリに属する文書のうち，docIds で与えられる文書のみを対象とした， 値 vs. 文書ID集合 の分布を取得する．<BR>
     * 取得する値の下限・上限値も指定する．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合は true を，すべて取得したい場合は false
     * @param lowerBound
     *            値の下限
     * @param upperBound
     *            値の上限
     * @return categoryId のカテゴリに対する docIds に含まれる文書のみを対する値 vs. 文書ID集合 の分布
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerDistribution(int categoryId,
            int[] docIds, boolean nonZeroOnly, int lowerBound, int upperBound)
            throws InternalMilneException {
        // The most general document-set query: an inclusive value range, a docIds filter and
        // nonZeroOnly together. Other overloads reach it by fixing some of these.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // An inverted range returns the shared empty result.
        if (lowerBound > upperBound)
            return EMPTY_DOCSET_ARRAY;
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_DOCSET_ARRAY;
        }
        // Document IDs are required here, so a missing ".darray" pointer for a listed category is
        // logged and thrown.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0528E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        List<int[]> docsList = new ArrayList<int[]>();

        try {
            nlistFileReader.seek(nlistPointer);

            int nlistSize = nlistFileReader.readIntSequential();
            darrayFileReader.seek(darrayPointer);

            long currentPosition = 0;
            // Delays the ".darray" seek until the first in-range value is known, as in the other
            // bounded queries.
            boolean darraySubtreeSeeked = false;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // Below-range values only advance the cumulative position.
                if (number < lowerBound) {
                    currentPosition = newPosition;
                    continue;
                }
                if (number > upperBound)
                    break;
                if (!darraySubtreeSeeked) {
                    // Skips 4 bytes for each ID of the values passed over; later in-range values
                    // then follow sequentially.
                    darrayFileReader.seek(darrayPointer + 4 * currentPosition);
                    darraySubtreeSeeked = true;
                }
                int freq = (int) (newPosition - currentPosition);
                // currentPositionからfreq個のintをdistributionArrayへ読み出す
                int[] distributionArray = new int[freq];
                // Every ID is read before filtering, so the next value starts at the right spot.
                for (int j = 0; j < distributionArray.length; j++) {
                    distributionArray[j] = darrayFileReader
                            .readIntSequential();
                }
                // 読み出したdistributionArrayからdocIdsに含まれるもの以外を
                // 切り捨てる
                distributionArray = IdSetOperationUtil.and(distributionArray,
                        docIds);
                // Values with no remaining IDs are kept only when nonZeroOnly is false.
                if (!nonZeroOnly || distributionArray.length > 0) {
                    numbers.append(number);
                    docsList.add(distributionArray);
                }

                currentPosition = newPosition;
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        // Values and filtered arrays are returned as parallel arrays.
        int[] numbersArray = numbers.toIntArray();
        int[][] docsArray = new int[docsList.size()][];
        for (int i = 0; i < docsArray.length; i++) {
            docsArray[i] = docsList.get(i);
        }

        return new NumberDocSetArray(numbersArray, docsArray);
    }

    /**
     * int型の数値valueが与えられたときに， オフセットがoffset，幅がwidthであるときの groupBeginValueの数値を計算する
     * 
     * @param value
     *            対象の値
     * @param offset
     *            オフセット
     * @param width
     *            幅（0以下の場合は0を返す）
     * @return value が属するグループの開始値
     */
    private int getGroupBeginValue(int value, int offset, int width) {
        // Public callers reject non-positive widths before calling, so this branch only covers
        // other direct use.
        if (width <= 0)
            return 0;
        // Callers normalize offset into [0, width), yet stored values can still be smaller than
        // offset, for example negative ones, which take the path below.
        if (value >= offset) {
            // Integer division floors here because value - offset is non-negative. Value 17 with
            // offset 0 and width 5 gives 0 + 5 * 3 = 15, and value 12 with offset 2 and width 5
            // gives 2 + 5 * 2 = 12.
            return offset + width * ((value - offset) / width);
        }
        // Values below the offset step down whole widths. For example, value -1 with offset 2 and
        // width 5 gives (2 - (-1) - 1) / 5 = 0, plus 1 is 1, so the result is 2 - 5 = -3, and the
        // group is [-3, 2).
        return offset + width * (-((offset - value - 1) / width + 1));
    }

    /**
     * 整数値のオフセット・幅付き度数分布を計算する．
     * 
     * <p>
     * 「整数値のオフセット・幅付き度数分布」とは，例えば，オフセットが 0，幅が 5 である場合，<BR>
     * 
     * <pre>
     * 13 回 0 - 4
     *  2 回 5 - 9
     * 22 回 15 - 19
     * 10 回 20 - 24
     * 15 回 30 - 34
     * ...
     * </pre>
     * 
     * のような度数分布を算出する．つまり，値の範囲が，オフセット，オフセット＋幅，オフセット＋２＊幅 のように区切られて計算される．
     * 
     * <p>
     * ここで，オフセットの定義は，offset は幅より小さくなければならない．そのため， offset >= width のときは，(offset % width) をオフセットとしたものと， 結果は同じになる．
     * また，原理的に以下の関係を満たす．
     * 
     * <pre>
     * Note(1) : offset &gt;= width のとき， offset = offset % width.
     * Note(2) : width を固定して， offset1 &gt; offset2 が正しければ， また，offset1 % width = offset2 % width が正しければ， count(offset1) &lt;= coutn(offset2) （所属文書数についての比較）が常に正しい．
     * Note(4) : group の範囲の等分割が成り立っていれば（count(offset1) と count(offset2) の group の区切りが同じであれば）， offset1 &gt; offset2 が正しく， offset1 % width == offset2 % width が間違っている場合， count(offset1) &gt; count(offset2) になることもある．
     * </pre>
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合は true を，すべて取得したい場合は false
     * @param offset
     *            オフセット
     * @param width
     *            幅
     * @return categoryId で与えられるカテゴリに所属する文書に対して， offset と width で定められるオフセット・幅付き度数分布．
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberFreqArray getIntegerGroupFreqDistribution(
            int categoryId, boolean nonZeroOnly, int offset, int width)
            throws InternalMilneException {
        // Walks the category's entries once and sums consecutive-position frequencies into groups
        // [begin, begin + width). Groups are emitted in ascending order, and gaps between them are
        // filled with zero-frequency groups.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // A negative offset is refused, so the normalization below never sees a negative
        // remainder.
        if (offset < 0)
            throw new InternalMilneException(
                    "Offset must be non-negative : " + offset);
        // A width of zero or less would leave the group boundaries undefined, so it is refused.
        if (width <= 0)
            throw new InternalMilneException("Width must be positive : " + width);
        // Only offset modulo width matters, because group boundaries are offset + k * width for
        // any integer k. Offset 12 with width 5 becomes 2 and gives the same groups.
        if (offset >= width)
            offset = offset % width;
        // The argument checks run before the pointer lookup, so invalid arguments throw even for
        // an empty category.
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_FREQ_ARRAY;
        }

        IntBuffer numbers = new IntBuffer();
        IntBuffer freqs = new IntBuffer();

        // groupFreq set to Integer.MIN_VALUE means no group is open yet; the first entry opens one
        // and replaces all three sentinels.
        int groupBeginValue = Integer.MIN_VALUE;
        int groupEndValue = Integer.MIN_VALUE;
        int groupFreq = Integer.MIN_VALUE;
        try {
            nlistFileReader.seek(nlistPointer);

            // Like the plain frequency query, this reads ".nlist" only, because the group counts
            // are sums of position differences.
            int nlistSize = nlistFileReader.readIntSequential();
            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // The value's own frequency, which is added to the group it falls in.
                int freq = (int) (newPosition - currentPosition);
                if (groupFreq == Integer.MIN_VALUE) {
                    // groupBeginValue の設定
                    groupBeginValue = getGroupBeginValue(number, offset, width);
                    groupEndValue = groupBeginValue + width;
                    groupFreq = freq;
                } else if (number < groupEndValue) {
                    // value が groupEndValue 内に属する場合は，freq を加算
                    groupFreq = groupFreq + freq;
                } else {
                    // 現在の groupEndValue よりもvalueの値が大きい場合
                    if (!nonZeroOnly || groupFreq > 0) {
                        numbers.append(groupBeginValue);
                        freqs.append(groupFreq);
                        // groupBeginValue と groupEndValue の (0-freq) 補正
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        // Fills the boundaries between the emitted group and the new one with zero
                        // counts. With offset 0 and width 5, values 2 (freq 4), 3 (freq 1) and 17
                        // (freq 2) emit 0:5, then 5:0 and 10:0, and finally 15:2 after the loop.
                        for (int start = groupEndValue; start < groupBeginValue; start += width) {
                            numbers.append(start);
                            freqs.append(0);
                        }
                        // The new group's end is set only after the gap loop, because the loop
                        // starts from the old end.
                        groupEndValue = groupBeginValue + width;
                    } else {
                        // groupの度数が0の場合は，出力しない．したがって，度数0を持ったグループ間の連結も必要ない．
                        // groupBeginValue の設定
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        groupEndValue = groupBeginValue + width;
                    }
                    // The new group starts with this entry's frequency, not zero, because the
                    // entry belongs to it.
                    groupFreq = freq;
                }
                currentPosition = newPosition;
            }
            // The last open group is emitted here, because inside the loop only a later, larger
            // value closes a group.
            if (!nonZeroOnly || groupFreq > 0) {
                numbers.append(groupBeginValue);
                freqs.append(groupFreq);
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        return new NumberFreqArray(numbers.toIntArray(), freqs.toIntArray());
    }

    /**
     * 整数値のオフセット・幅付き度数分布を計算する．
     * 
     * <p>
     * 「整数値のオフセット・幅付き度数分布」とは，例えば，オフセットが 0，幅が 5 である場合，<BR>
     * 
     * <pre>
     * 13 回 0 - 4
     *  2 回 5 - 9
     * 22 回 15 - 19
     * 10 回 20 - 24
     * 15 回 30 - 34
     * ...
     * </pre>
     * 
     * のような度数分布を算出する．つまり，値の範囲が，オフセット，オフセット＋幅，オフセット＋２＊幅 のように区切られて計算される．
     * 
     * <p>
     * ここで，オフセットの定義は，offset は幅より小さくなければならない．そのため， offset >= width のときは，(offset % width) をオフセットとしたものと， 結果は同じになる．
     * また，原理的に以下の関係を満たす．
     * 
     * <pre>
     * Note(1) : offset &gt;= width のとき， offset = offset % width.
     * Note(2) : width を固定して， offset1 &gt; offset2 が正しければ， また，offset1 % width = offset2 % width が正しければ， count(offset1) &lt;= coutn(offset2) （所属文書数についての比較）が常に正しい．
     * Note(4) : group の範囲の等分割が成り立っていれば（count(offset1) と count(offset2) の group の区切りが同じであれば）， offset1 &gt; offset2 が正しく， offset1 % width == offset2 % width が間違っている場合， count(offset1) &gt; count(offset2) になることもある．
     * </pre>
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @param offset
     *            オフセット
     * @param width
     *            幅
     * @return categoryId で与えられるカテゴリに所属する文書のうち，docIds で与えられる文書のみに対して，
     *         offset と width で定められるオフセット・幅付き度数分布．
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberFreqArray getIntegerGroupFreqDistribution(
            int categoryId, int[] docIds, boolean nonZeroOnly, int offset,
            int width) throws InternalMilneException {
        // Grouped counts restricted to docIds. IDs are collected per group and filtered before
        // counting, because the filter cannot be applied to the summed counts the unfiltered
        // version uses.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // A negative offset is refused.
        if (offset < 0)
            throw new InternalMilneException(
                    "Offset must be non-negative : " + offset);
        // Non-positive widths are refused before any file access.
        if (width <= 0)
            throw new InternalMilneException("Width must be positive : " + width);
        // Normalizing the offset leaves the group boundaries unchanged, as in the unfiltered
        // version.
        if (offset >= width)
            offset = offset % width;
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_FREQ_ARRAY;
        }
        // ID runs are needed for the filter, so an inconsistent index is logged and thrown.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0529E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        IntBuffer freqs = new IntBuffer();

        int groupBeginValue = Integer.MIN_VALUE;
        int groupEndValue = Integer.MIN_VALUE;
        // null plays the part of the Integer.MIN_VALUE sentinel in the unfiltered version: no
        // group has been opened yet.
        IntHashSet groupDocSet = null;

        try {
            nlistFileReader.seek(nlistPointer);
            int nlistSize = nlistFileReader.readIntSequential();
            // Every value's IDs are consumed in order, so this single seek is enough for the whole
            // walk.
            darrayFileReader.seek(darrayPointer);

            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // The number of IDs stored for this value; all of them are read below, whichever
                // branch runs.
                int groupSize = (int) (newPosition - currentPosition);
                if (groupDocSet == null) {
                    // groupBeginValue の設定
                    groupBeginValue = getGroupBeginValue(number, offset, width);
                    groupEndValue = groupBeginValue + width;
                    groupDocSet = new IntHashSet();
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                } else if (number < groupEndValue) {
                    // value が groupEndValue 内に属する場合は，文書集合を加算
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                } else {
                    // 現在の groupEndValue よりも value の値が大きい場合．
                    // groupDocSet を docIds をAND 処理して，すべて出力する．
                    int[] groupDocsArray = groupDocSet.values();
                    Arrays.sort(groupDocsArray);
                    groupDocsArray = IdSetOperationUtil.and(groupDocsArray,
                            docIds);
                    // The group's frequency is the number of IDs left after the filter, so a group
                    // can be empty even when it holds stored values.
                    if (!nonZeroOnly || groupDocsArray.length > 0) {
                        numbers.append(groupBeginValue);
                        freqs.append(groupDocsArray.length);
                        // groupBeginValue と groupEndValue の (0-groupDocsArray.length) 補正
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        // Fills the boundaries skipped between the two groups with zero counts,
                        // starting from the closed group's end. For example, with width 5 a group
                        // ending at 5 and a new begin at 15 adds 5 and 10.
                        for (int start = groupEndValue; start < groupBeginValue; start += width) {
                            numbers.append(start);
                            freqs.append(0);
                        }
                        groupEndValue = groupBeginValue + width;
                    } else {
                        // groupの度数が0の場合は，出力しない．したがって，度数0を持ったグループ間の連結も必要ない．
                        // groupBeginValue の設定
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        groupEndValue = groupBeginValue + width;
                    }

                    // value はすでに新しい groupEndValue を超えているので，
                    // 新しく groupDocSet を set して，value に対して文書集合を設定
                    groupDocSet = new IntHashSet();
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                }
                currentPosition = newPosition;
            }

            // 最後の groupDocSet を docIds に対して and 処理して，すべて出力する
            int[] groupDocsArray = groupDocSet.values();
            Arrays.sort(groupDocsArray);
            groupDocsArray = IdSetOperationUtil.and(groupDocsArray, docIds);
            if (!nonZeroOnly || groupDocsArray.length > 0) {
                numbers.append(groupBeginValue);
                freqs.append(groupDocsArray.length);
            }

        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        return new NumberFreqArray(numbers.toIntArray(), freqs.toIntArray());
    }

    /**
     * 整数値のオフセット・幅付き文書集合を計算する．
     * 
     * <p>
     * 「整数値のオフセット・幅付き文書集合」とは，例えば，オフセットが 0，幅が 5 である場合，<BR>
     * 
     * <pre>
     * 0 - 4   (13):  1、3、5、7、9…
     * 5 - 9   (2):   2、4
     * 15 - 19 (22):  55、68、79、89…
     * 20 - 24 (10):  10、20、30、49…
     * 30 - 34 (15):  56、70、71、83…
     * ...
     * </pre>
     * 
     * のような文書IDの一覧を算出する．つまり，値の範囲が，オフセット，オフセット＋幅，オフセット＋２＊幅 のように区切られて計算される．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合は true を，すべて取得したい場合は false
     * @param offset
     *            オフセット
     * @param width
     *            幅
     * @return categoryId で与えられるカテゴリに所属する文書に対して， offset と width で定められるオフセット・幅付き文書集合．
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerGroupDistribution(
            int categoryId, boolean nonZeroOnly, int offset, int width)
            throws InternalMilneException {
        // Merges the stored document IDs into width-wide groups and returns each group's IDs
        // sorted, with no docIds filter. Gap groups between emitted ones get empty arrays.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // A negative offset is refused.
        if (offset < 0)
            throw new InternalMilneException(
                    "Offset must be non-negative : " + offset);
        // Non-positive widths are refused.
        if (width <= 0)
            throw new InternalMilneException("Width must be positive : " + width);
        // The offset is reduced modulo width, which leaves the group boundaries unchanged.
        if (offset >= width)
            offset = offset % width;
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_DOCSET_ARRAY;
        }
        // Group sets come from ".darray", so a missing pointer there is reported as a broken
        // index.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0530E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        List<int[]> docsList = new ArrayList<int[]>();

        int groupBeginValue = Integer.MIN_VALUE;
        int groupEndValue = Integer.MIN_VALUE;
        // null means no group has been opened yet; the first entry creates the set.
        IntHashSet groupDocSet = null;

        try {
            nlistFileReader.seek(nlistPointer);
            int nlistSize = nlistFileReader.readIntSequential();
            darrayFileReader.seek(darrayPointer);

            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // The IDs stored for this value; every one is read so the ".darray" reader stays
                // aligned.
                int groupSize = (int) (newPosition - currentPosition);
                if (groupDocSet == null) {
                    // groupBeginValue の設定
                    groupBeginValue = getGroupBeginValue(number, offset, width);
                    groupEndValue = groupBeginValue + width;
                    groupDocSet = new IntHashSet();
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                } else if (number < groupEndValue) {
                    // value が groupEndValue 内に属する場合は，文書集合を加算
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                } else {
                    // 現在の groupEndValue よりも value の値が大きい場合．
                    // groupDocSet をすべて出力する．
                    if (!nonZeroOnly || groupDocSet.size() > 0) {
                        numbers.append(groupBeginValue);
                        int[] docsArray = groupDocSet.values();
                        // The set's values are sorted so each returned group lists its IDs in
                        // ascending order.
                        Arrays.sort(docsArray);
                        docsList.add(docsArray);
                        // groupBeginValue と groupEndValue の (0-freq) 補正
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        // Each skipped boundary gets an empty ID array, so numbers and docsList
                        // keep matching lengths.
                        for (int start = groupEndValue; start < groupBeginValue; start += width) {
                            numbers.append(start);
                            docsList.add(new int[0]);
                        }
                        groupEndValue = groupBeginValue + width;
                    } else {
                        // groupの度数が0の場合は，出力しない．したがって，度数0を持ったグループ間の連結も必要ない．
                        // groupBeginValue の設定
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        groupEndValue = groupBeginValue + width;
                    }

                    // value はすでに新しい groupEndValue を超えているので，
                    // 新しく groupDocSet を set して，value に対して文書集合を設定
                    groupDocSet = new IntHashSet();
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                }
                currentPosition = newPosition;
            }

            // groupBeginValue group の groupDocSet をすべて出力する
            if (!nonZeroOnly || groupDocSet.size() > 0) {
                numbers.append(groupBeginValue);
                int[] docsArray = groupDocSet.values();
                Arrays.sort(docsArray);
                docsList.add(docsArray);
            }

        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        // numbers and docsList grew in step, so index i of each describes the same group.
        int[] numbersArray = numbers.toIntArray();
        int[][] docsArray = new int[docsList.size()][];
        for (int i = 0; i < docsArray.length; i++) {
            docsArray[i] = docsList.get(i);
        }

        return new NumberDocSetArray(numbersArray, docsArray);

    }

    /**
     * 整数値のオフセット・幅付き文書集合を計算する．
     * 
     * <p>
     * 「整数値のオフセット・幅付き文書集合」とは，例えば，オフセットが 0，幅が 5 である場合，<BR>
     * 
     * <pre>
     * 0 - 4   (13):  1、3、5、7、9…
     * 5 - 9   (2):   2、4
     * 15 - 19 (22):  55、68、79、89…
     * 20 - 24 (10):  10、20、30、49…
     * 30 - 34 (15):  56、70、71、83…
     * ...
     * </pre>
     * 
     * のような文書IDの一覧を算出する．つまり，値の範囲が，オフセット，オフセット＋幅，オフセット＋２＊幅 のように区切られて計算される．
     * 
     * @param categoryId
     *            取得したいカテゴリのID
     * @param docIds
     *            カテゴリの満たすべき条件文書ID集合（昇順であること）
     * @param nonZeroOnly
     *            度数をもつカウントノードだけを取得したい場合はtrueを，すべて取得したい場合はfalse
     * @param offset
     *            オフセット
     * @param width
     *            幅
     * @return categoryId で与えられるカテゴリに所属する文書のうち，docIds で与えられる文書のみに対して，
     *         offset と width で定められるオフセット・幅付き文書集合．
     * @throws InternalMilneException
     *             インデックスファイルの読み込みに失敗した場合
     */
    public synchronized NumberDocSetArray getIntegerGroupDistribution(
            int categoryId, int[] docIds, boolean nonZeroOnly, int offset,
            int width) throws InternalMilneException {
        // Grouped document sets restricted to docIds: each group's IDs are gathered, sorted,
        // filtered and then returned.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound)
            throw new InternalMilneException("Invalid category id : "
                    + categoryId);
        // A negative offset is refused.
        if (offset < 0)
            throw new InternalMilneException(
                    "Offset must be non-negative : " + offset);
        // Non-positive widths are refused.
        if (width <= 0)
            throw new InternalMilneException("Width must be positive : " + width);
        // Offset normalization keeps the same boundaries with an offset smaller than width.
        if (offset >= width)
            offset = offset % width;
        long nlistPointer = nlistCatPointers[categoryId];
        if (nlistPointer == Long.MIN_VALUE) {
            // このカテゴリに該当するものはなかった
            return EMPTY_DOCSET_ARRAY;
        }
        // The docIds filter needs the ID runs, so a listed category without one is reported and
        // thrown.
        long darrayPointer = darrayCatPointers[categoryId];
        if (darrayPointer == Long.MIN_VALUE) {
            logger.log(Level.SEVERE, "IUSS0531E Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
            throw new InternalMilneException("Index may be broken : "
                    + "categoryID=" + categoryId + ", nlistPointer="
                    + nlistPointer);
        }

        IntBuffer numbers = new IntBuffer();
        List<int[]> docsList = new ArrayList<int[]>();

        int groupBeginValue = Integer.MIN_VALUE;
        int groupEndValue = Integer.MIN_VALUE;
        // null stands for no open group until the first entry is read.
        IntHashSet groupDocSet = null;

        try {
            nlistFileReader.seek(nlistPointer);
            int nlistSize = nlistFileReader.readIntSequential();
            darrayFileReader.seek(darrayPointer);

            long currentPosition = 0;
            for (int i = 0; i < nlistSize; i++) {
                int number = nlistFileReader.readIntSequential();
                long newPosition = nlistFileReader.readLongSequential();
                // The count of IDs for this value, all of which are read to keep the ".darray"
                // position correct.
                int groupSize = (int) (newPosition - currentPosition);
                if (groupDocSet == null) {
                    // groupBeginValue の設定
                    groupBeginValue = getGroupBeginValue(number, offset, width);
                    groupEndValue = groupBeginValue + width;
                    groupDocSet = new IntHashSet();
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                } else if (number < groupEndValue) {
                    // value が groupEndValue 内に属する場合は，文書集合を加算
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                } else {
                    // 現在の groupEndValue よりも value の値が大きい場合．
                    // groupDocSet を docIds をAND 処理して，すべて出力する．
                    int[] groupDocsArray = groupDocSet.values();
                    // Sorting makes the group's IDs ascending, as docIds must be, before
                    // IdSetOperationUtil.and.
                    Arrays.sort(groupDocsArray);
                    groupDocsArray = IdSetOperationUtil.and(groupDocsArray,
                            docIds);
                    // Only the IDs that are also in docIds are returned for the group, and
                    // nonZeroOnly tests that filtered length.
                    if (!nonZeroOnly || groupDocsArray.length > 0) {
                        numbers.append(groupBeginValue);
                        docsList.add(groupDocsArray);
                        // groupBeginValue と groupEndValue の (0-groupDocsArray.length) 補正
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        // Skipped boundaries are returned with empty arrays to keep the two result
                        // lists aligned.
                        for (int start = groupEndValue; start < groupBeginValue; start += width) {
                            numbers.append(start);
                            docsList.add(new int[0]);
                        }
                        groupEndValue = groupBeginValue + width;
                    } else {
                        // groupの度数が0の場合は，出力しない．したがって，度数0を持ったグループ間の連結も必要ない．
                        // groupBeginValue の設定
                        groupBeginValue = getGroupBeginValue(number, offset,
                                width);
                        groupEndValue = groupBeginValue + width;
                    }

                    // value はすでに新しい groupEndValue を超えているので，
                    // 新しく groupDocSet を set して，value に対して文書集合を設定
                    groupDocSet = new IntHashSet();
                    for (int j = 0; j < groupSize; j++) {
                        groupDocSet.add(darrayFileReader.readIntSequential());
                    }
                }
                currentPosition = newPosition;
            }

            // 最後の groupDocSet を docIds に対して and 処理して，すべて出力する
            int[] groupDocsArray = groupDocSet.values();
            Arrays.sort(groupDocsArray);
            groupDocsArray = IdSetOperationUtil.and(groupDocsArray, docIds);
            if (!nonZeroOnly || groupDocsArray.length > 0) {
                numbers.append(groupBeginValue);
                docsList.add(groupDocsArray);
            }
        } catch (IOException e) {
            // Read failures are rethrown wrapped.
            throw new InternalMilneException(e);
        }

        // Values and filtered group sets are returned as parallel arrays.
        int[] numbersArray = numbers.toIntArray();
        int[][] docsArray = new int[docsList.size()][];
        for (int i = 0; i < docsArray.length; i++) {
            docsArray[i] = docsList.get(i);
        }

        return new NumberDocSetArray(numbersArray, docsArray);
    }

    /**
     * Each reader is closed in its own try block, so a failure on the first still lets the second
     * close. A field is set to null only after a successful close, which makes later calls skip
     * the readers already closed.
     */
    public synchronized void close() throws InternalMilneException {
        Throwable cause = null;
        try {
            if (this.nlistFileReader != null) {
                this.nlistFileReader.close();
                this.nlistFileReader = null;
            }
        } catch (Throwable e) {
            // The failure is held rather than thrown, so the second reader still gets closed.
            cause = e;
        }
        try {
            if (this.darrayFileReader != null) {
                this.darrayFileReader.close();
                this.darrayFileReader = null;
            }
        } catch (Throwable e) {
            // If both closes fail, this later failure replaces the first one and only it is
            // rethrown.
            cause = e;
        }
        // The held failure is reported only after both readers have been attempted.
        if (cause != null) {
            throw new InternalMilneException(cause);
        }
    }

    /**
     * Releases the readers when the object is collected, in case close was never called.
     * super.finalize runs even if close throws.
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * An interactive console tool. For each category path it prints the grouped frequency
     * distribution, then the grouped document sets restricted to document IDs 0 to 4999, with
     * timings for both.
     */
    public static void main(String[] args) throws Exception {
        // Exactly one argument, the root directory, is required; otherwise usage is printed and
        // the process exits with status 1.
        if (args.length != 1) {
            System.out.println("Usage : java NumToDocIndexReader takmiRootDir");
            System.exit(1);
        }
        // The factory must be initialized before getFactory is used below to build the category
        // tree.
        DatabaseConfiguration config = new DatabaseConfiguration(new File(args[0]), "");
        config.initFactory();
        // Queries run against the final merged index directory chosen by IndexGroupMerger.
        File groupMergedIndexDirectory = IndexGroupMerger
                .getFinalIndexDirectory(config);
        System.err.println("loading the category tree.");
        // The category tree supplies both the category ID bound for the reader and the path-to-ID
        // lookup used for each input line.
        CategoryTree ct = ((NLPResourceFactory) config
                .getFactory("NLPResource")).newCategoryTree(config);
        System.err.println("the category tree is loaded.");
        NumToDocIndexReader instance = new NumToDocIndexReader(config, ct.categoryIdUpperBound(),
                groupMergedIndexDirectory);
        BufferedReader reader = null;

        // Runs until the prompt returns null or the user types "q"; the reader is closed after the
        // loop.
        while (true) {
            String line = BatchUtil.prompt(
                    new BufferedReader(new InputStreamReader(System.in)),
                    System.err, "CATEGORY_PATH<TAB>offset<TAB>width" +
                    		"(\"q\"_TO_QUIT)");
            if (line == null || line.equals("q"))
                break;

            StringTokenizer st = new StringTokenizer(line, "\t");
            // Lines without exactly three tab-separated fields are ignored, and the prompt
            // repeats.
            if (st.countTokens() != 3) {
                continue;
            }
            String path = st.nextToken().trim();
            // Only integer categories are indexed by value here, so other paths are reported and
            // skipped.
            if (!ct.isIntegerCategory(path)) {
                System.err.println("path[" + path + "] is not integer category.");
                continue;
            }
            int categoryId = ct.getCategoryId(path);
            System.err.println("category id = " + categoryId);
            // Integer.parseInt throws NumberFormatException on non-numeric input, and nothing
            // catches it, so it ends main.
            int offset = Integer.parseInt(st.nextToken());
            int width = Integer.parseInt(st.nextToken());
            long startTime = System.currentTimeMillis();
            // Called with nonZeroOnly false, so zero-count gap groups are printed too.
            NumberFreqArray freqs =
                instance.getIntegerGroupFreqDistribution(categoryId, false, offset, width);
            long endTime = System.currentTimeMillis();
            if (freqs.getSize() == 0) {
                System.err.println("No result was found for "
                        + "category[" + path + "]");
            } else {
                int[] values = freqs.getNumbers();
                int[] freq_array = freqs.getFreqs();
                for (int i=0; i<values.length; i++) {
                    // Each line prints the frequency first and then the group's start value.
                    System.err.println(freq_array[i] + "\t" + values[i]);
                }
            }
            System.err.println("Elapsed time : " + (endTime - startTime) + " msec.");
            // An ascending run of IDs from 0 to 4999 serves as the docIds filter, meeting the
            // ascending-order requirement of the filtered query.
            int[] docIds = new int[5000];
            for (int i=0; i<docIds.length; i++)
                docIds[i] = i;
            startTime = System.currentTimeMillis();
            // The same offset and width are used, so the groups printed here line up with the
            // frequencies above, counting only IDs below 5000.
            NumberDocSetArray arr =
                instance.getIntegerGroupDistribution(categoryId, docIds, false, offset, width);
            endTime = System.currentTimeMillis();
            if (arr.getSize() == 0) {
                System.err.println("No result was found for "
                        + "category[" + path + "]");
            } else {
                int[] values = arr.getNumbers();
                int[][] docss = arr.getDocs();
                for (int i=0; i<values.length; i++) {
                    // Each group is printed as its start value, its filtered size in parentheses
                    // and then its document IDs.
                    System.err.print(values[i] + "\t(" + docss[i].length + ")");
                    for (int j=0; j<docss[i].length; j++) {
                        System.err.print("\t" + docss[i][j]);
                    }
                    System.err.println();
                }
            }
            System.err.println("Elapsed time : " + (endTime - startTime) + " msec.");
        }
        // Reached on "q" or end of input; releases both file readers.
        instance.close();
    }
}
/* vim: set tabstop=4 expandtab: */
