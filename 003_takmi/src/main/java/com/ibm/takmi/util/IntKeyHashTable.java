/*
 * Maps int keys to arbitrary object values, including null, in a serializable chained hash table.
 * Lookups, put and remove hash the key by multiplying by 37, clear the sign bit and take the
 * modulo of table.length, then walk that slot's linked Entry list. For a new key, put first calls
 * rehash if count has reached threshold, then links the node at the chain head. rehash grows
 * capacity by only about ten percent plus one and relinks every node. Methods touching table,
 * count or threshold are synchronized on the instance, and rehash is reached only through put.
 */
package com.ibm.takmi.util;

import java.io.Serializable;
import java.lang.reflect.Array;

/******************************************
 * int をキーとするハッシュテーブルの実装。
 *******************************************/
public class IntKeyHashTable implements Serializable {
    /**
     * With the default load factor, 11 slots give threshold 8.
     */
    private final static int DEFAULT_INITIAL_CAPACITY = 11;
    /*
     * デフォルトのロードファクタ
     */
    private static final float DEFAULT_LOAD_FACTOR		= 0.75F;
    /*
     * 再ハッシュするときのファクタ
     */
    private static final double REHASH_RATE = 1.1;
    /*
     * ハッシュ値を作るための乗数
     */
    private static final int HASH_SEED	= 37;

