package com.ibm.takmi.impl.std.mining;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.search.SearchEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>StandardMiningEngineImpl</code> is the main class of MILNE Standard Engine for mining operation.
 */
public class StandardMiningEngineImpl implements MiningEngine {

    /** Logger. */
    private static final Logger logger = Logger.getLogger(StandardMiningEngineImpl.class.getName());

    /** Database configuration.*/
    private DatabaseConfiguration dbConfig;
    
    /** Category tree.*/
    private CategoryTree categoryTree;

    /** Index reader.*/
    private IndexReader indexReader;
    
    /** Mapping of a query class to its mining function. */
    private HashMap queryToFunctionMap;
    
    /** Local set of registered mining function classes. */
    private HashSet functionClassSet;
    
    /**
     * Constructor.
     * @param   dbConfig            Database configuration
     * @param   categoryTree        Category tree
     * @param   indexReader         Index reader
     * @param   searchEngine        Search engine
     * @exception   InternalMilneException  Any milne error
     */
    public StandardMiningEngineImpl(DatabaseConfiguration dbConfig, CategoryTree categoryTree, IndexReader indexReader, SearchEngine searchEngine) throws InternalMilneException {
        
        // the database configuration
        if (dbConfig == null) {
            String message = "Invalid parameter: the database configuration is null.";
            logger.log(Level.SEVERE, "IUSS0628E " + message);
            throw new InternalMilneException(message);
        }
        // dbConfig is checked before anything is stored, so a null configuration leaves no
        // half-built state; categoryTree is stored without a null check.
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
        // Both collections are created before the index reader check, but a failed check throws,
        // so no caller ever sees them.
        queryToFunctionMap = new HashMap();
        functionClassSet = new HashSet();
        
        // the index reader
        if (indexReader == null) {
            String message = "Invalid parameter: the index reader is null.";
            logger.log(Level.SEVERE, "IUSS0629E " + message);
            throw new InternalMilneException(message);
        }
        this.indexReader = indexReader;
        
        // the search engine
        if (searchEngine == null) {
            String message = "Invalid parameter: the search engine is null.";
            logger.log(Level.SEVERE, "IUSS0630E " + message);
            throw new InternalMilneException(message);
        }
    }
    
    /**
     * Add a mining function.
     * @param   interfaceClass      the interface class of the mining function
     * @param   miningFunction      an instance of the mining function
     * @exception   InternalMilneException  Configuration error
     * @see     com.ibm.takmi.mining.categoryview.CategoryViewFunction
     */
    public void addMiningFunction(Class interfaceClass, MiningFunction miningFunction) throws InternalMilneException {
      // check if the mining function implements the interface class
      if (!interfaceClass.isInstance(miningFunction)) {
          String message = "Mining function registration error: impl class must be implementation of interface class (specified by name attribute). interface_class=" + interfaceClass.getName() + " impl_class=" + miningFunction.getClass().getName() + ". See database_config.xml.";
          logger.log(Level.SEVERE, "IUSS0631E " + message);
          throw new InternalMilneException(message);
      }
      
      // register the required index reader functions that the index reader does not have yet.
      Class[] functions = miningFunction.getRequiredIndexReaderFunctions();
      for (int i=0; i<functions.length; i++) {
          if (!indexReader.containsFunction(functions[i])) {
              // create the function.
              IndexReaderFunction function;
              try {
                  // The class needs a public no-argument constructor; any failure here becomes an
                  // unchecked RuntimeException, not an InternalMilneException.
                  function = (IndexReaderFunction)functions[i].newInstance();
              } catch (Exception e) {
                  throw new RuntimeException("Failed to initialize the index reader function. index_reader_function_class=" + functions[i].getName());
              }
              // initialization
              try {
                  // A ClassCastException from init is taken to mean the function does not extend
                  // the standard base class, and is reported as a configuration error.
                  function.init(dbConfig, categoryTree);
              } catch (ClassCastException e) {
                  throw new InternalMilneException("Configuration error: only the index reader function extending the standard index reader function class is available. index_reader_function=" + function.getClass().getName());
              }
              // The function is added only after init succeeds, so a failing init leaves the
              // reader unchanged.
              indexReader.addIndexReaderFunction(function);
          }
      }

      // add the function
      queryToFunctionMap.put(miningFunction.getQueryClass(), miningFunction);
      // for user, check if the interface class is already added
      if (!functionClassSet.add(interfaceClass)) {
          logger.log(Level.SEVERE, "IUSS0632E Mining function registration error: multiple entries for the interface. interface=" + interfaceClass.getName());
      }
    }
    
    /**
     * Executes the query. 
     * @param query query
     * @return the result of the query
     * @exception InternalMilneException configuration error
     */
    public synchronized MiningResult execute(MiningQuery query) throws InternalMilneException {
        // find the mining function
        MiningFunction function = (MiningFunction)queryToFunctionMap.get(query.getClass());
        if (function == null) {
            throw new InternalMilneException("Configuration error: mining function not found. query_class=" + query.getClass().getName()); 
        }
        // Execution is synchronized on the engine, so queries run one at a time even when they
        // target different functions.
        return function.execute(query);
    }

    /**
     * Gets the index reader being used in this engine.
     * @return index reader
     */
    public IndexReader getIndexReader() {
        return indexReader;
    }

    /**
     * The Implementation is registered as the given mining function class.
     * @param  miningFunctionClass mining function class.
     * @return true if the implementation corresponding the given class is registered in this engine. otherwise, false.
     */
    public boolean containsMiningFunction(Class miningFunctionClass) {
        // Matches only the exact interface class passed to addMiningFunction, not its
        // superinterfaces or the implementation class.
        return functionClassSet.contains(miningFunctionClass);
    }
    
    
    /**
     * Creates the new query object corresponding the given mining function class.
     * @param  miningFunctionClass     mining function class
     * @return                         new query object
     * @exception                      InternalMilneException when the query class corresponding the mining function class is not registered in this engine.
     */
    public MiningQuery newQuery(Class miningFunctionClass) throws InternalMilneException {
        // Unlike containsMiningFunction, this uses isInstance, so a superinterface or the
        // implementation class also matches; the first match in HashMap order wins.
        Iterator i = queryToFunctionMap.values().iterator();
        while (i.hasNext()) {
            MiningFunction function = (MiningFunction)(i.next());
            if (miningFunctionClass.isInstance(function)) {
                return function.newQuery();
            }
        }
        throw new InternalMilneException("The instance of mining function implementation class not registered. mining_function_class=" + miningFunctionClass.getName());
    }
    
    /** Free this engine object.
     */
    public void close() throws InternalMilneException {
        // dbConfig and the registered functions are kept; calls after close that reach the index
        // reader get a null reader.
        indexReader = null;
        categoryTree = null;
    }
}
