/*
 * Answers AND keyword searches against a bi-gram positional index that is split into 24 chunk
 * files. The constructor opens the following for each chunk: a category pointer reader, and a file
 * of int-to-long hashtables. It also opens one shared postings file. A bi-gram's chunk is its hash
 * modulo 24. The category's pointer locates a hashtable that maps the bi-gram key to a postings
 * offset. searchDocs splits the query into overlapping bi-grams and opens a PositionIterator for
 * every other one. It then merges their (docId, position) lists, requiring each later bi-gram to
 * appear at the matching character offset. All iterators share the one postings file and seek
 * before every read, so the public methods are synchronized and close releases the files.
 */
package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.SerializableIntLongHashtableReader;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.strsearch.NGramUtil;
import com.ibm.takmi.util.IntBuffer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Readerクラス
 */
public class KeyStrSearchIndexReader {
	private static final Logger logger = Logger
			.getLogger(KeyStrSearchIndexReader.class.getName());

	/**
	 * One reader per chunk 0..23; read() returns an array indexed by category id holding the
	 * offset of that category's hashtable, or Long.MIN_VALUE when the category has none.
	 */
	private CatPointerIndexReader[] catPointerIndexReaders;
	/**
	 * Hashtable files for the same chunks, indexed like catPointerIndexReaders; chunk i of both
	 * uses the base name "pointers_i".
	 */
	private VirtualFileReader[] pointerVFiles;

	/**
	 * Postings file: at each offset there is a skipped int, then a count n, then n pairs of docId
	 * and position.
	 */
	private VirtualFileReader biGramVFile;

	private KeyStrSearchConstants constants;

