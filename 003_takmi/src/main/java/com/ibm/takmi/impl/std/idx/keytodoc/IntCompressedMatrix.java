package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.LongBuffer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Collects (key ID, document ID) pairs of one category and writes them as a key pointer list and
 * a document distribution list, the layout that KeyToDocIndexFileMerger and
 * KeyToDocIndexGroupMerger read.
 */
public class IntCompressedMatrix {

  /**
   * Each pair is packed into one long, key ID in the high half and document ID in the low half,
   * so sorting the longs sorts by key ID and then by document ID.
   */
  private LongBuffer pairs;

  public IntCompressedMatrix() {
    this.pairs = new LongBuffer();
  }

  /**
   * A pair put twice is kept twice.
   */
  public void put(int keyId, int docId) {
    // The mask keeps a negative docId from sign-extending into the key half. As a result, document
    // IDs sort as unsigned within a key, while key IDs sort as signed.
    this.pairs.append((((long) keyId) << 32) | (((long) docId) & 0xffffffffL));
  }

  /**
   * Writes the number of keys at listPos in list, followed by one {int key ID, long cumulative
   * number of documents} record per key in ascending key order; the cumulative number starts at
   * 0 for this matrix. The document IDs of each key are written in ascending order at darrayPos
   * in darray, in the same key order. For example, keys 3 -> {5, 9} and 7 -> {2} give the list
   * {2, 3, 2L, 7, 3L} and the distribution {5, 9, 2}. An empty matrix writes only the key count
   * 0.
   *
   * @return {next list position, next distribution position}, the positions just after the data
   *         written.
   * @throws IOException if writing fails.
   */
  public long[] serialize(VirtualFileWriter list, long listPos, VirtualFileWriter darray, long darrayPos)
      throws IOException {
    long[] sorted = this.pairs.toLongArray();
    Arrays.sort(sorted);

    // count the distinct keys
    int numberOfKeys = 0;
    for (int i = 0; i < sorted.length; i++) {
      // The shift followed by the int cast recovers the signed key ID from the high half.
      if (i == 0 || (int) (sorted[i] >> 32) != (int) (sorted[i - 1] >> 32)) {
        numberOfKeys++;
      }
    }

    list.seek(listPos);
    darray.seek(darrayPos);

    list.writeIntSequential(numberOfKeys);
    // This is the number of documents written so far by this call. The record of each key holds
    // the count up to and including its own documents.
    long framePointer = 0;
    for (int i = 0; i < sorted.length; i++) {
      int keyId = (int) (sorted[i] >> 32);
      // The int cast keeps the low 32 bits, which is the document ID.
      darray.writeIntSequential((int) sorted[i]);
      framePointer++;
      // The record of a key is written after its last document, when the cumulative count is
      // known.
      if (i + 1 == sorted.length || (int) (sorted[i + 1] >> 32) != keyId) {
        list.writeIntSequential(keyId);
        list.writeLongSequential(framePointer);
      }
    }

    // 4 bytes for the key count, 12 bytes (int key ID and long pointer) per key, 4 bytes per
    // document ID.
    return new long[] {
        listPos + 4 + (4 + 8) * (long) numberOfKeys,
        darrayPos + 4 * (long) sorted.length};
  }

  /**
   * Releases the collected pairs; the matrix must not be used afterwards.
   */
  public void close() {
    // After this call, put and serialize throw NullPointerException.
    this.pairs = null;
  }
}
