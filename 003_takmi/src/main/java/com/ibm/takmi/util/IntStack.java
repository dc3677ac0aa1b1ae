/*
 * Keeps an int LIFO stack in an array, where topIndex marks the last pushed slot and -1 means
 * empty. push grows the array when it is full, and pop may shrink it. Methods are not
 * synchronized.
 */
package com.ibm.takmi.util;

public class IntStack {
	private static final int DEFAULT_SIZE = 32;
	private static final double RESIZE_RATE = 1.2;

	private int[] stack;
	private int topIndex;

	public IntStack( int size ) {
	    super();
		if( size <= 0 ) {
		    throw new IllegalArgumentException( "Size must be positive." );
		}
		stack = new int[ size ];
		topIndex = -1;
	}

	public IntStack() {
	    this( DEFAULT_SIZE );
	}

	public boolean empty() {
		return ( topIndex == -1 );
	}


	/**
	 * Callers must check empty() first: on an empty stack, reading stack[-1] throws
	 * ArrayIndexOutOfBoundsException. The array shrinks to exactly the remaining elements only
	 * when it is longer than 32 and longer than twice topIndex.
	 */
	public int pop() {
	    int ret = stack[topIndex];
	    topIndex--;
	    if( stack.length > DEFAULT_SIZE && stack.length > topIndex*2 ) {
	        shrink();
	    }
	    return ret;
	}

	public void push( int value ) {
	    if( topIndex == stack.length - 1 ) {
	        expand();
	    }
	    topIndex++;
	    stack[topIndex] = value;
	}

	private void shrink() {
	    int[] shrinked = new int[ topIndex + 1 ];
        System.arraycopy( stack, 0, shrinked, 0, topIndex + 1 );
        stack = shrinked;
	}

	private void expand() {
	    // Grows to (length+1)*1.2, truncated, e.g. 10 to 13 and 32 to 39.
	    int[] expanded = new int[ (int)( ( stack.length + 1 ) * RESIZE_RATE ) ];
	    System.arraycopy( stack, 0, expanded, 0, stack.length );
	    stack = expanded;
	}

    public static void main( String[] args ) {
        IntStack stack = new IntStack( 10 );
        int[] values = new int[100];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = i*10;
        }
        for( int i = 0; i < values.length; i++ ) {
            stack.push( values[i] );
        }
        while( !stack.empty() ) {
            System.out.println( "pop:" + stack.pop() );
        }
    }
}
