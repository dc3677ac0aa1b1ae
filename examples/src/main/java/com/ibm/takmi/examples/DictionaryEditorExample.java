/*
 * main runs one fixed sequence against a single DictionaryEditManager: it resolves the factory and
 * category tree, checks both store names against the stores the manager lists, reads the two
 * stores, prints the keyword and candidate sets under each view operation, edits through the
 * KeywordSet so the listener registered at startup prints each resulting event, writes both stores
 * back, and reads the dictionary again with StandardADicReader. keywordText and candidateText turn
 * entry iterators into printable lists, and EventPrinter reuses candidateText for visibility
 * events.
 */
package com.ibm.takmi.examples;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.dic.edit.config.DatabaseConfigurationDictionary;
import com.ibm.takmi.dic.edit.config.DictionaryFactory;
import com.ibm.takmi.dic.edit.event.CandidateUpdateEvent;
import com.ibm.takmi.dic.edit.event.CandidateVisibleEvent;
import com.ibm.takmi.dic.edit.event.KeywordAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordCategoryAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordSynonymAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordUpdate;
import com.ibm.takmi.dic.edit.event.KeywordUpdateEvent;
import com.ibm.takmi.dic.edit.event.ModelUpdateListener;
import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.CandidateListSource;
import com.ibm.takmi.dic.edit.model.CandidateSet;
import com.ibm.takmi.dic.edit.model.DictionaryEditManager;
import com.ibm.takmi.dic.edit.model.DictionarySource;
import com.ibm.takmi.dic.edit.model.Entry;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.KeywordSet;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CategorySearchOperation;
import com.ibm.takmi.dic.edit.viewcontrol.FilteringOperation;
import com.ibm.takmi.dic.edit.viewcontrol.SortOperation;
import com.ibm.takmi.dic.edit.viewcontrol.StringSearchOperation;
import com.ibm.takmi.impl.atami.dictionary.model.POSFeaturesImpl;
import com.ibm.takmi.impl.std.nlprsc.model.io.StandardADicReader;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Does the part of the dictionary editor screen on a database directory: opens the editor through
 * the database's "Dictionary" application entry, lists the stores, loads a dictionary and
 * candidate list, lists them with a sort and each filter, adds and removes a keyword, a synonym and
 * a category while printing the change events, saves, and reads the saved dictionary back the way
 * the NLP side does. It writes only into the given directory. The stores and the words are
 * arguments, the sample's by default; a store that the manager does not list stops the example, and
 * an edit of a keyword or synonym that the dictionary does not hold is skipped.
 * <p>Usage: DictionaryEditorExample &lt;database directory&gt; [&lt;dictionary store&gt; &lt;candidate store&gt;
 * [&lt;keyword to add&gt; &lt;its synonym&gt; &lt;keyword losing its synonym&gt; &lt;keyword losing .noun&gt;
 * &lt;verb keyword to remove&gt;]]
 */
public class DictionaryEditorExample {

	// English and Japanese words: keyword to add, its synonym, keyword losing its synonym, keyword
	// losing a category, verb keyword to remove
	private static final String[] WORDS_EN = {"cherry pie", "cherry tart", "apple pie", "soap", "smell"};
	/**
	 * Index i of either array holds the same role, so words[0] to words[4] mean the same thing
	 * whichever language the manager reports.
	 */
	private static final String[] WORDS_JA = {"チェリーパイ", "さくらんぼパイ", "りんご", "せっけん", "買う"};

