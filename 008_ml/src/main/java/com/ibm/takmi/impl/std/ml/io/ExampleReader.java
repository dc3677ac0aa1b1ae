package com.ibm.takmi.impl.std.ml.io;

import com.ibm.takmi.impl.std.ml.maxent.Example;
import com.ibm.takmi.impl.std.ml.vector.CompressedBinaryVector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 *  Example Reader
 * 
 * File Format: {@code <y> <#1> 1 <#2> 1 ... <#n> 1}
 * 
 * example: 1 10 1 23 1 102 1 533 1
 *  argument 1 Value of Y: 1
 *  element of X: 10, 23, 102, 533
 * 
 *  x_size and y_size is maximum number + 1
 *  
 *  This supports only binary element of X.
 */

public class ExampleReader {
	final private BufferedReader reader;
	private int xSize;
	private int ySize;

	/**
	 * Constructor.
	 * 
	 * @param reader reader
	 */
	public ExampleReader(final Reader reader) {
		if(reader instanceof BufferedReader) {
			this.reader = (BufferedReader) reader;
		} else {
			this.reader = new BufferedReader(reader);
		}
	}
	
	/**
	 * reads Example Set
	 * 
	 * @return Array of Example
	 * @throws IOException exceptions
	 * @throws IllegalFormatException exceptions
	 */
	public Example[] read() throws IOException, IllegalFormatException {
		final List allExam = new ArrayList();
		String line = null;
		// Sizes start from any earlier read, so calling read again only ever grows xSize and
		// ySize, never shrinks them.
		int maxX = xSize - 1;
		int maxY = ySize - 1;
		while((line = reader.readLine()) != null) {
			line = ReaderUtils.removeComment(line);
			if(line.length() < 1) {
				continue;
			}
			// Spaces and colons both split, so "1 10:1 23:1" and "1 10 1 23 1" parse the same way;
			// two spaces in a row yield an empty token and a NumberFormatException.
			final String[] exam = line.split("[ :]");
			final int y = Integer.parseInt(exam[0]);
			if(y > maxY) {
				maxY = y;
			}
			// After the label the tokens must come in index/value pairs, so the count must be odd;
			// "1 10" has two tokens and is rejected.
			if(exam.length % 2 != 1) {
				throw new IllegalFormatException("Format Error: " + line);
			}
			final List oneZeroOperators = new ArrayList();
			for(int i = 1; i < exam.length; i = i + 2) {
				final Integer index = new Integer(exam[i]);
				
				final Integer value = new Integer(exam[i + 1]);
				// A zero value means the element is absent, so it neither enters the vector nor
				// widens xSize.
				if(value.intValue() == 0) {
					continue;
				}
				oneZeroOperators.add(index);
				if(index.intValue() > maxX) {
					maxX = index.intValue();
				}
			}
			final CompressedBinaryVector x = new CompressedBinaryVector(oneZeroOperators);
			final Example example = new Example(x, y);
			allExam.add(example);
		}
		// Sizes are the largest index seen plus one: labels up to 3 and indices up to 533 give
		// ySize 4 and xSize 534.
		xSize = maxX + 1;
		ySize = maxY + 1;
		return (Example[]) allExam.toArray(new Example[allExam.size()]);
	}
	
	/**
	 * Returns x_size
	 * 
	 * @return x_size
	 */
	public int getXSize() {
		return xSize;
	}
	
	/**
	 * Returns y_size
	 * 
	 * @return y_size
	 */
	public int getYSize() {
		return ySize;
	}
	
	/**
	 * close
	 * @throws IOException
	 */
	public void close() throws IOException {
		reader.close();
	}
}
