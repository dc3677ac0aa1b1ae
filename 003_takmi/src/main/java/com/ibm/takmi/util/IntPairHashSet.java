/*
 * Stores distinct pairs of ints in a separately chained hash table, comparing only elements 0 and
 * 1 of each array. add searches the pair's bucket and links a new head node only when no equal
 * pair is present. Before that insert, it grows the table to 2n+1 buckets once count reaches
 * threshold. Arrays are kept by reference, not copied, so a pair must not change after it is added
 * or it may sit in the wrong bucket. Public methods are synchronized on the instance.
 */
package com.ibm.takmi.util;

public class IntPairHashSet {

    private int count;
    private float loadFactor;
    private int threshold;
    private Entry[] table;

	class Entry {
		int[] pair;
		Entry next;
	}
	private static final int DEFAULT_INITIAL_CAPACITY = 16;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	private static final int HASH_SEED = 37;

	public IntPairHashSet(int initialCapacity, float loadFactor) {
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
		this.threshold = (int)( initialCapacity * loadFactor );
	}
	public IntPairHashSet(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR);
	}
	public IntPairHashSet() {
		this(DEFAULT_INITIAL_CAPACITY);
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean isEmpty() {
		return count == 0;
	}

	public synchronized int[][] pairs() {
		// Each row allocated here is replaced by the stored array itself, so callers receive the
		// set's own arrays. Order is bucket order, head of chain first.
		int[][] pairs = new int[ this.count ][2];
		int index = 0;
		for( int i = 0, size = table.length; i < size; i++ ) {
			Entry entry = null;
			if( table[i] != null ) {
				entry = table[i];
				while( entry != null ) {
					pairs[index] = entry.pair;
					entry = entry.next;
					index++;
				}
			}
			if( index == this.count ) {
			    break;
			}
		}
		return pairs;
	}

	/**
	 * Returns whether an equal pair is stored. The array needs at least two elements; any further
	 * ones are ignored.
	 */
	public synchronized boolean contains( int[] pair ) {
	    boolean ret = false;
		// Synchronized, like the other public methods.
		int index = ( hashCode( pair ) & 0x7fffffff ) % table.length;
		Entry entry = table[index];
		while( entry != null ) {
			if( pair[0] == entry.pair[0] && pair[1] == entry.pair[1] ) {
				ret = true;
				break;
			}
			entry = entry.next;
		}
		return ret;
	}

	/**
	 * Called only from add while it holds the lock. Relinks every node into a table of 2n+1
	 * buckets, e.g. 16 to 33 with threshold 24 at load 0.75.
	 */
	private void rehash() {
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
				int newIndex = ( hashCode( e.pair ) & 0x7fffffff ) % newCapacity;
				e.next = newTable[newIndex];
				newTable[newIndex] = e;
			}
		}
	}

	/**
	 * Returns false and leaves the set unchanged for a duplicate pair. With the defaults the
	 * threshold is 12, so adding the thirteenth distinct pair rehashes first.
	 */
	public synchronized boolean add( int[] pair ) {
		int index = ( hashCode( pair ) & 0x7fffffff ) % table.length;
		Entry entry = table[index];
		while( entry != null ) {
			if( pair[0] == entry.pair[0] && pair[1] == entry.pair[1] ) {
			    return false;
			}
			entry = entry.next;
		}
		if( count >= threshold ) {
			rehash();
			// The bucket index depends on the table length, so it is recomputed after growth.
			index = ( hashCode( pair ) & 0x7fffffff ) % table.length;
		}
		entry = new Entry();
		entry.pair = pair;
		entry.next = table[index];
		table[index] = entry;
		count++;
		return true;
	}

    /**
     * Example: {1, 2} hashes to 39, which is bucket 7 of 16. Different pairs can share a hash,
     * e.g. {0, 37} and {1, 0}, so add and contains still compare both elements.
     */
    private int hashCode( int[] pair ) {
        return pair[0]*HASH_SEED + pair[1];
    }

    /**
     * Each round adds (i, 2i), then a pair already present (a random value below i, or 0 when i is
     * 0). Size therefore grows by one per round and prints 100, 200 and so on. The second part
     * adds {1,1} twice, so pairs() returns five pairs.
     */
    public static void main( String[] args ) {
        IntPairHashSet set = new IntPairHashSet();
        for( int i = 0; i < 1000; i++ ) {
            set.add( new int[]{ i, 2*i } );

            int random = (int)(Math.random()*i);
            set.add( new int[]{ random, 2*random } );
            if( i % 100 == 99 ) {
                System.err.println( "COUNT=" + set.size() );
                int item = (int)(Math.random()*i);
                int missingItem = (int)(Math.random()*i)+1000;
                System.err.println( "CONTAINS(" + item + ")=" + set.contains( new int[]{ item, 2*item } ));
                System.err.println( "CONTAINS(" + missingItem + ")=" + set.contains( new int[]{ missingItem, 2*missingItem } ));
                System.err.println( "CONTAINS(" + missingItem + ")=" + set.contains( new int[]{ item, 2*item+1 } ));
                System.err.println( "CONTAINS(" + missingItem + ")=" + set.contains( new int[]{ item+1, 2*item } ));
            }
        }

        set = new IntPairHashSet();
        set.add( new int[]{ 1, 1 } );
        set.add( new int[]{ 1, 2 } );
        set.add( new int[]{ 2, 2 } );
        set.add( new int[]{ 1, 1 } );
        set.add( new int[]{ 3, 3 } );
        set.add( new int[]{ 4, 4 } );
        int[][] pairs = set.pairs();
        for( int i = 0; i < pairs.length; i++ ) {
	        System.err.println( "PAIRS[" + i + "]=" + pairs[i][0] + ":" + pairs[i][1] );
        }
    }
}
