package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.SerializableIntLongHashtableReader;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IntBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the string search index.
 *
 */
public class StrSearchIndexReader {
	private static final Logger logger = Logger.getLogger(StrSearchIndexReader.class
			.getName());

	private File directory;
	private VirtualFileReader vFile;	
	private VirtualFileReader[] pointerVFiles;
	private SerializableIntLongHashtableReader[] pointerReaders;
	private StrSearchConstants constants;
	
	/**
	 * Constructs an instance.
	 * 
	 * @param configuration
	 *            the database configuration.
	 * @throws InternalMilneException
	 *             if an IO error occurs.
	 */
	public StrSearchIndexReader(DatabaseConfiguration configuration, File indexDir) throws InternalMilneException {
		this(configuration, indexDir, null);
	}

	/**
	 * Constructs an instance.
	 * 
	 * @param configuration
	 *            the database configuration.
	 * @throws InternalMilneException
	 *             if an IO error occurs.
	 */
	public StrSearchIndexReader(DatabaseConfiguration configuration, File indexDir, String s) throws InternalMilneException {
		// The index lives in a subdirectory named by the "str_search" path property under the
		// given index directory.
		this.directory = new File(indexDir, configuration
				.getPathProperty("str_search"));
		if (s != null) {
			this.directory = new File(this.directory, "text");
			try {
				// The name is URL-encoded so any string can serve as a single directory name below
				// "text".
				directory = new File(directory, URLEncoder.encode(s, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				// never happens
			}
		}
		
		// The count of 24 partitions must match the modulus used in getPositionsForCharBiGram and
		// PositionIterator, or a lookup picks the wrong table.
		pointerVFiles = new VirtualFileReader[24];
		pointerReaders = new SerializableIntLongHashtableReader[24];
		try {
			vFile = new VirtualFileReader(directory, "str_search",
					".bigram");

			for(int i = 0; i < 24; i++){
				try {
					pointerVFiles[i] = new VirtualFileReader(directory, "pointers_" + i,
							".int_long_ht");
				
					pointerReaders[i] = new SerializableIntLongHashtableReader(pointerVFiles[i], 0L);
				}
				catch(IOException e){
					// The failing partition's path is logged and rethrown directly, so the outer
					// IOException handler only reports a failure of the bigram file itself.
					logger.log(Level.SEVERE, "IUSS0593E IO error: failed to open the virtual file: file=" + VirtualFileWriter.getAbsolutePath(directory, "pointers_" + i, ".int_long_ht"));
					throw new InternalMilneException("IO error: failed to open the virtual file: file=" + VirtualFileWriter.getAbsolutePath(directory, "pointers_" + i, ".int_long_ht"), e);
				}
			}
		}
		catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0592E IO error: failed to open the virtual file: file=" + VirtualFileWriter.getAbsolutePath(directory, "str_search", ".bigram"), e);
			throw new InternalMilneException("IO error: failed to open the virtual file: file=" + VirtualFileWriter.getAbsolutePath(directory, "str_search", ".bigram"), e);
		}
		// Constants are loaded after all files open, so a failed open never reaches the
		// configuration lookup.
		this.constants = new StrSearchConstants(configuration);
	}
	
	/**
	 * Obtains the ID's of documents containing the specified string. The IDs are sorted in the ascending order.
	 * @param s the string to search documents for.
	 * @throws InternalMilneException if an error occurs.
	 */
	public synchronized int[] searchDocs(String s) throws InternalMilneException {
		if (s == null) {
			String message = "Invalid parameter: Search string must not be null.";
			logger.log(Level.SEVERE, "IUSS0594E " + message);
			throw new InternalMilneException(message);
		}
		
		char[][] charBiGrams = stringToCharBiGrams(s);

		IntBuffer idxSet = new IntBuffer();
		// Duplicates are dropped by comparing only with the last appended ID. This works because
		// matches arrive in ascending ID order, across batches as well.
		int lastID = Integer.MIN_VALUE;
		
		// no bi-gram, obviously no position
		if (charBiGrams.length == 0) {
			return new int[0];
		}
		
		PositionIterator[] iterators = new PositionIterator[charBiGrams.length];
		// Stepping by 2 is enough because bi-grams 0, 2, 4, ... cover every character. For "ABCDE"
		// the indices 0, 2 and 4 give (A,B), (C,D) and (E,\0).
		for (int i = 0; i < charBiGrams.length; i += 2) {
			// if charBiGrams[i] is a stop gram
			if (constants.isStopCharBiGram(charBiGrams[i])) {
				// if this character is the first of the input string, return 0 result
				if (i == 0) {
					return new int[0];
				}
				// backtrack one step
				i--;
				// if charBiGrams[i] is a stop gram also, return 0 result
				if (constants.isStopCharBiGram(charBiGrams[i])) {
					return new int[0];
				}
			}
			// Indices skipped by the stepping stay null in iterators, and the matching loop below
			// skips over them.
			iterators[i] = new PositionIterator(charBiGrams[i]);
		}
		
		// Iterator 0 supplies candidates in batches. Each later iterator keeps only those whose
		// offset plus its own index equals one of its positions.
		while(iterators[0].hasNext()){
			int[][] positions = iterators[0].next();
			int i = 1;
			while(i < iterators.length){
				if(iterators[i] == null){
					i++;
					continue;
				}
				if(iterators[i].hasNext()){
					// The distance i is the bi-gram index, which is also the offset of that
					// bi-gram from the start of the key.
					positions = iterators[i].next(positions, i);
					if(positions.length != 0){
						i++;
						continue;
					}
				}
				break;
			}

			// positions found for all the bi-grams of the search key
			if(i == iterators.length){
				for (int j = 0; j < positions.length; j++) {
					// if not a duplicate
					if (positions[j][0] != lastID) {
						idxSet.append(positions[j][0]);
						lastID = positions[j][0];
					}
				}
			}
			// a bi-gram has no more positions, so no further match is possible
			else if(!iterators[i].hasNext()){
				break;
			}
		}

		return idxSet.toIntArray();
	}

	/**
	 * Obtains the positions of the specified string. The IDs are sorted in the ascending order.
	 * @param s the string to search positions for.
	 * @return an array of positions represented by the ID and offset of matches, the array is sorted in the ascending order of ID and offset.
	 * @throws InternalMilneException if an error occurs.
	 */
	public synchronized int[][] searchPositions(String s) throws InternalMilneException {
		if (s == null) {
			String message = "Invalid parameter: Search string must not be null.";
			logger.log(Level.SEVERE, "IUSS0595E " + message);
			throw new InternalMilneException(message);
		}
		
		char[][] charBiGrams = stringToCharBiGrams(s);

		int[][] positions = null;
		
		// no bi-gram, obviously no position
		if (charBiGrams.length == 0) {
			// Empty results are returned as new int[0][2], never null.
			return new int[0][2];
		}
		
		for (int k = 0; k < charBiGrams.length; k += 2) {
			// if charBiGrams[k] is a stop gram
			if (constants.isStopCharBiGram(charBiGrams[k])) {
				// if this character is the first of the input string, return 0 result
				if (k == 0) {
					return new int[0][2];
				}
				// backtrack one step
				k--;
				// if charBiGrams[k] is a stop gram also, return 0 result
				if (constants.isStopCharBiGram(charBiGrams[k])) {
					return new int[0][2];
				}
			}
			int[][] array2 = getPositionsForCharBiGram(charBiGrams[k]);
			if (k == 0) {
				positions = array2;
			}
			else {
				// Each entry of positions yields at most one match, so positions.length bounds the
				// joined size.
				int[][] array3 = new int[positions.length][2];
				int i = 0;
				int j = 0;
				int x = 0;
				while (i < positions.length && j < array2.length) {
					// Both lists are sorted by ID and offset, so this is a linear merge. Status <
					// 0 advances the left list and status > 0 advances the right.
					int status = joinsWell(positions[i], array2[j], k);
					if (status == 0) {
						array3[x] = positions[i];
						i++;
						j++;
						x++;
					}
					else if (status < 0) {
						i++;
					}
					else if (status > 0) {
						j++;
					}
				}
				positions = new int[x][2];
				System.arraycopy(array3, 0, positions, 0, x);
			}
		}
		return positions;
	}

	/**
	 * Obtains the positions for the specified bi-gram.
	 * @param s the bi-gram to search for. 
	 * @return an array of positions represented by the ID and offset of matches, the array is sorted in the ascending order of ID and offset.
	 * @throws InternalMilneException if an error occurs.
	 */
	private int[][] getPositionsForCharBiGram(char[] s) throws InternalMilneException {
		int c = NGramUtil.charBiGramToInt(s);
		int hash = NGramUtil.hashCode(c);
		// The sign bit is masked so the remainder is always in 0..23, even for a negative hash.
		int partitionNumber = (hash & Integer.MAX_VALUE) % 24;

		
		long pointer = pointerReaders[partitionNumber].get(c);
		// Long.MIN_VALUE marks a bi-gram absent from the partition table.
		if(pointer == Long.MIN_VALUE) return new int[0][2];

		try {
			vFile.seek(pointer);
			
			// Each record holds the bi-gram int, then a count, then count pairs of (id, offset)
			// ints. The bi-gram is read only to move past it.
			vFile.readIntSequential(); // bi-gram
			int size = vFile.readIntSequential(); // size

			// read positions
			int[][] result = new int[size][2];
			for (int i = 0; i < size; i++) {
				result[i][0] = vFile.readIntSequential(); // id
				result[i][1] = vFile.readIntSequential(); // offset
			}
			return result;
		}
		catch (IOException e){
			logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(s));

			throw new InternalMilneException("IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(s), e);
		}
	}
	
	/**
	 * Closes this string search index.
	 * @throws InternalMilneException if an IO error occurs.
	 */
	public synchronized void close() throws InternalMilneException {
		// Every file is closed even after a failure, and only the last exception is thrown.
		InternalMilneException exception = null;
		
		if (vFile != null) {
			try {
				vFile.close();
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0597E IO error: failed to close the virtual file: file=" + vFile.getAbsolutePath());
				exception = new InternalMilneException("IO error: failed to close the virtual file: file=" + vFile.getAbsolutePath(), e);
			}
		}
		for(int i = 0; i < 24; i++){
			if(pointerVFiles[i] != null){
				try {
					pointerVFiles[i].close();
				}
				catch(IOException e){
					logger.log(Level.SEVERE, "IUSS0598E IO error: failed to close the virtual file: file=" + pointerVFiles[i].getAbsolutePath());
					exception = new InternalMilneException("IO error: failed to close the virtual file: file=" + pointerVFiles[i].getAbsolutePath(), e);					
				}
			}
		
		}
		if (exception != null) {
			throw exception;
		}
	}
	
	/**
	 * Breaks the string into a sequence of bi-grams and returns them in a 2-d array. NULL ("\0") characters are removed from the input string before breaking into bi-grams. If length of search key is zero then an empty 2-d array is returned. If length of search key is one then a 2-d array with only one row is returned (the first position in the row contains the only letter of the search key, the second position is NULL).
	 * @param s the input string to break.
	 * @return a 2-d array containing the bi-grams as a sequence in row-major order.
	 */
	private static char[][] stringToCharBiGrams(String s) {
		// Delete NULL ("\0" = backgrounders) characters from the search key.
		for (int j = 0; j < s.length(); j++) {
			if (s.charAt(j) == Character.MIN_VALUE) {
				s = s.substring(0, j) + s.substring(j + 1, s.length());
			}
		}

		// There is one bi-gram per remaining character, and the last is padded with
		// Character.MIN_VALUE. An empty string yields a zero-length array.
		char[][] sequence = new char[s.length()][2];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i][0] = s.charAt(i);
			if(i + 1 < s.length()){
				sequence[i][1] = s.charAt(i + 1);
			}
			else{ // only one gram
				sequence[i][1] = Character.MIN_VALUE;
			}
		}

