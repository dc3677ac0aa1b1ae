package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.util.ByteUtil;
import com.ibm.takmi.util.FileNameMultiFilter;
import com.ibm.takmi.util.FileNamePrefixFilter;
import com.ibm.takmi.util.FileNameSuffixFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  This class is designed for reading integers from a 'virtual' file
 *  which is a set of successive files in which a certain amount of data is added.
 */
public class VirtualFileReader
{
    private static final Logger logger = Logger.getLogger(VirtualFileReader.class.getName());

    /** The maximum size of each file of a set of files. */
    private int maxFileSize;

    /** The size of the intermediate buffer. */
    private int bufferSize;

    /** The directory of the files. */
    private File directory;

    /** The prefix of the names of all files. */
    private String prefix;

    /** The suffix of the names of all files. */
    private String suffix;

    /** The array for storing RandomAccessFile for each file. */
    private RandomAccessFile[] rFiles;

    /** The current size of this virtual file. */
    private long size;

    /** The current index of the file indicating the read position. */
    private int fileIndex;

    /** The current offset related with the read position */
    private int offset;

    /** The instance for buffering input. */
    private IOByteBuffer buffer;

    /** 
     *  Opens a virtual file with the specified file name 
     *  (default maxFileSize=800MB, BUFFER_SIZE=100KB).
     *  @param directory the directory of the files.
     *  @param prefix the prefix of the names of all files.
     *  @param suffix the suffix of the names of all files.
     *  @throws IOException if the first file does not exist
     */
    public VirtualFileReader(File directory, String prefix, String suffix)
        throws IOException
    {
        // Defaults are a maximum file size of 800,000,000 bytes and a 100,000-byte buffer.
        this(directory, prefix, suffix, 800000000, 100000);
    }

    /** 
     *  Opens a virtual file with the specified file name,
     *  the specified maxFileSize and the specified buffer size.
     *  @param directory the directory of the files.
     *  @param prefix the prefix of the names of all files.
     *  @param suffix the suffix of the names of all files.
     *  @param maxFileSize the maximum size of each file.
     *  @param bufferSize the size of the intermediate buffer.
     */
    public VirtualFileReader(File directory, String prefix, String suffix, int maxFileSize, int bufferSize)
        throws IOException
    {
        if (!(directory.exists() && directory.canRead()))
        {
            throw new IOException("directory not found or read protected: " + directory.getAbsolutePath());
        }

        this.directory = directory;
        this.prefix = prefix;
        this.suffix = suffix;

        // The buffer must be smaller than one file so that a single refill spans at most the
        // current file and the next one.
        if(maxFileSize <= bufferSize)
        {
            throw new IllegalArgumentException("maxFileSize (" + maxFileSize + ") must be larger than BUFFER_SIZE (=" + bufferSize + ")");
        }

        this.maxFileSize = maxFileSize;
        this.bufferSize = bufferSize;

        // size calculation
        FileNamePrefixFilter prefixFilter = new FileNamePrefixFilter(this.prefix + ".vf_");
        FileNameSuffixFilter suffixFilter = new FileNameSuffixFilter(this.suffix);

        FileNameMultiFilter multiFilter = 
            new FileNameMultiFilter(new FileFilter[]{prefixFilter, suffixFilter});

        File[] files = this.directory.listFiles(multiFilter);
        HashSet<String> names = new HashSet<String>();

        for (int i = 0; i < files.length; i++)
        {
            names.add(files[i].getAbsolutePath());
        }

        int numberOfFiles = 0;
        // Files are counted by consecutive numbering from prefix.vf_0 plus the suffix; the first
        // missing number ends the set, so any files after a gap are ignored.
        while (names.contains(new File(this.directory, this.prefix + ".vf_" + numberOfFiles + this.suffix).getAbsolutePath()))
        {
            numberOfFiles++;
        }

        if (numberOfFiles == 0)
        {
            logger.log(Level.SEVERE, "IUSS0609E IO error: file not found: file=" + getAbsolutePath());
            throw new IOException("IO error: file not found: file=" + getAbsolutePath());
        }

        // open
        this.rFiles = new RandomAccessFile[numberOfFiles];
        this.size = 0;

        for (int i = 0; i < numberOfFiles; i++)
        {
            this.rFiles[i] = new RandomAccessFile(new File(this.directory,
                    this.prefix + ".vf_" + i + this.suffix), "r");

            // calculate the size of this file
            this.size += this.rFiles[i].length();
        }

        // initialize the buffer
        this.buffer = new IOByteBuffer(this.bufferSize);

        // initialize the pointer and related offset
        this.seek(0);
    }

