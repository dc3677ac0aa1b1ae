/*
 * Answers int-to-long lookups straight from a table written by
 * SerializableIntLongHashtable.serialize, without loading its arrays into memory. The constructor
 * reads only the two header ints (bucket count, entry count) and works out where the entry block
 * starts. Each get then seeks to the key's bucket slot, reads the head entry index, and walks a
 * chain of 16-byte entries (int key, long value, int next index) until it finds the key or reaches
 * UNAVAILABLE_POSITION. main writes three tables back to back, then reads them back at offsets
 * summed from byteSize and checks every key from 0 to 29999.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.IntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader for the objects serialized by <code>SerializableIntLongHashtable</code>.
 *
 */
public class SerializableIntLongHashtableReader {
    private static final Logger logger = Logger.getLogger(SerializableIntLongHashtableReader.class.getName());
    private VirtualFileReader vFile;
    private long offset;
    // This variable saves the offset of the value block in the virtual file
    private long vbAbsoluteOffset;
    /**
     * Number of bucket heads. It must equal the writer's pointers.length, because get uses it as
     * the hash modulus.
     */
    private int tableSize;
    private int count;

    /**
     * @param vFile Virtual file reader 
     * @param offset offset of a byte in the virtual file
     */
    public SerializableIntLongHashtableReader(VirtualFileReader vFile,
                                               long offset) 
        throws InternalMilneException
    {
        this.vFile = vFile;
        this.offset = offset;

        try {
            vFile.seek(this.offset);
            this.tableSize = vFile.readIntSequential();
            this.count = vFile.readIntSequential(); 
            // The header is two 4-byte ints followed by tableSize 4-byte bucket heads. For
            // example, offset 100 with tableSize 3 gives 100 + 8 + 12 = 120.
            this.vbAbsoluteOffset = 
                offset + 2 * 4L + (long)(this.tableSize * 4);
            logger.log(Level.FINE, "IUSS0547I " + 
                           "The int-to-long hashtable loaded:" +
                           " table_size=" + tableSize +
                           " count=" + count);
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "IUSS0548W " + 
                "Failed to load the int-to-int hashtable: " + vFile.getAbsolutePath());
            throw new InternalMilneException(
                "Failed to load the int-to-long hashtable: " + vFile.getAbsolutePath(), e);
        }
    }

    /**
     * Get the value corresponding to the given key in the hashtable.
     * @param key key
     * @return value. If it does not exist, then returns the UNAVAILABLE_VALUE.
     */
    public long get(int key)
        throws InternalMilneException
    {
        try {
            // This returns UNAVAILABLE_VALUE rather than throwing as the in-memory get does. The
            // writer's put rejects this key, so it can never be stored.
            if (key == SerializableIntLongHashtable.UNAVAILABLE_KEY) {
                return SerializableIntLongHashtable.UNAVAILABLE_VALUE;
            }

            // Same hash as the writer. The mask clears the sign bit so the remainder is never
            // negative. For example, key 5 hashes to 185, and with tableSize 3 that gives bucket
            // 185 % 3 = 2.
            int hash = (SerializableIntLongHashtable.hashCode(key) & 0x7fffffff) % tableSize;
            // Bucket slot k sits right after the 8-byte header, at offset + 8 + 4k. Here offset is
            // still the field, because the local below is declared afterwards.
            vFile.seek(this.offset + 2 * 4 + 4 * hash);
            // This local shadows the field. It holds an entry index, not a byte offset.
            int offset = vFile.readIntRandom();

            while (offset != SerializableIntLongHashtable.UNAVAILABLE_POSITION) {
                // Each entry takes 4 + 8 + 4 = 16 bytes, so entry 2 starts at vbAbsoluteOffset +
                // 32.
                vFile.seek(vbAbsoluteOffset + 4 * 4 * offset);
                int keyRead = vFile.readIntSequential();
                long value = vFile.readLongSequential();

                if (key == keyRead) {
                    return value;
                }

                // The next index follows the value directly, so no seek is needed. It is read only
                // when the key did not match.
                offset = vFile.readIntSequential();
            }
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "IUSS0549W " + 
                "Failed to read the int-to-long hashtable: " + vFile.getAbsolutePath());
            throw new InternalMilneException(
                "Failed to read the int-to-long hashtable: " + vFile.getAbsolutePath(), e);
        }

        // Reached when the chain ends without a match, or when the bucket was empty from the
        // start.
        return SerializableIntLongHashtable.UNAVAILABLE_VALUE;
    }

    /**
     * @return the number of keys
     */
    public int size()
    {
        return this.count;
    }

    /**
     * @return byte size
     */
    public long byteSize()
    {
        // Uses the same formula as the writer's byteSize: 8 + 4*tableSize + 16*count. For example,
        // tableSize 3 and count 2 give 8 + 12 + 32 = 52.
        return (long)(2 * 4 + this.tableSize * 4 + this.count * 4 * 4);
    }

    /**
     * Main routine for TEST.
     */ 
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.out.println("Usage : java SerializableIntLongHashtableReader testdir");
            System.exit(1);
        }

        // set log level
        Logger logger = Logger.getLogger("");
        logger.setLevel(Level.INFO);
        logger.getHandlers()[0].setLevel(Level.ALL);

        SerializableIntLongHashtable[] tables = new SerializableIntLongHashtable[3];
        long offset = 0;
        IntHashSet[] keySet = new IntHashSet[3];
        System.err.println("VALIDATION_TEST_2: START");
        for (int i = 0; i < 3; ++i) {
            System.err.println("PUT_50000_VALUES: TABLE_INDEX="+i);
            tables[i] = new SerializableIntLongHashtable();
            keySet[i] = new IntHashSet();

            for (int j = 0; j < 50000; ++j) {
                // Keys fall in 0..29999 and repeat often. put keeps the first value, which is
                // harmless here because the value depends only on the key and i. Table 0 maps
                // every key to 0.
                int key = (int)(Math.random()*30000);
                tables[i].put(key, (long)key * -1L * (long)i);
                keySet[i].add(key);
            }

            VirtualFileWriter vFile = new VirtualFileWriter(new File(args[0]), 
                                                            "test5", ".test", 
                                                            200000, 100000, 
                                                            i == 0);
            long size = tables[i].serialize(vFile, offset);
            System.err.println("TABLE_"+i+"_SERIALIZED: OFFSET="+offset+" BYTE_SIZE="+size);
            System.err.println("TOTAL_SIZE_OF_THE_VIRTUAL_FILE="+vFile.length());
            vFile.close();
            // serialize returns byteSize, so the next table is written directly after this one.
            offset += size;
            tables[i] = null;
        }

        SerializableIntLongHashtableReader[] readers 
            = new SerializableIntLongHashtableReader[3];
        offset = 0;

        for (int i = 0; i < 3; ++i) {
            VirtualFileReader vFile = new VirtualFileReader(new File(args[0]), "test5", ".test", 200000, 100000);
            System.err.print("LOADING_TABLE_"+i+": OFFSET="+offset);
            readers[i] = new SerializableIntLongHashtableReader(vFile, offset);
            System.err.println(" BYTE_SIZE="+readers[i].byteSize()+" SIZE="+readers[i].size()+" DONE");
            // Offsets grow in the same way as in the write loop, so reader i finds table i.
            offset += readers[i].byteSize();
            System.err.println("GET_30000_VALUES: TABLE_INDEX="+i);

            for (int j = 0; j < 30000; ++j) {
                long value = readers[i].get(j);

                // Keys that were inserted must return key * -i. Every other key must return
                // UNAVAILABLE_VALUE.
                if (keySet[i].contains(j)) {
                    if (value != (long)j * -1L * (long)i) {
                        System.err.println("ERROR: KEY=" + 
                                           j +
                                           " VALUE=" + 
                                           readers[i].get(j)+
                                           " CORRECT_VALUE=" + 
                                           (long)j * -1L * (long)i);
                        System.exit(1);
                    }
                }
                else {
                    if (value != SerializableIntLongHashtable.UNAVAILABLE_VALUE) {
                        System.err.println("ERROR: KEY=" + 
                                           j +
                                           " VALUE=" + 
                                           readers[i].get(j)+
                                           " CORRECT_VALUE=" + 
                                           SerializableIntLongHashtable.UNAVAILABLE_VALUE);
                        System.exit(1);
                    }
                }
                
                if (((j+1) % 500) == 0) {
                    System.err.println("SAMPLE KEY=" + j + " VALUE="+value);
                }
            }
            vFile.close();
        }

        System.err.println("VALIDATION_TEST: FINISHED");
    }
}
