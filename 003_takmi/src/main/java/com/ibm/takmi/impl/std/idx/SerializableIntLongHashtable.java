package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.BatchUtil;

import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hash table class whose key and value are int and long.
 *
 */
public class SerializableIntLongHashtable {
    private static final Logger logger = Logger.getLogger(SerializableIntLongHashtable.class.getName());
    public static final long UNAVAILABLE_VALUE = Long.MIN_VALUE;
    public static final int UNAVAILABLE_KEY = Integer.MIN_VALUE;
    public static final int UNAVAILABLE_POSITION = Integer.MIN_VALUE;
    private static final int HASH_SEED = 37;
    private static final int DEFAULT_TABLE_SIZE = 3;
    private static final float REHASH_RATE = 2.0F;
    private static final float LOAD_FACTOR = 0.8F;
    private int capacity;
    public static final String ENCODING = "UTF-8";
    private int[] pointers;
    private int count;
    private int[] keys;
    private long[] values;
    private int[] nextPointers;
    public static final String EXT = ".int_long_ht";

    public SerializableIntLongHashtable(int tableSize)
    {
        // A size of 1 or less would give a capacity of 0, and the first put would fail at keys[0].
        if (tableSize > 1) {
            pointers = new int[tableSize]; //This table saves the head position of each bucket chain.

            for (int i = 0; i < pointers.length; ++i)
                pointers[i] = UNAVAILABLE_POSITION;

            // The entry arrays hold about 80% of the bucket count. A tableSize of 2 gives a
            // capacity of 1, so the first put rehashes immediately.
            this.capacity = (int)((float)pointers.length * LOAD_FACTOR);
            this.count = 0;
            keys = new int[capacity];
            values = new long[capacity];
            nextPointers = new int[capacity];
        }
        else {
            throw new IllegalArgumentException("Illegal table size:" + tableSize);
        }
    }

    public SerializableIntLongHashtable()
    {
        this(DEFAULT_TABLE_SIZE);
    }

