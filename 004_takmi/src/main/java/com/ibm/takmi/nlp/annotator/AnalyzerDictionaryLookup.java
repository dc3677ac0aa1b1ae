/*
 * Replaces Word annotations that have dictionary entries with TAKMIWord annotations that carry one
 * WordSense per entry. initialize loads a category tree, either from a configured file path or
 * from the database directory named by a system property, and builds a DicSearch when dictionary
 * directories are configured. process looks up each Word, and for every hit builds a copy with its
 * senses and moves parse links from the old word to the copy through cloneTAKMIWord. For that it
 * uses head-to-phrase and head-to-sentence maps built by initializeMap. After the scan it indexes
 * the senses and copies and removes the old words.
 */
package com.ibm.takmi.nlp.annotator;

import com.ibm.lal.Base;
import com.ibm.lal.Phrase;
import com.ibm.lal.Sentence;
import com.ibm.lal.Word;
import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.base.nlp.model.DicSearch;
import com.ibm.takmi.base.nlp.model.DicValue;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeReader;
import com.ibm.takmi.impl.std.nlprsc.config.StandardNLPResourceFactoryImpl;
import com.ibm.takmi.impl.std.nlprsc.model.io.DirectoryADicReader;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.JTextAnnotator_ImplBase;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

/**
 * Annotator for dictionary lookup.
 */
public class AnalyzerDictionaryLookup extends JTextAnnotator_ImplBase {

  private static final String COPYRIGHT = 
    "Sample Vendor Confidential OCO Source Materials "
    + "Program Number: 5724-V36 "
    + "(c) Copyright Sample Vendor Ltd. 2006, 2008. All Rights Reserved."
    + "The source code for "
    + "this program is not published or otherwise divested of its trade secrets, "
    + "irrespective of what has been deposited with the U.S. Copyright Office.";


  /////////////////////////////////////////////////////////////////////////////
  //                                  Constants
  /////////////////////////////////////////////////////////////////////////////
  private static final String ANNOTATOR_NAME = "AnalyzerDictionaryLookup";

  /**
   * Dictionary directories. Without them no lookup is done.
   */
  public static final String PARAM_DICTIONARY_DIRECTORY = "DictionaryDirectory";

  /**
   * Optional path of a category tree file; when it is absent, initialize reads the tree from the
   * database directory named by the system property takmi.database.directory.
   */
  public static final String PARAM_CATEGORY_TREE_PATH = "CategoryTreePath";


  /////////////////////////////////////////////////////////////////////////////
  //                               Member variables
  /////////////////////////////////////////////////////////////////////////////

  private DicSearch mDicSearch = null;
  /**
   * Assigned in initialize and used unguarded by destroy and process, so initialize must run
   * before either of them.
   */
  private Logger logger = null;


  //[Implementation methods of JTextAnnotator_ImplBase]

