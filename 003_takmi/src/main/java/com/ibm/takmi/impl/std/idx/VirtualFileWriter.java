/*
 * Presents a numbered series of files in one directory, named prefix + ".vf_" + index + suffix, as
 * a single byte space in which position p lives in file p / maxFileSize at offset p % maxFileSize.
 * Sequential writes collect in an IOByteBuffer that force() writes at the current file and offset,
 * splitting it across a file end when needed. Random writes flush that buffer first and then write
 * straight to the file, also splitting across a file end. Files are created lazily as seeks reach
 * higher indexes, and close() flushes before closing them.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.util.ByteUtil;
import com.ibm.takmi.util.FileNameMultiFilter;
import com.ibm.takmi.util.FileNamePrefixFilter;
import com.ibm.takmi.util.FileNameSuffixFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualFileWriter {
   private static final Logger logger = Logger
         .getLogger(VirtualFileWriter.class.getName());
   public static final String VF = ".vf_";

   /**
    * Byte capacity of each file in the series.
    */
   private int maxFileSize;
   private int bufferSize;

   private File directory;
   private String prefix;
   private String suffix;

   private RandomAccessFile[] rFiles;
   /**
    * fileIndex and offset mark where the first buffered byte goes; sequential writes leave them
    * unchanged until force() writes the buffer and advances them.
    */
   private int fileIndex;
   private int offset;

   public static final int DEFAULT_MAX_FILE_SIZE = 800000000;
   public static final int DEFAULT_BUFFER_SIZE = 100000;

   private IOByteBuffer buffer;

   public VirtualFileWriter(File directory, String prefix, String suffix, int maxFileSize, int bufferSize, boolean deleteOldFiles) throws IOException {
      if ((!directory.exists()) || (!directory.canWrite())) {
         throw new IOException("directory not found or write protected: " + directory.getAbsolutePath());
      }
      this.directory = directory;
      this.prefix = prefix;
      this.suffix = suffix;
      // A full buffer must fit into the rest of one file plus the start of the next, which force()
      // relies on when it splits a flush over two files.
      if (maxFileSize <= bufferSize) {
         throw new IllegalArgumentException("maxFileSize (" + maxFileSize + ") must be larger than BUFFER_SIZE (=" + bufferSize + ")");
      }
      this.maxFileSize = maxFileSize;
      this.bufferSize = bufferSize;

      rFiles = new RandomAccessFile[0];
      // Deletion runs before seek(0L) creates file 0, so that file cannot be removed; seek also
      // reads rFiles and the buffer, which is why both are set up first.
      if (deleteOldFiles) {
         deleteOldFiles();
      }
      buffer = new IOByteBuffer(this.bufferSize);
      seek(0L);
   }

   public VirtualFileWriter(File directory, String prefix, String suffix, boolean deleteOldFiles) throws IOException {
      this(directory, prefix, suffix, DEFAULT_MAX_FILE_SIZE, DEFAULT_BUFFER_SIZE, deleteOldFiles);
   }

   /**
    * Counts buffered bytes that are not yet flushed; e.g. maxFileSize 75, fileIndex 2, offset 10
    * and 4 buffered bytes give 150 + 10 + 4 = 164.
    */
   public long position() {
      return (long) fileIndex * (long) maxFileSize + (long) offset + buffer.position();
   }

   /**
    * Flushes buffered bytes at the old spot before moving; e.g. 521 with maxFileSize 75 gives file
    * 6 at offset 71, and every missing file up to that index is created in order.
    */
   public void seek(long newPosition) throws IOException {
      if (buffer.position() > 0) {
         force();
      }

      fileIndex = (int) (newPosition / (long) maxFileSize);
      offset = (int) (newPosition - (long) fileIndex * (long) maxFileSize);
      while (fileIndex >= rFiles.length) {
         newFile();
      }
   }

   /**
    * Moves without flushing, as force() needs while its buffer is being written out.
    */
   private void seek(int newFileIndex, int newOffset) throws IOException {
      this.fileIndex = newFileIndex;
      this.offset = newOffset;
      while (this.fileIndex >= rFiles.length) {
         newFile();
      }
   }

   /**
    * Padding the former last file to maxFileSize keeps every file but the last exactly full, which
    * length() relies on. Mode "rw" keeps the content of an existing file of that name.
    */
   private void newFile() throws IOException {
      int index = rFiles.length;
      File file = new File(directory, prefix + VF + (index) + suffix);
      RandomAccessFile newFile = new RandomAccessFile(file, "rw");

      // expand the rFiles array.
      RandomAccessFile[] tmp = rFiles;
      rFiles = new RandomAccessFile[tmp.length + 1];
      System.arraycopy(tmp, 0, rFiles, 0, tmp.length);
      tmp = null;
      rFiles[rFiles.length - 1] = newFile;

      // set the length of the second-to-last file.
      if (rFiles.length > 1) {
         rFiles[rFiles.length - 2].setLength(maxFileSize);
      }
      logger.log(Level.INFO, "IUSS0611I new file is loaded: " + file.getAbsolutePath());
   }

   public synchronized void writeIntRandom(int value) throws IOException {
      // Buffered bytes belong at the current offset; flushing first keeps a later flush from
      // overwriting this value.
      if (buffer.position() > 0) {
         force();
      }
      // An int ending exactly at maxFileSize leaves offset equal to maxFileSize, so the next
      // random write splits with i = 0 and puts all four bytes in the next file.
      if (offset + 4 <= maxFileSize) {
         rFiles[fileIndex].seek(offset);
         rFiles[fileIndex].writeInt(value);
         offset += 4;
      } else {
         // handling file boundary. 
         // writes the value as four bytes.
         byte[] bytes = ByteUtil.intToBytes(value);
         rFiles[fileIndex].seek(offset);
         // i is the bytes left in this file; e.g. maxFileSize 75 and offset 73 give i = 2, so two
         // bytes end this file, two start the next, and offset becomes 2.
         int i = maxFileSize - offset;
         rFiles[fileIndex].write(bytes, 0, i);
         seek(fileIndex + 1, 0);
         rFiles[fileIndex].seek(offset);
         rFiles[fileIndex].write(bytes, i, 4 - i);
         offset = 4 - i;
      }
   }

   public synchronized void writeIntSequential(int value) throws IOException {
      // The value stays in the buffer, not in a file, until force() runs.
      if (buffer.remaining() < 4) {
         force();
      }
      buffer.putInt(value);
   }

   /**
    * Same scheme with eight bytes; e.g. offset 71 of 75 gives i = 4, four bytes in each file and
    * offset 4 afterwards.
    */
   public synchronized void writeLongRandom(long value) throws IOException {
      if (buffer.position() > 0) {
         force();
      }
      if (offset + 8 <= maxFileSize) {
         rFiles[fileIndex].seek(offset);
         rFiles[fileIndex].writeLong(value);
         offset += 8;
      } else {
         // handling file boundary. 
         // writes the value as eight bytes.
         byte[] bytes = ByteUtil.longToBytes(value);
         rFiles[fileIndex].seek(offset);
         int i = maxFileSize - offset;
         rFiles[fileIndex].write(bytes, 0, i);
         seek(fileIndex + 1, 0);
         rFiles[fileIndex].seek(offset);
         rFiles[fileIndex].write(bytes, i, 8 - i);
         offset = 8 - i;
      }
   }

   public synchronized void writeLongSequential(long value) throws IOException {
      if (buffer.remaining() < 8) {
         force();
      }
      buffer.putLong(value);
   }

   public synchronized void force() throws IOException {
      buffer.flip();
      int unwritten = buffer.remaining();
      // unwritten is the number of buffered bytes and remain how many fit before this file ends.
      int remain = maxFileSize - offset;
      if (unwritten <= remain) {
         buffer.writeToFile(rFiles[fileIndex], offset);
         seek(fileIndex, offset + unwritten);
      } else {
         // The first remain bytes end this file; position and limit are then set to the rest,
         // which starts the next file.
         buffer.limit(remain);
         buffer.writeToFile(rFiles[fileIndex], offset);
         buffer.position(remain);
         buffer.limit(unwritten);
         seek(fileIndex + 1, 0);
         buffer.writeToFile(rFiles[fileIndex], 0);
         seek(fileIndex, unwritten - remain);
      }
      buffer.clear();
   }

   /**
    * Keeps closing after a failure and rethrows the first IOException once all files are tried;
    * closed entries are set to null and skipped.
    */
   public void close() throws IOException {
      force();
      IOException ioe = null;
      for (int i = 0; i < rFiles.length; i++) {
         if (rFiles[i] != null) {
            try {
               rFiles[i].close();
               rFiles[i] = null;
            } catch (IOException e) {
               // The message shows the file pattern with "?" for the index, not the single failing
               // file.
               logger.log(Level.WARNING, "IUSS0612W failed to close the file: " + getAbsolutePath());
               if (ioe == null) {
                  ioe = e;
               }
            }
         }
      }
      if (ioe != null) {
         throw ioe;
      }
   }

   public int fileCount() {
      return rFiles.length;
   }

   public String getAbsolutePath() {
      return getAbsolutePath(directory, prefix, suffix);
   }

   /**
    * "?" stands where the file index would be, so the path covers the whole series.
    */
   public static String getAbsolutePath(File directory, String prefix, String suffix) {
      return new File(directory, prefix + VF + "?" + suffix).getAbsolutePath();
   }

   private void deleteOldFiles() throws IOException {
      FileNamePrefixFilter prefixFilter = new FileNamePrefixFilter(prefix);
      FileNameSuffixFilter suffixFilter = new FileNameSuffixFilter(suffix);
      FileNameMultiFilter multiFilter = new FileNameMultiFilter(new FileFilter[]{prefixFilter, suffixFilter});
      // Files are matched by the prefix and suffix filters only.
      File[] files = directory.listFiles(multiFilter);
      for (int i = 0; i < files.length; i++) {
         files[i].delete();
      }
   }

   public long length() throws IOException {
      // Flushes so buffered bytes count; e.g. three files of 75 with a last file of 20 bytes give
      // 150 + 20 = 170.
      force();
      if (rFiles.length == 0) {
         return 0;
      } else {
         return (long) maxFileSize * (rFiles.length - 1) + rFiles[rFiles.length - 1].length();
      }
   }

   public String getPrefix() {
      return prefix;
   }

   public String getSuffix() {
      return suffix;
   }

   public static void main(String[] args) throws Exception {
      System.err.println("VALIDATION_TEST");
      // maxFileSize 75 and bufferSize 50 make file boundaries frequent.
      VirtualFileWriter vfw = new VirtualFileWriter(new File(args[0]), "validation_test", ".test", 75, 50, true);
      for (int i = 0; i < 200; i++) {
         int offset = (int) (Math.random() * 200.0);
         vfw.seek(offset * 4);
         vfw.writeIntRandom(offset + 0x11110000);
      }

      vfw.seek(150L);
      for (int i = 0; i < 37; i++) {
         vfw.writeIntSequential(0x22220000 + i);
      }

      vfw.seek(0L);
      vfw.writeLongSequential(Long.MIN_VALUE);

      // 371 is file 4 at offset 71, so the first int ends exactly at the file end and the second
      // goes wholly into file 5.
      vfw.seek(371L);
      vfw.writeIntRandom(0x12345678);
      vfw.writeIntRandom(0x87654321);

      // 446 is file 5 at offset 71; the random int fills the file, and the next seek flushes the
      // buffered int into file 6.
      vfw.seek(446L);
      vfw.writeIntRandom(0x12345678);
      vfw.writeIntSequential(0x87654321);

      // 521 is file 6 at offset 71, so the long puts four bytes in file 6 and four in file 7.
      vfw.seek(521L);
      vfw.writeLongRandom(0x123456789ABCDEFL);

      vfw.seek(600L);
      System.err.println("MAX_FILE_SIZE*8=" + 75*8);
      System.err.println("POSITION=" + vfw.position());
      vfw.writeIntRandom(0);
      System.err.println("POSITION=" + vfw.position());
      vfw.writeIntSequential(1);
      System.err.println("POSITION=" + vfw.position());
      vfw.writeLongRandom(2);
      System.err.println("POSITION=" + vfw.position());
      vfw.writeLongSequential(3);
      System.err.println("POSITION=" + vfw.position());
      vfw.writeIntRandom(4);
      System.err.println("POSITION=" + vfw.position());
      vfw.close();
      System.err.println("FINISHED");

      System.err.println("PERFORMANCE_TEST");
      vfw = new VirtualFileWriter(new File(args[0]), "performance_test", ".test", true);
      long startTime = System.currentTimeMillis();
      // 150000000 rounds of 12 bytes write 1.8 billion bytes, spanning three files at the default
      // maxFileSize.
      for (int j = 0; j < 150000000; j++) {
         vfw.writeIntSequential(j);
         vfw.writeLongSequential(j);
      }
      long endTime = System.currentTimeMillis();
      System.err.println("TIME=" + (endTime - startTime));
      vfw.close();
      System.err.println("FINISHED");
   }
}
