/*
 * Stores distinct int values in a chained hash table where each slot of table heads a singly
 * linked list of Entry nodes. A value goes to slot (value*37 & 0x7fffffff) % table.length. add
 * first scans that chain for a duplicate. If the value is new and count has reached threshold, add
 * calls rehash to grow the array to 2n+1, recomputes the slot and links the new node at the chain
 * head. contains walks one chain, while values walks the whole array. Every public method is
 * synchronized on the instance, so table, count and threshold change together under one lock, and
 * rehash relies on add already holding it.
 */
package com.ibm.takmi.util;

/*************************************************
 * int 値のハッシュセットの実装。
 *************************************************/
public class IntHashSet {
    /**
     * Chain node holding one stored value. As a non-static inner class, each node also carries a
     * reference to its enclosing set.
     */
    class Entry {
	int value;
	Entry	next;
    }
    /*
     * デフォルトの初期サイズ
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 16;
    /*
     * デフォルトのロードファクタ
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75F;
 
   /*
     * ハッシュ値を作るための乗数
     */
    private static final int HASH_SEED = 37;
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
    public IntHashSet(int initialCapacity, float loadFactor) {
	// A negative capacity and a non-positive or NaN load factor are rejected. Capacity 0 is raised
	// to 1 so the modulo in the slot index never divides by zero.
	if (initialCapacity < 0) throw new 
	    IllegalArgumentException("Illegal Capacity:"+initialCapacity);
	if (loadFactor <= 0.0 || Float.isNaN(loadFactor)) throw new 
	    IllegalArgumentException("Illegal LoadFactor:"+loadFactor);
	if (initialCapacity == 0) initialCapacity = 1;
	this.loadFactor = loadFactor;
	table = new Entry[initialCapacity];
	// The threshold is truncated. The defaults give (int)(16*0.75)=12, so the 13th distinct add
	// triggers a rehash. Capacity 1 gives threshold 0, so the very first add already grows the
	// table to 3 slots.
	threshold = (int)(initialCapacity*loadFactor);
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntHashSet(int initialCapacity) {
	this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }
    /**********************************************
     * コンストラクタ
     **********************************************/
    public IntHashSet() {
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
     * すべての値を返す
     **********************************************/
    public synchronized int[] values() {
	// The result has exactly count elements, filled in slot order and newest first within each
	// chain. For the set 1..5 in 16 slots, the slots are 5, 10, 15, 4 and 9, so the array is
	// [4,1,5,2,3].
	int[] values = new int[count];
	Entry e;
	Entry[] localTable = table;
	int num = 0;
	for (int idx = 0; idx <localTable.length; idx++) {
	    if (localTable[idx] != null) {
		for (e = localTable[idx]; e != null; e = e.next) {
		    values[num++] = e.value;
		}
	    }
	    // Stops as soon as every counted value has been copied, which skips the trailing empty
	    // slots. With count 0 it breaks right after slot 0.
	    if (num == count) break;
	}
	return values;
    }
    /**********************************************
     * 値が存在するか調べる
     **********************************************/
    public synchronized boolean contains(int value) {
	// Reads the table field once; the lock keeps add from swapping it during the lookup.
	Entry[] localTable = table;
	Entry entry;
	int index;
	// Masking the sign bit keeps the index non-negative after the multiply overflows or goes
	// negative. For example, -1 gives -37, masked to 2147483611, which is slot 11 of 16.
	index = (hashCode(value) & 0x7fffffff) % localTable.length;
	for (entry = localTable[index] ; entry != null ; entry = entry.next) {
	    if (value == entry.value) return true;
	}
	return false;
    }
    /**********************************************
     * Rehash
     **********************************************/
    private void rehash() {
	int oldCapacity = table.length;
	Entry[] oldTable = table;
	// Growing to 2n+1 gives 16, 33, 67, ... with thresholds 24 and 50 at the default load factor.
	int newCapacity = oldCapacity*2 + 1;
	Entry[] newTable = new Entry[newCapacity];
	threshold = (int)(newCapacity*loadFactor);
	table = newTable;
	int index;
	// Nodes are relinked rather than copied, each pushed onto the head of its new chain. This
	// means the order values() returns can change after a rehash.
	for (int idx = oldCapacity-1; idx >= 0; idx--) {
	    Entry old = oldTable[idx];
	    while (old != null) {
		Entry e = old;
		old = old.next;
		// ハッシュ値のindexを求める
		index = (hashCode(e.value) & 0x7fffffff) % newCapacity;
		//オーバーフロー用の連結リスト
		e.next = newTable[index];
		newTable[index] = e;
	    }
	}
	oldTable = newTable = null;
    }
    /**********************************************
     * 値の追加
     **********************************************/
    public synchronized boolean add(int value) {
	Entry e;
	// 値が存在するか調べる
	int index = (hashCode(value) & 0x7fffffff) % table.length;
	for (e = table[index] ; e != null ; e = e.next) {
	    if (value == e.value) {
		return false;
	    }
	}
	// Growth is checked only after the duplicate scan, so adding a value already present never
	// rehashes. The slot index must be recomputed because table.length has just changed.
	if (count >= threshold) {
	    rehash();
	    index = (hashCode(value) & 0x7fffffff) % table.length;
	}
	e = new IntHashSet.Entry();
	e.value = value;
	// Insertion at the chain head is constant time. A true result means count grew by one.
	e.next = table[index];
	table[index] = e;
	count++;
	return true;
    }
    /**********************************************
     * ハッシュテーブルのハッシュ値を生成するためのメソッド
     **********************************************/
    private int hashCode(int value) {
	// The product wraps silently on int overflow. Every caller masks the sign bit and reduces
	// modulo the table length, so negative products still give a valid slot.
	return	value * HASH_SEED;
    }
    /**********************************************
     * メイン
     **********************************************/
    public static void main(String[] args) {
	IntHashSet t = new IntHashSet();
	int key1;
	int key2;
	// 2*(int)(Math.random()*i) is at most 2*i-2, a value some earlier iteration already added. So
	// each COUNT line prints i+1 (100, 200, ... 1000), key1 is always found, and the odd key2
	// never is.
	for (int i = 0; i < 1000; i++) {
	    t.add(2*i);
	    t.add(2*(int)(Math.random()*i)); // 2*i とかぶることがある
	    if ((i%100) == 99) {
		System.err.println("COUNT=" + t.size());
		key1 = 2*(int)(Math.random()*i); // 2*i とかぶることがある
		key2 = 2*(int)(Math.random()*i) + 1;
		System.err.println("CONTAINS(" +key1+")=" + t.contains(key1));
		System.err.println("CONTAINS(" +key2+")=" + t.contains(key2));
	    }
	}
	IntHashSet set = new IntHashSet();
	set.add(1);
	set.add(2);
	set.add(3);
	set.add(4);
	set.add(5);
	int[] values = set.values();
	for (int idx = 0; idx < values.length; idx++) {
	    System.err.println("VALUES["+idx+"]=" + values[idx]);
	}
    }
}
