/*
 * Maps int keys to long values with separate chaining. Each bucket of table holds a singly linked
 * list of Entry nodes, and a key's bucket is key*37, with the sign bit masked off, modulo the
 * table length. put replaces a value and add sums into it. When the key is absent, both insert a
 * new head node, calling rehash first once count reaches threshold. One chosen key and one chosen
 * value act as sentinels: both are refused on input, and the value is returned to signal absence
 * or refusal. Public methods that touch the table are synchronized on the instance.
 */
package com.ibm.takmi.util;

/*
 * The keys are ints and the elements are longs.
 * add() means increment the value of the entry with a certain inputed key.
 */
public class IntLongHashTable {

	private int count;
	private float loadFactor;
	private int threshold;
	private Entry[] table;
	/**
	 * put and add refuse this key, so it is never stored and a lookup of it finds nothing.
	 */
	private final int unavailableKey;
	/**
	 * Returned by get and remove for a missing key and by put and add when they refuse input. put
	 * and add never store it, so a caller can treat it as "no value".
	 */
	private final long unavailableValue;
	private static class Entry {
		int key;
		long value;
		Entry next;
	}
	private static final int DEFAULT_INITIAL_CAPACITY = 11;
	private static final int HASH_SEED = 37;

	/**
	 * These defaults equal Integer.MIN_VALUE and Long.MIN_VALUE.
	 */
	public static final int DEFAULT_UNAVAILABLE_KEY = 0x80000000;
	public static final long DEFAULT_UNAVAILABLE_VALUE = 0x8000000000000000L;

	public IntLongHashTable(int initialCapacity, float loadFactor,
        int unavailableKey, long unavailableValue) {
		super();
		if( initialCapacity < 0 ) {
		    throw new IllegalArgumentException("Illegal Capacity:" + initialCapacity);
		}
		if( loadFactor <= 0 || Float.isNaN( loadFactor ) ) {
		    throw new IllegalArgumentException("Illegal LoadFactor:" + loadFactor);
		}
		if( initialCapacity == 0 ) {
		    initialCapacity = 1;
		}
		this.loadFactor = loadFactor;
		this.table = new Entry[ initialCapacity ];
		// Number of entries allowed before the next insert rehashes. The cast truncates: 11 * 0.75
		// = 8.25 gives 8, so adding the ninth new key grows the table first.
		this.threshold = (int)( initialCapacity * loadFactor );
		this.unavailableKey = unavailableKey;
		this.unavailableValue = unavailableValue;
	}
	public IntLongHashTable(int initialCapacity, int unavailableKey,
	    long unavailableValue) {
		this(initialCapacity, 0.75f, unavailableKey, unavailableValue);
	}
	public IntLongHashTable(int unavailableKey, long unavailableValue) {
		this(DEFAULT_INITIAL_CAPACITY, unavailableKey, unavailableValue);
	}
	public IntLongHashTable(int initialCapacity) {
		this(initialCapacity, DEFAULT_UNAVAILABLE_KEY, DEFAULT_UNAVAILABLE_VALUE);
	}
	public IntLongHashTable() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean isEmpty() {
		return count == 0;
	}

	public long getUnavailableValue() {
		return unavailableValue;
	}
	public int getUnavailableKey() {
		return unavailableKey;
	}

	/**
	 * Walks buckets in index order and each chain from its head. values() walks the same way, so
	 * keys()[i] matches values()[i] as long as the table is unchanged between the two calls. The
	 * loop stops early once count keys are copied.
	 */
	public synchronized int[] keys() {
		int[] keys = new int[ this.count ];
		int index = 0;
		for( int i = 0, size = table.length; i < size; i++ ) {
			Entry entry = null;
			if( table[i] != null ) {
				entry = table[i];
				while( entry != null ) {
					keys[index] = entry.key;
					entry = entry.next;
					index++;
				}
			}
			if( index == this.count ) {
			    break;
			}
		}
		return keys;
	}

	public synchronized long[] values() {
		long[] values = new long[ this.count ];
		int index = 0;
		for( int i = 0, size = table.length; i < size; i++ ) {
			Entry entry = null;
			if( table[i] != null ) {
				entry = table[i];
				while( entry != null ) {
					values[index] = entry.value;
					entry = entry.next;
					index++;
				}
			}
			if( index == this.count ) {
			    break;
			}
		}
		return values;
	}

	/**
	 * Scans every chain of every bucket, so the cost grows with capacity as well as with size.
	 */
	public synchronized boolean containsValue( long value ) {
		boolean isContained = false;
		Entry entry = null;
		for( int i = 0, size = table.length; i < size; i++ ) {
			if( table[i] != null ) {
				entry = table[i];
				while( entry != null ) {
					if( value == entry.value ) {
						isContained = true;
					}
					entry = entry.next;
				}
			}
		}
		return isContained;
	}

	public synchronized boolean containsKey( int key ) {
		boolean isContained = false;
		// Masking the sign bit keeps the index non-negative even when key*37 overflows or key is
		// negative.
		int index = ( getHashValue( key ) & 0x7fffffff ) % table.length;
		Entry entry = table[index];
		while( entry != null ) {
			if( key == entry.key ) {
				isContained = true;
				break;
			}
			entry = entry.next;
		}
		return isContained;
	}

	public synchronized void clear() {
		// Resets to the default capacity, not the capacity given to the constructor.
		this.table = new Entry[ DEFAULT_INITIAL_CAPACITY ];
		this.threshold = (int)( DEFAULT_INITIAL_CAPACITY * loadFactor );
		this.count = 0;
	}

