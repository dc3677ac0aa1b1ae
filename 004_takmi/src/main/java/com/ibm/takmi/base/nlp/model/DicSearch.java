/*
 * Builds an in-memory dictionary from a.dic entries and tells, for one morpheme, which keyword and
 * category values apply. Loading fills two tables in step. The pair table lists each surface's
 * full key under its headword and part of speech, and the value table maps that same key to one
 * value per category of the entry. A search narrows by headword and part of speech, keeps the keys
 * whose features all appear in the morpheme's, and merges their values. The tables are filled only
 * in the constructors.
 */
package com.ibm.takmi.base.nlp.model;

import com.ibm.lal.Word;
import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.impl.std.nlprsc.config.StandardNLPResourceFactoryImpl;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.nlprsc.model.ADicEntry;
import com.ibm.takmi.nlprsc.model.ADicReader;
import com.ibm.takmi.nlprsc.model.ADicSurface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.uima.jcas.cas.StringArray;

/**
 * ADicReaderで読み込んだa.dicファイルの情報をもとに辞書検索を行う。 <br>
 * コンストラクタでは、LexPosPair, DicKey, DicValueの対応表を構築し、 <br>
 * 入力の形態素に対して、カテゴリを調べる処理を実装しています。
 */
public class DicSearch {

	/**
	 * copyright.
	 */
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	/**
	 * DicKeyTable
	 */
	private DicKeyTable mDicKeyTable = null;

	/**
	 * DicKeyValueTable
	 */
	private DicKeyValueTable mDicKeyValueTable = null;