	/**
	 * コンストラクタ
	 * 
	 * @param dbConfig
	 * @param tree
	 * @param rootDirectory
	 * @throws InternalMilneException
	 */
	public KeyStrSearchIndexReader(DatabaseConfiguration dbConfig,
			CategoryTree tree, File rootDirectory) throws InternalMilneException {
		// A null textName selects the common index directory rather than a per-text one.
		this(dbConfig, tree, rootDirectory, null);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param config
	 * @param tree
	 * @param rootDirectory
	 * @param textName
	 *            キーワードファイル指定（nullの場合は共通）
	 * @throws InternalMilneException
	 */
	public KeyStrSearchIndexReader(DatabaseConfiguration config,
			CategoryTree tree, File rootDirectory, String textName)
			throws InternalMilneException {
		// The index directory is the "key_str_search" path property resolved under rootDirectory.
		File indexDirectory = new File(rootDirectory, config
				.getPathProperty("key_str_search"));

		// A per-text index lives under text/<URL-encoded name>, so a name containing '/' becomes
		// %2F instead of adding directory levels.
		if (textName != null) {
			indexDirectory = new File(indexDirectory, "text");
			try{
				indexDirectory = new File(indexDirectory, URLEncoder.encode(textName, "UTF-8"));
			}catch(UnsupportedEncodingException e){}
		}
		
		// The chunk count 24 must match the "% 24" used when a bi-gram chooses its chunk.
		catPointerIndexReaders = new CatPointerIndexReader[24];
		pointerVFiles = new VirtualFileReader[24];
		for (int i=0; i<24; i++){
			catPointerIndexReaders[i] = new CatPointerIndexReader(tree.categoryIdUpperBound(), indexDirectory, "pointers" + "_" + i);
			try {
				pointerVFiles[i] = new VirtualFileReader(indexDirectory, "pointers" + "_" + i, ".int_long_ht");
			} catch (IOException e) {
				String msg = "IO error: failed to open the virtual file: file=" 
					+ VirtualFileWriter.getAbsolutePath(indexDirectory, "pointers" + "_" + i, ".int_long_ht");
				logger.log(Level.SEVERE, "IUSS0593E " + msg, e);				
				throw new InternalMilneException(msg, e);
			}
		}
		
		try {
			biGramVFile = new VirtualFileReader(indexDirectory, "key_str_search", ".bigram");
		} catch (IOException e) {
			String msg = "IO error: failed to open the virtual file: file=" 
				+ VirtualFileWriter.getAbsolutePath(indexDirectory, "key_str_search", ".bigram");
			logger.log(Level.SEVERE, "IUSS0592E " + msg, e);
			
			throw new InternalMilneException(msg, e);
		}

		// Supplies isStopCharBiGram, which decides which bi-grams searchDocs refuses to look up.
		constants = new KeyStrSearchConstants(config);
	}

	/**
	 * キーワード検索(AND)を行います．
	 * 
	 * @param categoryId
	 *            カテゴリID
	 * @param searchString
	 *            検索文字列（ANDで検索を行う）
	 * @return 検索結果（docId）
	 * @throws InternalMilneException
	 */
	public synchronized int[] searchDocs(int categoryId, String searchString)
			throws InternalMilneException {
		// A null query is an error, but an empty one yields zero bi-grams and returns an empty
		// result below.
		if (searchString == null) {
			String msg = "Invalid parameter: Search string must not be null.";
			logger.log(Level.SEVERE, "IUSS0594E " + msg);
			throw new InternalMilneException(msg);
		}

		// ngramへ分割
		char[][] charBiGrams = stringToCharBiGrams(searchString);

		// lastDocId drops consecutive repeats, because a document matching at several positions
		// yields adjacent entries; it persists across chunks of the first iterator.
		IntBuffer buffer = new IntBuffer();
		// 前回の結果
		int lastDocId = Integer.MIN_VALUE;
		// 結果が0件の場合
		if (charBiGrams.length == 0) {
			return new int[0];
		}

		// The slot index equals the bi-gram's character offset and is later passed as the position
		// delta; skipped slots stay null. Taking every other bi-gram still covers the string: for
		// "abcd", slots 0 (ab) and 2 (cd) are used. If slot 2 of "abcde" is a stop bi-gram, i--
		// falls back to slot 1 (bc) and the loop continues at 3 (de).
		PositionIterator[] iterators = new PositionIterator[charBiGrams.length];
		// 1つおきのBiGramで検索文字列全体を覆う
		for (int i = 0; i < charBiGrams.length; i += 2) {
			// 検索文字列の最後(左)の1文字が、BiGram検索しない文字の場合
			if (constants.isStopCharBiGram(charBiGrams[i])) {
				// おまけ(1文字のみのバイグラムの場合は、1文字本体で索引しているので・・)
				if (i == 0) {
					// 当ノードの検索結果は0件ということに・・・。
					return new int[0];
				} else {
					i--;
					if (constants.isStopCharBiGram(charBiGrams[i])) {
						// 当ノードの検索結果は0件ということに・・・。
						return new int[0];
					}
				}
			}

			// BiGram(文字自身も含む)のPositionIteratorを構築
			iterators[i] = new PositionIterator(categoryId, charBiGrams[i]);
		}

		// 全てのPositionIteratorを結合する
		while (iterators[0].hasNext()) {
			// Each outer pass takes up to one buffer of the first bi-gram's postings and filters
			// them through every later iterator in turn.
			int[][] positions = iterators[0].next();
			int i = 1;
			for (i = 1; i < iterators.length; i++) {
				if (iterators[i] == null) {
					continue;
				}
				if (iterators[i].hasNext()) {
					// 結合
					positions = iterators[i].next(positions, i);
					// ひとつでも0件ならば、以降は0件
					if (positions.length != 0) {
						continue;
					}
				}
				// Reached when a later iterator is exhausted or leaves no candidates; i then names
				// that iterator.
				break;
			}
			// All iterators kept some candidates, so their doc ids are matches; positions stay in
			// input order, so duplicates of one doc are adjacent.
			if (i == iterators.length) {
				// 結合後のpositionsに入っているDocIdの追加
				for (int j = 0; j < positions.length; j++) {
					if (positions[j][0] != lastDocId) {
						buffer.append(positions[j][0]);
						lastDocId = positions[j][0];
					}
				}
			} else if (!iterators[i].hasNext()) {
				// 読み終えたBiGramがあればこれ以上一致しない
				break;
			}
		}

		// The merge only moves forward, so doc ids come out in the order the postings lists hold
		// them.
		return buffer.toIntArray();

	}

	/**
	 * 
	 * @param categoryId
	 * @param charBiGram
	 * @return
	 * @throws InternalMilneException
	 */
	private int[][] getPositionsForCharBiGram(int categoryId, char[] charBiGram)
			throws InternalMilneException {
		// 文字のbi-gramをintに変換します．
		int biGramKey = NGramUtil.charBiGramToInt(charBiGram);

		// 索引のあるFileを特定
		int indexChunk = (NGramUtil.hashCode(biGramKey) & 0x7fffffff) % 24;
		long[] ptrs = catPointerIndexReaders[indexChunk].read();

		// バイグラムが存在するかを探します．
		// ptrがMIN_VALUEの場合は存在しません．
		SerializableIntLongHashtableReader indexReader = new SerializableIntLongHashtableReader(
				pointerVFiles[indexChunk], ptrs[categoryId]);

		// 存在しないと結果も0件です。
		long ptr = indexReader.get(biGramKey);

		// Long.MIN_VALUE from the hashtable means the bi-gram does not occur in this category.
		if (ptr == Long.MIN_VALUE) {
			return new int[0][2];
		}

		try {
			// 索引を開きます．
			biGramVFile.seek(ptr);

			// 先頭の値をスキップ
			biGramVFile.readIntSequential();

			// 個数
			int length = biGramVFile.readIntSequential();
			// Each entry is read as a docId followed by its position, matching the layout
			// described at biGramVFile.
			int[][] result = new int[length][2];
			for (int i = 0; i < length; i++) {
				// docId
				result[i][0] = biGramVFile.readIntSequential();
				// 出現位置
				result[i][1] = biGramVFile.readIntSequential();
			}
			return result;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. "
					+ "file=" + biGramVFile.getAbsolutePath() + " bi-gram=" + new String(charBiGram));
			throw new InternalMilneException(
					"IO error: failed to search positions for bi-gram. "
					+ "file=" + biGramVFile.getAbsolutePath() + " bi-gram=" + new String(charBiGram), e);
		}
	}