	public static void main(String[] args) throws Exception {
		// The directory's own name is used as the database name.
		File dir = new File(args[0]);
		DatabaseConfiguration config = new DatabaseConfiguration(dir, dir.getName());
		// The factory is looked up only after initFactory has run, and is cast to
		// DictionaryFactory.
		config.initFactory();
		DictionaryFactory factory = (DictionaryFactory) config.getFactory(DictionaryFactory.APPLICATION_NAME);
		factory.newDatabaseConfigurationDictionaryReader().read(new DatabaseConfigurationDictionary());
		CategoryTree tree = factory.newCategoryTree();
		DictionaryEditManager manager = factory.newDictionaryEditManager(tree);
		// The manager's language picks both the word set and the base name of the default stores.
		boolean ja = Locale.JAPANESE.equals(manager.getLang());
		// Cloned so that overriding words from the command line never changes the shared static
		// array.
		String[] words = (ja ? WORDS_JA : WORDS_EN).clone();
		String name = ja ? "sample_ja" : "sample";
		// Store names come from the arguments only when both are given; with two arguments or
		// fewer the defaults are used, e.g. sample.adic.xml and sample.csv in English.
		String[] stores = args.length > 2 ? new String[] {args[1], args[2]} : new String[] {name + ".adic.xml", name + ".csv"};
		// Arguments from the fourth on replace words in order and any beyond five words are
		// ignored; e.g. with six arguments only words[0], words[1] and words[2] change.
		for (int i = 3; i < args.length && i - 3 < words.length; i++) words[i - 3] = args[i];
		// Registered before any edit so that every event caused below is printed.
		manager.addListener(new EventPrinter());
		System.out.println("language: " + manager.getLang());

		// stores
		List listed = new ArrayList();
		DictionarySource[] dics = manager.getAvailableDictionarySources();
		// A null array from the manager is treated as an empty one.
		for (int i = 0; dics != null && i < dics.length; i++) {
			System.out.println("dictionary store: " + dics[i].getName());
			listed.add(dics[i].getName());
		}
		CandidateListSource[] cands = manager.getAvailableCandidateListSources();
		for (int i = 0; cands != null && i < cands.length; i++) {
			System.out.println("candidate store: " + cands[i].getName());
			listed.add(cands[i].getName());
		}
		// A name passes if it appears in the combined list of both kinds; the first unlisted name
		// ends main before anything is read or written.
		for (int i = 0; i < stores.length; i++) {
			if (!listed.contains(stores[i])) {
				System.out.println("no store " + stores[i] + " is listed");
				return;
			}
		}

		// load
		DictionarySource dic = manager.getDictionarySource(stores[0]);
		CandidateListSource cand = manager.getCandidateListSource(stores[1]);
		manager.readDictionary(dic);
		manager.readCandidateList(cand);
		// Taken after both reads; every listing and edit below goes through these two sets.
		KeywordSet keywords = manager.getKeywordSet();
		CandidateSet candidates = manager.getCandidateSet();

		// list with a sort and each filter
		SortOperation sort = manager.getDefaultSortOperation();
		System.out.println("keywords by " + sort.getName() + ": " + keywordText(keywords.getList(sort).iterator(), tree));
		System.out.println("candidates by " + sort.getName() + ": " + candidateText(candidates.getList(sort).iterator()));
		FilteringOperation[] filters = manager.getFilteringOperations();
		// Each filter is applied to both sets, one keyword line and one candidate line per filter.
		for (int i = 0; i < filters.length; i++) {
			System.out.println("keywords " + filters[i].getName() + ": " + keywordText(keywords.getList(filters[i]).iterator(), tree));
			System.out.println("candidates " + filters[i].getName() + ": " + candidateText(candidates.getList(filters[i]).iterator()));
		}
		StringSearchOperation search = manager.getStringSearchOperations()[0];
		// The key is at most the first three characters of words[0]; "cherry pie" gives "che", and
		// a shorter word is used whole.
		search.setSearchKey(words[0].substring(0, Math.min(3, words[0].length())));
		search.setSearchOption(2); // prefix
		System.out.println("candidates " + search.getName() + " '" + search.getSearchKey() + "': "
			+ candidateText(candidates.getList(search).iterator()));
		CategorySearchOperation categorySearch = manager.getCategorySearchOperations()[0];
		// Only keywords under the .product category are listed by this search.
		categorySearch.setSearchSubcategoryIds(tree.getCategoryId(".product"));
		System.out.println("keywords " + categorySearch.getName() + " .product: "
			+ keywordText(keywords.getList(categorySearch).iterator(), tree));

		// edit under the manager's policies
		System.out.println("policies: keyword add " + manager.getKeywordAddPolicy().getPolicy()
			+ ", keyword remove " + manager.getKeywordRemovePolicy().getPolicy()
			+ ", synonym add " + manager.getSynonymAddPolicy().getPolicy());
		System.out.println("add keyword " + words[0]);
		// A null return is taken to mean the keyword is already held, and then neither the synonym
		// nor the category is added.
		KeywordEntry added = keywords.add(manager.getEntryID(words[0]));
		if (added == null) {
			System.out.println("  skipped: " + words[0] + " is in the dictionary already");
		} else {
			System.out.println("add synonym " + words[1]);
			// The synonym and the category are both attached to the entry just added, so each
			// produces its own event.
			keywords.addSynonym(added, manager.getEntryID(words[1]));
			System.out.println("add category .product.food");
			keywords.addCategoryId(added, tree.getCategoryId(".product.food"));
		}
		// Only the first synonym of words[2] is removed; a keyword that is absent or has no
		// synonyms is skipped.
		KeywordEntry withSynonym = keywords.get(manager.getEntryID(words[2]));
		System.out.println("remove synonym of " + words[2]);
		if (withSynonym == null || withSynonym.getSynonymList().isEmpty()) {
			System.out.println("  skipped: the dictionary holds no synonym of " + words[2]);
		} else {
			keywords.removeSynonym((SynonymEntry) withSynonym.getSynonymList().get(0));
		}
		KeywordEntry withCategory = keywords.get(manager.getEntryID(words[3]));
		System.out.println("remove category .noun of " + words[3]);
		if (withCategory == null) {
			System.out.println("  skipped: the dictionary does not hold " + words[3]);
		} else {
			keywords.removeCategoryId(withCategory, tree.getCategoryId(".noun"));
		}
		System.out.println("remove keyword " + words[4]);
		// The entry ID carries verb POS features; a false return means nothing matched and nothing
		// was removed.
		if (!keywords.remove(manager.getEntryID(words[4], new POSFeaturesImpl("verb")))) {
			System.out.println("  skipped: the dictionary does not hold the verb " + words[4]);
		}
		// The third sort operation is used and its own name is printed.
		SortOperation lexical = manager.getSortOperations()[2];
		System.out.println("keywords by " + lexical.getName() + ": " + keywordText(keywords.getList(lexical).iterator(), tree));
		System.out.println("candidates by " + lexical.getName() + ": " + candidateText(candidates.getList(lexical).iterator()));

		// save
		manager.writeDictionary(dic);
		manager.writeCandidateList(cand);
		// The printed paths are built here from the store names under dic/category and
		// dic/candidate, not returned by the write calls.
		File category = new File(dir, "dic/category");
		System.out.println("saved " + new File(category, dic.getName()).getPath());
		System.out.println("saved " + new File(dir, "dic/candidate/" + cand.getName()).getPath());
		if (ja) {
			// The user file name swaps the .adic.xml suffix for .user.jma, so sample_ja.adic.xml
			// becomes sample_ja.user.jma; a name without that suffix is used unchanged. It is read
			// as Windows-31J.
			File jma = new File(dir, "dic/jsa/" + stores[0].replaceFirst("\\.adic\\.xml$", ".user.jma"));
			System.out.println("saved " + jma.getPath() + ": "
				+ Files.readAllLines(jma.toPath(), Charset.forName("Windows-31J")));
		}

		// read back as the NLP side does
		StandardADicReader reader = new StandardADicReader();
		// Initialised with the same configuration and tree, so the saved edits show up in the
		// entries it iterates.
		reader.init(config, tree);
		for (Iterator i = reader.getADicEntryIterator(); i.hasNext();) {
			System.out.println("read back: " + i.next());
		}
	}

