package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.util.ByteUtil;

/**
 *  This array is a byte array whose maximum size is not fixed.
 */
public class VirtualByteArray
{
    /** The size of the small byte array. */
    public static final int ARRAY_SIZE_SMALL = 256;

    /** The size of the medium byte array. */
    public static final int ARRAY_SIZE_MEDIUM = 65536; 

    /** The size of the large byte array. */
    public static final int ARRAY_SIZE_LARGE = 16777216; 

    /** The current size of this virtual array. */
    private int size; 

    /** The size of each array. */
    private int arraySize; 

    /** The factor for the modular operation. */
    private int modFactor; 

    /** The array for storing the data. */
    private byte[][] arrays; 

    /**
     * These work variables are static and shared by every instance, so VirtualByteArray is not
     * safe to use from several threads at once, even with separate instances.
     */
    private static int offsetIndex;
    private static int offsetMod;
    private static int byteLength;
    private static int length1;
    private static int length2;

    /**
     *  Constructs a new empty byte virtual array with the specified size.
     *  @param arraySize the size of the array, which must be 
     *                   ARRAY_SIZE_SMALL, ARRAY_SIZE_MEDIUM or ARRAY_SIZE_LARGE.
     */
    public VirtualByteArray(int arraySize)
    {
        // Sizes are restricted to powers of two (2^8, 2^16, 2^24) so that "position & modFactor"
        // equals "position % arraySize".
        if (arraySize != VirtualByteArray.ARRAY_SIZE_SMALL && arraySize != VirtualByteArray.ARRAY_SIZE_MEDIUM && arraySize != VirtualByteArray.ARRAY_SIZE_LARGE)
        {
            throw new IllegalArgumentException("Illegal array size = " + arraySize + ": array size must be ARRAY_SIZE_SMALL , ARRAY_SIZE_MEDIUM or ARRAY_SIZE_LARGE.");
        }

        this.arraySize = arraySize;
        // For example, with arraySize 256, modFactor is 255 (0xFF), and position 300 maps to
        // offset 300 & 255 = 44 in chunk 1.
        this.modFactor = this.arraySize - 1;
        this.size = 0;
        this.arrays = new byte[0][];
    }

    /**
     *  Appends the specified bytes to the end of this array.
     *  @param newBytes the bytes to be appended to the array.
     */
    public void appendBytes(byte[] newBytes)
    {
        // if bytes is empty
        if(newBytes == null || newBytes.length == 0)
        {
            return;
        }

        // A single write may cross at most one chunk boundary, which is why the split logic below
        // only handles two chunks.
        if(newBytes.length > arraySize)
        {
            throw new RuntimeException("The size of bytes must be less than or equal to the arraySize.");
        }

        // If a new array of bytes should be added
        if(this.size + newBytes.length > this.arrays.length * this.arraySize)
        {
            byte[][] temp = this.arrays;
            // The chunk table grows by one slot per overflow, copying the references (not the
            // data) each time.
            this.arrays = new byte[this.arrays.length + 1][];

            // copy old arrays
            System.arraycopy(temp, 0, this.arrays, 0, temp.length);

            this.arrays[this.arrays.length - 1] = new byte[arraySize];

            // calculate mod
            offsetMod = this.size & modFactor;

            // If the mod is 0
            if(offsetMod == 0)
            {
                // all bytes should be added to the above 'new' array
                System.arraycopy(newBytes, 0, this.arrays[this.arrays.length - 1], 0, newBytes.length);
            }
            else
            {
                // Example: size 250, arraySize 256, 10 new bytes; 6 fill the old last chunk at
                // offset 250 and 4 go to the start of the new chunk.
                length1 = this.arraySize - offsetMod;
                length2 = newBytes.length - length1;

                // Fill the remaining bytes of the previous array
                System.arraycopy(newBytes, 0, arrays[this.arrays.length - 2], offsetMod, length1);

                // Set new array's bytes
                System.arraycopy(newBytes, length1, arrays[this.arrays.length - 1], 0, length2);
            }
        }
        else
        {
            // The last array has enough vacant space for the bytes.
            offsetMod = this.size & modFactor;
            System.arraycopy(newBytes, 0, this.arrays[this.arrays.length - 1], offsetMod, newBytes.length);
        }
        this.size += newBytes.length;
    }

    /**
     *  Appends the specified int value to the end of this array.
     *  The int value is converted to 4-bytes and is added in big endian.
     *  @param newValue the int to be appended to the array.
     */
    public void appendInt(int newValue)
    {
        appendBytes(ByteUtil.intToBytes(newValue));
    }