    /**
     *  Returns the current size of this file.
     *  @return the current size of the file.
     */
    public long size()
    {
        return this.size;
    }

    /**
     *  Returns the read position that indicates where the next read starts.
     */
    public long position()
    {
        // The logical position is fileIndex * maxFileSize + offset + buffer.position(). Example:
        // maxFileSize 4649, fileIndex 2, offset 100, buffer position 8 gives 9406.
        return ((long)this.fileIndex) * this.maxFileSize + this.offset + buffer.position();
    }

    /**
     *  Sets the read position that indicates where the next read starts.
     *  @throws IOException when failing to access the file.
     */
    public void seek(long position)
        throws IOException
    {
        // discard the current buffer
        discardBuffer();

        // move the pointer
        this.fileIndex = (int)(position / this.maxFileSize);
        // The long value is split into a file index and an in-file offset; the int casts hold as
        // long as offsets stay below maxFileSize.
        this.offset = (int)(position - ((long)this.fileIndex) * this.maxFileSize);
    }

    /**
     *  Discards the current data in the buffer and fits the offset and the fileIndex according to the buffer position.
     */
    private void discardBuffer()
    {
        // fit the offset according to the buffer position
        this.offset += this.buffer.position();

        // fit the file index and the offset if needed.
        if (this.offset > this.maxFileSize)
        {
            this.fileIndex++;
            this.offset = this.offset - this.maxFileSize;
        }

        // discard the current data in the buffer
        this.buffer.position(0);
        // Making limit 0 empties the buffer, so the next sequential read refills it from offset.
        this.buffer.limit(0);
    }

    /**
     *  Reads a random integer.
     *  The virtual jump (file system related) is always executed since the random read is independent of 
     *  the current pointer and seek offset.
     */
    public int readIntRandom()
        throws IOException
    {
        // Bytes the buffer has already consumed are folded into offset, so the random read starts
        // at the logical position rather than where the buffered read began.
        if(this.buffer.limit() > 0)
        {
            discardBuffer();
        }

        // If the required read bytes are inside the current file
        if(this.offset + 4 <= this.maxFileSize)
        {
            // random jump (ordinary seek)
            this.rFiles[this.fileIndex].seek(this.offset);

            // increase the offset
            this.offset += 4;

            return this.rFiles[this.fileIndex].readInt();
        }

        // The value straddles two files: numBytesFirst come from the tail of the current file and
        // the rest from the start of the next one.
        byte[] rawBytes = new byte[4];

        // calculate how many bytes to be read from the 1st-file
        int numBytesFirst = this.maxFileSize - this.offset;

        // read from the 1st-file
        this.rFiles[this.fileIndex].seek(this.offset);
        this.rFiles[this.fileIndex].readFully(rawBytes, 0, numBytesFirst);

        // get the 2nd-file
        this.fileIndex++;

        // 'virtual jump!'
        this.rFiles[this.fileIndex].seek(0);

        // read from the 2nd-file
        this.rFiles[this.fileIndex].readFully(rawBytes, numBytesFirst, 4 - numBytesFirst);

        // fit the offset accordingly
        this.offset = 4 - (this.maxFileSize - this.offset);

        return ByteUtil.bytesToInt(rawBytes, 0);
    }

    /**
     *  Reads a random long integer.
     *  The virtual jump (file system related) is always executed since the random read is independent of 
     *  the current pointer and seek offset.
     */
    public long readLongRandom()
        throws IOException
    {
        if(this.buffer.limit() > 0)
        {
            // discard the current buffer and fit the fileIndex & offset accordingly
            discardBuffer();
        }

        // If the required read bytes are inside the current file
        if(this.offset + 8 <= this.maxFileSize)
        {
            // random jump (ordinary seek)
            this.rFiles[this.fileIndex].seek(this.offset);

            // increase the offset
            this.offset += 8;

            return this.rFiles[this.fileIndex].readLong();
        }

        byte[] rawBytes = new byte[8];

        // calculate how many bytes to be read from the 1st-file
        int numBytesFirst = this.maxFileSize - this.offset;

        // read from the 1st-file
        this.rFiles[this.fileIndex].seek(this.offset);
        this.rFiles[this.fileIndex].readFully(rawBytes, 0, numBytesFirst);

        // get the 2nd-file
        this.fileIndex++;

        // 'virtual jump!'
        this.rFiles[this.fileIndex].seek(0);

        // read from the 2nd-file
        this.rFiles[this.fileIndex].readFully(rawBytes, numBytesFirst, 8 - numBytesFirst);

        // fit the offset accordingly
        this.offset = 8 - (this.maxFileSize - this.offset);

        return ByteUtil.bytesToLong(rawBytes, 0);
    }

