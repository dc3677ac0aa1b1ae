/*
 * A chained hash table that maps two-character keys to growing lists of int pairs while an n-gram
 * index is built. put finds or creates the key's entry and appends the pair, growing the bucket
 * array once the load threshold is reached and an entry's pair array once it is full; a running
 * total of all pairs lets callers stop through isFull. serialize writes the key count, then every
 * key in NGramUtil sort order with its pair count and pairs. main is a console exercise that
 * indexes three sentences and looks up typed keys.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.BatchUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * NGram IndexをGenerateするときに使用するハッシュテーブルのクラスである。
 */
public class CharBiGramIndexTable
{
    /**
     * Also used as the starting length of each entry's position array.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;
    
    private static final double REHASH_RATE = 1.5;
    
    /**
     * Growth factor for both the bucket array and each entry's position array; the new length is
     * factor × old + 1, so 11 becomes 17.
     */
    private static final double SET_RESIZE_RATE = 1.5;

    // ロードファクタ 
    // この値を超えると rehash する 
    private static final float LOAD_FACTOR = 0.75f;

    // 保持するポジション数の上限
    protected static final int MAX_NUMBER_OF_POSITIONS = 5000000;

    // このオブジェクトで rehash () を呼び出すしきい値 
    private int threshold;

    // ハッシュテーブル 
    private Entry[] table;

    // ハッシュテーブルに保持する要素の個数
    private int count;

    // ポジション数
    private int numberOfPositions;

    /**
     * The threshold is capacity × 0.75 truncated, so the default 11 gives 8, and the ninth
     * distinct key triggers a rehash.
     */
    public CharBiGramIndexTable(int initialCapacity)
    {
        if (initialCapacity < 0)
        {
            throw new IllegalArgumentException("Negative value of capacity: "
                    + initialCapacity);
        }
        if (initialCapacity == 0)
        { 
            // Avoids a zero-length table, whose modulo in put would divide by zero; capacity 1
            // gives threshold 0, so the first new key rehashes to 2 buckets with threshold 1.
            initialCapacity = 1;
        }
        table = new Entry[initialCapacity];
        threshold = (int) (initialCapacity * LOAD_FACTOR);
        count = 0;
        numberOfPositions = 0;
    }

