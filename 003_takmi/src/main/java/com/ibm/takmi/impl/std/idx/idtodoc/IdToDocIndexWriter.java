/*
 * Builds, for one input file, an index that maps each document ID to the byte range of its
 * document element in that file. On init the input is scanned once by OffsetIterator, which finds
 * the first "<doc " and then each "</doc>", giving start/end pairs stored flat in
 * originalOffsetList. processDocument records, per ID, the order in which documents arrive, so the
 * k-th document processed is paired with the k-th range. serialize then writes one record per ID
 * slot to the offset file. Only group 0 sets up the directory, records IDs and writes; other
 * groups only build the offset list.
 */
package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.util.ByteBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the id to document offset index.
 */
public class IdToDocIndexWriter implements FileIndexerComponent {

	/** Logger. */
	private static final Logger logger = Logger.getLogger(IdToDocIndexWriter.class.getName());
	
	/** 文字コード. */
	private static final String ENCODING_ASCII = "ascii";
	
	/** DOC_START. */
	private static final byte[] DOC_START;
	
	/** DOC_END. */
	private static final byte[] DOC_END;
	
	/** docStartSearch. */
	private static final SearchByteBM docStartSearch;
	
	/** docEndSearch. */
	private static final SearchByteBM docEndSearch;
	
	/** パス名. */
	public static final String PATH_ID_TO_DOC = "id_to_doc";
	
	/** 拡張子. */
	public static final String EXT_OFFSET = "offset_ptr";
	
	/** オフセットが存在しないことを示す値. */
	public static final long OFFSET_NOT_EXIST = -1;

	/** DatabaseConfiguration. */
	private DatabaseConfiguration dbConfig;
	
	/** DataEntry. */
	private DataEntry dataEntry;
	
	/** オリジナルのオフセット配列. */
	private long[] originalOffsetList;
	
	/** 最小ID. */
	private int minID;
	
	/** 最大ID. */
	private int maxID;
	
	/** グループID. */
	private int groupID;
	
	/**　ディレクトリ. */
	private File directory;
	
	/** オフセットファイルパス. */
	private String offsetFilePath;

	/** ID size. */
	private int idSize;
	
	/** ID to offset index list. */
	private int[] idToOffsetIndexList;

	/** count. */
	private int count;

	static {
		try {
			// The trailing space means a bare "<doc>" with no attributes is not matched as a start
			// tag.
			DOC_START = "<doc ".getBytes("ascii");
			DOC_END = "</doc>".getBytes("ascii");
			
			docStartSearch = new SearchByteBM(DOC_START);
			docEndSearch = new SearchByteBM(DOC_END);
		}
		catch(UnsupportedEncodingException e) {
			// Raised at class load, so no instance can exist without both search tables.
			throw new RuntimeException("Internal error! unsupported encoding:"+ENCODING_ASCII);
		}
	}
	
	/**
	 * オフセットファイル名を取得する。
	 * @return オフセットファイル名。
	 */
	public static final String getOffsetFileName() {
		// Yields "id_to_doc.offset_ptr", the name serialize writes inside the index directory.
		return PATH_ID_TO_DOC + "." + EXT_OFFSET;
	}
	
	public IdToDocIndexWriter() {
		// do nothing
	}
	
