package com.ibm.takmi.impl.std.category;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTreeReader;

import java.io.File;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the same category tree file as StandardEditableCategoryTreeReader and hands back its
 * result as a plain CategoryTree; all work is forwarded to that reader.
 */
public class StandardCategoryTreeReader extends DefaultHandler implements CategoryTreeReader {
    /**
     * It is wrapper for EditableCategoryTreeReader.
     * 
     */
    private StandardEditableCategoryTreeReader reader;
    
	/** Standard constructor. */
	public StandardCategoryTreeReader(File directory) {
		this.reader = new StandardEditableCategoryTreeReader(directory);
	}

	/** Standard constructor. */
	public StandardCategoryTreeReader(String path) {
		this.reader = new StandardEditableCategoryTreeReader(path);
	}

	/**
	 * Reads the CategoryTree from a file on the disk.
	 * 
	 * @return The category tree readed
	 * @throws InternalMilneException
	 *             if java.io.IOException occurs.
	 */
	public CategoryTree read() throws InternalMilneException {
		return reader.read();
	}
    
    /**
     * Forwards to the wrapped reader, whose close does nothing, so calling it is optional but
     * harmless.
     */
    public void close() throws InternalMilneException{
    	reader.close();
    }
    
}
