/*
 * Accumulates primitive longs in a growable array, tracking how many slots are in use so that the
 * array can hold spare capacity. Every append path grows the array through expandCapacity before
 * copying, while toLongArray and trimToSize produce an exact-length copy. Every public method is
 * synchronized on the buffer.
 */
package com.ibm.takmi.util;

public class LongBuffer
{
    private static final int DEFAULT_SIZE = 8;
    /**
     * Each growth sets the length to 1.2 times the old length plus one, truncated: 8 becomes 10,
     * and an empty array becomes 1.
     */
    private static final double RESIZE_RATE = 1.2;

    private long[] buffer;
    private int count;

    public LongBuffer(){
        this(DEFAULT_SIZE);
    }

    public LongBuffer(int capacity){
        buffer = new long[capacity];
        count  = 0;
    }
    
    /**
     * Copies the given values into an array with about 20% spare room, for example 5 values into 7
     * slots; null is treated as an empty array.
     */
    public LongBuffer(long[] values) {

        if(values == null) values = new long[0];

        buffer = new long[(int)(values.length * RESIZE_RATE + 1.0)];
        
        System.arraycopy(values,0,buffer,0,values.length);
        
        count = values.length;
    }
    
    public synchronized LongBuffer append(long value)
    {
        if(buffer.length == count) expandCapacity(buffer.length + 1);
        
        buffer[count] = value;
        count ++;

        return this;
    }
    
    public synchronized LongBuffer append(long[] values)
    {
        if(values == null) return this;
        
        int appendCount = values.length;
        int newCount    = count + appendCount;

        if(newCount > buffer.length) expandCapacity(newCount);

        System.arraycopy(values,0,buffer,count,appendCount);
        
        count = newCount;

        return this;
    }

    public synchronized LongBuffer append(long[] values,int offset,int length)
    {
        if(values == null) return this;
        
        int newCount = count + length;

        if(newCount > buffer.length) expandCapacity(newCount);

        System.arraycopy(values,offset,buffer,count,length);
        
        count = newCount;

        return this;
    }

    /**
     * Works through a copy of the other buffer, so appending a buffer to itself doubles its
     * contents.
     */
    public synchronized LongBuffer append(LongBuffer buff)
    {
        if(buff == null) return this;

        return append(buff.toLongArray());
    }

    /**
     * Grows to the larger of min and the 1.2-times-plus-one size, copying only the used slots.
     */
    private void expandCapacity(int min)
    {
        int max = (int)(buffer.length * RESIZE_RATE + 1.0);
        
        if(max < 0){
            max = Integer.MAX_VALUE;
        }else if(min > max){
            max = min;
        }

        long[] newVal = new long[max];

        System.arraycopy(buffer,0,newVal,0,count);

        buffer = newVal;
    }

    public synchronized int getCapacity()
    {
        return buffer.length;
    }

    public synchronized int getSize()
    {
        return count;
    }

    public synchronized void trimToSize()
    {
        buffer = toLongArray();
    }

    public synchronized long[] toLongArray()
    {
        long val[] = new long[count];
        System.arraycopy(buffer,0,val,0,count);
        return val;
    }

    /**
     * Offsets from getSize() up to the capacity return 0 because slots past count are never
     * written; offsets outside the array throw ArrayIndexOutOfBoundsException.
     */
    public synchronized long longAt(int offset)
    {
        return buffer[offset];
    }
}
