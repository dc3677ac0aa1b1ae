/*
 * Loads a categorizer profile from a directory of per-category feature files (ID.feature.xml) and
 * model files (ID.model), where the digits before the first dot of a file name give the category
 * ID. read first checks the directory and loads the database configuration. It then reads the
 * online search engine, whose per-category vector size map seeds the feature set. Features load
 * next, then models, and the result is kept as a Categorizer for getCategorizer, which returns
 * null until read succeeds. IDs rejected while loading features are stored in shared state so that
 * model loading skips them.
 */
package com.ibm.takmi.nlp.categorizer;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.impl.std.ml.io.IllegalFormatException;
import com.ibm.takmi.impl.std.ml.io.ModelReader;
import com.ibm.takmi.impl.std.ml.maxent.ModelImpl;
import com.ibm.takmi.impl.std.ml.maxent.Predictor;
import com.ibm.takmi.nlp.categorizer.feature.FeatureSetImpl;
import com.ibm.takmi.nlp.categorizer.feature.io.FeatureReader;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngine;
import com.ibm.takmi.nlp.categorizer.search.OnlineSearchEngineReader;
import com.ibm.takmi.util.FileNameSuffixFilter;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CategorizerReader {

  private static final Logger logger = Logger.getLogger(
      CategorizerReader.class.getName(),
      "com.ibm.takmi.docat.resource.Messages");

  /**
   * Both suffixes drive the file-name filters below and are also what follows the category ID in a
   * profile file name.
   */
  public final static String MODEL_FILE_SUFFIX = ".model";
  public final static String FEATURE_FILE_SUFFIX = ".feature.xml";

  private final static FileNameSuffixFilter
    modelFileNameFilter = new FileNameSuffixFilter(MODEL_FILE_SUFFIX);
  private final static FileNameSuffixFilter
    featureFileNameFilter = new FileNameSuffixFilter(FEATURE_FILE_SUFFIX);

  /**
   * プロファイルを読みだした結果，生成された categorizer．
   */
  private Categorizer categorizer = null;

  /**
   * When this is null, validateCategoryId accepts every ID.
   */
  private CategoryTree categoryTree = null;

  /**
   * This is set only by the two-argument-plus-directory constructor, and read builds the database
   * configuration from it.
   */
  private File databaseDirectory = null;

  /**
   * Filled during loadFeature and consulted by loadPredictor. It is recreated on each read, so
   * models are filtered only against the features loaded in the same call.
   */
  private IntHashSet invalidCategoryIdSet = null;

  public CategorizerReader() {
  }
  
  public CategorizerReader(CategoryTree categoryTree) {
    this.categoryTree = categoryTree;
  }
  public CategorizerReader(CategoryTree categoryTree, File dbDirectory) {
    this.categoryTree = categoryTree;
    this.databaseDirectory = dbDirectory;
  }
  public Categorizer getCategorizer() {
    return this.categorizer;
  }
  

  /**
   * 引数 profileDirectory で指定されるディレクトリにあるプロファイル (feature と model)
   * を読みだし，categorizer として結果をフィールドに保持する．<br>
   * 
   * @param profileDirectory - ファイルを保持したディレクトリ．
   * @return 成功した場合は，true．
   * @throws InternalMilneException
   * @throws MilneException
   */
  public boolean read(File profileDirectory)
    throws InternalMilneException, MilneException {

    // A directory that fails validation is reported as false with an INFO message rather than as
    // an exception.
    try {
      FileUtil.validateDirectoryForR(profileDirectory);
    } catch (InternalMilneException e1) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO,"IUSC0375I", profileDirectory.getAbsolutePath());
      }
      return false;
    }
 
    this.invalidCategoryIdSet = new IntHashSet();

    DatabaseConfiguration dbConf = this.getDatabaseConfigurationByDatabaseDirectory(this.databaseDirectory);
    if(dbConf == null){
      logger.log(Level.SEVERE, "IUSC0376E", this.databaseDirectory.getAbsolutePath());
      throw new MilneException("No entry in global_config.xml about " + this.databaseDirectory.getAbsolutePath());
    }

    FeatureSetImpl loadedFeatureSet = new FeatureSetImpl();

    // categorizerのfeature loading前にload済みのOnlineSearchEngine 内の search index を参照出来るようにする
    final OnlineSearchEngine engine = new OnlineSearchEngineReader(this.categoryTree, dbConf, dbConf.getName()).read(profileDirectory);

    // The size map must be on the feature set before loadFeature reads any file, which is why the
    // search engine is read first.
    loadedFeatureSet.setCategoryIdToFeatureVectorIdSizeMap(engine.getCategoryIdToFeatureVectorIdSizeMap());

    // Features are loaded into the set passed in; files whose names do not start with a number are
    // skipped with a warning.
    this.loadFeature(profileDirectory, loadedFeatureSet);

    if (loadedFeatureSet == null) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO,"IUSC0377I");
      }
      return false;
    }

    // This is null when the directory holds no model files, and read then returns false.
    final IntKeyHashTable categoryIdToPredictor
            = this.loadPredictor(profileDirectory);

    if (categoryIdToPredictor == null) {
      if (logger.isLoggable(Level.INFO)) {
        logger.log(Level.INFO,"IUSC0378I");
      }
      return false;
    }
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO,"IUSC0379I", new Integer(loadedFeatureSet.getSize()));
    }

    // The feature set is the same one filled above, and the predictor table contains only IDs that
    // passed both validation steps.
    this.categorizer = new Categorizer(loadedFeatureSet, categoryIdToPredictor);

    // setting for NLP processing
    if(engine != null) {
      this.categorizer.setSearchEngine(engine);
    }

    return true;
  }

  /**
   * Creates a configuration named "TempDBForDoCat" for the directory and lets the reader fill it
   * from what it finds there.
   */
  private DatabaseConfiguration getDatabaseConfigurationByDatabaseDirectory(File dbDir)
    throws MilneException, InternalMilneException {

    DatabaseConfigurationReader dbConfReader = new DatabaseConfigurationReader(dbDir);
    DatabaseConfiguration dbConf = new DatabaseConfiguration(dbDir, "TempDBForDoCat");
    dbConfReader.read(dbConf);
    return dbConf;
  }

  /**
   * Each matching file is checked for readability and then parsed into featureSet under its
   * category's path. For example, "12.feature.xml" gives ID 12. The method returns null when the
   * directory holds no feature files and featureSet otherwise.
   */
  protected FeatureSetImpl loadFeature(File profileDirectory, FeatureSetImpl featureSet)
    throws InternalMilneException {

    final File[] featureFiles = profileDirectory.listFiles(featureFileNameFilter);

    if (logger.isLoggable(Level.CONFIG)) {
      logger.log(Level.CONFIG,"IUSC0380I", profileDirectory.getAbsolutePath());
    }
    if (featureFiles == null || featureFiles.length < 1) {
      if (logger.isLoggable(Level.CONFIG)) {
        logger.log(Level.CONFIG,"IUSC0381I", profileDirectory.getAbsolutePath());
      }
      return null;
    }
    if (logger.isLoggable(Level.CONFIG)) {
      logger.log(Level.CONFIG,"IUSC0382I", new Integer(featureFiles.length));
    }
    File file;
    int categoryId;
    for (int i = 0; i < featureFiles.length; i++) {
      file = (File)featureFiles[i];
      FileUtil.validateFileForR(file);

      // ファイル名の最初の . までを取得する．
      try {
        categoryId =  this.getCategoryId(file);

        // An ID that is absent from the category tree, or that FeatureReader reports as invalid
        // after reading, is recorded so that its model file is skipped later.
        if(this.validateCategoryId(categoryId)){
          FeatureReader fr = new FeatureReader(featureSet, this.categoryTree.getCategoryPath(categoryId));
          if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG,"Load feat", file.getAbsolutePath());
          }
          fr.read(file);
          if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG,"Load feat", file.getAbsolutePath());
          }
          if(!fr.isValidCategoryId()){
            this.invalidCategoryIdSet.add(categoryId);
          }
        } else {
          this.invalidCategoryIdSet.add(categoryId);
        }
      } catch (NumberFormatException e) {
        if (logger.isLoggable(Level.WARNING)) {
          logger.log(Level.WARNING,"IUSC0383W", file.getAbsolutePath());
        }
        continue;
      }
    }

    return featureSet;
  }
  /**
   * With no category tree, every ID counts as valid; otherwise the ID must resolve to a category
   * in the tree.
   */
  private boolean validateCategoryId(int categoryId){
    if(this.categoryTree == null){
      return true;
    }
    return (this.categoryTree.getCategory(categoryId) != null);
  }


  /**
   * Builds a table from category ID to Predictor, one entry for each readable model file whose ID
   * passed feature loading and tree validation. The method returns null when no model files exist.
   * Read or format errors are logged and rethrown as InternalMilneException, which stops the whole
   * load.
   */
  protected IntKeyHashTable loadPredictor(File profileDirectory)
    throws InternalMilneException {

    if (logger.isLoggable(Level.CONFIG)) {
      logger.log(Level.CONFIG,"Listing m", profileDirectory.getAbsolutePath());
    }
    final File[] modelFiles
          = profileDirectory.listFiles(modelFileNameFilter);

    if (modelFiles == null || modelFiles.length < 1) {
      if (logger.isLoggable(Level.CONFIG)) {
        logger.log(Level.CONFIG,"IUSC0384I", profileDirectory.getAbsolutePath());
      }
      return null;
    }
    if (logger.isLoggable(Level.CONFIG)) {
      logger.log(Level.CONFIG,"Listing m", new Integer(modelFiles.length));
    }
    // map に読み込んだ model ファイルの情報を保持する．
    IntKeyHashTable modelMap = new IntKeyHashTable();

    File file;
    int categoryId;
    for (int i=0; i<modelFiles.length; i++) {
      file = modelFiles[i];
      FileUtil.validateFileForR(file);
      ModelReader reader = null;
      try {
        // ファイル名の最初の . までを取得する．
        categoryId =  this.getCategoryId(file);
        // Checking invalidCategoryIdSet here depends on loadFeature having run earlier in the same
        // read.
        if(this.invalidCategoryIdSet.contains(categoryId) || !this.validateCategoryId(categoryId)){
          continue;
        }

        // A FileNotFoundException from opening the file is wrapped and thrown without being
        // logged, unlike the other read errors.
        reader = new ModelReader(new FileReader(file));
        if (logger.isLoggable(Level.CONFIG)) {
          logger.log(Level.CONFIG,"Load mode", file.getAbsolutePath());
        }
        final ModelImpl model = reader.read();
        if (logger.isLoggable(Level.CONFIG)) {
          logger.log(Level.CONFIG,"Load mode", file.getAbsolutePath());
        }
        modelMap.put(categoryId,  new Predictor(model));
      } catch (NumberFormatException e) {
        if (logger.isLoggable(Level.WARNING)) {
          logger.log(Level.WARNING,"IUSC0385W", file.getAbsolutePath());
        }
        continue;
      } catch (FileNotFoundException e) {
        throw new InternalMilneException(e);
      } catch (IOException e) {
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE,"IUSC0386E Fail: load model file "+ file.getAbsolutePath(), e);
        }
        throw new InternalMilneException(e);
      } catch (IllegalFormatException e) {
        if (logger.isLoggable(Level.SEVERE)) {
          logger.log(Level.SEVERE,"IUSC0387E Fail: load model file "+ file.getAbsolutePath(), e);
        }
        throw new InternalMilneException(e);
      } finally {
        // The reader is closed whether the read succeeded or not. If closing throws, that
        // exception replaces any exception already leaving the try block.
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
              logger.log(Level.SEVERE,"IUSC0388E Fail: file close" + file.getAbsolutePath(), e);
            }
            throw new InternalMilneException(e);
          }
        }
      }
    }
    return modelMap;
  }

  /**
   * Takes the name up to its first dot and parses it, so "7.model" gives 7, and "x.model" throws
   * NumberFormatException, which both loaders catch.
   */
  private int getCategoryId(File file)
  {
    final String fileName = file.getName();
    final int categoryId = Integer.parseInt(
        fileName.substring(0, fileName.indexOf("."))); // NumberFormatException
    return categoryId;
  }
}
