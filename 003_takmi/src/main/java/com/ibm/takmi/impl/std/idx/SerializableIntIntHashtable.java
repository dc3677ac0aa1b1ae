package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.IntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The serializable hashtable to store the pair <code>(K,V)</code> of 
 * integer values.
 */
public class SerializableIntIntHashtable {

	private static final Logger logger = Logger
			.getLogger(SerializableIntIntHashtable.class.getName());

	/**
	 * The unavailable value. It marks an absent key and the end of a pointer
	 * chain.
	 */
	public static final int UNAVAILABLE_VALUE = Integer.MIN_VALUE;

	/**
	 * The hashcode seed.
	 */
	private static final int HASH_SEED = 37;

	/**
	 * The default table size.
	 */
	private static final int DEFAULT_TABLE_SIZE = 3;

	/**
	 * The rehash rate.
	 */
	private static final float REHASH_RATE = 2.0f;

	/**
	 * The maximum allowable load factor.
	 */
	private static final float LOAD_FACTOR = 0.8f;

	/**
	 * The maximum number of the entries that this table can store at this
	 * point. This value is determined by the table_size and the load_factor.
	 * </br> <code>capacity = table_size * load_factor </code>
	 */
	private int capacity;

	/**
	 * The encoding of the strings in this table.
	 */
	public static final String ENCODING = "UTF-8";

	/**
	 * The hashtable. This is an int array that stores the pointer (index) to
	 * the first entry of the parallel arrays below.
	 */
	private int[] pointers;

	/**
	 * The number of the entries that are stored in this table at this moment.
	 * This value is also be used as the index of the first unallocated entry
	 * of the parallel arrays below.
	 */
	private int count;

	/**
	 * The parallel arrays to hold the entries.
	 */
	private int[] keys;
	private int[] values;
	private int[] nextPointers;

	/**
	 * The extension of the hashtables.
	 */
	public static final String EXT = ".int_int_ht";

	/**
	 * Constructs an empty table with the specified size.
	 * 
	 * @param table_size
	 *            The table size.
	 */
	public SerializableIntIntHashtable(int table_size) {
		// Sizes below 2 are rejected; a size of 2 gives a capacity of 1 (2 * 0.8 truncated), which
		// is the smallest table that can still hold one entry before rehashing.
		if (table_size <= 1) {
			throw new IllegalArgumentException("Illegal table size:"
					+ table_size);
		}
		pointers = new int[table_size];
		for (int i = 0; i < pointers.length; i++) {
			// Every bucket starts as an empty chain; the sentinel is also why keys and values may
			// never equal UNAVAILABLE_VALUE.
			pointers[i] = UNAVAILABLE_VALUE; // indicates the pointer to the end
		}
		// The entry arrays are sized to the capacity, not the table size. For example, the default
		// size 3 gives a capacity of (int) 2.4 = 2.
		capacity = (int) (pointers.length * LOAD_FACTOR);
		count = 0;
		keys = new int[capacity];
		values = new int[capacity];
		nextPointers = new int[capacity];
	}

	/**
	 * Constructs an empty table. The table size is set to be the
	 * <code>DEFAULT_TABLE_SIZE</code>.
	 */
	public SerializableIntIntHashtable() {
		this(DEFAULT_TABLE_SIZE);
	}

