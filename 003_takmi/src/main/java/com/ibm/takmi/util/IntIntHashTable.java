/*
 * Maps int keys to int values in a chained hash table, using a chosen unavailable key and
 * unavailable value (both Integer.MIN_VALUE by default) in place of null. put and add refuse the
 * unavailable key and never store the unavailable value, so get and remove can return that value
 * to mean absent. Inserts share one path: hash the key with getHashValue, clear the sign bit, take
 * the modulo of table.length and scan that chain. If the key is new, they rehash once count
 * reaches threshold and then link a node at the chain head. Methods that touch table, count or
 * threshold are synchronized, except rehash, which only put and add call.
 */
package com.ibm.takmi.util;

/******************************************
 * int をキーと値とするハッシュテーブルの実装。
 *******************************************/
public class IntIntHashTable {
    /**
     * Default sentinels. With these, neither Integer.MIN_VALUE as a key nor as a value can ever
     * enter the table.
     */
    public final static int DEFAULT_UNAVAILABLE_KEY		= Integer.MIN_VALUE;
    public final static int DEFAULT_UNAVAILABLE_VALUE	= Integer.MIN_VALUE;
    /**
     * With the default load factor, 11 slots give threshold 8, so the ninth new key rehashes the
     * table to 23 slots.
     */
    private final static int DEFAULT_INITIAL_CAPACITY	= 11;
    /*
     * デフォルトのロードファクタ
     */
    private static final float DEFAULT_LOAD_FACTOR		= 0.75F;
    /*
     * ハッシュ値を作るための乗数
     */
    private static final int HASH_SEED	= 37;