    /**
     *  Puts bytes starting from the specified position in this array.
     *  This method does not allow creating a 'hole' to put the read bytes, i.e.
     *  the position must be equal to or less than the size of this array.
     *  @param newBytes the bytes to be put into the array.
     *  @param position the position in which to be put.
     */
    public void putBytes(byte[] newBytes, int position)
    {
        if(newBytes == null || newBytes.length == 0)
        {
            return;
        }

        if(newBytes.length > arraySize)
        {
            throw new RuntimeException("The size of bytes must be less than or equal to the arraySize.");
        }

        // the byte length to be added this time
        byteLength = newBytes.length;

        // if the bytes go beyond the current size, append the exceeding part first
        if(position + newBytes.length > size)
        {
            // The tail that goes past the current size is appended first so the target chunks
            // exist, then the overlapping head is overwritten in place. A position greater than
            // size would make the source offset negative, which is why holes are not allowed.
            byte[] tempBytes = new byte[position + newBytes.length - size];

            // copy the bytes that go beyond the current size
            System.arraycopy(newBytes, size - position, tempBytes, 0, tempBytes.length);

            // append them to the end of the array
            appendBytes(tempBytes);

            // set the byte length to be written from the position
            byteLength = size - position;
        }

        // get the array index in which to be added
        int arrayIndex = position / arraySize;

        // get the position in which the first byte to be added
        int arrayMod = position & modFactor;

        // If the first byte & the last byte are in different arrays
        if(arrayMod + byteLength > arraySize)
        {
            length1 = arraySize - arrayMod;
            length2 = byteLength - length1;

            // Fill the bytes in the first array
            System.arraycopy(newBytes, 0, arrays[arrayIndex], arrayMod, length1);

            // Fill the bytes in the last array
            System.arraycopy(newBytes, length1, arrays[arrayIndex + 1], 0, length2);
        }
        // if the first byte & the last byte are in the same array
        else
        {
            // Fill the bytes in the first array
            System.arraycopy(newBytes, 0, arrays[arrayIndex], arrayMod, byteLength);
        }
    }

    /**
     *  Puts the bytes converted from the int value starting from the specified position 
     *  in this array. The int value is converted to 4-bytes and is added in big endian.
     *  @param intValue the int value to be added.
     *  @param position the position in which to be added.
     */
    public void putInt(int intValue, int position)
    {
        putBytes(ByteUtil.intToBytes(intValue), position);
    }

    /**
     *  Returns the bytes starting from the specified position with length.
     *  @param position the index of the first byte within this array to retrieve.
     *  @param length the number of bytes to retrieve.
     *  @return the bytes.
     */
    public byte[] getBytes(int position, int length)
    {
        // The boundary check allows reading exactly up to size; a length greater than arraySize
        // would need more than two chunks and is not handled by the split below.
        if(position + length > size)
        {
            throw new ArrayIndexOutOfBoundsException("Information: size = " + this.size
                + " offset=" + position
                + " length=" + length);
        }

        offsetIndex = position / arraySize;
        offsetMod = position & modFactor;
        byte[] buff = new byte[length];

        if(offsetMod + buff.length > arraySize)
        {
            length1 = arraySize - offsetMod;
            length2 = buff.length - length1;

            // Get the bytes in the first array
            System.arraycopy(arrays[offsetIndex], offsetMod, buff, 0, length1);

            // Get the bytes in the last array
            System.arraycopy(arrays[offsetIndex + 1], 0, buff, length1, length2);
        }
        else
        {
            // Get the bytes in the first array
            System.arraycopy(arrays[offsetIndex], offsetMod, buff, 0, length);
        }
        return buff;
    }

    /**
     *  Returns the int value starting from the specified position.
     *  The valid int value is regarded as 4 bytes starting from the specified position.
     *  @param position the position of the first byte within this array to retrieve.
     *  @return the valid int value obtained from this array.
     */
    public int getInt(int position)
    {
        if(position + 4 > size)
        {
            throw new ArrayIndexOutOfBoundsException("Information: size = " + this.size
                + " offset=" + position);
        }

        offsetIndex = position / arraySize;
        offsetMod = position & modFactor;

        // An int that straddles a chunk boundary is assembled in a temporary buffer; otherwise it
        // is decoded directly from the chunk.
        if(offsetMod + 4 > arraySize)
        {
            byte[] buff = new byte[4];
            length1 = arraySize - offsetMod;
            length2 = 4 - length1;

            // Get the bytes in the first array
            System.arraycopy(arrays[offsetIndex], offsetMod, buff, 0, length1);

            // Get the bytes in the last array
            System.arraycopy(arrays[offsetIndex + 1], 0, buff, length1, length2);

            return ByteUtil.bytesToInt(buff, 0);
        }
        return ByteUtil.bytesToInt(arrays[offsetIndex], offsetMod);
    }

    /**
     *  Returns the current size of this array.
     *  @return the current size of this array.
     */
    public int size()
    {
        return size;
    }

    /**
     *  Returns the internal representation of this array.
     *  @return the array of arrays of bytes.
     */
    public byte[][] getByteArrays()
    {
        // This returns the live internal chunks, not a copy; the last chunk may hold unused bytes
        // past size.
        return arrays;
    }

    /**
     * Self-check: appends bytes holding a running counter, then verifies that reads at sampled
     * positions are consecutive, allowing the wrap from 127 to -128.
     */
    public static void main(String[] args) throws Exception
    {
        VirtualByteArray arr = new VirtualByteArray(ARRAY_SIZE_SMALL);

        int count = 0;
        for(int i = 0; i < 1000; i++)
        {
            byte[] bytes = new byte[(int)(Math.random() * 256)];

            for(int j = 0; j < bytes.length; j++)
            {
                bytes[j] = (byte)count;
                count++;
            }

            arr.appendBytes(bytes);
        }

        for(int i = 0; i < arr.size(); i += arr.size() / 100)
        {
            int length = (int)(Math.random() * 256);

            if(i + length > arr.size())
            {
                length = arr.size() - i;
            }

            byte[] bytes = arr.getBytes(i, length);

            for(int j = 0; j < bytes.length; j++)
            {
                System.err.print(bytes[j] + " ");

                if(j > 0 && !(bytes[j] == bytes[j - 1] + 1) && bytes[j] != -128)
                {
                    System.err.println();
                    System.err.println("ERROR!");
                    System.exit(1);
                }
            }
            System.err.println();
        }

        System.err.println("FINISHED");
    }
}
