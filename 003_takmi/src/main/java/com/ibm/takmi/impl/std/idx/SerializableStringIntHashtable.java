/*
 * Maps strings to ints in memory. An int array of chain heads, indexed by string hash, points into
 * a growable byte block. Each entry in that block is stored as key length, UTF-8 key bytes, value,
 * and the offset of the next entry in the same bucket. put walks the bucket's chain and either
 * returns the existing value or appends a record and prepends it to the chain; once the count
 * passes 80% of the head array's length, rehash grows the array. serialize writes the head array
 * and the byte block to a file, which the file constructor loads back and the reader class can
 * query directly on disk.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.ByteUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

// String-to-int hashtable; entries and their collision chains are kept in a byte block
public class SerializableStringIntHashtable {

	private static final Logger logger = Logger.getLogger(SerializableStringIntHashtable.class.getName());

	/**
	 * Marks an empty bucket and the end of a chain, and is what get returns for a missing key; put
	 * rejects it as a value so a stored value cannot be mistaken for absence.
	 */
	public static final int UNAVAILABLE_VALUE = Integer.MIN_VALUE;
	private static final int DEFAULT_TABLE_SIZE = 11;
	/**
	 * Growth factor for rehash: a table of 11 heads grows to 11 * 2.0 + 1 = 23.
	 */
	private static final float REHASH_RATE = 2.0f;
	/**
	 * Entries allowed per head before rehash: 11 heads give a capacity of (int) 8.8 = 8, so the
	 * ninth new key triggers growth.
	 */
	private static final float LOAD_FACTOR = 0.8f;
	/**
	 * Recomputed from pointers.length whenever the head array is replaced; put compares count with
	 * it.
	 */
	private int capacity;

	public static final String ENCODING = "UTF-8"; 
	
	/**
	 * Each slot holds the byte offset in valuesBlock of its bucket's most recently linked record,
	 * or UNAVAILABLE_VALUE.
	 */
	private int[] pointers;
	private int count;
	
	/**
	 * Records are packed back to back from offset 0 with no gaps; rehash depends on this to find
	 * all count records by walking the block sequentially.
	 */
	private VirtualByteArray valuesBlock;
	
	/**
	 * Set by every successful put: true when the key was appended, false when it was already
	 * present.
	 */
	private boolean isLastStringNew;
	
	public static final String EXT = ".str_to_int";
	
	/**
	 * Serves both as an int count per chunk when reading or flushing the head array and as a byte
	 * count for values block chunks.
	 */
	private int BUFFER_SIZE = 200000;
	
	public SerializableStringIntHashtable() {
		this(DEFAULT_TABLE_SIZE, 16777216);
	}

	public SerializableStringIntHashtable(int tableSize, int valuesScale) {

		// At least two heads are required.
		if (tableSize <= 1) {
			throw new IllegalArgumentException("Illegal table size:"+tableSize);
		}
		// Only these three scales are accepted, and the value is passed to VirtualByteArray
		// unchanged.
		if (valuesScale != 256
				&& valuesScale != 65536
				&& valuesScale != 16777216) {
			throw new IllegalArgumentException(
					"Illegal values block scale = " + valuesScale
							+ ": values block size must be VirtualByteArray.ARRAY_SIZE_SMALL , VirtualByteArray.ARRAY_SIZE_MEDIUM or VirtualByteArray.ARRAY_SIZE_LARGE.");
		}

		this.pointers = new int[tableSize]; 
		// Every bucket starts empty; zero cannot serve as the empty marker because it is a valid
		// offset, that of the first record.
		for (int i=0; i < this.pointers.length; i++) {
			pointers[i] = UNAVAILABLE_VALUE;
		}
		this.capacity = (int) (pointers.length * LOAD_FACTOR);
		this.count = 0;

		this.valuesBlock = new VirtualByteArray(valuesScale);
	}

	public SerializableStringIntHashtable(File file) throws InternalMilneException {
		this(file, 16777216);
	}


	public SerializableStringIntHashtable(File file, int valuesScale) throws InternalMilneException {

		if (valuesScale != 256
				&& valuesScale != 65536
				&& valuesScale != 16777216) {
			throw new IllegalArgumentException(
					"Illegal values block scale = " + valuesScale
							+ ": values block size must be VirtualByteArray.ARRAY_SIZE_SMALL , VirtualByteArray.ARRAY_SIZE_MEDIUM or VirtualByteArray.ARRAY_SIZE_LARGE.");
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file,"r");
			raf.seek(0);
			// The header is two ints, table length then entry count, in the order serialize writes
			// them.
			pointers = new int[raf.readInt()];
			count = raf.readInt();
			capacity = (int) (pointers.length * LOAD_FACTOR);
			
			int readSize;
			// Scratch space for up to BUFFER_SIZE ints (800000 bytes); the loop reads full chunks
			// and then the remainder, so 450000 heads are read as 200000, 200000 and 50000.
			byte[] bytes = new byte[BUFFER_SIZE * 4];
			for (int i=0; i < pointers.length; i += readSize) {
				if ((pointers.length - i) > BUFFER_SIZE) {
					readSize = BUFFER_SIZE;
				} else {
					readSize = pointers.length - i;
				}
				raf.readFully(bytes,0,readSize * 4);
				for (int j=0; j < readSize; j++) {
					pointers[i+j] = ByteUtil.bytesToInt(bytes,j*4);
				}
			}
			
			valuesBlock = new VirtualByteArray(valuesScale);
			int valuesBlockBufferSize;
			// Values are read in chunks of min(valuesScale, BUFFER_SIZE) bytes: 200000 for the
			// default scale, 256 for the smallest.
			if (valuesScale < BUFFER_SIZE) {
				valuesBlockBufferSize = valuesScale;
			} else {
				valuesBlockBufferSize = BUFFER_SIZE;
			}
			byte[] valuesBlockBuffer = new byte[valuesBlockBufferSize];
			// Everything after the head array is the values block, so reading to the end of the
			// file restores it.
			while (raf.getFilePointer() < raf.length()) {
				if ((raf.length() - raf.getFilePointer()) > valuesBlockBufferSize) {
					raf.readFully(valuesBlockBuffer);
					valuesBlock.appendBytes(valuesBlockBuffer);
				} else {
					// The tail is copied into an exact-size array so that only bytes actually read
					// are appended.
					int lastBytesSize = (int)(raf.length() - raf.getFilePointer());
					raf.readFully(valuesBlockBuffer,0,lastBytesSize);
					byte[] lastBytes = new byte[lastBytesSize];
					System.arraycopy(valuesBlockBuffer, 0, lastBytes, 0, lastBytesSize);
					valuesBlock.appendBytes(lastBytes);
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0550E Failed to load string-to-int hashtable: "+file.getAbsolutePath());
			throw new InternalMilneException("Failed to load string-to-int hashtable: "+file.getAbsolutePath(),e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IUSS0551E Failed to close string-to-int hashtable: "+file.getAbsolutePath());
					throw new InternalMilneException("Failed to close string-to-int hashtable: "+file.getAbsolutePath(),e);
				}
			}
		}
	}

	public int size() {
		return count;
	}

	private void rehash() {
		// The head array is replaced first so the index below uses the new length; old chains are
		// not followed, only rebuilt.
		int newTableSize = (int)(pointers.length * REHASH_RATE + 1);
		int[] newPointers = new int[newTableSize];
		for (int i=0; i < newPointers.length; i++) {
			newPointers[i] = UNAVAILABLE_VALUE;
		}
		
		this.pointers = newPointers;
		this.capacity = (int) (pointers.length * LOAD_FACTOR);
		
		String string;
		int nextPointer;
		int bytesSize;
		int offset = 0;
		// At each step offset sits at a record start. The loop reads the key to rehash it,
		// overwrites the record's next-pointer field with the current head of the new bucket, and
		// makes the record the head; the value field is left untouched.
		for (int i=0; i < count; i++) {
			int pointerOffset = offset;
			bytesSize = valuesBlock.getInt(offset);
			offset += 4;
			try {
				string = new String(valuesBlock.getBytes(offset,bytesSize),ENCODING);
			} catch (UnsupportedEncodingException e) {
				logger.log(Level.SEVERE, "IUSS0552E UnsupportedEncodingException: "+ENCODING);
				throw new RuntimeException("UnsupportedEncodingException: "+ENCODING,e);
			}
			offset += bytesSize;
			// skip the int value
			offset += 4;
			// Clearing the sign bit keeps the index non-negative: a hashCode of -5 becomes
			// 2147483643, and 2147483643 % 11 = 8.
			int index = (string.hashCode() & 0x7FFFFFFF) % pointers.length;
			nextPointer = this.pointers[index];
			valuesBlock.putInt(nextPointer,offset);
			this.pointers[index] = pointerOffset;
			offset += 4;
		}
	}

	/**
	 * Returns the value now mapped to the key: intValue for a new key, or the stored value for an
	 * existing one, which is never overwritten. Null keys and UNAVAILABLE_VALUE values throw.
	 */
	public int put(String string, int intValue) {
		if (string == null || intValue == UNAVAILABLE_VALUE) {
			throw new IllegalArgumentException("Wrong parameters: key="+string+" value="+intValue);
		}
		
		int index = (string.hashCode() & 0x7FFFFFFF) % pointers.length;
		int collisionOffset = this.pointers[index];
		int bytesSize;
		String collisionString;
		int collisionIntValue;
		
		// Each record is length (4 bytes) + key bytes + value (4 bytes) + next offset (4 bytes).
		while (collisionOffset != UNAVAILABLE_VALUE) {
			bytesSize = valuesBlock.getInt(collisionOffset);
			collisionOffset += 4;
			try {
				collisionString = new String(valuesBlock.getBytes(collisionOffset,bytesSize),ENCODING);
			} catch (UnsupportedEncodingException e) {
				logger.log(Level.SEVERE, "IUSS0553E UnsupportedEncodingException: "+ENCODING);
				throw new RuntimeException("UnsupportedEncodingException: "+ENCODING,e);
			}
			collisionOffset += bytesSize;
			collisionIntValue = valuesBlock.getInt(collisionOffset);
			if (string.equals(collisionString)) {
				// already existed
				isLastStringNew = false;
				return collisionIntValue;
			} else {
				// collision
				collisionOffset += 4;
				// Steps past the value to the next-pointer field and follows it.
				collisionOffset = valuesBlock.getInt(collisionOffset);
			}
		}

		// new string
		isLastStringNew = true;
		// count is raised before the record is written, so the rehash check below sees the new
		// total.
		this.count++;
		byte[] bytes;
		try {
			bytes = string.getBytes(ENCODING);
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "IUSS0554E UnsupportedEncodingException: "+ENCODING);
			throw new RuntimeException("UnsupportedEncodingException: "+ENCODING,e);
		}
		// The record starts at the block's current end and stores the old head as its next pointer
		// before becoming the head, so the newest key in a bucket is found first.
		int appendOffset = valuesBlock.size();
		valuesBlock.appendInt(bytes.length);
		valuesBlock.appendBytes(bytes);
		valuesBlock.appendInt(intValue);
		valuesBlock.appendInt(pointers[index]);
		this.pointers[index] = appendOffset;
		
		// rehash
		if (count > capacity) {
			rehash();
		}

		return intValue;
	}
	
	/**
	 * Same chain walk as put but read-only; returns UNAVAILABLE_VALUE when the key is absent and
	 * throws on null.
	 */
	public int get(String string) {
		if (string == null) {
			throw new IllegalArgumentException("Wrong parameters: key="+string);
		}

		int index = (string.hashCode() & 0x7FFFFFFF) % pointers.length;
		int collisionOffset = this.pointers[index];
		int bytesSize;
		String collisionString;
		int collisionIntValue;
		
		while (collisionOffset != UNAVAILABLE_VALUE) {
			bytesSize = valuesBlock.getInt(collisionOffset);
			collisionOffset += 4;
			try {
				collisionString = new String(valuesBlock.getBytes(collisionOffset,bytesSize),ENCODING);
			} catch (UnsupportedEncodingException e) {
				logger.log(Level.SEVERE, "IUSS0555E UnsupportedEncodingException: "+ENCODING);
				throw new RuntimeException("UnsupportedEncodingException: "+ENCODING,e);
			}
			collisionOffset += bytesSize;
			collisionIntValue = valuesBlock.getInt(collisionOffset);
			if (string.equals(collisionString)) {
				return collisionIntValue;
			} else {
				// collision
				collisionOffset += 4;
				collisionOffset = valuesBlock.getInt(collisionOffset);
			}
		}
		return UNAVAILABLE_VALUE;
	}

	public boolean isLastStringNew() {
		return this.isLastStringNew;
	}

	/**
	 * Overwrites the file with the header (length, count), then every head as an int, then the
	 * used bytes of the values block; this is the layout that valuesBlockOffset, the file
	 * constructor and the reader expect.
	 */
	public void serialize(File file) throws InternalMilneException {

		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file,false));
			bos.write(ByteUtil.intToBytes(pointers.length));
			bos.write(ByteUtil.intToBytes(count));
			bos.flush();
			
			for (int i=0; i < pointers.length; i++) {
				bos.write(ByteUtil.intToBytes(pointers[i]));
				// Flushes after every BUFFER_SIZE heads.
				if ((i + 1) % BUFFER_SIZE == 0) {
					bos.flush();
				}
			}

			bos.flush();

			// serialize valuesBlock
			int size = valuesBlock.size();
			byte[][] byteArrays = valuesBlock.getByteArrays();
			for (int i=0; i < byteArrays.length; i++) {
				if (size < byteArrays[i].length) {
					bos.write(byteArrays[i],0,size);
				} else {
					bos.write(byteArrays[i],0,byteArrays[i].length);
				}
				bos.flush();
				size -= byteArrays[i].length;
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0556E Failed to serialize string-to-int hashtable: "+file.getAbsolutePath());
			throw new InternalMilneException("Failed to serialize string-to-int hashtable: "+file.getAbsolutePath(),e);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IUSS0557E Failed to close string-to-int hashtable: "+file.getAbsolutePath());
					throw new InternalMilneException("Failed to close string-to-int hashtable: "+file.getAbsolutePath(),e);
				}
			}
		}
	}

	/**
	 * Byte position in a serialized file where the values block starts: 8 header bytes plus 4 per
	 * head, e.g. 8 + 11 * 4 = 52 for the default table.
	 */
	public int valuesBlockOffset() {
		return 8 + (pointers.length * 4);
	}

	public VirtualByteArray getValuesBlock() {
		return this.valuesBlock;
	}

	/**
	 * Timing run: 20000000 new keys, each followed by a put of a random earlier key (key 0 when i
	 * is 0), then 100000 random gets compared with the number in the key.
	 */
	public static void main(String[] args) throws Exception {
		
		Logger takmiLogger = Logger.getLogger("");
		takmiLogger.setLevel(Level.INFO);
		takmiLogger.getHandlers()[0].setLevel(Level.ALL);

		System.err.println("PERFORMANCE_TEST: START");
		System.err.println("MEMORY="+BatchUtil.memoryUsage());
		long startTime;
		long endTime;

		startTime = System.currentTimeMillis();

		System.err.println("PUT_40000000_VALUES");
		SerializableStringIntHashtable table = new SerializableStringIntHashtable();
		for (int i=0; i < 20000000; i++) {
			table.put("KEY********************" + i,i);
			for (int j=0; j < 1; j++) {
				int num = (int) (Math.random() * i);
				table.put("KEY********************" + num,num);
			}
			if (((i+1) % 1000000) == 0) {
				System.err.println("PUT COUNT="+(i+1)+" MEMORY="+BatchUtil.memoryUsage()); // for test
			}
		}
		endTime = System.currentTimeMillis();
		System.err.println("PUT_TIME="+(endTime-startTime));
		
		startTime = System.currentTimeMillis();
		System.err.println("GET_100000_VALUES");
		for (int i=0; i < 100000; i++) {
			int index = (int)(Math.random() * 20000000);
			int result = table.get("KEY********************" + index);
			if (index != result) {
				System.err.println("ERROR: KEYWORD_NUM="+index);
			}
		}
		endTime = System.currentTimeMillis();
		System.err.println("GET_TIME="+(endTime-startTime));

		System.err.println("PERFORMANCE_TEST: FINISHED");

	}

}
