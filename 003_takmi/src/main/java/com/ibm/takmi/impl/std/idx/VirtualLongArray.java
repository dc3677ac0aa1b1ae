package com.ibm.takmi.impl.std.idx;

/**
 * Stores longs by index in fixed-size chunks allocated on demand, so the array grows without
 * copying existing values. An index maps to chunk idx / arraySize and slot idx & modFactor; set
 * allocates every missing chunk up to the one it needs, while get throws for a chunk never
 * allocated. size is one past the highest index set.
 */
public class VirtualLongArray {
   public static final int ARRAY_SIZE_SMALL = 256;
   public static final int ARRAY_SIZE_MEDIUM = 65536;
   public static final int ARRAY_SIZE_LARGE = 16777216;

   private int size;
   private int arraySize;
   /**
    * arraySize - 1 acts as a bit mask because each allowed size is a power of two; e.g. index 300
    * with 256 gives chunk 1, slot 44.
    */
   private int modFactor;
   private long[][] arrays;

   public VirtualLongArray(int arraySize) {
      if (arraySize != ARRAY_SIZE_SMALL
            && arraySize != ARRAY_SIZE_MEDIUM
            && arraySize != ARRAY_SIZE_LARGE) {
         throw new IllegalArgumentException("Illegal array size = " + arraySize + ": array size must be ARRAY_SIZE_SMALL , ARRAY_SIZE_MEDIUM or ARRAY_SIZE_LARGE.");
      }
      this.arraySize = arraySize;
      modFactor = this.arraySize - 1;
      size = 0;
      arrays = new long[0][];
   }

   public void set(int idx, long value) {
      int outerIndex = idx / arraySize;
      int innerIndex = idx & modFactor;
      // Chunks between the old and new count are created zeroed, so unset slots read 0.
      if (outerIndex >= arrays.length) {
         long[][] tmp = arrays;
         arrays = new long[outerIndex + 1][];
         System.arraycopy(tmp, 0, arrays, 0, tmp.length);
         int oldCount = tmp.length;
         int newCount = arrays.length;
         for (int i = oldCount; i < newCount; i++) {
            arrays[i] = new long[arraySize];
         }
      }
      arrays[outerIndex][innerIndex] = value;
      if (idx >= size) {
         size = idx + 1;
      }
   }

   public long get(int idx) {
      int outerIndex = idx / arraySize;
      int innerIndex = idx & modFactor;
      return arrays[outerIndex][innerIndex];
   }

   public int size() {
      return size;
   }

   public static void main(String[] args) {
      VirtualLongArray test = new VirtualLongArray(ARRAY_SIZE_SMALL);
      for (int i = 0; i < 1000; i++) {
         test.set(i, i * i);
      }
      for (int i = 0; i < 1000; i++) {
         // i * i fits an int, and casting each factor to long before multiplying keeps i to the
         // fourth power, up to about 9.96e11, from overflowing.
         test.set(2000 + i, (long) (i * i) * (long) (i * i));
      }
      System.err.println("TEST SIZE=" + test.size());
      for (int i = 0; i < test.size(); i++) {
         System.err.println("TEST VALUE_AT_" + i + "=" + test.get(i));
      }
      System.err.println("FINISHED");
   }
}
