/*
 * Keeps a growable list of ints whose capacity grows by about a fifth whenever an append runs out
 * of room, with the instance methods other than toString synchronized on the buffer. and and or
 * work on sorted copies of both contents and return a new IntBuffer, leaving this buffer and the
 * argument unchanged.
 */
package com.ibm.takmi.util;

import java.util.Arrays;

public class IntBuffer {

	private static final int DEFAULT_SIZE = 8;
	private static final double RESIZE_RATE = 1.20d;

	private int[] buffer;
	private int count;

	public IntBuffer() {
		this(DEFAULT_SIZE);
	}

	public IntBuffer(int size) {
		buffer = new int[size];
		count = 0;
	}

	/**
	 * Copies into a buffer about a fifth larger; for example, 4 values get capacity (int)(4*1.2+1)
	 * = 5, and null gives an empty buffer of capacity 1.
	 */
	public IntBuffer(int[] hoge) {
		if (hoge == null)
			hoge = new int[0];
		buffer = new int[(int) (hoge.length * RESIZE_RATE + 1d)];
		System.arraycopy(hoge, 0, buffer, 0, hoge.length);
		count = hoge.length;
	}

	/**
	 * Copies the whole backing array, including slots past count, so the capacity matches the
	 * source; a null or empty source gives capacity 0.
	 */
	public IntBuffer(IntBuffer hoge) {
		if (hoge == null || hoge.getSize() == 0) {
			buffer = new int[0];
			count = 0;
		} else {
			buffer = new int[hoge.buffer.length];
			count = hoge.count;
			System.arraycopy(hoge.buffer, 0, buffer, 0, hoge.buffer.length);
		}
	}

	public synchronized IntBuffer append(int value) {
		if (buffer.length == count) {
			// Asking for length+1 guarantees at least one new slot, even when clear has left the
			// capacity at 0.
			expandCapacity(buffer.length + 1);
		}
		buffer[count] = value;
		count++;
		return this;
	}

	public synchronized IntBuffer append(int[] hoge) {
		int incCount;
		int nextSize;

		if (hoge == null)
			return this;

		incCount = hoge.length;
		nextSize = count + incCount;

		if (nextSize > buffer.length) {
			expandCapacity(nextSize);
		}
		System.arraycopy(hoge, 0, buffer, count, incCount);
		count = nextSize;

		return this;
	}

	public synchronized IntBuffer append(int[] hoge, int offset, int length) {
		int nextSize;

		if (hoge == null)
			return this;

		nextSize = count + length;

		if (nextSize > buffer.length) {
			expandCapacity(nextSize);
		}
		System.arraycopy(hoge, offset, buffer, count, length);
		count = nextSize;

		return this;
	}

	public synchronized IntBuffer append(IntBuffer hoge) {
		if (hoge == null)
			return this;

		// Copies only the first count entries of the other buffer, not its spare capacity.
		return this.append(hoge.buffer, 0, hoge.count);
	}