    /**
     * Deserialize this object from the given file.
     * @param vFile VirtualFileReader
     * @param offset offset to load
     * @throws InternalMilneException Fail to load the data because of I/O error
     */
    public SerializableIntLongHashtable(VirtualFileReader vFile,
                                             long offset)
        throws InternalMilneException
    {
        try {
            vFile.seek(offset);

            // The layout must match serialize(): bucket count, entry count, bucket heads, then
            // count records of key, value and next.
            this.pointers = new int[vFile.readIntSequential()];
            this.count = vFile.readIntSequential();
            this.capacity = (int)((float)pointers.length * LOAD_FACTOR);

            for (int i = 0; i < pointers.length; ++i)
                pointers[i] = vFile.readIntSequential();

            this.keys = new int[capacity];
            this.values = new long[capacity];
            this.nextPointers = new int[capacity];

            for (int i = 0; i < count; ++i) {
                keys[i] = vFile.readIntSequential();
                values[i] = vFile.readLongSequential();
                nextPointers[i] = vFile.readIntSequential();
            }
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0544E Failed to load int-to-long hashtable: " + 
                vFile.getAbsolutePath());
            throw new InternalMilneException("Failed to load int-to-long hashtable: " +
                vFile.getAbsolutePath(), e);
        }
    }

    /**
     * Return the number of keys.
     * @return size
     */
    public int size()
    {
        return this.count;
    }

    /**
     * Rehash the table and the value array.
     */
    private void rehash()
    {
        // Growing happens only after an insert fills the arrays, so all count entries are relinked
        // here. For example, 3 buckets grow to 7, giving a capacity of 5.
        pointers = new int[(int)(REHASH_RATE * pointers.length + 1.0F)];

        for (int i = 0; i < pointers.length; ++i)
            pointers[i] = UNAVAILABLE_POSITION;

        capacity = (int)((float)pointers.length * LOAD_FACTOR);
        int[] oldKeys = keys;
        keys = new int[capacity];
        System.arraycopy(oldKeys, 0, keys, 0, oldKeys.length);
        long[] oldValues = values;
        values = new long[capacity];
        System.arraycopy(oldValues, 0, values, 0, oldValues.length);
        int[] oldNextPos = nextPointers;
        nextPointers = new int[capacity];
        System.arraycopy(oldNextPos, 0, nextPointers, 0, oldNextPos.length);

        // Every chain is rebuilt from scratch, because the bucket of each key depends on
        // pointers.length. Entries stay at their slot index, so only the next links change.
        for (int i = 0; i < count; ++i) {
            // The sign bit is masked before taking the modulus, so the bucket index is never
            // negative, even when HASH_SEED * key overflows.
            int hashValue = (hashCode(keys[i]) & 0x7fffffff) % pointers.length;
            nextPointers[i] = pointers[hashValue];
            pointers[hashValue] = i;
        }
    }

    /**
     * Put the key and the value to the hashtable.
     * @param key key
     * @param value value
     * @throws IllegalArgumentException key is UNAVAILABLE_KEY or value is UNAVAILABLE_VALUE. 
     * @return value
     */
    public long put(int key, long value)
    {
        if (key == UNAVAILABLE_KEY || value == UNAVAILABLE_VALUE) {
            throw new IllegalArgumentException("Wrong parameters: key=" + key + " value=" + value);
        }

        int hashValue = (hashCode(key) & 0x7fffffff) % pointers.length;

        // An existing key keeps its old value and returns it; put never overwrites.
        for(int valuePos=pointers[hashValue];
            valuePos!= UNAVAILABLE_POSITION;
            valuePos=nextPointers[valuePos]) {

            if (key == keys[valuePos]) {
                return values[valuePos];
            }
        }

        // New entries are appended at slot count and pushed onto the head of their chain. Slots
        // are never freed, so the slot index is also the insertion order.
        keys[count] = key;
        values[count] = value;
        nextPointers[count] = pointers[hashValue];
        pointers[hashValue] = count;
        ++count;

        // count must stay below capacity, so that keys[count] can never be out of bounds on the
        // next put. With the default size, capacity is 2, so the second insert already triggers a
        // rehash.
        if (count >= capacity) {
            rehash();
        }

        return value;
    }

    /**
     * Get the value of the key.
     * @param key key
     * @throws IllegalArgumentException key is UNAVAILABLE_KEY
     * @return the value corresponding to the key. If it does not exist in the hashtable, return UNAVAILABLE_VALUE
     */
    public long get(int key)
    {
        if (key == UNAVAILABLE_KEY) {
            throw new IllegalArgumentException("Wrong parameters: key=" + key);
        }

        int hashValue = (hashCode(key) & 0x7fffffff) % pointers.length;

        for(int valuePos=pointers[hashValue];
            valuePos!= UNAVAILABLE_POSITION;
            valuePos=nextPointers[valuePos]) {

            if (key == keys[valuePos]) {
                return values[valuePos];
            }
        }

        return UNAVAILABLE_VALUE;
    }

    /**
     * Return the hash code of the int value.
     * @param value the value you want to know the hash code
     * @return the hash code
     */
    public static int hashCode(int value)
    {
        // The reader calls this too, so changing it makes tables that are already serialized
        // unreadable.
        return HASH_SEED * value;
    }

    /**
     * Serialize this object in the given virtual file.
     * @param vFile VirtualFileWriter
     * @param offset offset of the byte to write 
     * @return byte size
     * @throws InternalMilneException Fail to write the data because of I/O error
     */
    public long serialize(VirtualFileWriter vFile,
                         long offset) 
        throws InternalMilneException 
    {
        try {
            // The stored next indices and bucket heads are slot numbers, not file offsets, so the
            // block can be written at any offset.
            vFile.seek(offset);
            vFile.writeIntSequential(this.pointers.length);
            vFile.writeIntSequential(this.count);

            for (int i = 0; i < pointers.length; ++i)
                vFile.writeIntSequential(pointers[i]);

            for (int i = 0; i < count; ++i) {
                vFile.writeIntSequential(keys[i]);
                vFile.writeLongSequential(values[i]);
                vFile.writeIntSequential(nextPointers[i]);
            }
        }
        catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0545E Failed to serialize int-to-long hashtable: " + 
                vFile.getAbsolutePath());
            throw new InternalMilneException("Failed to serialize int-to-long hashtable: " + 
                vFile.getAbsolutePath(), e);
        }

        logger.log(Level.FINE, "IUSS0546I " + 
                       "Int-to-long table serialized:" +
                       " file=" + vFile.getAbsolutePath() +
                       " table_size=" + pointers.length +
                       " count=" + count +
                       " capacity=" + capacity);
        return this.byteSize();
    }

    /**
     * Return the byte size of this object.
     * @return byte size
     */
    public long byteSize()
    {
        // Each entry record takes 16 bytes: a 4-byte key, an 8-byte value and a 4-byte next index.
        // The header is two ints. This must match what serialize() writes, because the reader uses
        // it to step between tables.
        return (long)(2 * 4 + this.pointers.length * 4 + this.count * 4 * 4);
    }

    /**
     * Main routine for TEST.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.out.println("Usage : java SerializableIntLongHashtable testdirectory");
            System.exit(1);
        }

        // set log level
        Logger logger = Logger.getLogger("");
        logger.setLevel(Level.INFO);
        logger.getHandlers()[0].setLevel(Level.ALL);

        Random r = new Random(0);
        SerializableIntLongHashtable table = new SerializableIntLongHashtable();
        int size = 0;
        int nextSize = 1000000;

        do {
            table.put(r.nextInt(), r.nextLong());

            if (table.size() == nextSize) {
                ++size;
                nextSize += 1000000;
                System.err.println("size=" + (size * 1000000) + " memory="+BatchUtil.memoryUsage());
            }
        } while (size != 10);
    }
}