	/**
	 * 全ての索引ファイルをクローズします。
	 * 
	 * @throws InternalMilneException
	 */
	public synchronized void close() throws InternalMilneException {
		// Keeps going after a failure so the remaining files still get closed; only the last
		// failure is rethrown.
		InternalMilneException ex = null;
		for (int i=0; i<24; i++){
			if (pointerVFiles[i]!=null){
				try {
					pointerVFiles[i].close();
				} catch (IOException e) {
					String msg = "IO error: failed to close the virtual file: file=" + pointerVFiles[i].getAbsolutePath();
					logger.log(Level.SEVERE, "IUSS0598E " + msg);
					ex = new InternalMilneException(msg, e);
				}
			}
		}
		if (biGramVFile!=null){
			try {
				biGramVFile.close();
			} catch (IOException e) {
				String msg = "IO error: failed to close the virtual file: file=" + biGramVFile.getAbsolutePath();
				logger.log(Level.SEVERE, "IUSS0597E " + msg);
				ex = new InternalMilneException(msg, e);
			}
		}
		// エラーが発生していた場合
		if(ex != null) {
			throw ex;
		}	
	}

	/**
	 * 文字列を文字のbi-gramへ分解します．
	 * 
	 * @param string
	 * @return
	 */
	private static char[][] stringToCharBiGrams(String string) {
		// nullをキーワードから削除します．
		for (int i = 0; i < string.length(); i++) {
			// Removes NUL characters, since char 0 is used below as the padding second character
			// of the final bi-gram.
			if (string.charAt(i) == (char) 0x0000) {
				string = string.substring(0, i)
						+ string.substring(i + 1, string.length());
			}
		}

		// ngramへの分割
		char[][] biGrams = new char[string.length()][2];
		// Produces one bi-gram per character: "abc" gives {a,b}, {b,c} and {c,0}.
		for (int i = 0; i < biGrams.length; i++) {
			biGrams[i][0] = string.charAt(i);
			if (i + 1 < string.length()) {
				biGrams[i][1] = string.charAt(i + 1);
			} else {
				biGrams[i][1] = (char) 0x000;
			}
		}

		return biGrams;
	}