	/**
	 * Not synchronized itself; it is called only from put and add, which already hold the lock.
	 * Capacity becomes 2n+1, e.g. 11 to 23 with threshold 17 at load 0.75. Nodes are relinked
	 * rather than copied, each pushed onto the head of its new chain.
	 */
	void rehash() {
		int oldCapacity = table.length;
		Entry[] oldTable = table;
		int newCapacity = ( oldCapacity << 1 ) + 1;
		Entry[] newTable = new Entry[ newCapacity ];
		threshold = (int)( newCapacity * loadFactor );
		table = newTable;
		for( int i = oldCapacity; i-- > 0; ) {
			for( Entry entry = oldTable[i]; entry != null; ) {
				Entry e = entry;
				entry = entry.next;
				int newIndex = ( getHashValue( e.key ) & 0x7fffffff ) % newCapacity;
				e.next = newTable[newIndex];
				newTable[newIndex] = e;
			}
		}
	}

	/**
	 * Returns the previous value when the key exists and the new value when it is inserted. It
	 * returns unavailableValue and stores nothing when key or value is a sentinel. Because an
	 * insert returns value, a caller can't tell an insert from a replace of an equal value.
	 */
	public synchronized long put( int key, long value ) {
		if( key == unavailableKey || value == unavailableValue ) {
		    return unavailableValue;
		}
		int hash = getHashValue( key );
		int index = ( hash & 0x7fffffff ) % table.length;
		Entry entry = table[index];
		while( entry != null ) {
			if( key == entry.key ) {
				long old = entry.value;
				entry.value = value;
				return old;
			}
			entry = entry.next;
		}
		if( count >= threshold ) {
			rehash();
			// The bucket index depends on the table length, so it must be recomputed after rehash.
			index = ( hash & 0x7fffffff ) % table.length;
		}
		entry = new Entry();
		entry.key = key;
		entry.value = value;
		entry.next = table[index];
		table[index] = entry;
		count++;
		return value;
	}

	/**
	 * Returns the new sum for an existing key, or inserts value as is for a new key; e.g. after
	 * put(1,200), add(1,50) stores and returns 250. A sum that lands on unavailableValue,
	 * including one reached by long overflow, is not stored: the old sum stays and
	 * unavailableValue is returned.
	 */
	public synchronized long add( int key, long value ) {
		if( key == unavailableKey ) {
		    return unavailableValue;
		}

		int hash = getHashValue( key );
		int index = ( hash & 0x7fffffff ) % table.length;
		Entry entry = table[index];
		while( entry != null ) {
			if( key == entry.key ) {
				long entryValue = entry.value;
				entryValue += value;
				if( entryValue == unavailableValue ) {
				    return unavailableValue;
				}
				entry.value = entryValue;
				return entryValue;
			}
			entry = entry.next;
		}
		// A new key's value is checked against the sentinel only here, because for an existing key
		// only the resulting sum matters.
		if( value == unavailableValue ) {
		    return unavailableValue;
		}
		if( count >= threshold ) {
			rehash();
			index = ( hash & 0x7fffffff ) % table.length;
		}
		entry = new Entry();
		entry.key = key;
		entry.value = value;
		entry.next = table[index];
		table[index] = entry;
		count++;
		return value;
	}

	/**
	 * Unlinks the node from its chain, moving the bucket head when the node was first. Returns the
	 * node's value, or unavailableValue if the key is absent.
	 */
	public synchronized long remove( int key ) {
		int index = ( getHashValue( key ) & 0x7fffffff ) % table.length;
		Entry entry = table[index];
		Entry prev = null;
		while( entry != null ) {
			if( key == entry.key ) {
				if( prev != null ) {
				    prev.next = entry.next;
				} else {
				    table[index] = entry.next;
				}
				count--;
				long value = entry.value;
				return value;
			}
			prev = entry;
			entry = entry.next;
		}
		return unavailableValue;
	}

	/**
	 * Returns unavailableValue for a missing key; that value is never stored, so it can't be
	 * confused with a real one.
	 */
	public synchronized long get( int key ) {
		Entry prev = null, entry = null;
		int index = ( getHashValue( key ) & 0x7fffffff ) % table.length;
		entry = table[index];
		while( entry != null ) {
			if( key == entry.key ) {
				break;
			}
			prev = entry;
			entry = entry.next;
		}
		if( entry == null ) {
		    return unavailableValue;
		} else {
		    return entry.value;
		}
	}
	public synchronized String toString() {
		StringBuffer buffer = new StringBuffer();
		// The local count shadows the field. It counts printed entries so that a comma goes
		// between entries but not after the last.
		int size = size();
		int count = 0;
		for( int i = 0, entrySize = table.length; i < entrySize; i++ ) {
			Entry entry = null;
			if( table[i] != null ) {
				entry = table[i];
				while( entry != null ) {
					buffer.append( "key[" + entry.key + "]->value[" + entry.value + "]" );
					entry = entry.next;
					count++;
					if( count < size ) {
					    buffer.append( "," );
					}
				}
			}
		}
		return new String( buffer );
	}
    private int getHashValue( int key ) {
        return key * HASH_SEED;
    }

    /**
     * With capacity 11, key 1 falls in bucket 4 (37 % 11) and key 2 in bucket 8 (74 % 11), so this
     * prints key[1]->value[250],key[2]->value[50].
     */
    public static void main(String[] args) throws Exception {
		IntLongHashTable hashtable = new IntLongHashTable();
		hashtable.put( 1, 100 );
		hashtable.put( 1, 200 );
		hashtable.add( 1, 50 );
		hashtable.put( 2, 50 );
		System.out.println( hashtable );
	}
}
