/*
 * Merges several files written by CharBiGramIndexTable.serialize into one file of the same layout.
 * Each input keeps its current key, its pair count and its number of unread keys in parallel
 * arrays; every loop pass picks the key that NGramUtil.compare ranks highest among live inputs,
 * writes it with the summed pair count, then copies that key's pairs from every input holding it
 * and advances those inputs. Inputs must present keys in that same order for equal keys to meet in
 * one pass. The first word is reserved and filled at the end with the number of keys written.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InternalFileMerger
{
    private static final Logger logger = Logger.getLogger(InternalFileMerger.class.getName());

    public static void merge(final DataEntry[] dataEntries, final VirtualFileReader[] files, VirtualFileWriter fileOut)
        throws IOException
    {
        // Index k addresses the same input across files, dataEntries and the three parallel
        // arrays.
        int max_word_count = files.length;
        // 各 file に残っている bigram の数
        int[] bigram_count = new int[max_word_count]; 
        // 各 file の現在の bigram が持つ postings の数
        int[] postings_count = new int[max_word_count];
            
        char[][] bigram = new char[max_word_count][2];
        
        // 全 file を read 対象とする
        int file_left;
        for(int k = 0; k < max_word_count; k++)
        {
            // Reads each header count and loads the first key; bigram_count then holds the keys
            // still unread, so a header of 3 leaves 2.
            file_left = files[k].readIntSequential();
            bigram_count[k] = file_left;

            if (file_left <= 0)
            {
                // A null key marks an exhausted input, skipped by every later scan.
                bigram[k] = null;
            }
            else
            {
                bigram[k] = NGramUtil.intToCharBiGram(files[k].readIntSequential());
                postings_count[k] = files[k].readIntSequential(); // postingsの数
                bigram_count[k]--;
            }
        }

        // 先頭ワードは書き出した bigram の数のために空けておく
        fileOut.seek(4);

        int fileout_index = 0;
        char[] minBigram;
        while(true)
        {
            minBigram = null;
            // Sums pair counts over all inputs whose current key equals the chosen one, resetting
            // when a higher key is found; inputs with 3 and 5 pairs for one key give 8.
            int positions_count  = 0;
            // すべての stream から次に書き出す bigram を獲得
            for(int k = 0; k < max_word_count; k++)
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

            // No live input remains, so every key has been written.
            if (minBigram == null)
            {
                // all streams are merged!
                break;
            }
            // 警告レベルの判定
            if(positions_count >= 20000000)
            {
                // Only a log warning; the key and all its pairs are still written.
                logger.log(Level.WARNING, "IUSS0567W The maximum number of the positions reached the warning level. bi-gram="
                                   + NGramUtil.stringValueOf(minBigram) + " number_of_positions=" + positions_count);
            }

            int intMinBigram = NGramUtil.charBiGramToInt(minBigram);
            // Key int and total pair count form the same per-key header that serialize writes, so
            // the output can be merged again.
            fileOut.writeIntSequential((int)intMinBigram);
            fileOut.writeIntSequential((int)positions_count);
            // minBigramを持っている inputfile はすべて書き出す
            for(int k = 0; k < max_word_count; k++)
            {
                // Equality is tested char by char here, not through NGramUtil.compare, so both
                // must agree on which keys are equal.
                if((bigram[k] != null) && (minBigram[0] == bigram[k][0]) && (minBigram[1] == bigram[k][1]))
                {
                    for(int i = 0; i < postings_count[k]; i++)
                    {
                        if (dataEntries != null)
                        {
                            // The first value of each pair is shifted by the input's minimum doc
                            // ID, so 4 with a minimum of 1000 becomes 1004; dataEntries then needs
                            // one entry per file, and the second value is copied unchanged.
                            fileOut.writeIntSequential(files[k].readIntSequential() + dataEntries[k].getMinDocId());
                        }
                        else
                        {
                            fileOut.writeIntSequential(files[k].readIntSequential());
                        }
                        
                        fileOut.writeIntSequential(files[k].readIntSequential());
                    }

                    // Only inputs holding the chosen key advance, to their next key or to
                    // finished; the others keep their current key for a later pass.
                    file_left = bigram_count[k];
                    if (file_left <= 0)
                    {
                        bigram[k] = null;
                    }
                    else
                    {
                        bigram[k] = NGramUtil.intToCharBiGram(files[k].readIntSequential());
                        postings_count[k] = files[k].readIntSequential(); // postingsの数

                        bigram_count[k]--;
                    }
                }
            }
            // Counts distinct keys written, for the reserved header word.
            fileout_index++;
        }

        // Goes back to the reserved first word and fills in the number of keys written.
        fileOut.seek(0);
        fileOut.writeIntRandom(fileout_index);
    }
}