	/**
	 * コンストラクタ
	 * 
	 * @param dbConfig
	 * @throws InternalMilneException
	 */
	public DicSearch(DatabaseConfiguration dbConfig)
			throws InternalMilneException {
		mDicKeyTable = new DicKeyTable();
		mDicKeyValueTable = new DicKeyValueTable();

		// The category tree is built from the same configuration and passed to the reader, which
		// uses it during init.
		NLPResourceFactory nlpResourceFactory = new StandardNLPResourceFactoryImpl();
		CategoryTree categoryTree = nlpResourceFactory.newCategoryTree(dbConfig);
		ADicReader aDicReader = nlpResourceFactory.newADicReader();
		aDicReader.init(dbConfig, categoryTree);
		Iterator<ADicEntry> it = aDicReader.getADicEntryIterator();
		while (it.hasNext()) {
			ADicEntry aDicEntry = it.next();
			storeADicEntry(aDicEntry);
			// Each entry is removed through the iterator only after it has been stored in both
			// tables.
			it.remove();
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param aDicReader
	 * @throws InternalMilneException
	 */
	public DicSearch(ADicReader aDicReader) throws InternalMilneException {
		mDicKeyTable = new DicKeyTable();
		mDicKeyValueTable = new DicKeyValueTable();

		Iterator<ADicEntry> it = aDicReader.getADicEntryIterator();
		while (it.hasNext()) {
			ADicEntry aDicEntry = it.next();
			storeADicEntry(aDicEntry);
			it.remove();
		}
	}

	/**
	 * 入力の形態素に対して、DicValueの配列を返します。<br>
	 * 該当するキーがない場合にはnullを返します。
	 * 
	 * @param word
	 * @return
	 */
	public DicValue[] doSearch(Word word) {
		String lex = word.getLex();
		String pos = word.getPos();
		StringArray ftrsSA = word.getFtrs();

		// Null feature slots are dropped, and if every slot is null the result is an empty array.
		// With no features at all, the array holds one empty string, so a candidate key with any
		// non-empty feature does not match.
		String[] ftrs = null;
		if (ftrsSA.size() != 0) {
			List<String> ftrsVec = new Vector<String>();
			for (int i = 0; i < ftrsSA.size(); i++) {
				if (ftrsSA.get(i) != null) {
					ftrsVec.add(ftrsSA.get(i));
				}
			}
			ftrs = new String[ftrsVec.size()];
			ftrs = ftrsVec.toArray(ftrs);
		} else {
			ftrs = new String[1];
			ftrs[0] = "";
		}

		LexPosPair lexPosPair = new LexPosPair(lex, pos);
		DicKey dicKey = new DicKey(lex, pos, ftrs);

		// Null means no entry has this headword and part of speech; a known pair with no matching
		// key gives an empty array instead.
		List<DicKey> dicKeyCandidates = mDicKeyTable.getDicKeys(lexPosPair);
		if (dicKeyCandidates == null) {
			return null;
		} else {
			List<DicKey> dicKeys = new ArrayList<DicKey>();
			for (int i = 0; i < dicKeyCandidates.size(); i++) {
				DicKey dicKeyCandidate = dicKeyCandidates.get(i);
				// A candidate matches when its features are a subset of the morpheme's, and a
				// candidate without features always matches; e.g. for input {a,b}, candidate {a}
				// is kept and {a,c} is dropped.
				if (dicKeyCandidate.contains(dicKey)) {
					dicKeys.add(dicKeyCandidate);
				}
			}

			// The set merges repeats, such as equal keys listed twice in the pair table or two
			// keys that give the same keyword and category.
			Set<DicValue> finalDicValues = new HashSet<DicValue>();
			for (int i = 0; i < dicKeys.size(); i++) {
				DicKey dKey = dicKeys.get(i);
				List<DicValue> dicValues = mDicKeyValueTable.getDicValues(dKey);
				for (int j = 0; j < dicValues.size(); j++) {
					DicValue stored = dicValues.get(j);
					// A copy of the stored DicValue is returned; its features become the input's.
					DicValue dValue = new DicValue(stored.getLex(), stored.getPos(),
							stored.getCategory(), ftrs);
					// Every copy shares the one input ftrs array, so stored values that differ
					// only in their features collapse into one.
					finalDicValues.add(dValue);
				}
			}

			// Output order follows the HashSet's iteration order, not the dictionary's order.
			Iterator keyItr = finalDicValues.iterator();
			List<DicValue> outputs = new Vector<DicValue>();
			while (keyItr.hasNext()) {
				DicValue v = (DicValue) keyItr.next();
				outputs.add(v);
			}
			DicValue dvs[] = new DicValue[outputs.size()];
			dvs = outputs.toArray(dvs);

			return dvs;
		}
	}

	/**
	 * DicKeyTableとDicKeyValueTableに１つ１つのADicEntryを格納します。 <br>
	 * 
	 * @param aDicEntry
	 */
	private void storeADicEntry(ADicEntry aDicEntry) {
		// An entry without categories still gets one value with an empty category path, so each
		// stored key has at least one value.
		Category[] categories = aDicEntry.getCategories();

		String[] categoryPaths = null;
		if (categories.length != 0) {
			categoryPaths = new String[categories.length];
			for (int i = 0; i < categories.length; i++) {
				String path = categories[i].getPath();
				categoryPaths[i] = path;
			}
		} else {
			categoryPaths = new String[1];
			categoryPaths[0] = "";
		}

		ADicSurface aDicKeyword = aDicEntry.getKeyword();
		String keywordlex = aDicKeyword.getString();
		String keywordpos = aDicKeyword.getPos();
		String[] keywordftrs = aDicKeyword.getFeatures();

		ADicSurface[] aDicSurfaces = aDicEntry.getSurfaces();
		for (int i = 0; i < aDicSurfaces.length; i++) {
			ADicSurface aDicSurface = aDicSurfaces[i];
			String surflex = aDicSurface.getString();
			String surfpos = aDicSurface.getPos();
			String[] surfftrs = aDicSurface.getFeatures();

			// The lookup key comes from the surface form, while the value below carries the
			// keyword, so a search on any surface returns the keyword.
			LexPosPair lexPosPair = new LexPosPair(surflex, surfpos);
			DicKey dicKey = new DicKey(surflex, surfpos, surfftrs);
			mDicKeyTable.put(lexPosPair, dicKey);

			// One value is stored per category path: an entry with 2 surfaces and 3 categories
			// adds 2 keys to the pair table and 6 values to the value table.
			for (int j = 0; j < categoryPaths.length; j++) {
				String path = categoryPaths[j];
				DicValue dicValue = new DicValue(keywordlex, keywordpos, path,
						keywordftrs);
				mDicKeyValueTable.put(dicKey, dicValue);
			}
		}
	}

	/**
	 * テスト用
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		// Test driver: args[0] is the database directory, whose configuration is read under the
		// name DBForDicSearch before the dictionary is built; results print as tab-separated
		// headword, part of speech and category.
		try {
			File databaseDir = new File(args[0]);
			DatabaseConfiguration dbConfig = new DatabaseConfiguration(
					databaseDir, "DBForDicSearch");
			DatabaseConfigurationReader dbConfigReader = new DatabaseConfigurationReader(
					databaseDir);
			dbConfigReader.read(dbConfig);

			DicSearch dicSearch = new DicSearch(dbConfig);
			
			Word word = null;
			DicValue[] dicValues = dicSearch.doSearch(word);
			
			for (int i = 0; i < dicValues.length; i++) {
				DicValue dicValue = dicValues[i];
				System.out.println(dicValue.getLex() + "\t"
						+ dicValue.getPos() + "\t" + dicValue.getCategory());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
