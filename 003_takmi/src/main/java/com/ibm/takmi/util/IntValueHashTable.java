/*
 * Maps object keys to primitive int values with a separately chained hash table, using one int
 * chosen per instance as an "absent" marker that get, remove, put and add return instead of
 * throwing or returning null. Each key is placed by its hashCode with the sign bit cleared, modulo
 * the table length, and new entries go to the head of their bucket's chain. put and add grow the
 * table through rehash once count reaches threshold. Neither ever stores the marker value, so a
 * marker result from get always means the key is missing. Every public instance method except
 * getUnavailableValue is synchronized on the table.
 */
package com.ibm.takmi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IntValueHashTable 
{
    // It should not be used as a value in this IntValueHashTable!
    public static final int DEFAULT_UNAVAILABLE_VALUE = Integer.MIN_VALUE;

    private static final int DEFAULT_INITIAL_CAPACITY = 11;
    private static final int HASH_SEED = 37;
    
    /**
     * Fraction of the table length that the entry count may reach before the next new key grows
     * the table.
     */
    private float loadFactor;
    /**
     * Entry count at which the next new key triggers rehash; with the default 11 buckets and 0.75
     * it is (int)8.25 = 8, so the ninth distinct key grows the table.
     */
    private int threshold;
    /**
     * Buckets, each either null or the head of a singly linked Entry chain.
     */
    private Entry[] table;
    private int count;
    
    /**
     * Returned to mean "no value"; put and add refuse to store it, which keeps that meaning
     * unambiguous.
     */
    private final int unavailableValue;
    
    public IntValueHashTable(int initialCapacity,float loadFactor,int unavailableValue){
        
        super();
        
        if(initialCapacity < 0){
            throw new IllegalArgumentException("Illegal Capacity:"+initialCapacity);
        }
        
        if( loadFactor <=0 || Float.isNaN(loadFactor)){
            throw new IllegalArgumentException("Illegal LoadFactor:"+loadFactor);
        }
        
        // A zero capacity becomes one bucket so the modulo in lookups never divides by zero; its
        // threshold is then (int)0.75 = 0, so the first put rehashes to 3 buckets with threshold
        // 2.
        if(initialCapacity == 0){
            initialCapacity = 1;
        }
        
        this.loadFactor = loadFactor;
        this.table = new Entry[initialCapacity];
        this.threshold = (int)(initialCapacity * loadFactor);

        this.unavailableValue = unavailableValue;
    }
    
    public IntValueHashTable(int initialCapacity,int unavailableValue){
        this(initialCapacity,0.75f,unavailableValue);
    }    
    
    public IntValueHashTable(int initialCapacity){
        this(initialCapacity,DEFAULT_UNAVAILABLE_VALUE);
    }
    
    /**
     * Copies the other table's entries one by one into a table sized to its entry count, using the
     * default load factor and default marker rather than the source's.
     */
    public IntValueHashTable(IntValueHashTable table){
        
        this(table.size());

        Iterator iter = table.keys().iterator();
        
        while(iter.hasNext()){
            Object key = iter.next();
            put(key,table.get(key));
        }
    }
    
    public IntValueHashTable(){
        this(DEFAULT_INITIAL_CAPACITY);
    }    
   
    public synchronized int size(){
        return count;
    }

    public synchronized boolean isEmpty(){
        return count == 0;
    }

    public int getUnavailableValue(){
        return unavailableValue;
    }

    /**
     * Walks buckets in index order and each chain from its head, so keys come out in storage
     * order, not insertion order; nRests stops the scan once every counted entry has been seen.
     */
    public synchronized Collection keys(){
        
        List list = new ArrayList();
        
        int size   = table.length;
        int nRests = count;

        Entry entry;
        
        for(int i = 0;i < size;i++){

            if(table[i] != null){
                for(entry = table[i];entry != null;entry = entry.next){
                    list.add(entry.key);
                    nRests--;
                }
            }
            
            if(nRests == 0)
                break;
        }
        
        return list;
    }

    /**
     * Uses the same walk as keys, so if the table is not changed between the two calls,
     * values()[i] belongs to the i-th key returned by keys().
     */
    public synchronized int[] values(){

        int[] list = new int[count];
        
        int size   = table.length;
        int nRests = count;
        int index  = 0;
        
        Entry entry;
        
        for(int i = 0; i < size;i++){

            if(table[i] != null){
                for(entry = table[i]; entry != null; entry = entry.next){
                    list[index++] = entry.value;
                    nRests--;
                }
            }
            
            if(nRests == 0)
                break;
        }
        
        return list;
    }
    
    /**
     * Scans every bucket because values are not indexed, so the cost grows with the table length
     * as well as the entry count.
     */
    public synchronized boolean containsValue(int value){

        int size   = table.length;
        
        Entry entry;
        
        for(int i = 0; i < size;i++){

            if(table[i] != null){
                for(entry = table[i]; entry != null; entry = entry.next){
                    if(value == entry.value) return true;
                }
            }
        }

        return false;
    }
    
    public synchronized boolean containsKey(Object key){
        
        if(key == null) return false;
        
        int hash = key.hashCode();
        // Masking with 0x7FFFFFFF clears the sign bit so a negative hashCode still yields an index
        // from 0 to length-1.
        int idx  = (hash & 0x7FFFFFFF) % table.length;

        Entry entry;
        
        for (entry = table[idx]; entry != null; entry = entry.next) {
            if(key.equals(entry.key)) return true;
        }
        
        return false;
    }

    /**
     * Drops all entries and resets to 11 buckets whatever capacity the constructor was given,
     * keeping the load factor.
     */
    public synchronized void clear(){

        table = new Entry[DEFAULT_INITIAL_CAPACITY];
        threshold = (int)(DEFAULT_INITIAL_CAPACITY * loadFactor);

        count = 0;
    }
    
    /**
     * Called from put and add, which already hold the instance lock. Grows to 2n+1 buckets (11
     * becomes 23, with threshold (int)17.25 = 17) and relinks the existing Entry objects into the
     * new array instead of copying them.
     */
    void rehash(){
        
        int oldCapacity = table.length;
        Entry[] oldTable = table;
       
        int newCapacity = oldCapacity * 2 + 1;
        Entry[] newTable = new Entry[newCapacity];
        
        threshold = (int)(newCapacity * loadFactor);
        table = newTable;
        
        Entry old,ent;
        int index;
        
        for(int i = oldCapacity ; i-- > 0 ;){
            for(old = oldTable[i] ; old != null;){
                ent = old;
                old = old.next;
                
                index = (ent.key.hashCode() & 0x7FFFFFFF) % newCapacity;
                // Each moved entry is pushed onto the head of its new bucket, so chain order can
                // differ from what it was before the rehash.
                ent.next = newTable[index];
                newTable[index] = ent;
            }
        }
        
        // To promote GC.
        oldTable = null;
    }


    public synchronized int put(Object key,int value){
        
        // A null key or a value equal to the marker leaves the table unchanged, and the marker is
        // returned.
        if(key == null ||
           value == unavailableValue) return unavailableValue;
        
        int hash = key.hashCode();
        int idx  = (hash & 0x7FFFFFFF) % table.length;

        Entry entry;
        
        for (entry = table[idx]; entry != null; entry = entry.next) {

            // For an existing key the value is replaced and the previous value returned.
            if(key.equals(entry.key)){
                int old = entry.value;
                entry.value = value;
                return old;
            }
        }

        // The size check runs only once the key is known to be new, so replacing a value never
        // grows the table; after a rehash the index is recomputed for the new length.
        if (count >= threshold) {

            rehash();

            idx = (hash & 0x7FFFFFFF) % table.length;
        }

        // Create a new entry.

        entry = new Entry();

        entry.key   = key;
        entry.value = value;

        entry.next = table[idx];
        table[idx] = entry;

        count++;

        return value;
    }

    /**
     * Adds addValue to the key's current value, or stores addValue for a new key; for example
     * put("ABC",100) then add("ABC",400) stores and returns 500. Overflow wraps as in plain int
     * addition.
     */
    public synchronized int add(Object key,int addValue){

        if(key == null) return unavailableValue;

        int hash = key.hashCode();
        int idx  = (hash & 0x7FFFFFFF) % table.length;
        
        Entry entry;
        
        for (entry = table[idx]; entry != null; entry = entry.next) {

            if(key.equals(entry.key)){
                
                int value = entry.value + addValue;

                // If the sum would equal the marker, the entry keeps its old value and the marker
                // is returned, so the marker is never stored.
                if(value == unavailableValue)
                    return unavailableValue;
                
                entry.value = value;
                
                return value;
            }
        }

        // A new key is created only when addValue itself is not the marker.
        if(addValue == unavailableValue)
            return unavailableValue;
        
        if (count >= threshold) {

            rehash();
            
            idx = (hash & 0x7FFFFFFF) % table.length;
        }

        // Create a new entry.

        entry = new Entry();

        entry.key   = key;
        entry.value = addValue;

        entry.next = table[idx];
        table[idx] = entry;
        
        count++;

        return addValue;
    }

    /**
     * Unlinks the matching entry from its predecessor, or from the bucket head when it is first,
     * and returns its value; a null or absent key gives the marker. The bucket array never
     * shrinks.
     */
    public synchronized int remove(Object key){
        
        if(key == null) return unavailableValue;

        int idx = (key.hashCode() & 0x7FFFFFFF) % table.length;
        Entry entry = table[idx];
        Entry prev = null;
        
        for(;entry != null;entry = entry.next){

            if(key.equals(entry.key)){
                
                if(prev != null){
                    prev.next = entry.next;
                }else{
                    table[idx] = entry.next;
                }
                
                count--;
                
                int value = entry.value;
                
                prev  = null;
                entry = null;
                
                return value;
            }
            
            prev = entry;
        }

        return unavailableValue;
    }
    
    public synchronized int get(Object key){
        
        if(key == null) return unavailableValue;
        
        int idx = (key.hashCode() & 0x7FFFFFFF) % table.length;
        Entry entry = table[idx];
        Entry prev = null;
        
        for(;entry != null;entry = entry.next){

            if(key.equals(entry.key)){
                
                return entry.value;
            }
            
            prev = entry;
        }
        
        return unavailableValue;
    }
    
    /**
     * Lists entries in the same bucket order as keys(), as
     * key[ABC]->value[100],key[DEF]->value[200]; nEnts counts the entries written so no comma
     * follows the last one.
     */
    public synchronized String toString(){

        StringBuffer buffer = new StringBuffer();
        
        int size   = size();
        int nEnts  = 0;
        int tSize  = table.length;

        for(int i = 0; i < tSize;i++){
         
            Entry entry = table[i];
            
            for(;entry != null;entry = entry.next, nEnts++){

                buffer.append("key[").append(entry.key).append("]->value[").append(entry.value).append("]");
                
                if(nEnts+1 < size){
                    buffer.append(",");
                }
            }
        }

        return new String(buffer);
    }

    /**
     * Node of a bucket chain; next points to the following entry in the same bucket.
     */
    private static class Entry {
        
        Object key;
        int value;
        Entry next;
    }
    
    /**
     * Demonstrates usage: three puts, then add raises "ABC" from 100 to 500, and values and keys
     * are printed in the same bucket order.
     */
    public static void main(String[] args)
    {
        String[] keys = {"ABC","DEF","HIJ"};

        IntValueHashTable table = new IntValueHashTable();

        table.put(keys[0],100);
        table.put(keys[1],200);
        table.put(keys[2],300);

        table.add(keys[0],400);

        int[] values = table.values();
        
        for(int i = 0;i < values.length;i++){
            System.out.println("value["+i+"]=["+values[i]+"]");
        }
        
        Collection list = table.keys();

        String[] strs = (String[])list.toArray(new String[0]);

        for(int i = 0;i < strs.length;i++){
            System.out.println("key["+i+"]=["+strs[i]+"]");
        }
    }
}
