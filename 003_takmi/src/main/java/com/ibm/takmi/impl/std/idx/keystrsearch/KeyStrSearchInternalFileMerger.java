package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.strsearch.NGramUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * カテゴリごとのbi-gramインデックスファイル (CatCharBiGramIndexTable.serialize の出力形式) をマージします。
 */
public class KeyStrSearchInternalFileMerger
{
    private static final Logger logger = Logger.getLogger(KeyStrSearchInternalFileMerger.class.getName());

    /**
     * Performs, category by category, a k-way merge of serialized bigram tables. in[k] and
     * inData[k] are one input, paired with dataEntries[k] when dataEntries is not null; each
     * category block of each input must be sorted in NGramUtil.sort order. For every category
     * present in at least one input, the start of its merged block is put to outPtr and the block
     * is written to outData as: bigram count, then for each bigram the bigram, its number of
     * positions and the {docId, position} pairs. Categories found in no input get no pointer. The
     * readers and writers are left open.
     */
    public static void merge(final DataEntry[] dataEntries, int categoryIdUpperBound,
                             CatPointerIndexReader[] in, VirtualFileReader[] inData,
                             CatPointerIndexWriter outPtr, VirtualFileWriter outData)
        throws IOException, InternalMilneException
    {
        // in, inData and dataEntries (when not null) are all indexed by the same k, and this
        // length drives every loop.
        int max_file_count = in.length;

        // 各入力のカテゴリポインタ
        long[][] category_pointers = new long[max_file_count][];
        for(int k = 0; k < max_file_count; k++)
        {
            // Each pointer array must have at least categoryIdUpperBound entries, because every
            // category ID below that bound is looked up in it.
            category_pointers[k] = in[k].read();
        }

        // 各 file の現在のカテゴリに残っている bigram の数
        int[] bigram_count = new int[max_file_count];
        // 各 file の現在の bigram が持つ postings の数
        int[] postings_count = new int[max_file_count];

        char[][] bigram = new char[max_file_count][];

        // 書き出しは先頭から行う
        outData.seek(0L);

        // Categories are merged in ascending ID order, so the output blocks follow category order
        // as well.
        for(int categoryId = 0; categoryId < categoryIdUpperBound; categoryId++)
        {
            // このカテゴリを持つ file を read 対象とする
            boolean found = false;
            for(int k = 0; k < max_file_count; k++)
            {
                long pointer = category_pointers[k][categoryId];
                if (pointer == CatPointerIndexWriter.NO_CATEGORY_POINTER)
                {
                    // このカテゴリを持たない stream は対象外
                    bigram_count[k] = 0;
                    // A null bigram excludes this input from the merge loop for this category.
                    bigram[k] = null;
                    continue;
                }
                found = true;

                // Blocks are written in category order, so the reader usually already stands at
                // the next block; seeking only when needed keeps its buffer.
                if (inData[k].position() != pointer)
                {
                    inData[k].seek(pointer);
                }
                // The first int of a block is its bigram count. Each bigram is followed by its
                // posting count and its postings.
                int file_left = inData[k].readIntSequential();
                bigram_count[k] = file_left;

                // A block with zero bigrams still counts as found, so the category gets a pointer
                // and a count of 0.
                if (file_left <= 0)
                {
                    bigram[k] = null;
                }
                else
                {
                    bigram[k] = NGramUtil.intToCharBiGram(inData[k].readIntSequential());
                    postings_count[k] = inData[k].readIntSequential(); // postingsの数
                    // bigram_count holds how many bigrams are still unread after the current one.
                    bigram_count[k]--;
                }
            }

            if (!found)
            {
                // どの入力にも存在しないカテゴリにはポインタを書かない
                continue;
            }

            // カテゴリの先頭ワードは書き出した bigram の数のために空けておく
            long category_position = outData.position();
            // The pointer is recorded before any data is written, so it equals the block start.
            outPtr.putCategoryPointer(categoryId, category_position);
            outData.seek(category_position + 4);

            // This counts the distinct bigrams written for the category, which is the value filled
            // into the block's first word.
            int fileout_index = 0;
            char[] minBigram;
            while(true)
            {
                minBigram = null;
                int positions_count = 0;
                // すべての stream から次に書き出す bigram を獲得
                for(int k = 0; k < max_file_count; k++)
                {
                    if (bigram[k] == null)
                    {
                        // 読み終えた stream は対象外
                        continue;
                    }
                    else if (minBigram == null)
                    {
                        minBigram = bigram[k];
                        positions_count = postings_count[k];
                    }
                    else
                    {
                        int cmp = NGramUtil.compare(bigram[k], minBigram);
                        // A positive compare means bigram[k] sorts first in NGramUtil.sort order,
                        // the order in which every input block was written.
                        if (cmp > 0)
                        {
                            minBigram = bigram[k];
                            positions_count = postings_count[k];
                        }
                        else if (cmp == 0) // 等しい
                        {
                            // bigram が等しい場合は position を足していく
                            positions_count += postings_count[k];
                        }
                    }
                }

                if (minBigram == null)
                {
                    // all streams of this category are merged!
                    break;
                }
                // 警告レベルの判定
                if(positions_count >= 20000000)
                {
                    logger.log(Level.WARNING, "IUSS0567W The maximum number of the positions reached the warning level. bi-gram="
                                       + NGramUtil.stringValueOf(minBigram) + " number_of_positions=" + positions_count
                                       + " category_id=" + categoryId);
                }

                outData.writeIntSequential(NGramUtil.charBiGramToInt(minBigram));
                outData.writeIntSequential(positions_count);
                // minBigramを持っている inputfile はすべて書き出す
                for(int k = 0; k < max_file_count; k++)
                {
                    // Inputs are copied in input order, so the postings of one bigram stay in
                    // ascending document order when the inputs cover ascending document ranges.
                    if((bigram[k] != null) && (minBigram[0] == bigram[k][0]) && (minBigram[1] == bigram[k][1]))
                    {
                        // Each posting is two ints, docId then position, and they must be read
                        // right after the header so the stream stays aligned.
                        for(int i = 0; i < postings_count[k]; i++)
                        {
                            if (dataEntries != null)
                            {
                                // Adds the entry's minimum document ID to the document ID, turning
                                // IDs local to each input into global ones.
                                outData.writeIntSequential(inData[k].readIntSequential() + dataEntries[k].getMinDocId());
                            }
                            else
                            {
                                outData.writeIntSequential(inData[k].readIntSequential());
                            }

                            outData.writeIntSequential(inData[k].readIntSequential());
                        }

                        // The header of the next bigram is read ahead, so the next merge round can
                        // compare it without touching the stream.
                        if (bigram_count[k] <= 0)
                        {
                            bigram[k] = null;
                        }
                        else
                        {
                            bigram[k] = NGramUtil.intToCharBiGram(inData[k].readIntSequential());
                            postings_count[k] = inData[k].readIntSequential(); // postingsの数

                            bigram_count[k]--;
                        }
                    }
                }
                fileout_index++;
            }

            // Fills in the reserved first word of the category block with the number of distinct
            // bigrams written, then moves back to the end of the block for the next category.
            long next_position = outData.position();
            outData.seek(category_position);
            outData.writeIntRandom(fileout_index);
            outData.seek(next_position);
        }
    }
}