		return sequence;
	}

	/**
	 * Determines whether the key1 and key2 are in a sequence.
	 * 
	 * @param key1
	 *            a key contains a document ID and a positon within the
	 *            document.
	 * @param key2
	 *            a key contains a document ID and a positon within the
	 *            document.
	 * @param i
	 *            the distance separating the two keys.
	 * @return -1 if it's impossible anymore for key2 to join key1 sooner or
	 *         later, 0 if key2 can be joined in the current iteration, and 1 if
	 *         it can still be joined sooner or later, not sure now.
	 */
	private static int joinsWell(int[] key1, int[] key2, int i) {
		if (key1[0] > key2[0]) {
			return 1;
		}
		if (key1[0] < key2[0]) {
			return -1;
		}
		if (key1[1] + i > key2[1]) {
			return 1;
		}
		if (key1[1] + i < key2[1]) {
			return -1;
		}
		return 0;
	}

	/**
	 * A main method for testing this class.
	 * @param args args[0] is the path of the database configuration.
	 */
	public static void main(String[] args) throws Exception {
		Logger l = Logger.getLogger("");
		l.setLevel(Level.FINE);
		l.getHandlers()[0].setLevel(Level.ALL);
		
		logger.setLevel(Level.FINE);
		
		// test stringToCharBiGrams
		char[] text = new char[]{'A', 'B', 'C', 'D', 'E', 'F'};
		char[][] charBiGrams = stringToCharBiGrams(new String(text));
		System.err.println("Bi-grams:");
		for (int i = 0; i < charBiGrams.length; i++) {
			System.err.println(i + ": (" + charBiGrams[i][0] + "," + charBiGrams[i][1] + ")");
		}
		System.err.println();

		text = new char[]{'A', 'B', 'C', '\0', 'D', 'E', 'F', 'G'};
		charBiGrams = stringToCharBiGrams(new String(text));
		System.err.println("Bi-grams:");
		for (int i = 0; i < charBiGrams.length; i++) {
			System.err.println(i + ": (" + charBiGrams[i][0] + "," + charBiGrams[i][1] + ")");
		}
		System.err.println();

		text = new char[]{'A', 'B', 'C', '\0', 'D', 'E', 'F', 'G'};
		charBiGrams = stringToCharBiGrams(new String(text));
		System.err.println("Bi-grams:");
		for (int i = 0; i < charBiGrams.length; i++) {
			System.err.println(i + ": (" + charBiGrams[i][0] + "," + charBiGrams[i][1] + ")");
		}
		System.err.println();
		
		text = new char[]{};
		charBiGrams = stringToCharBiGrams(new String(text));
		System.err.println("Bi-grams:");
		for (int i = 0; i < charBiGrams.length; i++) {
			System.err.println(i + ": (" + charBiGrams[i][0] + "," + charBiGrams[i][1] + ")");
		}
		System.err.println();

		text = new char[]{'A'};
		charBiGrams = stringToCharBiGrams(new String(text));
		System.err.println("Bi-grams:");
		for (int i = 0; i < charBiGrams.length; i++) {
			System.err.println(i + ": (" + charBiGrams[i][0] + "," + charBiGrams[i][1] + ")");
		}
		System.err.println();
		
		
		DatabaseConfiguration configuration = new DatabaseConfiguration(new File(args[0]), "");
		configuration.initFactory();
		File finalIndexDir = IndexGroupMerger.getFinalIndexDirectory(configuration);
		StrSearchIndexReader reader = new StrSearchIndexReader(configuration, finalIndexDir);
		
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
	
		String s;
		while ((s = BatchUtil.prompt(stdIn, System.err, "STRING_TO_SEARCH(\"q\"_TO_QUIT)")) != null && !s.equals("q")) {
			long start = System.currentTimeMillis();
			int[] docs = reader.searchDocs(s);
			long end = System.currentTimeMillis();
			System.err.println("SEARCHED_DOCS: " + docs.length);
			for (int i = 0; i < docs.length && i < 100; i++) {
				System.err.print(docs[i] + " ");
			}
			System.err.println();
			System.err.println("SEARCH_TIME=" + (end - start));
		}

		reader.close();

		System.err.println("FINISHED");
	}
	
	/**
	 * This iterator streams one bi-gram's position list from the shared vFile. Each call seeks to
	 * its own saved pointer first, because other iterators move the same reader in between. The
	 * synchronized outer methods keep those seeks from interleaving across threads.
	 */
	private class PositionIterator{
		private static final int DEFAULT_BUFFER_SIZE = 1000000;

		private char[] charBiGram;
		private long pointer;
		private int numberOfPositions;
		
		/**
		 * position holds one entry already read from the file but not yet consumed. It counts as
		 * available in hasNext and in the max computations.
		 */
		private int[] position;
		
		public PositionIterator(char[] charBiGram) throws InternalMilneException {
			this.charBiGram = charBiGram;
			
			int c = NGramUtil.charBiGramToInt(this.charBiGram);
			int hash = NGramUtil.hashCode(c);
			int partitionNumber = (hash & Integer.MAX_VALUE) % 24;

			// The lookup must use the same partitioning as getPositionsForCharBiGram.
			this.pointer = pointerReaders[partitionNumber].get(c);
			if(this.pointer != Long.MIN_VALUE){
				try {
					vFile.seek(pointer);
					
					vFile.readIntSequential(); // bi-gram

					// read size
					this.numberOfPositions = vFile.readIntSequential(); // size
				
					// save the current position
					this.pointer = vFile.position();
				}
				catch (IOException e){
					logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(this.charBiGram));
					throw new InternalMilneException("IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(this.charBiGram), e);
				}
			}
			else{
				this.numberOfPositions = 0;
			}
		}
		
		public boolean hasNext(){
			if(this.position != null) return true;
			if(this.numberOfPositions > 0) return true;
			return false;
		}

		
		public int[][] next() throws InternalMilneException{
			int max = this.position != null ? this.numberOfPositions + 1 : this.numberOfPositions;
			
			// A batch is capped at DEFAULT_BUFFER_SIZE entries to bound memory for very frequent
			// bi-grams. The rest is returned by later calls.
			int[][] result = new int[Math.min(max, DEFAULT_BUFFER_SIZE)][2];
			
			int count = 0;
			try {
				vFile.seek(pointer);

				for(;count < result.length; count++){
					if(this.position == null && this.numberOfPositions > 0){
						this.position = new int[2];
						this.position[0] = vFile.readIntSequential(); // id
						this.position[1] = vFile.readIntSequential(); // offset
						this.numberOfPositions--;
					}
					if(this.position == null) break;
					result[count][0] = this.position[0];
					result[count][1] = this.position[1];
					this.position = null;
				}
				// The read position is saved so the next call can resume here after other
				// iterators have moved vFile.
				this.pointer = vFile.position();
			}
			catch (IOException e){
				logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(charBiGram));

				throw new InternalMilneException("IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(charBiGram), e);
			}

			return count == result.length ? result : Arrays.copyOf(result, count);
		}
		
		public int[][] next(int[][] positionList, int distance) throws InternalMilneException{
			int max = this.position != null ? this.numberOfPositions + 1 : this.numberOfPositions;
			
			// Each candidate in positionList produces at most one result, so the smaller of the
			// two sizes bounds the result.
			int[][] result = new int[Math.min(max, positionList.length)][2];
			
			int positionListIndex = 0;
			int count = 0;
			
			try {
				vFile.seek(pointer);

				for(;positionListIndex < positionList.length; ){
					if(this.position == null && this.numberOfPositions > 0){
						this.position = new int[2];
						this.position[0] = vFile.readIntSequential(); // id
						this.position[1] = vFile.readIntSequential(); // offset
						this.numberOfPositions--;
					}
					if(this.position == null) break;

					int status = joinsWell(positionList[positionListIndex], this.position, distance);
					// The candidate is behind, so it is dropped. The read-ahead entry is kept in
					// position for the next candidate, or for the next call.
					if (status < 0) {
						positionListIndex++;
					} else if(status == 0){
						result[count][0] = positionList[positionListIndex][0];
						result[count][1] = positionList[positionListIndex][1];
						this.position = null;
						
						positionListIndex++;
						count++;
					}
					else{
						// The stored entry is behind the candidate and can never match, so it is
						// discarded and the next one is read.
						this.position = null;
					}
				}
				this.pointer = vFile.position();
			}
			catch (IOException e){
				logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(charBiGram));

				throw new InternalMilneException("IO error: failed to search positions for bi-gram. file=" + vFile.getAbsolutePath() + " bi-gram=" +  new String(charBiGram), e);
			}

			// The result is trimmed so the caller can test for no matches with length 0.
			return count == result.length ? result : Arrays.copyOf(result, count);
		}
	}
}