    /**
     *  Reads a sequential integer.
     *  The virtual jump's offset-update is independent of the inside-jump, because
     *  the virtual jump is required when the buffer is exceeded, which can happen
     *  in both virtual-jump (e.g. reading from the end of the 1st-file) or inside-jump (e.g. reading the end of the file)
     */
    public int readIntSequential()
        throws IOException
    {
        // calculate the number of remaining bytes inside the buffer
        int numRemainingBytes = this.buffer.remaining();

        // if there are enough remaining bytes inside the buffer, get the int value inside the current buffer
        if(numRemainingBytes >= 4)
        {
            return this.buffer.getInt();
        }

        // Any partial tail left in the buffer is kept at the front of rawBytes, and the rest is
        // taken after the refill.
        byte[] rawBytes = new byte[4];

        // get the remaining bytes of the current buffer if any (then the buffer is empty, i.e. buffer.remaining() will be 0)
        this.buffer.get(rawBytes, 0, numRemainingBytes);

        // Add the offset , which is affected by the current positioning inside the CURRENT buffer
        this.offset += this.buffer.position();

        // (select the 2nd-file &) add an offset
        if(this.offset > this.maxFileSize)
        {
            this.fileIndex++;

            this.offset -= this.maxFileSize;
        }

        // now buffer.position == buffer.limit; reset the buffer
        this.buffer.clear();

        // fill the buffer from the current file
        this.buffer.readFromFile(this.rFiles[this.fileIndex], this.offset);

        // if the buffer is not full and the next file exists
        if(this.buffer.position() < this.buffer.limit() && (this.fileIndex + 1 < this.rFiles.length))
        {
            // read from 2nd-file
            this.buffer.readFromFile(this.rFiles[this.fileIndex + 1], 0);
        }

        // now buffer.position is at the end of READ data
        // Set buffer.limit to buffer.position & buffer.position to 0
        // i.e. prepare READ data
        this.buffer.flip();

        // get the remaining bytes of the buffer
        this.buffer.get(rawBytes, numRemainingBytes, 4 - numRemainingBytes);

        // Offset now points to where the refill started, so position() stays correct as
        // buffer.position() advances.
        return ByteUtil.bytesToInt(rawBytes, 0);
    }

    /**
     *  Reads a sequential long integer.
     *  The virtual jump's offset-update is independent of the inside-jump, because
     *  the virtual jump is required when the buffer is exceeded, which can happen
     *  in both virtual-jump (e.g. reading from the end of the 1st-file) or inside-jump (e.g. reading the end of the file)
     */
    public long readLongSequential()
        throws IOException
    {
        // calculate the number of remaining bytes inside the buffer
        int numRemainingBytes = this.buffer.remaining();

        // if there are enough remaining bytes inside the buffer, get the long value inside the current buffer
        if(numRemainingBytes >= 8)
        {
            return this.buffer.getLong();
        }

        byte[] rawBytes = new byte[8];

        // get the remaining bytes of the current buffer if any (then the buffer is empty, i.e. buffer.remaining() will be 0)
        this.buffer.get(rawBytes, 0, numRemainingBytes);

        // Add the offset , which is affected by the current positioning inside the CURRENT buffer
        this.offset += this.buffer.position();

        // (select the 2nd-file &) add an offset
        if(this.offset > this.maxFileSize)
        {
            this.fileIndex++;

            // Add offset for the 2nd-file
            this.offset -= this.maxFileSize;
        }
        // now buffer.position == buffer.limit; reset the buffer
        this.buffer.clear();

        // fill the buffer from the current file
        this.buffer.readFromFile(this.rFiles[this.fileIndex], this.offset);

        // now buffer.position is at the end of READ data
        // if the buffer is not full and the next file exists
        if(this.buffer.position() < this.buffer.limit() && (this.fileIndex + 1 < this.rFiles.length))
        {
            // read from 2nd-file
            this.buffer.readFromFile(this.rFiles[this.fileIndex + 1], 0);
        }
        // Set buffer.limit to buffer.position & buffer.position to 0
        // i.e. prepare READ data
        this.buffer.flip();

        // get the remaining bytes of the buffer
        this.buffer.get(rawBytes, numRemainingBytes, 8 - numRemainingBytes);

        return ByteUtil.bytesToLong(rawBytes, 0);
    }