	/**
	 * Must run before processDocument and serialize: it resets the arrival counter and, for group
	 * 0, sizes the ID table and creates the output directory. The input file is scanned for every
	 * group.
	 */
	public void init(DatabaseConfiguration dbConfig, FileIndexer indexer, CategoryTree categoryTree, DataEntry dataEntry, int groupID) throws InternalMilneException {
		this.dbConfig = dbConfig;
		this.dataEntry = dataEntry; 

		this.groupID = groupID;
		
		originalOffsetList = null;
		
		count = 0;
		
		if(this.groupID == 0) {
			minID = 0;
			// IDs are zero-based relative to the entry's minimum doc id; e.g. min 100 and max 104
			// give maxID 4 and five slots.
			maxID = (dataEntry.getMaxDocId() - dataEntry.getMinDocId());
			idSize = maxID - minID + 1;
			idToOffsetIndexList = new int[idSize];
			
			// -1 marks a slot whose ID never reached processDocument; serialize writes such a slot
			// as OFFSET_NOT_EXIST.
			for(int count = 0; count < idSize; count++) {
				idToOffsetIndexList[count] = -1;
			}
			
			// Determine the index directory name for the input file
            File currentDirFile = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);

            String indexPointerName;
            File tabAddedFile;
            if("relative".equals(dataEntry.getPathType())) {
            	tabAddedFile = new File(dbConfig.getDirectory(), dataEntry.getPath());
            } else {
            	tabAddedFile = new File(dataEntry.getPath());
            }
            try {
                // A file sitting directly in the default input directory is named by its file name
                // alone; any other location uses its full canonical path, URL-encoded so the
                // separators fold into one directory name.
                if ( currentDirFile.getCanonicalPath().equals(tabAddedFile.getCanonicalFile().getParent()) ) {
                    indexPointerName = tabAddedFile.getName();
                }
                else {
                    indexPointerName = tabAddedFile.getCanonicalPath();
                    try {
                        // UTF-8 is a standard charset, so the empty catch is not expected to run;
                        // if it did, the raw path would be kept.
                        indexPointerName = URLEncoder.encode(indexPointerName, "UTF-8");
                    }
                    catch ( UnsupportedEncodingException e ) {
                    }
                }
            }
            catch (IOException e) {
                throw new InternalMilneException(e);
            }
    
			File indexDirectory = new File(FileIndexer.getIndexDirectory(dbConfig), indexPointerName);
			
			this.directory = new File(indexDirectory, dbConfig.getPathProperty(PATH_ID_TO_DOC));
	        // An existing directory is reused; a failed mkdirs is logged and aborts init.
	        if(!this.directory.exists()) {
	            if(this.directory.mkdirs()) {
	            	logger.log(Level.INFO, "IUSS0362I the index directory is created: "+this.directory.getAbsolutePath());	
	            }
	            else {
	            	logger.log(Level.SEVERE, "IUSS0363E failed to create the index directory: "+this.directory.getAbsolutePath());
	            	throw new InternalMilneException("failed to create the index directory: "+this.directory.getAbsolutePath());
	            }
	        }
	
			offsetFilePath = this.directory.getAbsolutePath()+"/"+getOffsetFileName();
		}
		