    /**********************************************
     * 内部でつかうEntry
     **********************************************/
    private static class Entry implements Serializable {
	int		key;
	/**
	 * A value may be null, in which case get and remove return null just as they do for a missing
	 * key.
	 */
	Object	value;
	Entry	next;
    }
    /*
     * hashテーブル
     */
    private Entry[] table;
    /*
     * エレメント数
     */
    private int count;
    /*
     * Rehash する必要があるエレメント数
     */
    private int threshold;
    /*
     * ロードファクタ：改訂の必要の有無を調べるための係数
     */
    private float loadFactor;
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntKeyHashTable(int initialCapacity, float loadFactor) {
	// A negative capacity and a non-positive or NaN load factor are rejected. Capacity 0 is raised
	// to 1 so the slot modulo never divides by zero.
	if (initialCapacity < 0) {
		throw new IllegalArgumentException("Illegal Capacity:"+initialCapacity);
    }
	if (loadFactor <= 0.0 || Float.isNaN(loadFactor)) {
		throw new IllegalArgumentException("Illegal LoadFactor:"+loadFactor);
    }
	if (initialCapacity == 0) {
		initialCapacity = 1;
    }
	this.loadFactor = loadFactor;
	table = new Entry[initialCapacity];
	// The threshold truncates. For example, 11*0.75=8.25 gives 8, and capacity 1 gives 0, so the
	// first put already rehashes.
	threshold = (int)(initialCapacity*loadFactor);
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntKeyHashTable(int initialCapacity) {
	this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntKeyHashTable(IntKeyHashTable intKeyHashTable) {
    	// Sizes the new table to the source's count, so an empty source gives 1 slot, then copies
    	// each key with put. The value references are shared with the source, not cloned. Because
    	// the threshold is (int)(0.75n), a source of 20 entries starts with threshold 15 and
    	// rehashes during the copy.
    	this(intKeyHashTable.size());
        int[] intKeys = intKeyHashTable.keys();
        for(int iterator = 0; iterator < intKeys.length; iterator++) {
        	this.put(intKeys[iterator], intKeyHashTable.get(intKeys[iterator]));
        }
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntKeyHashTable() {
        this(DEFAULT_INITIAL_CAPACITY);
    }
    /**********************************************
     * サイズを返す
     **********************************************/
    public synchronized int size() {
        return count;
    }
    /**********************************************
     * 空の場合、true を返す
     **********************************************/
    public synchronized boolean isEmpty() {
        return (count == 0);
    }
    /**********************************************
     * すべてのキーの配列を返す
     **********************************************/
    public synchronized int[] keys() {
		IntBuffer intBuffer = new IntBuffer(count);
		Entry[] localTable = table;
		int responseIndex = 0;
		int tableLength = localTable.length;
		// Walks the slots in index order and each chain from its head, the same order that
		// values() uses.
		for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
		    if (localTable[tableIndex] != null) {
            	for (Entry localEntry = localTable[tableIndex]; localEntry != null; localEntry = localEntry.next) {
            		intBuffer.append(localEntry.key);
            		responseIndex++;
            	}
		    }
		    // Stops once every counted entry has been visited, skipping the trailing empty slots.
		    if (responseIndex == count) {
		    	break;
		    }
		}
		return intBuffer.toIntArray();
    }
    /**********************************************
     * すべての値を返す
     **********************************************/
    public synchronized Object[] values() {
		Object[] values = new Object[count];
		Entry[] localTable = table;
		int responseIndex = 0;
		int tableLength = localTable.length;
		for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
		    if (localTable[tableIndex] != null) {
            	for (Entry localEntry = localTable[tableIndex]; localEntry != null; localEntry = localEntry.next) {
            		values[responseIndex++] = localEntry.value;
            	}
		    }
		    if (responseIndex == count) {
		    	break;
		    }
		}
		return values;
    }
    /**********************************************
     * すべての値を返す
     **********************************************/
    public synchronized Object[] values(Object[] values) {
		// An array that is too short is replaced by a new one with the same runtime component type
		// and exactly count slots. An array that is long enough is filled in place and returned.
		if (values.length < count) {
		    values = (Object[])Array.newInstance(
		        values.getClass().getComponentType(),
		        count
		    );
		}
		Entry[] localTable = table;
		int responseIndex = 0;
		int tableLength = localTable.length;
		for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
		    if (localTable[tableIndex] != null) {
            	for (Entry localEntry = localTable[tableIndex]; localEntry != null; localEntry = localEntry.next) {
            		// Storing a value whose class the array's component type cannot hold throws
            		// ArrayStoreException.
            		values[responseIndex++] = localEntry.value;
            	}
		    }
		    if (responseIndex == count) {
		    	break;
		    }
		}
		// When the caller's array has spare room, the slot right after the last value is set to
		// null to mark the end. Later slots keep their old contents.
		if (values.length > count) {
			values[count] = null;
		}
		return values;
    }
    /**********************************************
     * 値が存在するか調べる
     **********************************************/
    public synchronized boolean containsValue(Object value) {
		Entry[] localTable = table;
		int tableLength = localTable.length;
		for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
		    if (localTable[tableIndex] != null) {
            	for (Entry localEntry = localTable[tableIndex]; localEntry != null; localEntry = localEntry.next) {
                	// A stored null matches only a null argument, and anything else is compared
                	// with the stored value's equals. Every chain is scanned, so the cost is
                	// linear in table length plus count.
                	if (localEntry.value == null) {
                		if (value == null) {
                			return true;
                		}
                	} else {
                		if (localEntry.value.equals(value)) {
                			return true;
                		}
                	}
            	}
		    }
		}
		return false;
    }
    /**********************************************
     * キーが存在するか調べる
     **********************************************/
    public synchronized boolean containsKey(int key) {
		Entry[] localTable = table;
		// For example, key 100 hashes to 3700, which is slot 4 of 11.
		int index = (getHashValue(key) & 0x7fffffff) % localTable.length;
		for (Entry localEntry = localTable[index] ; localEntry != null ; localEntry = localEntry.next) {
		    if (key == localEntry.key) {
			return true;
		    }
		}
		return false;
    }

    public synchronized void clear() {
        int iterator;
        int length = table.length;
        // Old slots are cleared before the array is replaced. The table then restarts at 11 slots
        // whatever size it had, keeping the load factor.
        for (iterator = 0; iterator < length; iterator++) {
            table[iterator] = null;
        }
        table = new Entry[DEFAULT_INITIAL_CAPACITY];
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * loadFactor);
        count = 0;
    }

    /**********************************************
     * Rehash
     **********************************************/
    void rehash() {
        Entry old;
        Entry entry;
        int oldCapacity = table.length;
        Entry[] oldTable = table;
        // The double multiply is truncated to int. For example, 1.1*11+1 gives 13, and a 1-slot
        // table grows to 2.
        int newCapacity = (int)(REHASH_RATE * oldCapacity + 1);
        Entry[] newTable = new Entry[newCapacity];
        threshold = (int)(newCapacity * loadFactor);
        table = newTable;
        int index;
        // Nodes are relinked head-first into the new array, not copied, so iteration order can
        // change after a rehash.
        for (int idx = oldCapacity-1; idx >= 0; idx--) {
            old = oldTable[idx];
            while (old != null) {
                entry = old;
                old = old.next;
                // ハッシュ値のindexを求める
                index = (getHashValue(entry.key) & 0x7fffffff) % newCapacity;
                //オーバーフロー用の連結リスト
                entry.next = newTable[index];
                newTable[index] = entry;
            }
        }
        oldTable = newTable = null;
    }
    /**********************************************
     * KEYとVALUEのペアの追加
     **********************************************/
    public synchronized Object put(int key, Object value) {
        Entry localEntry;
        int hashValue = getHashValue(key);
        // KEY に対応する値が存在するか調べる
        int index = (hashValue & 0x7fffffff) % table.length;
        // Replacing an existing key returns the previous value, which may be null, and leaves
        // count and capacity unchanged.
        for (localEntry = table[index]; localEntry != null; localEntry = localEntry.next) {
            if (key == localEntry.key) {
                // 同じキーが存在した場合は、値を置き換え、
                // 旧来の値を返す
                Object oldValue = localEntry.value;
				localEntry.value = value;
                return oldValue;
            }
        }
        // Growth is tested only for a new key. The index is recomputed because table.length has
        // changed; in a default table, the ninth new key grows 11 slots to 13.
        if (count >= threshold) {
            rehash();
            index = (hashValue & 0x7fffffff) % table.length;
        }
        localEntry = new Entry();
        localEntry.key = key;
        localEntry.value = value;
        localEntry.next = table[index];
        table[index] = localEntry;
        count++;
        // For a new key the result is the value just stored, not a previous one.
        return value;
    }
    /**************************************************************
     * KEY に対応する値を削除する
     **************************************************************/
    public synchronized Object remove(int key) {
        Entry[] localTable = table;
        Entry localEntry;
        Entry previousEntry = null;
        // The node is unlinked by pointing its predecessor, or the slot head when it is first,
        // past it, and count drops by one. A missing key returns null.
        int index = (getHashValue(key) & 0x7fffffff) % localTable.length;
        for (
            localEntry = localTable[index];
            localEntry != null;
            localEntry = localEntry.next
        ) {
            if (key == localEntry.key) {
                if (previousEntry != null) {
                    previousEntry.next = localEntry.next;
                } else {
                    localTable[index] = localEntry.next;
                }
                count--;
                Object value = localEntry.value;
                localEntry = null;
                return value;
            }
            previousEntry = localEntry;
        }
        return null;
    }
    /**************************************************************
     * KEY に対応する値を取得する
     **************************************************************/
    public synchronized Object get(int key) {
        Entry[] localTable = table;
        Entry localEntry;
        Entry previousEntry = null;
        // A null result means either no entry or a key mapped to null. containsKey tells the two
        // cases apart.
        int index = (getHashValue(key) & 0x7fffffff) % localTable.length;
        for (
            localEntry = localTable[index];
            localEntry != null;
            localEntry = localEntry.next
        ) {
            if (key == localEntry.key) {
                return localEntry.value;
            }
            previousEntry = localEntry;
        }
        return null;
    }

    public synchronized String toString() {
		StringBuffer name = new StringBuffer();
		// A comma follows every entry but the last, because printed is checked against size. A
		// null value prints as value[null].
		int size = size();
		int printed = 0;
        int tableLength = table.length;
        Entry localEntry;
        for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
            for (
                localEntry = table[tableIndex];
                localEntry != null;
                localEntry = localEntry.next
            ) {
            	name.append("key[" + localEntry.key + "]->value[" + localEntry.value + "]");
            	printed++;
                if (printed < size) {
					name.append(",");
				}
            }
        }
        return new String(name);
    }
    /**********************************************
     * ハッシュテーブルのハッシュ値を生成するためのメソッド
     **********************************************/
    private int getHashValue(int key) {
        return	key * HASH_SEED;
    }
    /**********************************************
     * メイン
     **********************************************/
    public static void main(String[] args) {
        // Keys 100, 200 and 300 land in slots 4, 8 and 1 of 11, and the second put for 100
        // replaces its value. So values() prints HIJ, Pooh, DEF, keys() prints 300, 100, 200, and
        // get(100) returns Pooh.
        String[] names = {
            "ABC", "DEF", "HIJ"
        };
        IntKeyHashTable table = new IntKeyHashTable();
        table.put(100, names[0]);
        table.put(200, names[1]);
        table.put(300, names[2]);
        table.put(100, "Pooh");
        Object[] values = table.values();
        for (int idx = 0; idx < values.length; idx++) {
            System.out.println("value[" + idx + "]=[" + values[idx] + "]");
        }
        int[] intKeys = table.keys();
        for (int idx = 0; idx < intKeys.length; idx++) {
            System.out.println("key[" + idx + "]=[" + intKeys[idx] + "]");
        }
        Object value = table.get(100);
        System.out.println("value = " + value);
    }
}
