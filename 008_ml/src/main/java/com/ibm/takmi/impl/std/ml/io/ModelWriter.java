package com.ibm.takmi.impl.std.ml.io;

import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.vector.DoubleVector;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * write model file format like followings:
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

public class ModelWriter {
	protected final BufferedWriter writer;
	/**
	 * Weights whose magnitude is below this are left out of the file.
	 */
	private double tol = 1e-7;
	
	/**
	 * Shared with ModelReader, which uses it to find the end of the header.
	 */
	public static final String separator = "--";
	
	/**
	 * Constructor
	 * 
	 * @param writer writer
	 */
	public ModelWriter(final Writer writer) {
		if(writer instanceof BufferedWriter) {
			this.writer = (BufferedWriter) writer;
		} else {
			this.writer = new BufferedWriter(writer);
		}
	}

	/**
	 * Writes Model
	 * @param model Model
	 * @throws IOException exceptions
	 */
	public void write(final ModelImpl model) throws IOException {
		writer.write("x_size " + String.valueOf(model.getXIndexSize()));
		writer.newLine();
		writer.write("y_size " + String.valueOf(model.getYIndexSize()));
		writer.newLine();
		writer.write(separator);
		writer.newLine();
		writer.write("# weights for observation");
		writer.newLine();
		final DoubleVector w = model.getW();
		// One line per label: the label, then "index:weight" pairs relative to that label's block,
		// e.g. "2 0:0.5 7:-1.2".
		for(int i = 0; i < model.getYIndexSize(); i++) {
			writer.write(String.valueOf(i)); // category index
			final int start = model.offset(i);

			for(int j = start; j < model.getXIndexSize() + start; j++) {
				// The stored index is j - start so readers can add it to their own offset for the
				// same label.
				if(Math.abs(w.get(j)) < tol) {
					// ignore those whose weights are nearly zero.
					continue;
				}
				
				writer.write(" ");
				writer.write(String.valueOf(j - start)); // observation index
				writer.write(":");
				writer.write(String.valueOf(w.get(j)));
			}
			writer.newLine();
		}
		writer.flush();		
	}
	
	/**
	 * Returns tol
	 * @return tol
	 */
	public double getTol() {
		return tol;
	}
	
	/**
	 * Sets tol. Those who are less than tol are shrunk, that is, they are ignored in output file.
	 * @param tol tolerence value
	 */
	public void setTol(final double tol) {
		this.tol = tol;
	}
	
	/**
	 * close
	 * @throws IOException
	 */
	public void close() throws IOException {
		writer.close();
	}
}
