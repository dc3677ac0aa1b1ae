package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.ByteUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the whole category pointer file into memory as one long per category ID.
 */
public class CatPointerIndexReader {

  private static final Logger logger = Logger.getLogger(CatPointerIndexReader.class.getName());

  private int categoryIdUpperBound;
  private File file;


  /**
   * @param categoryIdUpperBound MUST be one more than the category ID of the last category; must be >= 0.
   * @param directory MUST be a directory; must be not null.
   * @param name must be not null; may be empty
   */
  public CatPointerIndexReader(int categoryIdUpperBound, File directory, String name) {
    this.categoryIdUpperBound = categoryIdUpperBound;
    // A null or empty name falls back to the file default.cat_ptr.
    if (name == null || name.length() <= 0) {
      this.file = new File(directory, "default.cat_ptr");
    } else {
      this.file = new File(directory, name + ".cat_ptr");
    }
  }

  /**
   * @return long[] array whose "array index" is "catID"; never null.
   * @throws InternalMilneException if IO error occurs.
   */
  public long[] read() throws InternalMilneException {
    RandomAccessFile rafile = null;
    byte[] bytes;
    long[] result;

    try {
      rafile = new RandomAccessFile(file, "r");
      // Eight bytes per category, for example an upper bound of 1000 reads 8000 bytes; a shorter
      // file throws EOFException, reported as an IO error. The int product overflows when the
      // bound exceeds Integer.MAX_VALUE / 8.
      bytes = new byte[this.categoryIdUpperBound * 8];
      rafile.readFully(bytes);
      result = new long[this.categoryIdUpperBound];
      for (int i = 0; i < result.length; i++) {
        result[i] = ByteUtil.bytesToLong(bytes, i * 8);
      }
    } catch (IOException e) {
      CatPointerIndexReader.logger.log(
          Level.SEVERE, "IUSS0264E IO error: failed to read the category pointer index file: "
                            + file.getAbsolutePath());
      throw new InternalMilneException("IO error: failed to read the category pointer index file: "
          + file.getAbsolutePath(), e);
    } finally {
      if (rafile != null) {
        try {
          rafile.close();
        } catch (IOException e) {
          CatPointerIndexReader.logger.log(
              Level.SEVERE, "IUSS0265E IO error: failed to close the category pointer index file: "
                                + file.getAbsolutePath());
          // An exception thrown from finally replaces any exception already being thrown from the
          // try block.
          throw new InternalMilneException("IO error: failed to close the category pointer index file: "
              + file.getAbsolutePath(), e);
        }
      }
    }
    return result;
  }
}
