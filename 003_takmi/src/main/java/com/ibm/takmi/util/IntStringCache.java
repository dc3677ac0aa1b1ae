/*
 * Caches strings under int keys in a fixed number of slots and evicts the least recently used slot
 * when full. Slot i holds keys[i] and values[i]. hashPointers and hashNextPointers chain slots per
 * hash bucket. listNextPointers and listPrevPointers form a doubly linked recency list from
 * listFirstPointer, the most recent, to listLastPointer. get moves a hit to the front; put fills
 * slots in order and then reuses the tail slot. UNAVAILABLE_VALUE serves as the null link in every
 * pointer array and is refused as a key.
 */
package com.ibm.takmi.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class IntStringCache {

    private int capacity;
    private int count;

    private int[] keys;
    private String[] values;
    /**
     * As a link it means "none", so it can't also be used as a key.
     */
    public static final int UNAVAILABLE_VALUE = Integer.MIN_VALUE;

    private static final float TABLE_SIZE_FACTOR = 1.5f;
    private static final int HASH_SEED = 37;
    private int tableSize;
    private int[] hashPointers;
    private int[] hashNextPointers;
    private int listFirstPointer;
    private int listLastPointer;
    private int[] listNextPointers;
    private int[] listPrevPointers;

    public IntStringCache( int capacity ) {
        if( capacity <= 1 ) {
            throw new RuntimeException( "capacity must be more than or equal to 2." );
        }
        this.capacity = capacity;
        // About one and a half buckets per slot, e.g. capacity 5 gives 7 buckets.
        this.tableSize = (int)(this.capacity*TABLE_SIZE_FACTOR);
        count = 0;

        keys = new int[this.capacity];
        values = new String[this.capacity];
        for( int i = 0; i < this.capacity; i++ ) {
            values[i] = null;
        }

        hashPointers = new int[tableSize];
        for( int i = 0; i < tableSize; i++ ) {
            hashPointers[i] = UNAVAILABLE_VALUE;
        }
        hashNextPointers = new int[this.capacity];
        for( int i = 0; i < this.capacity; i++ ) {
            hashNextPointers[i] = UNAVAILABLE_VALUE;
        }

        // Both list arrays start as copies of the chain array, whose entries are all
        // UNAVAILABLE_VALUE, meaning no links yet.
        listNextPointers = new int[this.capacity];
        System.arraycopy( hashNextPointers, 0, listNextPointers, 0, this.capacity );
        listPrevPointers = new int[this.capacity];
        System.arraycopy( hashNextPointers, 0, listPrevPointers, 0, this.capacity );

        listFirstPointer = UNAVAILABLE_VALUE;
        listLastPointer = UNAVAILABLE_VALUE;
    }

    public synchronized String get( int item ) {
        if( item == UNAVAILABLE_VALUE ) {
            return null;
        }
        // Key 3 with 7 buckets: 3*37 = 111, and 111 % 7 = 6.
        int index = ( hashCode( item ) & 0x7fffffff ) % tableSize;
        int qPointer = hashPointers[index];
        while( qPointer != UNAVAILABLE_VALUE ) {
            if( item == keys[qPointer] ) {
                // move to head of list
                if( qPointer != listFirstPointer ) {
                    // A hit at the tail also moves listLastPointer back to its predecessor, which
                    // exists because this slot is not also the head.
                    if( qPointer == listLastPointer ) {
                        // listLast and not one
                        listLastPointer = listPrevPointers[listLastPointer];
                        listNextPointers[listLastPointer] = UNAVAILABLE_VALUE;
                        listPrevPointers[qPointer] = UNAVAILABLE_VALUE;

                        listNextPointers[qPointer] = listFirstPointer;
                        listPrevPointers[listFirstPointer] = qPointer;
                        listFirstPointer = qPointer;
                    } else {
                        // not listLast and not first
                        listNextPointers[ listPrevPointers[qPointer] ] = listNextPointers[qPointer];
                        listPrevPointers[ listNextPointers[qPointer] ] = listPrevPointers[qPointer];
                        listPrevPointers[qPointer] = UNAVAILABLE_VALUE;

                        // Insertion at the head is the same in both branches: link to the old
                        // head, then make this slot the head.
                        listNextPointers[qPointer] = listFirstPointer;
                        listPrevPointers[listFirstPointer] = qPointer;
                        listFirstPointer = qPointer;
                    }
                }
                return values[qPointer];
            }
            qPointer = hashNextPointers[qPointer];
        }
        return null;
    }

    /**
     * Ignores a sentinel key or a null value. Replacing the value of a present key keeps its place
     * in the recency list; only get moves entries to the front.
     */
    public synchronized void put( int key, String value ) {
        if( key == UNAVAILABLE_VALUE || value == null ) {
            return;
        }
        int index = ( hashCode( key ) & 0x7fffffff ) % tableSize;
        int qPointer = hashPointers[index];
        while( qPointer != UNAVAILABLE_VALUE ) {
            if( key == keys[qPointer] ) {
                values[qPointer] = value;
                return;
            }
            qPointer = hashNextPointers[qPointer];
        }
        // Full, so the tail slot is reused. A capacity of at least 2 guarantees that slot has a
        // predecessor to become the new tail. The slot is moved to the front, unlinked from its
        // old key's hash chain, then given the new key and pushed onto that key's bucket.
        if( count >= capacity ) {
            // remove listLast
            qPointer = listLastPointer;
            listLastPointer = listPrevPointers[listLastPointer];
            listNextPointers[listLastPointer] = UNAVAILABLE_VALUE;
            listPrevPointers[qPointer] = UNAVAILABLE_VALUE;

            listNextPointers[qPointer] = listFirstPointer;
            listPrevPointers[listFirstPointer] = qPointer;
            listFirstPointer = qPointer;

            // The old key's bucket generally differs from index, so the slot is searched for
            // there. nextHashP holds the chain slot visited just before hashP.
            int hashIndex = ( hashCode( keys[qPointer] ) & 0x7fffffff ) % tableSize;
            int hashP = hashPointers[hashIndex];
            int nextHashP = UNAVAILABLE_VALUE;
            while( hashP != UNAVAILABLE_VALUE ) {
                if( qPointer == hashP ) {
                    if( nextHashP == UNAVAILABLE_VALUE ) {
                        // The slot is the bucket head, so the head advances to its successor.
                        hashPointers[hashIndex] = hashNextPointers[hashPointers[hashIndex]];
                    } else {
                        hashNextPointers[nextHashP] = hashNextPointers[hashP];
                    }
                    break;
                }
                nextHashP = hashP;
                hashP = hashNextPointers[hashP];
            }
            // listFirstPointer now names the reused slot.
            keys[listFirstPointer] = key;
            values[listFirstPointer] = value;
            hashNextPointers[listFirstPointer] = hashPointers[index];
            hashPointers[index] = listFirstPointer;
        } else {
            // Not full: slot count is the next unused one, so slots fill in order 0, 1, 2, and
            // count stops at capacity once eviction begins.
            keys[count] = key;
            values[count] = value;
            hashNextPointers[count] = hashPointers[index];
            hashPointers[index] = count;
            if( listFirstPointer == UNAVAILABLE_VALUE ) {
                // array is empty
                listFirstPointer = count;
                listLastPointer = count;
            } else {
                listNextPointers[count] = listFirstPointer;
                listPrevPointers[listFirstPointer] = count;
                listFirstPointer = count;
            }
            count++;
        }
    }

    private static int hashCode( int key ) {
        return key * HASH_SEED;
    }

    /**
     * Lists slots in slot order, not recency order; once eviction has begun, this covers every
     * slot.
     */
    public synchronized String stringValueOfHashtable() {
        StringBuffer buffer = new StringBuffer();

        boolean isFirst = true;
        for( int i = 0; i < count; i++ ) {
            if( isFirst ) {
                isFirst = false;
            } else {
                buffer.append( "," );
            }
            buffer.append( "key["+keys[i]+"]-->value["+values[i]+"]" );
        }
        return new String( buffer );
    }

    /**
     * Walks from most to least recent, printing each entry as [prev key:key:next key].
     * Integer.MIN_VALUE stands for a missing neighbour at either end, and (last) follows the tail.
     */
    public synchronized String stringValueOfList() {
        StringBuffer buffer = new StringBuffer();

        int listP = listFirstPointer;

        while( listP != UNAVAILABLE_VALUE ) {
            int prev = (listPrevPointers[listP] == UNAVAILABLE_VALUE)? UNAVAILABLE_VALUE: keys[listPrevPointers[listP]];
            int next = (listNextPointers[listP] == UNAVAILABLE_VALUE)? UNAVAILABLE_VALUE: keys[listNextPointers[listP]];
            buffer.append( "[" + prev + ":" + keys[listP] + ":" + next + "] " );
            if( listP == listLastPointer ) {
                buffer.append( "(last)" );
            }
            listP = listNextPointers[listP];
        }
        return new String( buffer );
    }

    /**
     * The first part reads key and value pairs from standard input into a cache of 5, printing
     * both views after each put and get, until input ends or is q. The second part runs ten
     * million random puts and gets on a 5,000,000-slot cache. It reports each new longest
     * iteration and exits with status 1 if a hit returns anything other than keyword_ plus its
     * key.
     */
    public static void main( String[] args ) throws Exception {
        System.err.println("IntStringCache TEST");

        System.err.println("VALIDATION_TEST");
        IntStringCache cache = new IntStringCache( 5 );
        BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );
        String input = null;
        while((input= BatchUtil.prompt( reader, System.err, "PUT_TEST: INPUT <KEY> <VALUE>(\"q\" TO QUIT)" )) != null && !input.equals("q") ) {
            StringTokenizer tokenizer = new StringTokenizer( input );
            cache.put( Integer.parseInt(tokenizer.nextToken()),tokenizer.nextToken());

            System.err.println( cache.stringValueOfHashtable() );
            System.err.println( cache.stringValueOfList() );
            System.err.println();
            if( (input=BatchUtil.prompt( reader, System.err, "GET_TEST: INPUT <KEY>(\"q\" TO QUIT)" )) != null && !input.equals("q") ) {
                System.err.println( "VALUE="+cache.get( Integer.parseInt(input) ) );
            }
            System.err.println( cache.stringValueOfHashtable() );
            System.err.println( cache.stringValueOfList() );
            System.err.println();
        }
        reader.close();

        System.err.println("PERFORMANCE_TEST");
        IntStringCache performanceCache = new IntStringCache( 5000000 );

        long startTime = System.currentTimeMillis();

        long maxTime = 0;
        String value = null;
        for( int i = 0; i < 10000000; i++ ) {
            long t = System.currentTimeMillis();
            long m = BatchUtil.memoryUsage();
            int num1 = (int)(Math.random()*i);
            performanceCache.put( num1, "keyword_"+num1 );
            int num2 = (int)(Math.random()*i);
            value = performanceCache.get( num2 );
            long t2 = System.currentTimeMillis();
            long m2 = BatchUtil.memoryUsage();
            if( t2-t > maxTime ) {
                maxTime = t2-t;
                System.err.println( "MAX_TIME_UPDATED TIME="+maxTime +
                        " LIST="+performanceCache.count +
                        " MEMORY="+(m2-m) );
            }
            if( value != null && !value.equals( "keyword_"+num2 ) ) {
                System.err.println( "ERROR!" );
                System.exit(1);
            }

            if( (i+1) % 1000000 == 0 ) {
                System.err.print( BatchUtil.form( "SAMPLE CURRENT_PROCESSED_COUNT=" + (i+1), 40 ) );
                System.err.print( BatchUtil.form( "PUT=" + num1, 15 ) );
                System.err.print( BatchUtil.form( "GET=" + value, 20 ) );
                System.err.print( BatchUtil.form( "MEMORY=" + BatchUtil.memoryUsage(), 20 ) );
                System.err.println( "MEMORY_DELTA=" + (m2-m) );
            }
        }
        long endTime = System.currentTimeMillis();

        System.err.println( "TIME=" + (endTime - startTime) );
        System.err.println( "FINISHED" );
    }
}
