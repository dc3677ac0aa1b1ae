/*
 * Reads a category pointer file one 8-byte long at a time, in category ID order, from a buffered
 * stream opened in the constructor. Each nextCategoryPointer call returns the next stored pointer,
 * or Long.MIN_VALUE once fewer than 8 bytes remain, and counts the call. Callers must call close
 * when done. main writes a test file with CatPointerIndexWriter into the directory named by its
 * first argument, then reads it back and prints sampled pointers.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CatPointerIndexSequentialReader {

  private File file;

  private BufferedInputStream stream;

  private byte[] bytes;

  /**
   * Counts nextCategoryPointer calls, including the one that hits the end of the file.
   */
  private int nextCategoryId;

  private static final Logger logger = Logger.getLogger(CatPointerIndexSequentialReader.class.getName());

  /**
   * 40000 bytes buffer 5000 pointers of 8 bytes each per refill.
   */
  private static final int BUFFER_SIZE = 40000;


  /*
   * @param directory MUST be a directory; must be not null.
   * @param name must be not null; may be empty
   */
  public CatPointerIndexSequentialReader(File directory, String name) throws InternalMilneException {
    if (name == null || name.length() <= 0) {
      this.file = new File(directory, "default.cat_ptr");
    } else {
      this.file = new File(directory, name + ".cat_ptr");
    }
    try {
      this.stream = new BufferedInputStream(new FileInputStream(this.file),
                                            CatPointerIndexSequentialReader.BUFFER_SIZE);
    } catch (IOException e) {
      CatPointerIndexSequentialReader.logger.log(
          Level.SEVERE, "IUSS0266E IO error: failed to open the category pointer file: "
                            + this.file.getAbsolutePath());
      throw new InternalMilneException("IO error: failed to open the category pointer file: "
          + this.file.getAbsolutePath(), e);
    }
    // One reusable 8-byte buffer, the width of a long, overwritten on each read.
    this.bytes = new byte[8];
    this.nextCategoryId = 0;
  }

  /**
   * @return long of Long.MIN_VALUE if EOF, otherwise file position for the category of the ID.
   * @throws InternalMilneException if IO error occurs.
   */
  public long nextCategoryPointer() throws InternalMilneException {
    // Incremented before reading, so after the first call getNextCategoryId returns 1 whether or
    // not a pointer was found.
    this.nextCategoryId++;
    try {
      // Only a full 8-byte read counts as a pointer; any shorter read, end of file included, gives
      // the Long.MIN_VALUE marker.
      if (8 == this.stream.read(this.bytes)) {
        return ByteUtil.bytesToLong(this.bytes, 0);
      } else {
        return Long.MIN_VALUE;
      }
    } catch (IOException e) {
      CatPointerIndexSequentialReader.logger.log(
          Level.SEVERE, "IUSS0267E IO error: failed to read the category pointer file: "
                            + this.file.getAbsolutePath());
      throw new InternalMilneException("IO error: failed to read the category pointer file: "
          + this.file.getAbsolutePath(), e);
    }
  }

  /**
   * @return the number of pointers requested so far.
   */
  public int getNextCategoryId() {
    return this.nextCategoryId;
  }

  /**
   * @throws InternalMilneException if IO error occurs.
   */
  public void close() throws InternalMilneException {
    try {
      this.stream.close();
    } catch (IOException e) {
      CatPointerIndexSequentialReader.logger.log(
          Level.SEVERE, "IUSS0268E IO error: failed to close the category pointer file: "
                            + this.file.getAbsolutePath());
      throw new InternalMilneException("IO error: failed to close the category pointer file: "
          + this.file.getAbsolutePath(), e);
    }
  }

  /**
   * Writes a test index into the directory given as first argument and reads it back.
   */
  public static void main(String[] args) throws Exception {
    File dirTemp;
    System.err.println("TEST_INDEX_GENERATION: START");
    long startTime = System.currentTimeMillis();
    // 7 * 50000 gives an upper bound of 350000 category IDs.
    final int categoryIdUpperBound = 7 * 50000;
    dirTemp = new File(args[0]);
    CatPointerIndexWriter indexWriter = new CatPointerIndexWriter(categoryIdUpperBound, dirTemp, "test");
    // The loop skips some IDs: at i=6 it puts (6,6), i becomes 7 and then 8; at i=8 it puts (8,8)
    // and jumps to 12, so IDs 7 and 9 to 11 are never passed to the writer.
    for (int i = 0; i < categoryIdUpperBound; i++) {
      indexWriter.putCategoryPointer(i, i);
      if (i % 10 > 5) {
        i += (i % 10 - 5);
      }
    }
    indexWriter.close();
    long endTime = System.currentTimeMillis();
    System.err.println("TIME_FOR_" + categoryIdUpperBound + "_CATEGORIES=" + (endTime - startTime));
    CatPointerIndexSequentialReader reader = new CatPointerIndexSequentialReader(dirTemp, "test");
    for (int i = 0; i < categoryIdUpperBound; i++) {
      long p = reader.nextCategoryPointer();
      // Prints the first 100 pointers and every 4649th after that (IDs 4648, 9297, ...), then
      // reads once more past the last ID.
      if ((i + 1) % 4649 == 0 || i < 100) {
        System.err.println("POINTER_FOR_CAT_ID_" + i + ": " + p);
      }
    }
    System.err.println("POINTER_FOR_CAT_ID_OVER_EOF: " + reader.nextCategoryPointer());
    reader.close();
    System.err.println("FINISHED");
  }
}