	/**
	 * Each entry becomes its ID string, then "=" and the ID of each synonym, then a space and the
	 * path of each category, e.g. "cherry pie=cherry tart .product.food".
	 */
	private static List keywordText(Iterator entries, CategoryTree tree) throws Exception {
		List text = new ArrayList();
		while (entries.hasNext()) {
			KeywordEntry entry = (KeywordEntry) entries.next();
			StringBuffer buf = new StringBuffer(entry.getEntryID().getString());
			for (Iterator s = entry.getSynonymList().iterator(); s.hasNext();) {
				buf.append("=").append(((Entry) s.next()).getEntryID().getString());
			}
			int[] cats = entry.getCategoryIDList();
			for (int i = 0; i < cats.length; i++) buf.append(" ").append(tree.getCategoryPath(cats[i]));
			text.add(buf.toString());
		}
		return text;
	}

	/**
	 * Each entry becomes its ID followed by its frequency in parentheses, e.g. "soap(3)".
	 */
	private static List candidateText(Iterator entries) throws Exception {
		List text = new ArrayList();
		while (entries.hasNext()) {
			CandidateEntry entry = (CandidateEntry) entries.next();
			text.add(entry.getEntryID().getString() + "(" + entry.getFrequency() + ")");
		}
		return text;
	}

	/**
	 * Prints each change event the model sends, as the editor's tables would receive them.
	 */
	private static class EventPrinter implements ModelUpdateListener {
		/**
		 * Only add, category-add and synonym-add events list entry IDs; every other event prints
		 * with an empty list. Checked exceptions from the event accessors are wrapped in
		 * RuntimeException because this listener method declares none.
		 */
		public void keywordUpdated(KeywordUpdateEvent event) {
			List text = new ArrayList();
			try {
				if (event instanceof KeywordAddEvent || event instanceof KeywordCategoryAddEvent) {
					// An add event and a category-add event expose their updates through different
					// accessors, so the cast follows the event type.
					KeywordUpdate[] updates = event instanceof KeywordAddEvent
						? ((KeywordAddEvent) event).getKeywordUpdateList()
						: ((KeywordCategoryAddEvent) event).getAddKeywordUpdateList();
					for (int i = 0; i < updates.length; i++) {
						text.add(updates[i].getKeywordEntry().getEntryID().getString());
					}
				} else if (event instanceof KeywordSynonymAddEvent) {
					SynonymEntry[] synonyms = ((KeywordSynonymAddEvent) event).getKeywordSynonymEntries();
					for (int i = 0; i < synonyms.length; i++) text.add(synonyms[i].getEntryID().getString());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			System.out.println("  event " + event.getClass().getSimpleName() + " " + text);
		}

		/**
		 * Only visibility events list their candidates, formatted by candidateText over the
		 * event's array; other candidate events print an empty list.
		 */
		public void candidateUpdated(CandidateUpdateEvent event) {
			List text = new ArrayList();
			if (event instanceof CandidateVisibleEvent) {
				try {
					text = candidateText(java.util.Arrays.asList(((CandidateVisibleEvent) event).getVisibledEntryList()).iterator());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			System.out.println("  event " + event.getClass().getSimpleName() + " " + text);
		}
	}
}