	/**
	 * Grows to length*1.2+1, or to minimumCapacity when that is larger; for example, 8 becomes 10.
	 * Only the first count entries are carried over.
	 */
	private void expandCapacity( int minimumCapacity ) {
		int newCapacity = (int)((buffer.length * RESIZE_RATE ) + 1);
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		} else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}

		int[] hoge = new int[newCapacity];
		System.arraycopy(buffer, 0, hoge, 0, count);
		buffer = hoge;

	}

	public synchronized int getCapacity() {
		return buffer.length;
	}

	public synchronized int getSize() {
		return count;
	}

	public synchronized void trimToSize() {
		buffer = toIntArray();
	}

	public synchronized int[] toIntArray() {
		int hoge[] = new int[count];
		System.arraycopy(buffer, 0, hoge, 0, count);
		return hoge;
	}

	public synchronized int intAt(int index) {
		return buffer[index];
	}
	
	public synchronized void setIntAt(int index, int value) {
		buffer[index] = value;
	}
	
	/**
	 * Intersects by merging sorted copies, so repeated values match pair by pair. With main's
	 * buffers {2,3,5,8} and {3,8,10,200,2,300}, the result is {2,3,8}; a null or empty argument
	 * gives an empty buffer.
	 */
	public synchronized IntBuffer and( IntBuffer intbuffer )
	{
		if( intbuffer == null || intbuffer.getSize() == 0 ) return( new IntBuffer( 0 ) );

		IntBuffer large = ( count > intbuffer.count ) ? this : intbuffer;
		IntBuffer small = ( count > intbuffer.count ) ? intbuffer : this;
		
		int[] l = new int[ large.count ];
		System.arraycopy( large.buffer , 0 , l , 0 , l.length );
		Arrays.sort( l );
		int[] s = new int[ small.count ];
		System.arraycopy( small.buffer , 0 , s , 0 , s.length );
		Arrays.sort( s );

		IntBuffer retBuf = new IntBuffer();

		int li = 0;
		int si = 0;
		while( true )
		{
			if( li >= l.length || si >= s.length ) break;
			if( l[ li ] == s[ si ] ) {
				retBuf.append( l[ li ] );
				li++;
				si++;
			} else if( l[ li ] > s[ si ] ) {
				si++;
			} else {
				li++;
			}
		}

		return( retBuf );
	}

	/**
	 * Starts from the sorted larger contents and appends each value of the smaller one that is not
	 * found, so appended values come after the rest rather than being merged in; main's buffers
	 * give {2,3,8,10,200,300,5}.
	 */
	public synchronized IntBuffer or( IntBuffer intbuffer )
	{
		if( intbuffer == null || intbuffer.getSize() == 0 ) return( new IntBuffer( this ) );

		IntBuffer large = ( count > intbuffer.count ) ? this : intbuffer;
		IntBuffer small = ( count > intbuffer.count ) ? intbuffer : this;
		
		int[] l = new int[ large.count ];
		System.arraycopy( large.buffer , 0 , l , 0 , l.length );
		Arrays.sort( l );
		int[] s = new int[ small.count ];
		System.arraycopy( small.buffer , 0 , s , 0 , s.length );
		Arrays.sort( s );

		IntBuffer retBuf = new IntBuffer( l );

		// each search starts where the previous one ended, since s is sorted
		int lastIndex = 0;
		for( int i=0; i<s.length; i++ ) {
			// A miss comes back as -(position)-1 and is decoded into the index where the search
			// stopped; for example, 5 stops at index 2 (the 8), so the search for 8 starts there.
			if( ( lastIndex = binarySearch( l , lastIndex , l.length-1 , s[ i ] ) ) < 0 ) {
				retBuf.append( s[ i ] );
				lastIndex = -lastIndex -1;
			}
		}
		return( retBuf );
	}

	/**
	 * Recursive search of the sorted range from..to inclusive; it returns the index of value, or
	 * -(index)-1 of the slot where the range narrowed to one element.
	 */
	private static int binarySearch( int[] array , int from , int to , int value )
	{
		if( from == to )
		{
			if( array[ from ] == value ) {
				return( from );
			} else {
				return( -from - 1 );
			}
		}
		else
		{
			int index = ( from  + to ) >>> 1;
			if( array[ index ] == value ) {
				return( index );
			} else if( array[ index ] < value ) {
				return( binarySearch( array , index + 1 , to , value ) );
			} else {
				return( binarySearch( array , from , index , value ) );
			}
		}
	}
	
	/**
	 * Drops the backing array, so capacity becomes 0 and the next append grows it to 1.
	 */
	public synchronized void clear() {
		buffer = new int[0];
		count  = 0;
	}

	public String toString() {
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < count; i++) {
			stringbuffer.append("array[" + i + "]=[" + buffer[i] + "]\n");
		}
		return new String(stringbuffer);
	}

	public static void main(String[] args) throws Exception {
		IntBuffer i1 = new IntBuffer();
  	    i1.append( 2 );
  	    i1.append( 3 );
  	    i1.append( 5 );
  	    i1.append( 8 );

		IntBuffer i2 = new IntBuffer();
  	    i2.append( 3 );
  	    i2.append( 8 );
  	    i2.append( 10 );
  	    i2.append( 200 );
  	    i2.append( 2 );
  	    i2.append( 300 );

		IntBuffer orBuf = i1.or( i2 );
  	    IntBuffer andBuf = i1.and( i2 );
		System.out.println( "AND" );
		System.out.println( andBuf );
		System.out.println( "OR" );
		System.out.println( orBuf );
	}

}