		// Reads dataEntry and dbConfig, so it must follow their assignment above.
		createOriginalOffsetList();
	}

	public Class[] requiredIndexers() {
		return new Class[0];
	}

	/**
	 * Relies on documents arriving in the same order as their elements appear in the input file,
	 * because count, the arrival index, later selects the offset pair. A repeated ID overwrites
	 * its slot with the later arrival index. Always returns 0.
	 */
	public int processDocument(DocumentWrapperForIndexers document) throws InternalMilneException {
		if ( groupID == 0 ) {
			int id = document.getInnerDocument().getID();
			
			// IDs outside 0..maxID are rejected before they can index past the table.
			if ( id < minID || id > maxID ) {
				throw new InternalMilneException("Illegal id : " + id + ", minID=" + minID + ",maxID=" + maxID);
			}
	
			// E.g. if ID 3 is the first document processed, slot 3 holds 0, pointing at elements 0
			// and 1 of originalOffsetList.
			idToOffsetIndexList[(id - minID)] = count;
			count++;
		}
		
		return 0;
	}

	/**
	 * Writes one 20-byte record per ID slot in ascending ID order: the ID as a big-endian int,
	 * then start and end as longs, which puts slot i at byte i * 20 of the file.
	 */
	public void serialize() throws InternalMilneException {
		if (groupID == 0) {
			DataOutputStream dos = null;

			try {
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.offsetFilePath)));
	
				for (int count = 0; count < this.idToOffsetIndexList.length; count++) {
					dos.writeInt(count + this.minID);
	
					if ( this.idToOffsetIndexList[count] == -1 ) {
						dos.writeLong(OFFSET_NOT_EXIST);
						dos.writeLong(OFFSET_NOT_EXIST);
					}
					else {
						// Arrival index k maps to elements 2k (start) and 2k+1 (end).
						dos.writeLong(this.originalOffsetList[(this.idToOffsetIndexList[count] * 2)]);
						dos.writeLong(this.originalOffsetList[(this.idToOffsetIndexList[count] * 2 + 1)]);
					}
				}

			} catch (IOException ie) {
				logger.log(Level.SEVERE, "IUSS0364E Failed to write offset information to "+this.offsetFilePath, ie);
				throw new InternalMilneException(ie);
			} finally {
				// Flush and close errors also become InternalMilneException; if the write already
				// failed, this exception replaces the earlier one.
				try {
					if ( dos != null ) {
						dos.flush();
						dos.close();
						dos = null;
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, "IUSS0365E Failed to close OutputStream", e);
					throw new InternalMilneException(e);
				}
			}
		}
	}

	public void postProcess() throws InternalMilneException {
		// nothing to do
	}

	public void close() throws InternalMilneException {
		
	}
	
	/**
	 * オフセット配列を作成する。
	 * @throws InternalMilneException 実行時例外。
	 */
	private void createOriginalOffsetList() throws InternalMilneException {
		
        String path = dataEntry.getPath();
        String pathType = dataEntry.getPathType();

        File inputFile = null;
		String absolutePath;
		
		OffsetIterator  oi = null;
		List offsetList;
		
        // Relative paths resolve against the database directory; other paths are used as given.
        if ( "relative".equals(pathType) ) {
            inputFile = new File(dbConfig.getDirectory(), path);
            absolutePath = inputFile.getAbsolutePath(); 
        } else {
            absolutePath = path;
        }
        
		try {
			offsetList = new ArrayList();
			oi = new OffsetIterator(new File(absolutePath));
			// start, endの順でオフセットが返ってくる
			while(oi.hasNext()) {
				// Each element is a two-long array {start, end}, with end exclusive, just past
				// "</doc>".
				offsetList.add(oi.next());
			}
			
		} catch(IOException e) {
			throw new InternalMilneException(e);
		} finally {
			// The stream is closed even when scanning failed.
			try {
				if ( oi != null ) {
					oi.close();
					oi = null;
				}
			} catch(IOException e) {
				throw new InternalMilneException(e);
			}
		}
		
		// Flattened so pair k occupies 2k and 2k+1; an input with no complete element gives an
		// empty array.
		originalOffsetList = new long[offsetList.size() * 2]; 
		
		for(int count = 0, size = offsetList.size(); count < size; count++) {
			long[] tmp = (long[])offsetList.get(count);
			
			originalOffsetList[count*2] = tmp[0];
			originalOffsetList[count*2+1] = tmp[1];
		}

		offsetList = null;
	}
	
	/**
	 * OffsetIterator.
	 */
	static class OffsetIterator {
		/** file. */
		private File file;

		/** fileStream. */
		private BufferedInputStream fileStream;
		
		/** readBuffer. */
		private byte[] readBuffer = new byte[1024*10];
		
		/** tempBuffer. */
		private ByteBuffer tempBuffer;
		
		/** currentIndex. */
		private long currentIndex;
		
		/** nextIndex. */
		private long nextIndex;
		
		/** nextIndexInTempBuffer. */
		private int nextIndexInTempBuffer;
		
		/**
		 * @param file File
		 * @throws IOException IOエラー。
		 */
		OffsetIterator(File file) throws IOException {
			this.file = file;
			fileStream = new BufferedInputStream(new FileInputStream(this.file));
			tempBuffer = new ByteBuffer();
			currentIndex = 0;
			nextIndex = 0;
			nextIndexInTempBuffer = 0;
			// Leaves tempBuffer starting at the first "<doc " and both indexes at its absolute
			// file offset; the stream stays open until close.
			initialize();
		}
		
		/**
		 * @throws IOException IOエラー。
		 */
		public void close() throws IOException {
			if(fileStream != null) {
				fileStream.close();
				fileStream = null;
			}
		}

		/**
		 * @throws IOException IOエラー。
		 */
		private void initialize() throws IOException {
			int read = -1;
			int foundInTempBuffer = -1;
			// Chunks are appended and the whole accumulated buffer searched again, so a tag split
			// across two reads is still found and the index found equals the absolute file offset.
			while((read = fillBuffer()) != -1) {
				tempBuffer.append(readBuffer, 0, read);

				foundInTempBuffer = docStartSearch.indexOf(tempBuffer, 0);
				if(foundInTempBuffer != -1) {
					currentIndex += foundInTempBuffer;
					break;
				}
			}
			
			// With no "<doc " in the file the buffer is emptied, so hasNext finds nothing;
			// otherwise bytes before the tag are dropped.
			if(read == -1) {
				tempBuffer = new ByteBuffer();
			} else {
				ByteBuffer tmp = new ByteBuffer();
				tmp.append(tempBuffer.subarray(foundInTempBuffer));
				tempBuffer = tmp;
			}
			
			nextIndex = currentIndex;
			nextIndexInTempBuffer = 0;
		}

		/**
		 * @return long[]
		 */
		public long[] next() {
			if(nextIndex == -1){
				throw new NoSuchElementException("nextDocument() called after hasNext() returned false.");
			}
			
			// hasNext left nextIndex on the first byte of "</doc>"; adding its length makes the
			// end exclusive.
			nextIndexInTempBuffer += DOC_END.length;
			nextIndex += DOC_END.length;
			
			long[] returnValue = new long[2];

			// Ranges after the first start right after the previous "</doc>", so text between
			// elements belongs to the following range. E.g. "<doc a>x</doc>\n<doc b>y</doc>"
			// yields {0,14} then {14,29}.
			returnValue[0] = currentIndex;
			returnValue[1] = nextIndex;
			
			// Consumed bytes are dropped so the next search starts after this element, at buffer
			// index 0.
			ByteBuffer tmp = new ByteBuffer();
			tmp.append(tempBuffer.subarray(nextIndexInTempBuffer));
			tempBuffer = tmp;
			
			currentIndex = nextIndex;
			nextIndexInTempBuffer = 0;

			return returnValue;
		}

		/**
		 * @return boolean
		 */
		public boolean hasNext()  {
			
			// hasNext and next must alternate: a true result adds the match position to nextIndex,
			// and only next rebases the buffer and the indexes.
			nextIndexInTempBuffer = docEndSearch.indexOf(tempBuffer, 0);
			if(nextIndexInTempBuffer != -1) {
				nextIndex += nextIndexInTempBuffer;
				return true;
			}
			
			try {
				int read = 0;
				// More data is read only when the buffered bytes hold no "</doc>"; a trailing
				// element without "</doc>" is never returned.
				while((read = fillBuffer()) != -1) {
					tempBuffer.append(readBuffer, 0, read);

					nextIndexInTempBuffer = docEndSearch.indexOf(tempBuffer, 0);
					if(nextIndexInTempBuffer != -1) {
						nextIndex += nextIndexInTempBuffer;
						return true;					
					}
				}
				return false;
			}
			catch(IOException e) {
				// A read failure is logged and ends iteration as if the file had ended.
				logger.log(Level.SEVERE, "IUSS0366E I/O error occurred during the read from"+this.file.getAbsolutePath(), e);
				return false;
			}
		}
		
		/**
		 * readBufferにIOから読み取り、読み取ったバイト数を返す。
		 * @return 読み取ったバイト数
		 * @throws IOException IOエラー。
		 */
		private int fillBuffer() throws IOException {
			// Returns -1 at end of stream, which ends both read loops.
			return fileStream.read(readBuffer, 0, readBuffer.length);
		}
	}
}