    /**********************************************
     * 内部でつかうEntry
     **********************************************/
    private static class Entry {
	int		key;
	int		value;
	Entry	next;
    }
    /*
     * hashテーブル
     */
    private Entry[] table;
    /**
     * Key that put and add reject outright. It is final, so it stays fixed for the lifetime of the
     * table.
     */
    private final int unavailableKey;
    /**
     * Value returned for both absent and rejected. Because put and add keep it out of the table,
     * get and remove can use it as a not-found marker.
     */
    private final int unavailableValue;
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
    public IntIntHashTable(
    	int initialCapacity,
    	float loadFactor,
    	int unavailableKey,
    	int unavailableValue
    ) {
// Capacity 0 is allowed and raised to 1 below, so the slot modulo never divides by zero. A
// non-positive or NaN load factor is rejected.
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
// The threshold truncates, so 11 slots at 0.75 give 8.25, which becomes 8.
threshold = (int)(initialCapacity * loadFactor);
    	this.unavailableKey = unavailableKey;
    	this.unavailableValue = unavailableValue;
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntIntHashTable(int initialCapacity, int unavailableKey, int unavailableValue) {
	this(initialCapacity, DEFAULT_LOAD_FACTOR, unavailableKey, unavailableValue);
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntIntHashTable(int unavailableKey, int unavailableValue) {
        this(DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, unavailableKey, unavailableValue);
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntIntHashTable(int initialCapacity) {
        this(
        	initialCapacity,
        	DEFAULT_UNAVAILABLE_KEY,	DEFAULT_UNAVAILABLE_VALUE
        );
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntIntHashTable() {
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
     * 無効値を取得する
     **********************************************/
    public int getUnavailableValue() {
    	return this.unavailableValue;
    }
    /**********************************************
     * 無効キーを取得する
     **********************************************/
    public int getUnavailableKey() {
    	return this.unavailableKey;
    }
    /**********************************************
     * すべてのキーの配列を返す
     **********************************************/
    public synchronized int[] keys() {
	// The array has exactly count elements, filled slot by slot and from each chain head. keys,
	// values and keysAndValues walk the table identically, so the i-th key of one call pairs with
	// the i-th value of another while the table is unchanged.
	int[] keys = new int[count];
	Entry[] localTable = table;
	int responseIndex = 0;
	int tableLength = localTable.length;
	for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
	    if (localTable[tableIndex] != null) {
		for (Entry e = localTable[tableIndex]; e != null; e = e.next) {
		    keys[responseIndex++] = e.key;
		}
	    }
	    // Breaks once every entry has been copied, sparing the scan of trailing empty slots.
	    if (responseIndex == count) break;
	}
	return keys;
    }
    /**********************************************
     * すべての値を返す
     **********************************************/
    public synchronized int[] values() {
	int[] values = new int[count];
	Entry[] localTable = table;
	int responseIndex = 0;
	int tableLength = localTable.length;
	for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
	    if (localTable[tableIndex] != null) {
		for (Entry e = localTable[tableIndex]; e != null; e = e.next) {
		    values[responseIndex++] = e.value;
		}
	    }
	    if (responseIndex == count) break;
	}
	return values;
    }
    /**********************************************
     * すべてのkeyとvalueの配列を返す
     **********************************************/
    public synchronized int[][] keysAndValues() {
	// Row 0 holds the keys and row 1 the value at the same index. With count 0, both rows are
	// empty arrays.
	int[][] kv = new int[2][count];
	Entry[] localTable = table;
	int responseIndex = 0;
	int tableLength = localTable.length;
	for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
	    if (localTable[tableIndex] != null) {
		for (Entry e = localTable[tableIndex]; e != null; e = e.next) {
		    kv[0][responseIndex] = e.key;
		    kv[1][responseIndex] = e.value;
		    responseIndex++;
		}
	    }
	    if (responseIndex == count) break;
	}
	return kv;
    }

    /**********************************************
     * 値が存在するか調べる
     **********************************************/
    public synchronized boolean containsValue(int value) {
	// Values are not indexed, so this scans every chain, and the cost grows with table length plus
	// count.
	Entry[] localTable = table;
	int tableLength = localTable.length;
	for (int tableIndex = 0; tableIndex < tableLength; tableIndex++) {
	    if (localTable[tableIndex] != null) {
		for (Entry e = localTable[tableIndex]; e != null; e = e.next) {
		    if (value == e.value) {
		    	return true;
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
	Entry e;
	// For example, key 1 hashes to 37, which is slot 4 of 11.
	int index = (getHashValue(key) & 0x7fffffff) % localTable.length;
	for (e = localTable[index] ; e != null ; e = e.next) {
	    if (key == e.key) {
		return true;
	    }
	}
	return false;
    }
	/**********************************************
	 * HashTableの内部を初期化する
	 **********************************************/
	public synchronized void clear() {
    // Resets to 11 slots whatever capacity the constructor was given. The load factor and both
    // sentinels are kept, and the old chains are dropped with the old array.
    table = new Entry[DEFAULT_INITIAL_CAPACITY];
    threshold = (int) (DEFAULT_INITIAL_CAPACITY * loadFactor);
    count = 0;
    }
    /**********************************************
     * Rehash
     **********************************************/
    void rehash() {
	Entry	o;
	Entry	e;
	int oldCapacity = table.length;
	Entry[] oldTable = table;
	// Doubling plus one gives 11, 23, 47, ... with thresholds 17 and 35.
	int newCapacity = oldCapacity*2 + 1;
	Entry[] newTable = new Entry[newCapacity];
	threshold = (int)(newCapacity*loadFactor);
	table = newTable;
	int index;
	// Each node is moved, not copied, onto the head of its chain in the new array, so iteration
	// order can change after a rehash.
	for (int idx = oldCapacity-1; idx >= 0; idx--) {
	    o = oldTable[idx];
	    while (o != null) {
		e = o;
		o = o.next;
		// ハッシュ値のindexを求める
		index = (getHashValue(e.key) & 0x7fffffff) % newCapacity;
		//オーバーフロー用の連結リスト
		e.next = newTable[index];
		newTable[index] = e;
	    }
	}
	oldTable = newTable = null;
    }
    /**********************************************
     * KEYとVALUEのペアの追加
     **********************************************/
    public synchronized int put(int key, int value) {
    	Entry localEntry;
    	// A rejected pair leaves the table untouched and returns unavailableValue. No accepted
    	// call returns that value: a replace returns the old value, which is never the sentinel,
    	// and an insert returns the new one. A result equal to getUnavailableValue() therefore
    	// means rejection.
    	if ((key == unavailableKey) || (value == unavailableValue)) {
        return unavailableValue;
    	}
    	int hashValue = getHashValue(key);
    	// KEY に対応する値が存在するか調べる
    	int index = (hashValue & 0x7fffffff) % table.length;
    	for (localEntry = table[index]; localEntry != null; localEntry = localEntry.next) {
	    	if (key == localEntry.key) {
				// 同じキーが存在した場合は、値を置き換え、
				// 旧来の値を返す
				int oldValue = localEntry.value;
				// Replacing changes neither count nor capacity, so no rehash can happen on this
				// path.
				localEntry.value = value;
				return oldValue;
			}
    	}
		// Growth is tested only for a new key. The slot index is recomputed because table.length
		// has changed.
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
		return value;
    }
    /**********************************************
     * KEYとVALUEのペアの追加または加算
     **********************************************/
    public synchronized int add(int key, int value) {
    	Entry localEntry;
    	// Adds value to an existing key's total, or stores it as the first total. For example,
    	// after put(1,200), add(1,50) stores and returns 250.
    	if (key == unavailableKey) {
        return unavailableValue;
    	}
    	int hashValue = getHashValue(key);
    	// KEY に対応する値が存在するか調べる
    	int index = (hashValue & 0x7fffffff) % table.length;
    	for (localEntry = table[index]; localEntry != null; localEntry = localEntry.next) {
	    	if (key == localEntry.key) {
				// 同じキーが存在した場合は、値を加算して新たな値を返す
				int newValue = localEntry.value + value;
				if (newValue == unavailableValue) {
					return unavailableValue;
				}
				localEntry.value = newValue;
				return newValue;
			}
    	}
    	// An increment equal to unavailableValue is accepted above for an existing key, but a new
    	// key whose first value would be the sentinel is refused here.
    	if (value == unavailableValue) {
        return unavailableValue;
    	}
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
		return value;
    }
	/**************************************************************
	 * KEY に対応する値を削除する
  **************************************************************/
	public synchronized int remove(int key) {
		Entry[] localTable = table;
		Entry localEntry;
		Entry previousEntry = null;
		// The node is unlinked by pointing its predecessor, or the slot head when it is first,
		// past it, and count drops by one. A missing key, including the unavailable key, which is
		// never stored, returns unavailableValue.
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
				int value = localEntry.value;
				localEntry = null;
				return value;
			}
			previousEntry = localEntry;
		}
		return unavailableValue;
	}
	/**************************************************************
	 * KEY に対応する値を取得する
  **************************************************************/
	public synchronized int get(int key) {
		Entry[] localTable = table;
		Entry localEntry;
		Entry previousEntry = null;
		// Returns unavailableValue for a missing key. Since put and add never store that value,
		// this result always means the key is absent.
		int index = (getHashValue(key) & 0x7fffffff) % localTable.length;
		for (
			localEntry = localTable[index];
			localEntry != null;
			localEntry = localEntry.next
		) {
			if (key == localEntry.key) {
				int value = localEntry.value;
				localEntry = null;
				return value;
			}
			previousEntry = localEntry;
		}
		return unavailableValue;
	}
	/**************************************************************
	 * KEY と VALUE の対応を "key[k]->value[v]" のカンマ区切りで返す
	 **************************************************************/
	public synchronized String toString() {
		StringBuffer name = new StringBuffer();
		// Commas go only between entries: printed is compared with size, so none follows the last
		// one. The main below prints key[1]->value[250],key[2]->value[50], because key 1 lands in
		// slot 4 and key 2 in slot 8.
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
	// The product may overflow or be negative. Every caller clears the sign bit before the modulo.
	return	key * HASH_SEED;
    }
    /**********************************************
     * メイン
     **********************************************/
    public static void main(String[] args) throws Exception {
	// put(1,100) inserts and put(1,200) replaces, returning 100. add(1,50) then returns 250, and
	// put(2,50) adds a second key.
	IntIntHashTable table = new IntIntHashTable();
	table.put(1, 100);
	table.put(1, 200);
	table.add(1, 50);
	table.put(2, 50);
	System.out.println(table);
    }
}