	/**
	 * Constructs a table that was previously serialized using this class.
	 * 
	 * @param vFile
	 *            The virtual file from which the table is loaded.
	 * @param offset
	 *            The table starting offset to be loaded.
	 */
	public SerializableIntIntHashtable(VirtualFileReader vFile, long offset)
			throws InternalMilneException {
		try {
			vFile.seek(offset);

			// table size
			pointers = new int[vFile.readIntSequential()];

			// count
			count = vFile.readIntSequential();
			// Capacity is derived from the stored table size in the same way the writer derived
			// it, so the entry arrays get the same length they had before serialization.
			capacity = (int) (pointers.length * LOAD_FACTOR);

			// Pointers.
			for (int i = 0; i < pointers.length; i++) {
				// Pointers are read back as stored, so the chains stay valid only if the entries
				// below are restored at the same indices.
				pointers[i] = vFile.readIntSequential();
			}

			// Keys, values, next pointers.
			keys = new int[capacity];
			values = new int[capacity];
			nextPointers = new int[capacity];
			// Only the first count entries exist on disk; the slots from count up to capacity stay
			// zero and are filled by later puts.
			for (int i = 0; i < count; i++) {
				keys[i] = vFile.readIntSequential();
				values[i] = vFile.readIntSequential();
				nextPointers[i] = vFile.readIntSequential();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0538E Failed to load string-to-int "
					+ "hashtable: " + vFile.getAbsolutePath());
			throw new InternalMilneException("Failed to load string-to-int "
					+ "hashtable: " + vFile.getAbsolutePath(), e);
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
	 * Rehashes this table.
	 */
	private void rehash() {
		// Arrays.
		pointers = new int[(int) (REHASH_RATE * pointers.length + 1)];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = UNAVAILABLE_VALUE; // indicates the pointer to the
												// end
		}
		capacity = (int) (pointers.length * LOAD_FACTOR);

		// Store and restore keys and values.
		int[] tmpKeys = keys;
		keys = new int[capacity];
		// The old arrays are never longer than the new capacity, so copying their full length
		// keeps every entry at its index.
		System.arraycopy(tmpKeys, 0, keys, 0, tmpKeys.length);
		int[] tmpValues = values;
		values = new int[capacity];
		System.arraycopy(tmpValues, 0, values, 0, tmpValues.length);

		// Store and restore (update) next pointers.
		int tmpNextPointers[] = nextPointers;
		nextPointers = new int[capacity];
		System.arraycopy(tmpNextPointers, 0, nextPointers, 0,
				tmpNextPointers.length);
		// Bucket positions depend on the table length, so every chain is rebuilt from scratch.
		// Each entry is pushed onto the front of its bucket in index order, which leaves higher
		// indices first in the chain.
		for (int i = 0, hashCode = 0; i < count; i++) {
			// Masking the sign bit keeps the index non-negative even when 37 * key overflows into
			// a negative int.
			hashCode = (hashCode(keys[i]) & 0x7fffffff) % (pointers.length);
			nextPointers[i] = pointers[hashCode];
			pointers[hashCode] = i;
		}
	}

	/**
	 * Adds an entry to this table.
	 * 
	 * @param key
	 *            The key.
	 * @param value
	 *            The value.
	 * @return The value stored for the key.
	 */
	public int put(int key, int value) {
		// The sentinel marks both "absent" and "end of chain", so it cannot be stored as a key or
		// a value.
		if (key == UNAVAILABLE_VALUE || value == UNAVAILABLE_VALUE)
			throw new IllegalArgumentException("Wrong parameters: key=" + key
					+ " value=" + value);

		// Key must be non-duplicated.
		// Get the hash-code and the pointer.
		int hashCode = (hashCode(key) & 0x7fffffff) % (pointers.length);
		int pointer = pointers[hashCode];
		while (pointer != UNAVAILABLE_VALUE) {
			// A duplicate key keeps its first value: the new value is ignored and the stored one
			// is returned, so callers can tell an insert from a hit by comparing results.
			if (key == keys[pointer]) {
				return values[pointer];
			}
			pointer = nextPointers[pointer];
		}

		// Increase the entry and carry out hashing.
		keys[count] = key;
		values[count] = value;
		nextPointers[count] = pointers[hashCode];
		pointers[hashCode] = count;
		count++;

		// Rehashing.
		if (count >= capacity) {
			rehash();
		}
		return value;
	}

	/**
	 * Retrieves an entry from this table.
	 * 
	 * @param key
	 *            The key.
	 */
	public int get(int key) {
		if (key == UNAVAILABLE_VALUE)
			throw new IllegalArgumentException("Wrong parameters: key=" + key);

		// Get the hash-code and the pointer.
		int hashCode = (hashCode(key) & 0x7fffffff) % (pointers.length);
		int pointer = pointers[hashCode];

		// Get the pointer or traverse the pointer chain.
		while (pointer != UNAVAILABLE_VALUE) {
			if (key == keys[pointer]) {
				return values[pointer];
			}
			pointer = nextPointers[pointer];
		}
		// Absence is reported with the sentinel rather than an exception, which is why the
		// sentinel cannot be stored as a value.
		return UNAVAILABLE_VALUE;
	}

	/**
	 * The reader class calls this to compute bucket indices for serialized tables, so changing it
	 * breaks lookups in files that are already written.
	 */
	protected static int hashCode(int key) {
		return HASH_SEED * key;
	}

	/**
	 * Serializes this table. This table can be restored using a proper
	 * constructor afterwards.
	 * 
	 * @param vFile
	 *            The virtual file to which this table is written.
	 * @param offset
	 *            The start offset of this table.
	 * @return The byte size of this table.
	 */
	public long serialize(VirtualFileWriter vFile, long offset)
			throws InternalMilneException {
		try {
			// The field order written here must match the loading constructor and the reader
			// class, which both rely on fixed offsets.
			vFile.seek(offset);

			// table size
			vFile.writeIntSequential(pointers.length);

			// count
			vFile.writeIntSequential(count);

			// Pointers.
			for (int i = 0; i < pointers.length; i++) {
				vFile.writeIntSequential(pointers[i]);
			}

			// Keys, values, next pointers.
			for (int i = 0; i < count; i++) {
				vFile.writeIntSequential(keys[i]);
				vFile.writeIntSequential(values[i]);
				vFile.writeIntSequential(nextPointers[i]);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0539E Failed to serialize "
					+ "string-to-int hashtable: " + vFile.getAbsolutePath());
			throw new InternalMilneException("Failed to serialize "
					+ "string-to-int hashtable: " + vFile.getAbsolutePath(), e);
		}
		logger.log(Level.FINE, "IUSS0540I Int-to-int table serialized: file="
				+ vFile.getAbsolutePath() + " table_size=" + pointers.length
				+ " count=" + count + " capacity=" + capacity);
		return byteSize();
	}

	/**
	 * Returns the serialized byte size of this table.
	 * 
	 * <PRE>
	 * Offset    content                             description
	 * --------------------------------------------------------------------------------------
	 * 0         pointers.length                     The hashtable size.
	 * 4         count                               count
	 * 8         pointers[0], ..., pointers[L-1]     4byte * L bytes
	 *           keys[0], values[0], next_pts[0] ... 4byte * 3 * (count) bytes
	 *           keys[C-1], values[C-1], next_pts[C-1] 
	 * </PRE>
	 * 
	 * @return The serialized byte size of this table.
	 */
	public long byteSize() {
		// This is 8 + 4L + 12C bytes. For example, L = 7 and C = 3 give 8 + 28 + 36 = 72 bytes,
		// which is also where the next table starts when tables are laid out back to back.
		return 8 + pointers.length * 4 + count * 3 * 4;
	}

	public static void main(String[] args) throws Exception {
		// Set the logger level.
		Logger logger = Logger.getLogger("");
		logger.setLevel(Level.INFO);
		// Assumes the root logger has at least one handler.
		logger.getHandlers()[0].setLevel(Level.ALL);

		////////////////////////////////////////////////////////////////////////
		System.err.println("VALIDATION_TEST_1: START");
		// Write multiple tables.
		SerializableIntIntHashtable ht;
		long offset = 0, size;
		VirtualFileWriter vFile;
		for (int i = 0; i < 3; i++) {
			System.err.println("PUT_30000_VALUES: TABLE_INDEX=" + i);
			ht = new SerializableIntIntHashtable();
			for (int j = 0; j < 10000; j++) {
				if (ht.size() != j) {
					System.err.println("WRONG_SIZE RETURN_SIZE="
							+ ht.size() + " PUT_VALUE_COUNT=" + (-1 * i * j));
					System.exit(1);
				}
				// Keys are inserted in ascending order, so each put adds a new entry and the size
				// must equal j beforehand.
				int value = ht.put(j, -1 * i * j);
				if (value != -1 * i * j) {
					System.err.println("ERROR: RETURN_VALUE=" + value
							+ " PUT_VALUE=" + (-1 * i * j));
					System.exit(1);
				}
				for (int m = 0; m < 2; m++) {
					// These keys lie below j and are already present, so put must return the
					// stored value unchanged.
					int k = (int) (Math.random() * j);
					value = ht.put(k, -1 * i * k);
					if (value != -1 * i * k) {
						System.err.println("ERROR: RETURN_VALUE=" + value
								+ " PUT_VALUE=" + (-1 * i * k));
						System.exit(1);
					}
				}
			}

			System.err.println("GET_30000_VALUES: TABLE_INDEX=" + i);
			for (int j = 0, k; j < 30000; j++) {
				k = (int) (Math.random() * 10000);
				if (ht.get(k) != -1 * i * k) {
					System.err.println("ERROR: KEY=" + k);
					System.exit(1);
				}
			}

			// Overwrite the first time only.
			vFile = new VirtualFileWriter(new File(args[0]), "test1", ".test",
					200000, 100000, i == 0);
			size = ht.serialize(vFile, offset);

			// Print.
			System.err.println("TABLE_" + i + "_SERIALIZED: OFFSET=" + offset
					+ " BYTE_SIZE=" + size);
			System.err.println("TOTAL_SIZE_OF_THE_VIRTUAL_FILE="
					+ vFile.length());
			vFile.close();
			// Tables are packed back to back, each starting at the previous offset plus its byte
			// size.
			offset += size;
			ht = null;
		}

		// Read the tables.
		VirtualFileReader vIFile;
		offset = 0;
		long iHteOffset = 0;
		for (int i = 0; i < 3; i++) {
			System.err.println("PUT_30000_VALUES: TABLE_INDEX=" + i);

			vIFile = new VirtualFileReader(new File(args[0]), "test1", ".test",
					200000, 100000);

			// Read the hashtable.
			System.err.print("LOADING_TABLE_" + i + ": OFFSET=" + iHteOffset);
			// The table is reloaded and then grown with further puts, which checks that a
			// deserialized table can still rehash correctly.
			ht = new SerializableIntIntHashtable(vIFile, iHteOffset);
			System.err.println(" BYTE_SIZE=" + ht.byteSize() + " SIZE="
					+ ht.size() + " DONE");
			vIFile.close();
			iHteOffset += ht.byteSize();

			// Rehash! Update.
			for (int j = 10000; j < 20000; j++) {
				if (ht.size() != j) {
					System.err.println("WRONG_SIZE RETURN_SIZE="
							+ ht.size() + " PUT_VALUE_COUNT=" + (-1 * i * j));
					System.exit(1);
				}
				int value = ht.put(j, -1 * i * j);
				if (value != -1 * i * j) {
					System.err.println("ERROR: RETURN_VALUE=" + value
							+ " PUT_VALUE=" + (-1 * i * j));
					System.exit(1);
				}
				for (int m = 0; m < 2; m++) {
					int k = (int) (Math.random() * j);
					value = ht.put(k, -1 * i * k);
					if (value != -1 * i * k) {
						System.err.println("ERROR: RETURN_VALUE=" + value
								+ " PUT_VALUE=" + (-1 * i * k));
						System.exit(1);
					}
				}
			}

			System.err.println("GET_30000_VALUES: TABLE_INDEX=" + i);
			for (int j = 0, k; j < 30000; j++) {
				k = (int) (Math.random() * 20000);
				if (ht.get(k) != -1 * i * k) {
					System.err.println("ERROR: KEY=" + k);
					System.exit(1);
				}
			}

			// Overwrite the first time only.
			vFile = new VirtualFileWriter(new File(args[0]), "test2", ".test",
					200000, 100000, i == 0);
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
		System.err.println("VALIDATION_TEST: FINISHED");

		////////////////////////////////////////////////////////////////////////
		// Write multiple tables.
		Random rand = new Random(0);
		System.err.println("VALIDATION_TEST_2: START");
		offset = 0;
		IntHashSet[] iSets = new IntHashSet[3];
		for (int i = 0; i < 3; i++) {
			System.err.println("PUT_100000_VALUES: TABLE_INDEX=" + i);

			ht = new SerializableIntIntHashtable();
			iSets[i] = new IntHashSet();
			for (int j = 0; j < 100000; j++) {
				// Random keys with repeats exercise the duplicate path. The seeded generator makes
				// the runs repeatable.
				int k = rand.nextInt(50000);
				ht.put(k, -1 * i * k);
				iSets[i].add(k);
			}

			System.err.println("GET_50000_VALUES: TABLE_INDEX=" + i);
			for (int j = 0; j < 50000; j++) {
				if (iSets[i].contains(j)) {
					if (ht.get(j) != -1 * i * j) {
						System.err.println("ERROR: KEY=" + j + " VALUE="
								+ ht.get(j) + " CORRECT_VALUE=" + -1 * i * j);
						System.exit(1);
					}
				} else {
					// Keys never inserted must come back as the sentinel.
					if (ht.get(j) != UNAVAILABLE_VALUE) {
						System.err.println("ERROR: KEY=" + j + " VALUE="
								+ ht.get(j) + " CORRECT_VALUE="
								+ UNAVAILABLE_VALUE);
						System.exit(1);
					}
				}
			}

			// Overwrite the first time only.
			vFile = new VirtualFileWriter(new File(args[0]), "test3", ".test",
					200000, 100000, i == 0);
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
		offset = 0;
		iHteOffset = 0;
		for (int i = 0; i < 3; i++) {
			System.err.println("PUT_100000_VALUES: TABLE_INDEX=" + i);

			vIFile = new VirtualFileReader(new File(args[0]), "test3", ".test",
					200000, 100000);

			// Read the hashtable.
			System.err.print("LOADING_TABLE_" + i + ": OFFSET=" + iHteOffset);
			ht = new SerializableIntIntHashtable(vIFile, iHteOffset);
			System.err.println(" BYTE_SIZE=" + ht.byteSize() + " SIZE="
					+ ht.size() + " DONE");
			vIFile.close();
			iHteOffset += ht.byteSize();

			// Rehash! Update.
			for (int j = 0; j < 100000; j++) {
				int k = rand.nextInt(50000);
				ht.put(k, -1 * i * k);
				iSets[i].add(k);
			}

			System.err.println("GET_50000_VALUES: TABLE_INDEX=" + i);
			for (int j = 0; j < 50000; j++) {
				if (iSets[i].contains(j)) {
					if (ht.get(j) != -1 * i * j) {
						System.err.println("ERROR: KEY=" + j + " VALUE="
								+ ht.get(j) + " CORRECT_VALUE=" + -1 * i * j);
						System.exit(1);
					}
				} else {
					if (ht.get(j) != UNAVAILABLE_VALUE) {
						System.err.println("ERROR: KEY=" + j + " VALUE="
								+ ht.get(j) + " CORRECT_VALUE="
								+ UNAVAILABLE_VALUE);
						System.exit(1);
					}
				}
			}

			// Overwrite the first time only.
			vFile = new VirtualFileWriter(new File(args[0]), "test4", ".test",
					200000, 100000, i == 0);
			size = ht.serialize(vFile, offset);

			// Print.
			System.err.println("TABLE_" + i + "_SERIALIZED: OFFSET=" + offset
					+ " SIZE=" + size);
			System.err.println("TOTAL_SIZE_OF_THE_VIRTUAL_FILE="
					+ vFile.length());
			vFile.close();
			offset += size;
			ht = null;
		}
		System.err.println("VALIDATION_TEST: FINISHED");
	}
}