  @Override
  public void initialize(AnnotatorContext aContext)
    throws AnnotatorInitializationException,
           AnnotatorConfigurationException {

    super.initialize(aContext);

    try {
      logger = aContext.getLogger();
    } catch(AnnotatorContextException e) {
      throw new AnnotatorInitializationException(e);
    }

    logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME, "initialize"));

    try {

      CategoryTree categoryTree = null;

      String catPath = (String) aContext.getConfigParameterValue(PARAM_CATEGORY_TREE_PATH);

      logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I", PARAM_CATEGORY_TREE_PATH, catPath));

      // A configured path takes precedence; the system property is read only when the parameter is
      // absent, and if neither is available, initialization fails.
      if(catPath != null) {
        categoryTree = new StandardCategoryTreeReader(catPath).read();
      } else {
        String databaseDirName = System.getProperty("takmi.database.directory");
        if(databaseDirName == null) {
          throw new AnnotatorInitializationException("annotator_resource_not_found", new Object[] {"takmi.database.directory"});
        }

        logger.log(Level.INFO, MsgCat.getMsg("IUSN8060I", databaseDirName));

        File databaseDir = new File(databaseDirName);
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(databaseDir, "DBForDicSearch");
        categoryTree = new StandardNLPResourceFactoryImpl().newCategoryTree(dbConfig);
      }

      // The tree is required even when no dictionary directories are configured, because this
      // check comes before the directories are read.
      if(categoryTree == null) {
        throw new AnnotatorInitializationException(new InternalMilneException("Cannot load category tree"));
      }

      String[] dicDirectories = (String[]) aContext.getConfigParameterValue(PARAM_DICTIONARY_DIRECTORY);

      // With no directories, mDicSearch stays null, and process then returns at once for every
      // document and leaves the CAS unchanged.
      if(dicDirectories == null || dicDirectories.length == 0) {
        return;
      }

      File[] dirs = new File[dicDirectories.length];
      for(int i = 0; i < dirs.length; i++) {
        dirs[i] = new File(dicDirectories[i]);
      }
      DirectoryADicReader reader = new DirectoryADicReader();
      reader.init(dirs, categoryTree);
      mDicSearch = new DicSearch(reader);

      logger.log(Level.INFO, MsgCat.getMsg("IUSN8022I"));

    } catch(AnnotatorInitializationException e) {
      // Rethrown as it is so that the generic handler below does not wrap it a second time; that
      // handler logs other failures as SEVERE before wrapping them.
      throw e;
    } catch(Exception e) {
      logger.log(Level.SEVERE, MsgCat.getMsg(e));
      throw new AnnotatorInitializationException(e);
    } finally {
      logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME, "initialize"));
    }
  }


  @Override
  public void destroy() {

    logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME, "destroy"));

    try {
      // From here on, process returns immediately until initialize runs again.
      mDicSearch = null;
    } finally {
      logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME, "destroy"));
    }
  }


  public void process(JCas aJCas, ResultSpecification aResultSpec)
    throws AnnotatorProcessException {

    if(logger.isLoggable(Level.CONFIG)) {
      logger.log(Level.CONFIG, MsgCat.traceEntry(ANNOTATOR_NAME, "process"));
    }

    String docID = null;

    try {

      if(mDicSearch == null) {
        return;
      }

      TAKMIMetaData metadata = CasUtil.getTAKMIMetaData(aJCas, logger);
      docID = metadata.getId();

      // Maps each head annotation to the phrases, and respectively the sentences, that have it as
      // head. They are built once per document, before any word is replaced, so that
      // cloneTAKMIWord can repoint those heads without scanning the indexes for each word.
      Map headWordToPhraseListMap = new HashMap();
      Map headWordToSentenceListMap = new HashMap();
      initializeMap(aJCas, Phrase.typeIndexID, headWordToPhraseListMap);
      initializeMap(aJCas, Sentence.typeIndexID, headWordToSentenceListMap);

      FSIndex wordIndex = aJCas.getJFSIndexRepository().getAnnotationIndex(Word.type);
      FSIterator iter = wordIndex.iterator();
      // New senses and words are only collected during the loop and the indexes are changed after
      // it ends, so the Word index is not modified while iter walks it.
      List deletedWords = new ArrayList();
      List senseList = new ArrayList();
      List newWordList = new ArrayList();
      while(iter.hasNext()) {
        Word word = (Word) iter.next();
        DicValue[] dicValues = mDicSearch.doSearch(word);
        // A null or empty result leaves the word untouched; any other result replaces it, even
        // when every entry is null, and the new word then gets an empty sense list.
        if(dicValues != null && dicValues.length > 0) {
          TAKMIWord newWord = cloneTAKMIWord(aJCas, word, new Map[] {headWordToPhraseListMap, headWordToSentenceListMap});
          List wordSenseList = new ArrayList();
          for(int i = 0; i < dicValues.length; i++) {
            DicValue dicValue = dicValues[i];
            if(dicValue != null) {
              WordSense sense = new WordSense(aJCas);
              sense.setLex(dicValue.getLex());
              sense.setPos(dicValue.getPos());
              String categoryPath = dicValue.getCategory();
              if(categoryPath != null) {
                StringArray strArray = new StringArray(aJCas, 1);
                strArray.set(0, categoryPath);
                sense.setCategories(strArray);
              }
              String[] ftrs = dicValue.getFtrs();
              if(ftrs != null) {
                StringArray strArray = new StringArray(aJCas, ftrs.length);
                for(int j = 0; j < ftrs.length; j++) {
                  strArray.set(j, ftrs[j]);
                }
                sense.setFtrs(strArray);
              }
              // senseList gathers the senses of all words so they can be indexed together;
              // wordSenseList holds only this word's senses, for its FSArray.
              senseList.add(sense);
              wordSenseList.add(sense);
            }
          }
          newWord.setWordSenseList(list2FSArray(wordSenseList, aJCas));
          newWordList.add(newWord);
          deletedWords.add(word);
        }
      }

      int senseCount = senseList.size();
      for(int i = 0; i < senseCount; i++) {
        ((WordSense) senseList.get(i)).addToIndexes();
      }
      int newWordCount = newWordList.size();
      for(int i = 0; i < newWordCount; i++) {
        ((TAKMIWord) newWordList.get(i)).addToIndexes();
      }

      // Old words are removed last, after their replacements and senses are in the indexes.
      for(int i = 0; i < deletedWords.size(); i++) {
        Word deletedWord = (Word) deletedWords.get(i);
        deletedWord.removeFromIndexes();
      }

      headWordToPhraseListMap = null;
      headWordToSentenceListMap = null;

    } catch(Exception e) {
      // docID is still null if the failure happened before the metadata was read.
      logger.log(Level.SEVERE, MsgCat.getMsg(e, docID));
      throw new AnnotatorProcessException(e);
    } finally {
      if(logger.isLoggable(Level.CONFIG)) {
        logger.log(Level.CONFIG, MsgCat.traceExit(ANNOTATOR_NAME, "process"));
      }
    }

  }


  /**
   * Copies the word's span and attributes into a new TAKMIWord, which is not indexed here, and
   * repoints the links around it. Each child's parent becomes the new word, and so does its head
   * if that was the old word. Each modifier's mod becomes the new word. In the mod's own modifier
   * array, the old word is replaced in place.
   */
  private TAKMIWord cloneTAKMIWord(JCas aJCas, Word word, Map[] maps) {
    TAKMIWord newWord = new TAKMIWord(aJCas);
    newWord.setBegin(word.getBegin());
    newWord.setEnd(word.getEnd());
    newWord.setPos(word.getPos());
    newWord.setLex(word.getLex());
    newWord.setFtrs(word.getFtrs());

    // An exception from these copies or relinks is logged at INFO and swallowed, so the new word
    // keeps whatever was set before the failure.
    try {
      newWord.setBgh(word.getBgh());
      newWord.setChildren(word.getChildren());
      newWord.setLang(word.getLang());
      newWord.setMod(word.getMod());
      newWord.setRef(word.getRef());
      newWord.setRel(word.getRel());
      newWord.setSem(word.getSem());
      newWord.setModifiers(word.getModifiers());
      newWord.setHead(word.getHead());
      newWord.setParent(word.getParent());
      FSArray children = newWord.getChildren();
      if(children != null) {
        for(int i = 0; i < children.size(); i++) {
          Base child = (Base) children.get(i);
          child.setParent(newWord);
          if(child.getHead() == word) {
            child.setHead(newWord);
          }
        }
      }
      FSArray modifiers = newWord.getModifiers();
      if(modifiers != null) {
        for(int i = 0; i < modifiers.size(); i++) {
          Base modifier = (Base) modifiers.get(i);
          if(modifier != null) {
            modifier.setMod(newWord);
          }
        }
      }
      Base mod = newWord.getMod();
      if(mod != null) {
        FSArray modModifiers = mod.getModifiers();
        if(modModifiers != null) {
          for(int i = 0; i < modModifiers.size(); i++) {
            Base modifier = (Base) modModifiers.get(i);
            if(modifier == word) {
              modModifiers.set(i, newWord);
            }
          }
        }
      }
    } catch(Exception e) {
      logger.log(Level.INFO, MsgCat.getMsg(e));
    }

    // Runs even when relinking failed: phrases and sentences whose head is the same object as the
    // old word's head get the new word as their head.
    Base oldHead = word.getHead();
    if(oldHead != null) {
      for(int m = 0; m < maps.length; m++) {
        if(maps[m].containsKey(oldHead)) {
          List list = (List) maps[m].get(oldHead);
          int n = list.size();
          for(int i = 0; i < n; i++) {
            Base b = (Base) list.get(i);
            b.setHead(newWord);
          }
        }
      }
      return newWord;
    }

    return newWord;
  }

  /**
   * Groups every annotation of the given type by its head, in index order, and leaves out
   * annotations without a head. Example: two phrases p1 and p2 headed by word w give w -> [p1,
   * p2].
   */
  private void initializeMap(JCas jcas, int typeIndexId, Map map) {
    FSIndex index = jcas.getJFSIndexRepository().getAnnotationIndex(typeIndexId);
    for(FSIterator it = index.iterator(); it.hasNext();) {
      Base base = (Base) it.next();
      Base head = base.getHead();
      if(head != null) {
        List list = null;
        if(map.containsKey(head)) {
          list = (List) map.get(head);
        } else {
          list = new ArrayList();
          map.put(head, list);
        }
        list.add(base);
      }
    }
  }


  /**
   * Copies the list into an FSArray of the same size and order; an empty list gives a zero-length
   * array.
   */
  private static FSArray list2FSArray(List list, JCas aJCas) {
    FSArray fsArray = new FSArray(aJCas, list.size());
    for(int i = 0; i < list.size(); i++) {
      fsArray.set(i, (WordSense) list.get(i));
    }
    return fsArray;
  }

}
