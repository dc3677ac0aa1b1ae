/*
 * Rebuilds a ModelImpl from the text that ModelWriter writes, with '#' comments and blank lines
 * ignored. A first pass reads header lines up to the separator and takes the x and y sizes. Those
 * sizes fix the weight vector, so the model is built only after the header. A second pass fills
 * the weights, one line per category.
 */
package com.ibm.takmi.impl.std.ml.io;

import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * read mode file format like followings:
 * ---
 * # model file
 * x_size 1                                      # x size
 * y_size 4                                      # number of categories
 * --
 * # weights for observation
 * 0 0:1                                         # ...
 * 1 0:2
 *
 *
 */

public class ModelReader {
	final private BufferedReader reader;

	/**
	 * Constructor
	 * 
	 * @param reader reader
	 */
	public ModelReader(final Reader reader) {
		if(reader instanceof BufferedReader) {
			this.reader = (BufferedReader) reader;
		} else {
			this.reader = new BufferedReader(reader);
		}
	}
	
	/**
	 * reads one line and returns model
	 * @return one line profile
	 * @throws IOException exceptions
	 * @throws IllegalFormatException exceptions
	 */
	public ModelImpl read() throws IOException, IllegalFormatException {
		String line = null;
		// If a size line is absent its size stays 0, which gives an empty weight vector.
		int xSize = 0;
		int ySize = 0;
		while((line = reader.readLine()) != null) {
			line = ReaderUtils.removeComment(line);
			if(line.length() < 1) {
				continue;
			}
			
			if(line.startsWith("x_size")) {
				// This splits on a single space, so "x_size 1" yields "1".
				final String[] variable = line.split(" ");
				xSize = Integer.parseInt(variable[1]);
			} else if(line.startsWith("y_size")) {
				final String[] variable = line.split(" ");
				ySize = Integer.parseInt(variable[1]);
			} else if(line.startsWith(ModelWriter.separator)) {
				// The separator ends the header, and every later line is read as weights.
				break;
			}
		}
		
		final ModelImpl model = new ModelImpl(xSize, ySize);
		final DoubleVector w = model.getW();
		while((line = reader.readLine()) != null) {
			line = ReaderUtils.removeComment(line);
			if(line.length() < 1) {
				continue;
			}
			if(line.startsWith(ModelWriter.separator)) {
				continue;
			}

			// Spaces and colons both split tokens, so "1 0:2" becomes ["1","0","2"], an odd count
			// as required.
			final String[] arguments = line.split("[ :]");
			final int y = Integer.parseInt(arguments[0]);
			if(arguments.length % 2 != 1) {
				throw new IllegalFormatException("Format Error: " + line);
			}
			// The offset is xSize times y. With xSize 1, "1 0:2" sets w[1] to 2.
			final int start = model.offset(y);
			for(int i = 1; i < arguments.length; i = i + 2) {
				w.set(start + Integer.parseInt(arguments[i]), Double.parseDouble(arguments[i + 1]));
			}
		}
		
		return model;
	}
	
	/**
	 * close
	 * @throws IOException
	 */
	public void close() throws IOException {
		reader.close();
	}
}
