/*
 * Looks up keys directly in a file written by SerializableStringIntHashtable.serialize without
 * loading it into memory. The constructor reads the header and keeps the file open. Each get seeks
 * to the bucket's head slot and then follows the chain of records through the values block, whose
 * offsets are relative to the block's start. close releases the file handle.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.ByteUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializableStringIntHashtableReader {

	private static final Logger logger = Logger.getLogger(SerializableStringIntHashtableReader.class.getName());

	private File file = null;
	private RandomAccessFile rFile = null;
	/**
	 * File position of values block offset 0; chain offsets are added to it.
	 */
	private int valuesBlockPosition;
	/**
	 * Bytes fetched in one read per record; a record needs key length + 12 bytes, so keys up to
	 * 188 bytes are decoded from this buffer alone.
	 */
	private final int READ_SIZE = 200;
	private int tableSize;
	private int count;

	public SerializableStringIntHashtableReader(File file) throws InternalMilneException {
		this.file = file;
		try {
			rFile = new RandomAccessFile(file,"r");
			byte[] bytes = new byte[8];
			rFile.readFully(bytes);
			tableSize = ByteUtil.bytesToInt(bytes,0);
			count = ByteUtil.bytesToInt(bytes,4);
			// Same value as valuesBlockOffset on the table that wrote the file.
			valuesBlockPosition = 8 + (tableSize * 4);
			logger.log(Level.INFO, "IUSS0558I The string-to-int hashtable loaded: table_size="+tableSize+" count="+count);
		} catch (IOException e) {
			String message = "Failed to load the string-to-int hashtable: "+file.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0559E "+message,e);
			throw new InternalMilneException(message,e);
		}
	}
	
	/**
	 * Returns the stored value, or Integer.MIN_VALUE when the key is missing or null; every call
	 * moves the single file pointer held by this reader.
	 */
	public int get(String key) throws InternalMilneException {
		try {
			if (key == null) {
				return Integer.MIN_VALUE;
			}
	
			int index = (key.hashCode() & 0x7FFFFFFF) % tableSize;
			// Head slot i sits after the 8-byte header, at 8 + 4 * i.
			rFile.seek((index * 4) + 8);
			int collisionPointer = rFile.readInt();
			int bytesSize;
			String bytesToString;
			while(collisionPointer != Integer.MIN_VALUE) {
				rFile.seek(collisionPointer + this.valuesBlockPosition);
				byte[] bytes;
				// Near the end of the file the buffer shrinks to the bytes left, which sends
				// records that no longer fit down the re-read path.
				if ((rFile.length() - rFile.getFilePointer()) < READ_SIZE) {
					bytes = new byte[(int)(rFile.length() - rFile.getFilePointer())];
				} else {
					bytes = new byte[READ_SIZE];
				}
				rFile.readFully(bytes);
				bytesSize = ByteUtil.bytesToInt(bytes,0);
				// A 10-byte key needs 22 bytes and fits, but a 190-byte key needs 202, so its key
				// is re-read from just after the length field, with the value and next pointer
				// read straight after it.
				if (bytes.length < (bytesSize + 12)) {
					// long length key
					rFile.seek(collisionPointer + this.valuesBlockPosition + 4);
					byte[] keywordBytes = new byte[bytesSize];
					rFile.readFully(keywordBytes);
					bytesToString = new String(keywordBytes,SerializableStringIntHashtable.ENCODING);
					int value = rFile.readInt();
					if (key.equals(bytesToString)) {
						return value;
					}
					collisionPointer = rFile.readInt();
					logger.log(Level.FINEST, "IUSS0560I Collision occured: string_type=long");
				} else {
					bytesToString = new String(bytes,4,bytesSize,SerializableStringIntHashtable.ENCODING);
					int value = ByteUtil.bytesToInt(bytes,4 + bytesSize);
					if (key.equals(bytesToString)) {
						return value;
					}
					// The next pointer follows the 4-byte length, the key bytes and the 4-byte
					// value.
					collisionPointer = ByteUtil.bytesToInt(bytes,4 + bytesSize + 4);
					logger.log(Level.FINEST, "IUSS0561I Collision occured: string_type=normal");
				}
			}
			return Integer.MIN_VALUE;
		} catch (IOException e) {
			String message = "Failed to read the string-to-int hashtable: "+file.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0562E "+message,e);
			throw new InternalMilneException(message,e);
		}
	}

	public void close() throws InternalMilneException {
		if (rFile != null) {
			try {
				rFile.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0563E Failed to close the string-to-int hashtable: "+file.getAbsolutePath());
				throw new InternalMilneException("Failed to close the string-to-int hashtable: "+file.getAbsolutePath(),e);
			}
		}
	}
	
	public int size() {
		return this.count;
	}

	/**
	 * Validation builds 10000 keys in a table started at 10 heads with the smallest scale, so it
	 * rehashes many times. It checks size and put's return values, serializes to a file in the
	 * directory args[0], and reads random keys back through a reader. A timed run with 5000000 new
	 * keys follows.
	 */
	public static void main(String[] args) throws Exception {
		
		Logger takmiLogger = Logger.getLogger("");
		takmiLogger.setLevel(Level.INFO);
		takmiLogger.getHandlers()[0].setLevel(Level.ALL);

		System.err.println("VALIDATION_TEST: START");

		System.err.println("PUT_30000_VALUES");
		SerializableStringIntHashtable table = new SerializableStringIntHashtable(10,256);
		for (int i=0; i < 10000; i++) {
			if (table.size() != i) {
				System.err.println("WRONG_SIZE RETURN_SIZE="+table.size()+" PUT_VALUE_COUNT="+i);
				System.exit(1);
			}
			int result = table.put("キーワード" + i,i);
			if (result != i) {
				System.err.println("ERROR: RETURN_VALUE="+result+" PUT_VALUE="+i);
				System.exit(1);
			}
			for (int j=0; j < 2; j++) {
				int num = (int)(Math.random() * i);
				result = table.put("キーワード" + num,num);
				if (result != num) {
					System.err.println("ERROR: RETURN_VALUE="+result+" PUT_VALUE="+num);
					System.exit(1);
				}
			}
		}
		File workFile = new File(new File(args[0]),"test3.test");
		table.serialize(workFile);
		table = null;

		SerializableStringIntHashtableReader reader = new SerializableStringIntHashtableReader(workFile);
		System.err.println("GET_50000_VALUES");
		for (int i=0; i < 50000; i++) {
			int index = (int)(Math.random() * 10000);
			int result = reader.get("キーワード" + index);
			if (index != result) {
				System.err.println("ERROR: KEYWORD_NUM="+index);
				System.exit(1);
			}
		}
		System.err.println("VALIDATION_TEST: FINISHED");
		

		System.err.println("PERFORMANCE_TEST: START");
		System.err.println("MEMORY="+BatchUtil.memoryUsage());
		long startTime;
		long endTime;

		startTime = System.currentTimeMillis();

		System.err.println("PUT_15000000_VALUES");
		table = new SerializableStringIntHashtable();
		for (int i=0; i < 5000000; i++) {
			table.put("キーワード" + i,i);
			for (int j=0; j < 2; j++) {
				int num = (int) (Math.random() * i);
				table.put("キーワード" + num,num);
			}
			if (((i+1) % 1000000) == 0) {
				System.err.println("PUT COUNT="+(i+1)+" MEMORY="+BatchUtil.memoryUsage()); // for test
			}
		}
		endTime = System.currentTimeMillis();
		System.err.println("PUT_TIME="+(endTime-startTime));
		File workFile2 = new File(new File(args[0]),"test4.test");
		table.serialize(workFile2);
		table = null;
		
		startTime = System.currentTimeMillis();
		reader = new SerializableStringIntHashtableReader(workFile2);
		System.err.println("GET_10000_VALUES");
		for (int i=0; i < 10000; i++) {
			int index = (int)(Math.random() * 5000000);
			int result = reader.get("キーワード" + index);
			if (index != result) {
				System.err.println("ERROR: KEYWORD_NUM="+index);
			}
		}
		endTime = System.currentTimeMillis();
		System.err.println("GET_TIME="+(endTime-startTime));

		System.err.println("PERFORMANCE_TEST: FINISHED");

	}


}