	/**
	 * 二つの文字のbi-gramを空間的にジョインできるかチェックします．
	 * 
	 * @param left
	 * @param right
	 * @param posdiff
	 * @return
	 */
	private static int joinsWell(int[] left, int[] right, int posdiff) {
		// docIdで判定
		if (left[0] > right[0]) {
			// The result is ordered first by docId and then by left position plus posdiff against
			// right position. For example, left (5,10), right (5,12) and posdiff 2 give 0, a
			// match; right (5,11) gives 1, meaning the right entry is behind.
			return 1;
		} else if (left[0] < right[0]) {
			return -1;
		}

		// 左の出現位置に差分nを加えた位置と右の出現位置を比較する。
		if ((left[1] + posdiff) > right[1]) {
			return 1;
		} else if ((left[1] + posdiff) < right[1]) {
			return -1;
		}

		return 0;
	}

	private class PositionIterator {
		/**
		 * Upper bound on entries returned by one next() call; any remainder is left for later
		 * calls.
		 */
		private final static int DEFAULT_BUFFER_SIZE = 1000000;

		/**
		 * Count of pairs still unread on disk; position holds at most one pair already read but
		 * not yet consumed; pointer is the file offset of the next unread pair.
		 */
		private int numberOfPositions;
		private long pointer;
		private int[] position;
		private char[] charBiGram;

		public PositionIterator(int categoryId, char[] charBiGram)
				throws InternalMilneException {
			this.charBiGram = charBiGram;
			// BiGramを整数化します．
			int biGramKey = NGramUtil.charBiGramToInt(this.charBiGram);
			// Chunkを特定します．
			int indexChunk = (NGramUtil.hashCode(biGramKey) & 0x7fffffff) % 24;
			// 目的のバイグラムのポインタを取得してきます．
			long[] ptrs = catPointerIndexReaders[indexChunk].read();

			// A category with no hashtable in this chunk gives an iterator with nothing to return.
			if (ptrs[categoryId] != Long.MIN_VALUE) {
				// バイグラムが存在するかを探します．
				// ptrがMIN_VALUEの場合は存在しません．
				SerializableIntLongHashtableReader indexReader = new SerializableIntLongHashtableReader(
						pointerVFiles[indexChunk], ptrs[categoryId]);
				this.pointer = indexReader.get(biGramKey);

				// 存在しない場合
				if (this.pointer == Long.MIN_VALUE) {
					numberOfPositions = 0;
				}
				// 存在する場合
				else {
					try {
						// 索引を開きます．
						biGramVFile.seek(this.pointer);

						// 先頭の値をスキップ
						biGramVFile.readIntSequential();

						// 個数
						this.numberOfPositions = biGramVFile.readIntSequential();

						// 存在していたときだけこの行があります．
						this.pointer = biGramVFile.position();
					} catch (IOException e) {
						logger.log(Level.SEVERE,
								"IUSS0596E IO error: failed to search positions for bi-gram. "
										+ "file="
										+ biGramVFile.getAbsolutePath()
										+ " bi-gram=" + new String(this.charBiGram));
						throw new InternalMilneException(
								"IO error: failed to search positions for bi-gram. "
										+ "file="
										+ biGramVFile.getAbsolutePath()
										+ " bi-gram=" + new String(this.charBiGram), e);
					}
				}
			} else {
				numberOfPositions = 0;
			}
		}

		/**
		 * next()で取得可能なデータが存在する場合にはtrueを返します．
		 * 
		 * @return
		 */
		public boolean hasNext() {
			// まだpositionが残っている
			if (position != null) {
				// A pending lookahead pair counts as available even when numberOfPositions is 0.
				return true;
			}
			// 未読出の個数がある
			if (numberOfPositions > 0) {
				return true;
			}
			// 全部読み終えている
			return false;
		}

