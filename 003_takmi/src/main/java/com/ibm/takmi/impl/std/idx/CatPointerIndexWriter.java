/*
 * Writes a category pointer index: a file holding one encoded long per category id, in id order
 * from 0 up to an upper bound, so the entry for an id has a place fixed by the id alone. Callers
 * construct the writer, call putCategoryPointer with increasing ids and then call close. Ids that
 * are never put are filled with NO_CATEGORY_POINTER, either when a later id is put or when close
 * pads the tail.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.ByteUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CatPointerIndexWriter {
	private static final Logger logger = Logger
			.getLogger(CatPointerIndexWriter.class.getName());

	/**
	 * Number of entries close pads the file up to. An id at or above it is still written if put,
	 * and close then adds no padding.
	 */
	private int categoryIdUpperBound;

	public static final String EXT = ".cat_ptr";

	public static final String DEFAULT_FILE_NAME = "default";

	/**
	 * Written for every id that has no pointer, so each later entry keeps its place in the file.
	 */
	public static final long NO_CATEGORY_POINTER = Long.MIN_VALUE;

	private File file;

	private BufferedOutputStream strm;

	/**
	 * Id the next written entry stands for, which equals the number of entries written so far; put
	 * and close both fill from here.
	 */
	private int nextCategoryId;

	/**
	 * The stream is flushed after every BUFFER_SIZE-th entry, for example after ids 9999 and
	 * 19999.
	 */
	private final static int BUFFER_SIZE = 10000;

	public CatPointerIndexWriter(int categoryIdUpperBound, File indexRoot,
			String groupName) throws InternalMilneException {
		this.categoryIdUpperBound = categoryIdUpperBound;
		// A null or empty group name gives default.cat_ptr; otherwise the file is the group name
		// plus .cat_ptr inside indexRoot.
		if (groupName == null || groupName.length() <= 0) {
			this.file = new File(indexRoot, DEFAULT_FILE_NAME + EXT);
		} else {
			this.file = new File(indexRoot, groupName + EXT);
		}
		try {
			// Append is false, so an existing file of the same name is truncated and rewritten
			// from id 0.
			this.strm = new BufferedOutputStream(new FileOutputStream(this.file, false));
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0269E IO error: failed to open the category index file: " + this.file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to open the category index file: " + this.file.getAbsolutePath(), e);
		}
		this.nextCategoryId = 0;
	}

	public void putCategoryPointer(int categoryId, long categoryPointer)
			throws InternalMilneException {
		// Ids may not go back or repeat: putting 5 twice fails, because after the first put
		// nextCategoryId is already 6.
		if (categoryId < nextCategoryId) {
			logger
					.log(Level.SEVERE,
					"IUSS0270E Error: category ids put in this category pointer index writer must be monotonically increasing."
					);
			throw new RuntimeException(
					"Error: category ids put in this category pointer index writer must be monotonically increasing."
					);
		}
		try {
			// Fills skipped ids with the sentinel. With nextCategoryId 3, putting id 6 writes
			// sentinels for 3, 4 and 5, then the pointer for 6, and leaves nextCategoryId at 7.
			for (int i = nextCategoryId; i < categoryId; i++) {
				strm.write(ByteUtil.longToBytes(NO_CATEGORY_POINTER));
				if ((i + 1) % BUFFER_SIZE == 0) {
					strm.flush();
				}
			}
			strm.write(ByteUtil.longToBytes(categoryPointer));
			if ((categoryId + 1) % BUFFER_SIZE == 0) {
				strm.flush();
			}
			nextCategoryId = categoryId + 1;
		} catch (IOException e) {
			logger
					.log(Level.SEVERE,
							"IUSS0271E IO error: failed to write to the cateogry index file: "
									+ file.getAbsolutePath());
			throw new InternalMilneException(
					"IO error: failed to write to the category index file: "
							+ file.getAbsolutePath());
		}
	}

	/**
	 * Pads with sentinels up to categoryIdUpperBound, then flushes. The close in finally runs even
	 * when the flush fails.
	 */
	public void close() throws InternalMilneException {
		try {
			for (int i = nextCategoryId; i < categoryIdUpperBound; i++) {
				strm.write(ByteUtil.longToBytes(NO_CATEGORY_POINTER));
				if ((i + 1) % BUFFER_SIZE == 0) {
					strm.flush();
				}
			}
		} catch (IOException e) {
			logger
					.log(Level.SEVERE,
							"IUSS0272E IO error: failed to write to the cateogry index file: "
									+ file.getAbsolutePath());
			throw new InternalMilneException(
					"IO error: failed to write to the category index file: "
							+ file.getAbsolutePath());
		}
		try {
			this.strm.flush();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0273E IO error: failed to write to the cateogry index file: " + this.file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to write to the category index file: " + this.file.getAbsolutePath());
		} finally {
			try {
				this.strm.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0274E IO error: failed to close the cateogry index file: " + this.file.getAbsolutePath());
				throw new InternalMilneException("IO error: failed to close the category index file: " + this.file.getAbsolutePath());
			}
		}
	}

	/**
	 * Test driver that writes 350000 entries to test.cat_ptr in the directory named by args[0] and
	 * prints the elapsed time. The loop skips ids: after putting 6 the next id is 8, and after 8
	 * it is 12, so the writer fills those gaps with sentinels.
	 */
	public static void main(String[] args) throws Exception {
		System.err.println("TEST_INDEX_GENERATION: START");

		long start = System.currentTimeMillis();

		int categoryIdUpperBound = 350000;
		CatPointerIndexWriter writer = new CatPointerIndexWriter(
				categoryIdUpperBound, new File(args[0]), "test");

		int i = 0;
		while (i < categoryIdUpperBound) {
			writer.putCategoryPointer(i, i);
			if (i%10 > 5) {
				i += (i%10-5);
			}
			i++;
		}

		writer.close();

		long finish = System.currentTimeMillis();
		System.err.println("TIME_FOR_350000_CATEGORIES=" + (finish - start));

		System.err.println("FINISHED");
	}
}
