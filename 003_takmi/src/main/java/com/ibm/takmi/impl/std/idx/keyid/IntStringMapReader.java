/*
 * Maps a local string id within one group back to its string using two read-only files. The
 * int_to_str file holds one 4-byte offset per id. The str_to_int file holds, at each such offset,
 * a 4-byte length followed by that many UTF-8 bytes. The constructor opens both files and derives
 * the id count, get resolves an id with two seeks, and close must be called to release both
 * handles.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntStringMapReader {

	private static final Logger logger = Logger.getLogger(IntStringMapReader.class.getName());

	private String fileName;
	private int groupId;
	private File strToIntFile;
	private File intToStrFile;
	private RandomAccessFile strToIntRFile;
	private RandomAccessFile intToStrRFile;
	private int size;

	/**
	 * The file names come from the group id: fileName "kw" with groupId 3 gives
	 * kw.grp_3.int_to_str, while a null or empty fileName gives grp_3.int_to_str.
	 */
	public IntStringMapReader(File directory, String fileName, int groupId) throws InternalMilneException {
		this.fileName = fileName;
		this.groupId = groupId;
		if(this.fileName != null && this.fileName.length() > 0) {
			this.intToStrFile = new File(directory, fileName + ".grp_" + this.groupId + ".int_to_str");
			this.strToIntFile = new File(directory, fileName + ".grp_" + this.groupId + ".str_to_int");
		} else {
			this.intToStrFile = new File(directory, "grp_"+this.groupId + ".int_to_str");
			this.strToIntFile = new File(directory, "grp_"+this.groupId + ".str_to_int");
		}
		try {
			intToStrRFile = new RandomAccessFile(this.intToStrFile, "r");
			strToIntRFile = new RandomAccessFile(this.strToIntFile, "r");
			int len = (int)intToStrRFile.length();
			// Each entry is a 4-byte int, so a valid length is a multiple of 4: a 40-byte file
			// gives size 10, and a 41-byte file is rejected.
			if (len % 4 != 0) {
				String msg = "Index validation error: wrong size of int_to_str file. size=" + len;
				logger.log(Level.SEVERE, "IUSS0392E " + msg);
				throw new InternalMilneException(msg);
			}
			this.size = len / 4;//intのバイトサイズ
		} catch (IOException e) {
			String sb = "IO error: failed to open the int_to_str and str_to_int files: " 
				+ intToStrFile.getAbsolutePath() + ", " + strToIntFile.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0393E " + sb);
			throw new InternalMilneException(sb, e);
		}
	}

	public String get(int id) throws InternalMilneException {
		// Valid local ids run from 0 to size-1. The message restates the id in global form, as the
		// per-group count times the group id plus the local id.
		if( id < 0 || id >= size) {
			String msg = "Invalid parameter: String id in the group is not in the valid range of "
				+ "[number_of_strings_per_group*" + this.groupId + ", "
				+ "number_of_strings_per_group*" + this.groupId + "+" + (size-1) + "]. "
				+ "group_id=" + this.groupId + " "
				+ "local_string_id(in_group)=" + id + " "
				+ "string_id=number_of_strings_per_group*" + this.groupId + "+" + id;
			logger.log(Level.SEVERE, "IUSS0394E " + msg);
			throw new InternalMilneException(msg);
		} else {
			try {
				// Entry n starts at byte n*4, so id 5 is read from byte 20.
				// RandomAccessFile.readInt reads it big-endian.
				intToStrRFile.seek(id*4);
				int location = intToStrRFile.readInt();
				// The offset points at a length prefix, not at the text, so the length is read
				// first and then exactly that many bytes.
				strToIntRFile.seek(location);
				int len = strToIntRFile.readInt();
				byte[] result = new byte[len];
				strToIntRFile.readFully(result);
				return new String(result, "UTF-8");
			} catch (IOException e) {
				String sb = "IO error: Failed to convert string id to string. group_id=" + this.groupId + " "
					+ "local_string_id(in_group)=" + id + " "
					+ "string_id=number_of_strings_per_group*" + this.groupId + "+" + id;
				logger.log(Level.SEVERE, "IUSS0395E " + sb, e);
				throw new InternalMilneException(sb, e);		
			}
		}
	}

	public int getSize() {
		return this.size;
	}

	/**
	 * Closes the offset file first, then the string file. Any get call after this fails with an
	 * IOException wrapped as InternalMilneException.
	 */
	public void close() throws InternalMilneException {
		if(this.intToStrRFile != null) {
			try {
				intToStrRFile.close();
			} catch(IOException e) {
				String sb = "Failed to close the int_to_str file: " + intToStrFile.getAbsolutePath();
				logger.log(Level.SEVERE, "IUSS0396E "  + sb);
				throw new InternalMilneException(sb, e);
			}
		}
		if(this.strToIntRFile != null) {
			try {
				strToIntRFile.close();
			} catch(IOException e) {
				String sb = "Failed to close the string file: " + strToIntFile.getAbsolutePath();
				logger.log(Level.SEVERE, "IUSS0397E " + sb);
				throw new InternalMilneException(sb, e);
			}
		}
	}
}