		/**
		 * BiGramの一致部分のみ取得します．
		 * @return
		 * @throws InternalMilneException
		 */
		public int[][] next() throws InternalMilneException {
			// サイズチェック(bufferのサイズが超える場合もOK)
			int size = (position != null) ? numberOfPositions + 1
					: numberOfPositions;

			// 最大数を超える場合は一旦返します．
			size = Math.min(size, DEFAULT_BUFFER_SIZE);
			
			int[][] position_buffer = new int[size][2];

			int added = 0;
			try {
				// Seeking is required because other iterators move the shared file position
				// between calls.
				biGramVFile.seek(pointer);
				while (added < size) {
					// スルー
					if (position == null && numberOfPositions > 0) {
						position = new int[2];
						// docId
						position[0] = biGramVFile.readIntSequential();
						// 出現位置
						position[1] = biGramVFile.readIntSequential();

						numberOfPositions--;
					}
				
					// 間で終了
					if (position == null) {
						break;
					}
					
					// バッファをへ追加
					position_buffer[added][0] = position[0];
					position_buffer[added][1] = position[1];
					added++;
					position = null;
				}

				pointer = biGramVFile.position();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. "
								+ "file=" + biGramVFile.getAbsolutePath()
								+ " bi-gram=" + new String(charBiGram));
				throw new InternalMilneException(
						"IO error: failed to search positions for bi-gram. "
								+ "file=" + biGramVFile.getAbsolutePath()
								+ " bi-gram=" + new String(charBiGram), e);
			}
			// When the postings end before size is reached, a trimmed copy is returned.
			return (added == size) ? position_buffer
					: Arrays.copyOf(position_buffer, added);
		}
		
		/**
		 * next()では，残り全てを返しますが，next(int[][] positions, int
		 * position_diff)では，一致する文字列の位置のみの返却を行います．まだこのBiGramに到達してない位置の場合はシーク処理を行います．
		 * 
		 * @param positions
		 *            途中結果のpositions
		 * @param position_delta
		 *            BiGramの先頭文字との位置の差分
		 * @return BiGramの一致部分のみ
		 * @throws InternalMilneException
		 */
		public int[][] next(int[][] positions, int position_delta)
				throws InternalMilneException {
			// The output cannot exceed either the candidate count or the postings left, including
			// the pending pair.
			int size = positions.length;
			if (position != null) {
				size = Math.min(numberOfPositions + 1, size);
			} else {
				size = Math.min(numberOfPositions, size);
			}
			int[][] position_buffer = new int[size][2];
			int added = 0;

			try {
				biGramVFile.seek(pointer);
				for (int i = 0; i < positions.length; ) {
					// スルー
					if (position == null && numberOfPositions > 0) {
						position = new int[2];
						// docId
						position[0] = biGramVFile.readIntSequential();
						// 出現位置
						position[1] = biGramVFile.readIntSequential();
						numberOfPositions--;								
					}
					
					// 間で終了
					if (position == null) {
						break;
					}
					
					// A negative result means the candidate has no matching posting, so it is
					// dropped. A positive result means the posting lies before the candidate, so
					// the posting is discarded. Zero keeps the candidate with its original
					// position and advances both. Example with delta 2: candidates (3,4) and
					// (3,9), postings (3,6) and (3,10). (3,4) matches; (3,10) is discarded against
					// (3,11); postings end; the result is [(3,4)].
					int result = joinsWell(positions[i], position, position_delta);
					// 結合できない
					if (result < 0) {
						// next idx
						i++;
					} else {
						// 結合OK
						if (result == 0) { // set position
							position_buffer[added][0] = positions[i][0];
							position_buffer[added][1] = positions[i][1];
							added++;
							// next idx
							i++;
						}
						// read next
						position = null;
					}
				}
				// Any pair still in position stays pending for the next call, so it is not lost.
				pointer = biGramVFile.position();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0596E IO error: failed to search positions for bi-gram. "
								+ "file=" + biGramVFile.getAbsolutePath()
								+ " bi-gram=" + new String(charBiGram));
				throw new InternalMilneException(
						"IO error: failed to search positions for bi-gram. "
								+ "file=" + biGramVFile.getAbsolutePath()
								+ " bi-gram=" + new String(charBiGram), e);
			}

			return (added == size) ? position_buffer
					: Arrays.copyOf(position_buffer, added);
		}

	}

}
