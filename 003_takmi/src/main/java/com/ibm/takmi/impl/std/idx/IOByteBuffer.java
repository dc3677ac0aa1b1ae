/*
 * Wraps a fixed byte array with a position and a limit, in the manner of java.nio.ByteBuffer. It
 * reads and writes ints, longs and byte runs, and moves whole regions to and from a
 * RandomAccessFile. A typical write is clear, put values, flip, writeToFile; a typical read is
 * clear, readFromFile, flip, then get values.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.util.ByteUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

public class IOByteBuffer {
	private byte[] buffer;

	private int position;

	private int limit;

	public IOByteBuffer(int size) {
		this.buffer = new byte[size];
		this.position = 0;
		this.limit = this.buffer.length;
	}

	public int getInt() {
		// Fails when fewer than 4 bytes lie between position and limit. Position advances before
		// decoding, so the value is read from the old position.
		if (this.limit - this.position < 4) {
			throw new ArrayIndexOutOfBoundsException(
					"Illegal access of pointer: position=" + this.position
							+ " limit=" + this.limit);
		}
		this.position += 4;
		return ByteUtil.bytesToInt(this.buffer, this.position - 4);
	}

	public void putInt(int value) {
		if (this.limit - this.position < 4) {
			throw new ArrayIndexOutOfBoundsException(
					"Illegal access of pointer: position=" + this.position
							+ " limit=" + this.limit);
		}
		ByteUtil.intToBytes(value, this.buffer, this.position);
		this.position += 4;
	}

	public long getLong() {
		if (this.limit - this.position < 8) {
			throw new ArrayIndexOutOfBoundsException(
					"Illegal access of pointer: position=" + this.position
							+ " limit=" + this.limit);
		}
		this.position += 8;
		return ByteUtil.bytesToLong(this.buffer, this.position - 8);
	}

	public void putLong(long value) {
		if (this.limit - this.position < 8) {
			throw new ArrayIndexOutOfBoundsException(
					"Illegal access of pointer: position=" + this.position
							+ " limit=" + this.limit);
		}
		ByteUtil.longToBytes(value, this.buffer, this.position);
		this.position += 8;
	}

	public void get(byte[] dest, int destBegin, int length) {
		if (length > this.limit - this.position) {
			throw new ArrayIndexOutOfBoundsException(
					"Illegal access of pointer: position=" + this.position
							+ " limit=" + this.limit + " length=" + length);
		}
		System.arraycopy(this.buffer, this.position, dest, destBegin, length);
		this.position += length;
	}

	public void readFromFile(RandomAccessFile raFile) throws IOException {
		// Fills from position toward limit. With position 20, limit 100 and 50 bytes left in the
		// file, it reads those 50 and leaves position at 70; with 200 left it reads 80 and
		// position becomes 100.
		long fileRemaining = raFile.length() - raFile.getFilePointer();
		if (fileRemaining < this.limit - this.position) {
			// reads from the file till the end.
			raFile.readFully(buffer, position, (int) fileRemaining);
			this.position += fileRemaining;
		} else {
			// reads up to the buffer size.
			raFile.readFully(buffer, position, limit - position);
			this.position = this.limit;
		}
	}

	public void readFromFile(RandomAccessFile raFile, int fileKeyPosition)
			throws IOException {
		raFile.seek(fileKeyPosition);
		readFromFile(raFile);
	}

	public void writeToFile(RandomAccessFile channel) throws IOException {
		// Writes the bytes between position and limit at the file's current pointer, then marks
		// them consumed; after puts, call flip first.
		channel.write(this.buffer, this.position, this.limit - this.position);
		this.position = this.limit;
	}

	public void writeToFile(RandomAccessFile channel, int fileKeyPosition)
			throws IOException {
		channel.seek(fileKeyPosition);
		writeToFile(channel);
	}

	public int position() {
		return this.position;
	}

	/**
	 * No range check here; later gets and puts compare against the limit.
	 */
	public void position(int position) {
		this.position = position;
	}

	public int limit() {
		return this.limit;
	}

	public void limit(int limit) {
		this.limit = limit;
	}

	public void clear() {
		this.position = 0;
		this.limit = this.buffer.length;
	}

	/**
	 * After two putInt calls position is 8; flip sets limit to 8 and position to 0, ready to read
	 * or write those 8 bytes.
	 */
	public void flip() {
		this.limit = position;
		this.position = 0;
	}

	public int remaining() {
		return this.limit - this.position;
	}

	/**
	 * Returns the backing array itself, so changes made through it show in the buffer.
	 */
	public byte[] array() {
		return this.buffer;
	}
}
