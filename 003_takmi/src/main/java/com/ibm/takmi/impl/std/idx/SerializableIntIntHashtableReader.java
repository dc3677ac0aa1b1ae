package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.IntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The serializable hashtable reader.
 */

public class SerializableIntIntHashtableReader {

	private static final Logger logger = Logger
			.getLogger(SerializableIntIntHashtableReader.class.getName());

	/**
	 * The virtual file.
	 */
	private VirtualFileReader vFile;

	/**
	 * The offset of the ht.
	 */
	private long offset;

	/**
	 * The absolute offset of a part from which the arrays of the values start.
	 */
	private long vbAbsoluteOffset;

	/**
	 * The table_size of this ht.
	 */
	private int tableSize;

	/**
	 * The count of this ht.
	 */
	private int count;

	/**
	 * Reads the header of the table stored at the specified offset.
	 * 
	 * @param vFile
	 *            The virtual file.
	 * @param offset
	 *            The offset of the table.
	 */
	public SerializableIntIntHashtableReader(VirtualFileReader vFile,
			long offset) throws InternalMilneException {
		// Store the co-members.
		this.vFile = vFile;
		this.offset = offset;

		// Read the head part.
		try {
			vFile.seek(this.offset);

			// table size
			tableSize = vFile.readIntSequential();

			// count
			count = vFile.readIntSequential();

			// Calculate the absolute offset of the second part that stores the
			// values.
			vbAbsoluteOffset = this.offset + 4 * 2 + tableSize * 4;

			logger.log(Level.FINE, "IUSS0541I The int-to-int hashtable loaded: "
					+ "table_size=" + tableSize + " count=" + count);
		} catch (IOException e) {
			logger.log(Level.WARNING, "IUSS0542W Failed to load the "
					+ "int-to-int hashtable: " + vFile.getAbsolutePath());
			throw new InternalMilneException("Failed to load the "
					+ "int-to-int hashtable: " + vFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Returns the value of the specified key.
	 * 
	 * @param key
	 *            The key.
	 * @return The value of the key, or the unavailable value if absent.
	 */
	public int get(int key) throws InternalMilneException {
		try {
			// The sentinel cannot be a stored key, so it is answered as absent without touching
			// the file.
			if (key == SerializableIntIntHashtable.UNAVAILABLE_VALUE)
				return SerializableIntIntHashtable.UNAVAILABLE_VALUE;

			// Calculate the hash code.
			int hashCode = (SerializableIntIntHashtable.hashCode(key) & 0x7fffffff)
					% tableSize;

			// Search the pointers and traverse the pointer chain.
			int vbFileOffset;
			// The bucket pointer lives at offset + 8 + 4 * bucket and holds an entry index, not a
			// byte offset.
			vFile.seek(offset + 4 * 2 + hashCode * 4);
			vbFileOffset = vFile.readIntRandom();
			while (vbFileOffset != SerializableIntIntHashtable.UNAVAILABLE_VALUE) {
				// Read the data.
				vFile.seek(vbAbsoluteOffset + vbFileOffset * 3 * 4);
				int tmpKey = vFile.readIntSequential();
				int entryPoint = vFile.readIntSequential();

				// Compare the keys.
				if (key == tmpKey) {
					return entryPoint;
				}
				// The read position is now just past the value, so this sequential read returns
				// the entry's next index.
				vbFileOffset = vFile.readIntSequential();
			}
			return SerializableIntIntHashtable.UNAVAILABLE_VALUE;
		} catch (IOException e) {
			logger.log(Level.WARNING, "IUSS0543W Failed to read the "
					+ "int-to-int hashtable: " + vFile.getAbsolutePath());
			throw new InternalMilneException("Failed to read the "
					+ "int-to-int hashtable: " + vFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Returns the number of the entries stored in this table.
	 * 
	 * @return The number of the entries stored in this table.
	 */
	public int size() {
		return count;
	}

	/**
	 * Returns the byte size of this table.
	 * 
	 * <PRE>
	 *   Offset context                            description
	 *   --------------------------------------------------
	 *   0      table_size                         table_size
	 *   4      count                              count
	 *   8      hash_table[0], ..., hash_table[L]  4byte(int) * table_size
	 * </PRE>
	 * 
	 * @return The byte size of this table.
	 */
	public long byteSize() {
		// This uses the same layout as SerializableIntIntHashtable.byteSize: an 8-byte header, 4
		// bytes per bucket and 12 bytes per entry.
		return 4 * 2 + tableSize * 4 + count * 3 * 4;
	}

	public static void main(String[] args) throws Exception {
		// Set the logger level.
		Logger logger = Logger.getLogger("");
		logger.setLevel(Level.INFO);
		logger.getHandlers()[0].setLevel(Level.ALL);

		// Write multiple tables.
		Random rand = new Random(0);
		System.err.println("VALIDATION_TEST_2: START");
		int i, j, k, l = 0;
		long offset = 0;
		long size;
		IntHashSet[] iSets = new IntHashSet[3];
		for (i = 0; i < 3; i++) {
			System.err.println("PUT_50000_VALUES: TABLE_INDEX=" + i);

			SerializableIntIntHashtable ht = new SerializableIntIntHashtable();
			iSets[i] = new IntHashSet();
			for (j = 0; j < 50000; j++) {
				k = rand.nextInt(30000);
				ht.put(k, -1 * i * k);
				iSets[i].add(k);
			}
			// Overwrite the first time only.
			VirtualFileWriter vFile = new VirtualFileWriter(
					new File(args[0]), "test5", ".test", 200000, 100000, i == 0);
			size = ht.serialize(vFile, offset);

			// Print.
			System.err.println("TABLE_" + i + "_SERIALIZED: OFFSET=" + offset
					+ " BYTE_SIZE=" + size);
			System.err.println("TOTAL_SIZE_OF_THE_VIRTUAL_FILE="
					+ vFile.length());
			vFile.close();
			offset += size;
			ht = null;
		}

		// Read the tables.
		VirtualFileReader vIFile;
		SerializableIntIntHashtableReader iHte;
		offset = 0;
		long iHteOffset = 0;
		for (i = 0; i < 3; i++) {
			vIFile = new VirtualFileReader(new File(args[0]), "test5", ".test",
					200000, 100000);

			// Read the hashtable.
			System.err.print("LOADING_TABLE_" + i + ": OFFSET=" + iHteOffset);
			iHte = new SerializableIntIntHashtableReader(vIFile, iHteOffset);
			System.err.println(" BYTE_SIZE=" + iHte.byteSize() + " SIZE="
					+ iHte.size() + " DONE");
			// Only the header is read, so the file must stay open for the lookups that follow.
			iHteOffset += iHte.byteSize();

			System.err.println("GET_30000_VALUES: TABLE_INDEX=" + i);
			int value;
			// Keys up to 30000 cover every inserted key, because keys are drawn below 30000. Each
			// lookup must return either the written value or the sentinel.
			for (l = 0; l < 30000; l++) {
				value = iHte.get(l);
				if (iSets[i].contains(l)) {
					if (value != -1 * i * l) {
						System.err.println("ERROR: KEY=" + l + " VALUE="
								+ iHte.get(l) + " CORRECT_VALUE=" + -1 * i * l);
						System.exit(1);
					}
				} else {
					if (value != SerializableIntIntHashtable.UNAVAILABLE_VALUE) {
						System.err.println("ERROR: KEY=" + l + " VALUE="
								+ iHte.get(l) + " CORRECT_VALUE="
								+ SerializableIntIntHashtable.UNAVAILABLE_VALUE);
						System.exit(1);
					}
				}
				if ((l + 1) % 500 == 0) {
					System.err.println("SAMPLE KEY=" + l + " VALUE=" + value);
				}
			}
			vIFile.close();
		}
		System.err.println("VALIDATION_TEST: FINISHED");
	}
}