    /**
     *  Returns the absolute path of the file.
     */
    public String getAbsolutePath()
    {
        return VirtualFileWriter.getAbsolutePath(this.directory, this.prefix, this.suffix);
    }

    /**
     *  Closes this file reader and releases any system resources associated with 
     *  the underlaying reader.
     *  @exception IOException  if an I/O error occurs. All files are tried to be closed and the first exception is thrown.
     */
    public void close()
        throws IOException
    {
        // Every file is attempted even if one fails; only the first exception is rethrown, and the
        // rest are just logged.
        IOException savedException = null;

        for (int i = 0; i < this.rFiles.length; i++)
        {
            if (this.rFiles[i] != null)
            {
                try
                {
                    this.rFiles[i].close();
                    this.rFiles[i] = null;
                }
                catch (IOException ex)
                {
                    logger.log(Level.WARNING, "IUSS0610W failed to close the file: file=" 
							 + VirtualFileWriter.getAbsolutePath(this.directory, this.prefix, this.suffix));

                    if (savedException == null)
                    {
                        savedException = ex;
                    }
                }
            }
        }

        if (savedException != null)
        {
            throw savedException;
        }
    }

    public String getPrefix()
    {
        return this.prefix;
    }

    public String getSuffix()
    {
        return this.suffix;
    }

    /**
     * Self-check: writes 200,000 sequential ints across small files (4649 bytes) using a 512-byte
     * buffer, then verifies sequential reads and mixed seek/random/sequential reads, including
     * reads that cross file boundaries. args[0] is the test directory.
     */
    public static void main(String[] args) throws Exception
    {
        VirtualFileWriter vfw = new VirtualFileWriter(
            new File(args[0]), 
            "sequential_rw_test", 
            ".test", 
            4649,
            512,
            true);

		// 1. seq
		for (int i = 0; i < 200000; i ++)
		{
            vfw.writeIntSequential(i);
		}

		vfw.close();

		System.err.println("SEQUENTIAL_READ_TEST");
		
		// 2. sequential-read test
		VirtualFileReader vfr = new VirtualFileReader(
            new File(args[0]), 
            "sequential_rw_test", 
            ".test", 
            4649,
            512);

		for(int i = 0; i < 200000; i++)
		{
            int readValue = vfr.readIntSequential();
            
            if(readValue != i)
			{
                System.err.println("ERROR READ_VALUE=" + readValue + " CORRECT_VALUE=" + i);
				System.exit(1);
			}
		}
		System.err.println("FINISHED");
			
		System.err.println("RANDOM_SEQUENTIAL_MIX_TEST");

		// 3. random-sequential mix test
		for(int i = 0; i < 10000; i++)
		{
            int firstReadValue = (int)(Math.random() * 197999);
            int readValue = 0;

            // Each value i was written at byte 4*i, so seeking to firstReadValue*4 should return
            // firstReadValue.
            vfr.seek(firstReadValue * 4);		
            readValue = vfr.readIntRandom();

            if(readValue != firstReadValue)
			{
                System.err.println("ERROR READ_VALUE=" + readValue + " CORRECT_VALUE=" + firstReadValue);
				System.exit(1);
			}

            int sequentialReadValue = 0;

			for(int j = 0; j < 2000; j++)
			{
				readValue = vfr.readIntSequential();

				if(readValue != firstReadValue + j + 1)
				{
                    System.err.println("ERROR READ_VALUE=" + readValue + " CORRECT_VALUE=" + (firstReadValue + j + 1));
					System.exit(1);
				}
			}

            // Two thousand sequential reads after the random read leave the position at value
            // firstReadValue + 2001.
            sequentialReadValue = vfr.readIntRandom();

            if(sequentialReadValue != firstReadValue + 2000 + 1)
			{
                System.err.println("ERROR READ_VALUE=" + sequentialReadValue + " CORRECT_VALUE=" + (firstReadValue + 2000 + 1));
				System.exit(1);
			}
		}

		System.err.println("FINISHED");
    }
}
