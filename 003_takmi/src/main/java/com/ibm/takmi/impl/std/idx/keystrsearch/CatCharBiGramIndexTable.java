/*
 * Keeps one CharBiGramIndexTable per category index, each created on the first put for that
 * category, plus two running totals: count, the summed growth of all tables, and
 * numberOfPositions, the number of put calls. isFull turns true after more than 5000000 put calls.
 * serialize writes every existing table in ascending category order to a VirtualFileWriter,
 * recording where each starts through a CatPointerIndexWriter.
 */
package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.strsearch.CharBiGramIndexTable;
import com.ibm.takmi.impl.std.idx.strsearch.NGramUtil;

import java.io.IOException;

/**
 * 各カテゴリごとにCharBiGramIndexTableを保持します。
 */
public class CatCharBiGramIndexTable
{

    // ハッシュテーブルのデフォルトの初期容量
    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    // 保持する位置情報数の上限
    protected static final int MAX_NUMBER_OF_POSITIONS = 5000000;

    // 各カテゴリの charBiGramIndexTable
    private CharBiGramIndexTable charBiGramIndexTables[];

    // 各テーブルの初期容量
    private int initialCapacity;

    // 異なる件数
    private int count;

    // 現在の位置情報数
    private int numberOfPositions;


    /**
     * size fixes the number of categories, so every categoryIndex given to put or getCharBiGrams
     * must lie in 0 to size-1; initialCapacity is passed to each table when it is first created.
     */
    public CatCharBiGramIndexTable(int size, int initialCapacity) 
    {
        // charBiGramIndexTables の容量を size に設定する
        this.charBiGramIndexTables = new CharBiGramIndexTable[size];
        this.initialCapacity = initialCapacity;
    }

    public CatCharBiGramIndexTable(int size)
    {
        this(size, DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * 異なる文字２－グラムの総数を返します。
     *
     * @return 異なる文字２－グラムの総数
     */
    public int size()
    {
        return this.count;
    }

    /**
     * 文字２－グラムを一つも保持していなければ true を返します。
     */
    public boolean isEmpty()
    {
        return (this.count == 0);
    }

    /**
     * 位置情報数が上限を超えていれば true を返します。
     *
     * @return isFull
     */
    public boolean isFull()
    {
        // With the strict comparison, 5000000 put calls still report not full and the 5000001st
        // makes it full.
        return (this.numberOfPositions > MAX_NUMBER_OF_POSITIONS);
    }


    protected int getNumberOfPosition()
    {
        return this.numberOfPositions;
    }


    public char[][] getCharBiGrams(int index)
    {
        CharBiGramIndexTable charBiGramIndexTable = this.charBiGramIndexTables[index];
        if(charBiGramIndexTable != null) return charBiGramIndexTable.getCharBiGrams();
        // A category never given a put yields an array with no rows, so callers can loop over the
        // result without a null check.
        return new char[0][2];
    }

    /**
     * 指定したカテゴリのテーブルに、文字２－グラムとその位置情報を加えます。
     * テーブルがなければ作成します。
     * 
     * @param categoryIndex カテゴリのインデックス
     * @param charBiGram    文字２－グラム
     * @param pageIds       位置情報
     */
    public void put(int categoryIndex, char[] charBiGram, int[] pageIds)
    {
        if(this.charBiGramIndexTables[categoryIndex] == null)
        {
            this.charBiGramIndexTables[categoryIndex] = new CharBiGramIndexTable(this.initialCapacity);
        }

        CharBiGramIndexTable charBiGramIndexTable = this.charBiGramIndexTables[categoryIndex];
        int beforeCount = charBiGramIndexTable.size();
        charBiGramIndexTable.put(charBiGram, pageIds);
        int afterCount = charBiGramIndexTable.size();

        // 新しく追加された２－グラムの数だけ加算する
        this.count += afterCount - beforeCount;
        // Incremented once per call, whatever the length of pageIds.
        this.numberOfPositions++;
    }

    public void serialize(CatPointerIndexWriter categoryPointerIndexWriter, VirtualFileWriter vOut) throws IOException, InternalMilneException
    {
        // Positions recorded below are measured from 0. Each table is written as its size, then
        // per sorted bigram its int code, a position count n and n int pairs; one bigram with 3
        // positions gives 1+1+1+6 = 9 ints. Categories without a table get no pointer.
        vOut.seek(0L);

        for(int categoryIndex = 0; categoryIndex < this.charBiGramIndexTables.length; categoryIndex++)
        {
            CharBiGramIndexTable charBiGramIndexTable = this.charBiGramIndexTables[categoryIndex];
            if(charBiGramIndexTable != null)
            {
                categoryPointerIndexWriter.putCategoryPointer(categoryIndex, vOut.position());
                vOut.writeIntSequential(charBiGramIndexTable.size());
                // ソートした２－グラムごとに、２－グラム、位置情報数、位置情報の順で書き出す
                char[][] charBiGrams = NGramUtil.sort(charBiGramIndexTable.getCharBiGrams());
                for(int charBiGramIndex=0; charBiGramIndex<charBiGrams.length; charBiGramIndex++)
                {
                    vOut.writeIntSequential(NGramUtil.charBiGramToInt(charBiGrams[charBiGramIndex]));
                    int[][] positions = charBiGramIndexTable.getPositions(charBiGrams[charBiGramIndex]);
                    vOut.writeIntSequential(positions.length);
                    for(int posIndex=0; posIndex<positions.length; posIndex++)
                    {
                        vOut.writeIntSequential(positions[posIndex][0]);
                        vOut.writeIntSequential(positions[posIndex][1]);
                    }
                }
            }
        }
    }
}
