/*
 * Writes the int_to_str file of one group. For each appended string it stores the offset its
 * record will have in the companion string file. The writer keeps a running pointer: each put
 * stores the current value and then advances it by 4+4+byteLength+4. This class writes only the
 * offsets, never the string bytes. Offsets collect in an IOByteBuffer that is flushed to the file
 * when fewer than 4 bytes remain and again at close. The expected order is the constructor, any
 * number of put calls, then a single close.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.impl.std.idx.IOByteBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntStringMapWriter {

	public static final String EXT = ".int_to_str";
	public static final String ENCODING = "UTF-8";
	
	private static final Logger logger = Logger.getLogger(IntStringMapWriter.class.getName());

	/**
	 * At 4 bytes per offset, this buffer holds 500,000 offsets between flushes.
	 */
	private static final int BUFFER_SIZE = 2000000;

	private String fileName;
	private int groupId;
	private File file;
	private RandomAccessFile rFile;

	private IOByteBuffer buffer;
	/**
	 * The string-file offset that the next put records.
	 */
	private int currentPointer;

	public IntStringMapWriter(File directory, String fileName, int groupId, int initialPointer) throws InternalMilneException {
		this.fileName = fileName;
		this.groupId = groupId;
		if(this.fileName != null && this.fileName.length() > 0) {
			// fileName "kw" and groupId 3 give kw.grp_3.int_to_str, while a null or empty fileName
			// gives grp_3.int_to_str.
			this.file = new File(directory, fileName + ".grp_" + this.groupId + EXT);
		} else {
			this.file = new File(directory, "grp_"+this.groupId + EXT);
		}
		try {
			rFile = new RandomAccessFile(this.file, "rw");
			buffer = new IOByteBuffer(BUFFER_SIZE);
			// A positive initialPointer is the offset of the first record; the file is written
			// from its start without being truncated. Zero or negative truncates it.
			if(initialPointer > 0) {
				this.currentPointer = initialPointer;
			} else {
				rFile.setLength(0);
				this.currentPointer = 0;
			}
			buffer.clear();
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IUSS0398E IO error: failed to open the int-to-string file: " + this.file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to open the int-to-string file: " + this.file.getAbsolutePath(), e);
		}
		logger.log(Level.INFO, "IUSS0399I The int_to_str files were loaded: group_id=" + groupId);
	}

	public void put(String value) throws InternalMilneException {
		try {
			//次のint(4byte)分のデータをputするとバッファがあふれる場合、
			//現在のバッファをすべてファイルに書き込む
			if(buffer.remaining() < 4) {
				buffer.flip();
				buffer.writeToFile(rFile);
				buffer.clear();
			}
			// The pointer is stored before it advances, so the first put records initialPointer,
			// or 0 after truncation.
			buffer.putInt(currentPointer);
			// Lengths count UTF-8 bytes, not chars. For example, with the pointer at 0, put("abc")
			// records 0 and moves the pointer to 4+4+3+4=15.
			byte[] valueBa = value.getBytes(ENCODING);
			//次のファイル位置を指す
			this.currentPointer += 4 + 4 + valueBa.length + 4;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IUSS0400E IO error: failed to add string to int-to-string index. pointer_file=" + file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to add string to int-to-string index. pointer_file=" + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Same as put(String) for a caller that already knows the encoded size. length must be the
	 * UTF-8 byte count, or every later offset shifts.
	 */
	public void put(int length) throws InternalMilneException {
		try {
			//次のint(4byte)分のデータをputするとバッファがあふれる場合、
			//現在のバッファをすべてファイルに書き込む
			if(buffer.remaining() < 4) {
				buffer.flip();
				buffer.writeToFile(rFile);
				buffer.clear();
			}
			buffer.putInt(currentPointer);
			//次のファイル位置を指す
			this.currentPointer += 4 + 4 + length + 4;
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IUSS0401E IO error: failed to add string to int-to-string index. pointer_file=" + file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to add string to int-to-string index. pointer_file=" + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Writes any offsets still buffered. The finally block closes the file even when that write
	 * fails.
	 */
	public void close() throws InternalMilneException {
		try {
			buffer.flip();
			buffer.writeToFile(rFile);
		} catch(IOException e) {
			logger.log(Level.SEVERE, "IUSS0402E IO error: failed to generate int-to-string index. file=" + file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to generate int-to-string index. file=" + file.getAbsolutePath(), e);
		} finally {
			if(rFile != null) {
				try {
					rFile.close();
				} catch(IOException e) {
					logger.log(Level.SEVERE, "IUSS0403E IO error: failed to close file=" + file.getAbsolutePath());
					throw new InternalMilneException("IO error: failed to close file=" + file.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * Timing run that writes 10,000,000 offsets into test.grp_3.int_to_str under args[0], then
	 * reopens the file with the accumulated pointer and writes 10,000,000 more.
	 */
	public static void main(String[] args) throws Exception {
		System.err.println("PUT_10000000_VALUES");
		IntStringMapWriter writer = new IntStringMapWriter(new File(args[0]), "test", 3, 0);
		int pointer = 0;
		long start = System.currentTimeMillis();
		for(int i=0; i<10000000; i++) {
			writer.put("キーワード" + i);
			// Adds the same per-record size that put adds (12 plus the byte length), so the second
			// writer continues the offset sequence.
			pointer += 12 + ("キーワード" + i).getBytes().length;
		}
		long end = System.currentTimeMillis();
		writer.close();
		System.err.println("FINISHED PUT_TIME=" + (end-start));
		System.err.println();

		System.err.println("PUT_10000000_VALUES");
		writer = new IntStringMapWriter(new File(args[0]), "test", 3, pointer);
		start = System.currentTimeMillis();
		for(int i=0; i<10000000; i++) {
			writer.put("キーワード" + (i+10000000));
		}
		end = System.currentTimeMillis();
		writer.close();
		System.err.println("FINISHED PUT_TIME=" + (end-start));
		System.err.println();
	}
}
