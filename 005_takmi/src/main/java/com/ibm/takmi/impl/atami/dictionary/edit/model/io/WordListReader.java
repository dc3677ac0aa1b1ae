/*
 * Turns a word-list CSV stream, decoded with a named charset, into a list of new keyword entries,
 * one per row whose first field is non-empty; any further fields are ignored. The shared manager
 * supplies an EntryID for each trimmed keyword and, in the List overload, the IDs for category
 * names, which are then attached to every entry.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model.io;

import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.DictionaryReadException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordEntryImpl;
import com.ibm.takmi.util.CsvReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WordListReader{
	private final DictionaryEditManagerImpl manager;

	public WordListReader(DictionaryEditManagerImpl manager){
		this.manager = manager;
	}

	/**
	 * Maps each name to its ID through the manager in the same order, so names [a, b] give an
	 * array of two IDs; the list must be non-null and hold Strings.
	 */
	private int[] convertToCategoryIDList(List category) throws DictionaryEditException{
		int[] categoryID = new int[category.size()];
		for (int i=0 ; i < category.size() ; i++){
			categoryID[i] = manager.getCategoryID(
				(String)category.get(i));
		}
		return categoryID;
	}

	public List read(InputStream dictionary, String encode, List category) throws DictionaryReadException, DictionaryEditException{
		return read(dictionary, encode, convertToCategoryIDList(category));
	}
	
	public List read(InputStream dictionary, String encode, int[] category) throws DictionaryReadException{
		try {
			List synonymDictionary = new ArrayList();
			BufferedReader reader = new BufferedReader(new InputStreamReader(dictionary, encode));
			CsvReader csvReader = new CsvReader(reader);
			while (csvReader.hasNext()){
				String[] line = csvReader.next();
				if (line == null || line.length < 1){
					continue;
				}

				if (line[0].equals("")){
					continue;
				}
            
				String keywordString = line[0].trim();
				EntryID keywordID = manager.getEntryID(keywordString);
				KeywordEntryImpl keyword = new KeywordEntryImpl(keywordID);
				// A null category array is allowed and yields entries with no categories.
				if (category != null){
					for (int i=0; i < category.length ; i++){
						keyword.addCategoryID(category[i]);
					}
				}
				synonymDictionary.add(keyword);
			}

			return synonymDictionary;
		} catch (FileNotFoundException exc) {
			throw new DictionaryReadException(exc);
		} catch (IOException exc) {
			throw new DictionaryReadException(exc);
		}
	}
}