    public CharBiGramIndexTable()
    {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * ハッシュテーブルに保持した要素数を返します。 
     * @return 要素数
     */
    public int size()
    {
        return count;
    }
    
    /**
     * ハッシュテーブル が空となっているかどうかを判定します。 
     * @return size() == 0 の場合にかぎって true 
     */
    public boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * インデックスデータが MAX_NUMBER_OF_POSITIONS を超えたかを判定します。
     * @return true or false
     */
    public boolean isFull()
    {
        // Strictly greater, so this turns true only at 5,000,001 pairs; put itself never refuses
        // more pairs.
        return (numberOfPositions > MAX_NUMBER_OF_POSITIONS);
    }
    /**
     * ポジション数を返します。 
     * @return ポジション数
     */
    protected int getNumberOfPosition()
    {
        return this.numberOfPositions;
    }


    /**
     * Keys come out in bucket order, not sorted, and each row is the entry's own key array, so
     * changing a returned row would strand that entry in the wrong bucket.
     */
    public char [][] getCharBiGrams()
    {
        char [][] bgs = new char[count][2];
        int k = 0;
        for(int i = 0; i < table.length; i++)
        { 
            if(table[i] != null)
            {
                // 同一ハッシュエントリ内のキーをすべて取り出す。
                for(Entry e = table[i]; e != null; e = e.next)
                {
                    bgs[k] = e.charBiGram;
                    k++;
                }
            }
            // Once all count keys are collected the remaining buckets are known to be empty and
            // are skipped.
            if(k == count)
            {
                break;
            }
        }
        return bgs;
    }

    /** 
     * ハッシュテーブルのサイズを SET_RESIZE_RATE 倍にして rehash します 
     */
    private void rehash()
    {
        // Entries are relinked, not recreated, so their position lists carry over; pushing onto
        // bucket heads reverses the order within each chain.
        int oldCapacity = table.length;
        Entry[] oldTable = table; 
        
        // 11 buckets grow to 17, with the new threshold (int)(17 × 0.75) = 12.
        int newCapacity = (int)(SET_RESIZE_RATE*table.length+1);
        Entry[] newTable = new Entry[newCapacity]; 
        threshold = (int)(newCapacity * LOAD_FACTOR); 
        table = newTable; 
        
        // 現在のすべての要素に対して hash すべき場所を求め、 
        // 得られた hash 値に対応するエントリ以下に単純に add する。 
        for(int i = oldCapacity; i-- > 0;)
        {
            for(Entry old = oldTable[i]; old != null;)
            { 
                Entry e = old; 
                old = old.next; 
                
                // The mask clears the sign bit so an overflowed negative hash still gives a
                // non-negative index; put and getPositions must use the same formula.
                int index = (hashValue(e.charBiGram) & 0x7FFFFFFF) % newCapacity; 
                e.next = newTable[index]; 
                newTable[index] = e; 
            }
        }
                
        oldTable = null;
    }

    /** 
     * 文字バイグラムがキーのインデックス情報にpositionの情報を登録します 
     * @param charBiGram キーとなる文字バイグラム
     * @param position 登録するインデックス情報
     */
    public void put(char[] charBiGram, int[] position)
    {
        // 挿入する場所を求める 
        int hashValue = hashValue(charBiGram); 
        int index = (hashValue & 0x7FFFFFFF) % table.length; 
        
        // 同じキーを持つ要素が見つかった場合は、position情報を追加し、
        // 終わり。
        for(Entry e = table[index]; e != null; e = e.next)
        {
            // Keys are compared by content, so a fresh char[] holding the same two chars finds the
            // existing entry.
            if(Arrays.equals(charBiGram, e.charBiGram))
            {
            	addPosition(e, position);
                return;            
            }
        }

        // 要素数がしきい値に達していたら rehash する。
        if(count >= threshold)
        {
            // Rehashing happens only for a new key, before insertion, and the index must be
            // recomputed because the table length changed.
            rehash(); 
            index = (hashValue & 0x7FFFFFFF) % table.length; 
        }
        // 同じキーを持つ Entry がなかった場合、新しく Entry を生成し
        // ハッシュテーブルに登録する。
        
        Entry e = new Entry(); 
        // The caller's array replaces the one made by the Entry constructor and is kept by
        // reference, so the caller must not change it afterwards.
        e.charBiGram = charBiGram; 

        addPosition(e, position);

        // New entries go at the head of the chain; count rises only here, not when a pair is added
        // to an existing key.
        e.next = table[index]; 
        table[index] = e; 
        count++;
    }

    /** 
     * 文字バイグラムをキーとするポジション情報を取得します 
     * @param charBiGram キーとなる文字バイグラム
     * @return 指定したキーをもつ ポジション情報
     */
    public int[][] getPositions(char[] charBiGram)
    { 
        // charbiGramに対応する値 を取得するハッシュ値を   
        // 求めて、その場所にある Entryを示す
        int index = (hashValue(charBiGram) & 0x7FFFFFFF) % table.length; 
        // The result is a fresh array trimmed to size, so spare capacity is not exposed and
        // callers cannot alter stored pairs; null means the key was never put.
        Entry tabentry = table[index];
        
        for(Entry e = tabentry ; e != null ; e = e.next)
        { 
            if(Arrays.equals(charBiGram, e.charBiGram))
            {
                int[][] new_position = new int[e.size][2];
                for (int i = 0; i < e.size; i++)
                {
                    new_position[i][0] = e.positions[i][0];
                    new_position[i][1] = e.positions[i][1];
                }
                return new_position; 
            }
        }
        return null;
    }

    /**
     * char 配列からハッシュ値を求める
     * String.hashCodeと同様の方法を用いる
     */ 
    public static int hashValue(char[] token)
    { 
        // Same 31-multiplier polynomial as String.hashCode, overflow wrapping silently; adding
        // 0x10000 and taking the remainder leaves each char value unchanged, so {'a','b'} gives 31
        // × 97 + 98 = 3105.
        int h = 0; 
        for(int i = 0; i < token.length; i++)
        {
            h = 31*h + (((int)token[i] + 0x10000) % 0x10000);
        }
        return h; 
    }

    /**
     * CharBiGramIndexTableを構成する方の内部 class
     */
    private class Entry
    { 
        char[] charBiGram;
        /**
         * Only the first size rows hold data; later rows are spare capacity.
         */
        int[][] positions;
        // 現段階の サイズ 
        int size;
        Entry next;
        Entry(){
            charBiGram = new char[2]; 
            positions = new int[DEFAULT_INITIAL_CAPACITY][2];
            size = 0;
        }
    }

    /**
     * Entryにpositions情報を追加する
     */
    private void addPosition(final Entry e, int[] position)
    {
        // A full array grows to 1.5 × length + 1, so 11 → 17 → 26, with every existing pair copied
        // across.
        if(e.positions.length == e.size)
        {
            int[][] tmpPositions = e.positions; 
            // 配列を保持した後に生成
            e.positions = new int[(int)(SET_RESIZE_RATE*tmpPositions.length + 1)][2];
            for (int i = 0; i < tmpPositions.length; i++)
            {
                e.positions[i][0] = tmpPositions[i][0];
                e.positions[i][1] = tmpPositions[i][1];
            }
            tmpPositions = null;
        }
        // Only the first two values of position are read; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        e.positions[e.size][0] = position[0];
        e.positions[e.size][1] = position[1];
        e.size++;
        // Counts pairs across all entries and feeds isFull.
        this.numberOfPositions++;
    }

    /**
     * このハッシュテーブルをシリアライズする。
     */
    public void serialize(VirtualFileWriter file)
       throws IOException
    {
        // bigramの数を先頭ワードに書き込む
        file.seek(0);
        // Layout: key count, then per key its int form, its pair count and each pair as two ints,
        // all written in sequence from offset 0.
        file.writeIntSequential(count);
        char [][] charbigrams = new char[count][2];
        int k = 0;
        for(int i = 0; i < table.length; i++)
        { 
            for(Entry e = table[i]; e != null; e = e.next)
            {
                charbigrams[k] = e.charBiGram;
                k++;
            }
        }
        
        // Sorting makes the written order independent of bucket layout, which the merge of several
        // such files relies on.
        charbigrams = NGramUtil.sort(charbigrams);
        for(int i = 0; i < charbigrams.length; ++i)
        {
            file.writeIntSequential(NGramUtil.charBiGramToInt(charbigrams[i]));
            // Each key is looked up again, which copies its pairs; a key with 2 pairs writes its
            // int, 2, then four ints.
            int[][] position = getPositions(charbigrams[i]);
            file.writeIntSequential(position.length);

            for(int p = 0; p < position.length; p++)
            {
                file.writeIntSequential(position[p][0]);
                file.writeIntSequential(position[p][1]);
            }
        }
    }

    /**
     * Builds a key from each character and its successor in three sentences, storing (sentence
     * index, character offset), then prompts for keys and prints each hit split around the match.
     */
    public static void main(String[] args) throws Exception
    {
        // test class CharBiGramIndexTable
        CharBiGramIndexTable hash = new CharBiGramIndexTable();

        String[] line = { "私は会社に行きました。",
                          "私は大和に行きましたが会社には行きませんでした。",
                          "彼は、「私は会社に行きません」といいました。" };

        for(int i = 0; i < line.length; i++)
        {
            for(int j = 0; j < line[i].length(); j++)
            {
                char[] key = new char[2];
                key[0] = line[i].charAt(j);
                if(j + 1 < line[i].length())
                {
                    key[1] = line[i].charAt(j+1);
                }
                else
                {
                    // The last character pairs with char 0, so every character starts exactly one
                    // key.
                    key[1] = (char)0x0000;
                }
                int[] value = new int[2];
                value[0] = i;
                value[1] = j;
                
                hash.put(key, value);
                System.err.println(new String(key));
                // toString is not overridden, so this prints Object's default identity string.
                System.err.println(hash.toString());
            }
        }
        System.err.println("keys()");

        char [][] keys = hash.getCharBiGrams();
        for(int i = 0; i < keys.length; i++)
        {
            System.err.println(new String(keys[i])); 
        }
        
        System.err.println(hash.toString());

        BufferedReader ib =
            new BufferedReader(new InputStreamReader(System.in));

        String aLine = null;
        while ((aLine = BatchUtil.prompt(ib, System.err, "KEY")) != null && aLine.length() > 0)
        {
            // Lines shorter than two chars are skipped; only the first two chars form the key.
            if(aLine.length() < 2)
            {
                continue;
            }

            char [] key = new char[2];
            key[0] = aLine.charAt(0);
            key[1] = aLine.charAt(1);
            int [][] positions = hash.getPositions(key);
            if (positions != null)
            {
                for (int i = 0; i < positions.length; i++)
                {
                    System.err.print("(" + positions[i][0] + "," + positions[i][1] + ") ");
                    // Prints the text before the match, then the two matched characters, then the
                    // rest of the sentence.
                    System.err.print(line[positions[i][0]].substring(0, positions[i][1]) + " ");
                    System.err.print(line[positions[i][0]].substring(positions[i][1],positions[i][1]+2) + " ");
                    System.err.println(line[positions[i][0]].substring(positions[i][1]+2, line[positions[i][0]].length()) );
                }
            }
            else
            {
                System.err.println("VALUE: null");
            }
        }
        System.err.println(hash.size());

        System.err.println("FINISHED.");
        return;
    }
}
