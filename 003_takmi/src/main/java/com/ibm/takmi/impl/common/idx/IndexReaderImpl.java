/*
 * Dispatches index queries to registered functions by the exact runtime class of the query. Each
 * added function is registered under every query class it reports, and execute looks up the
 * function for a query's class and delegates to it. Close calls close on each mapped function and
 * empties the dispatch map. A command-line main loads a category tree from a database root,
 * registers a key-id function, then alternates between turning tab-separated keys into ids and
 * turning tab-separated ids back into strings.
 */
package com.ibm.takmi.impl.common.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdFunction;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryIdToStr;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryStrToId;
import com.ibm.takmi.impl.std.idx.result.KeyIdArray;
import com.ibm.takmi.impl.std.idx.result.KeyStrArray;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexReaderImpl implements IndexReader {
    private static final Logger logger = Logger.getLogger(IndexReaderImpl.class.getName());

    /**
     * Maps a query class to the function serving it; a later function reporting the same query
     * class replaces the earlier mapping.
     */
    private HashMap queryToFunctionMap = new HashMap();

    /**
     * Classes of the functions added so far, used to reject a second instance of the same function
     * class.
     */
    private HashSet functionClassSet = new HashSet();

    /**
     * The configuration is not kept; in main, each function receives the configuration through its
     * own init call instead.
     */
    public IndexReaderImpl(DatabaseConfiguration config) {
    }

    public void addIndexReaderFunction(IndexReaderFunction fun) throws InternalMilneException {
        Class[] queryClasses = fun.getQueryClasses();
        for (int i = 0; i < queryClasses.length; i++) {
            queryToFunctionMap.put(queryClasses[i], fun);
        }
        // Set.add returns false when the class is already present, which turns a second instance
        // of one function class into an error.
        if (!functionClassSet.add(fun.getClass())) {
            throw new InternalMilneException("More than one index reader functions objects"
                    + " for same index reader function class are added."
                    + " index_reader_function_class=" + fun.getClass().getName());
        }
    }

    public boolean containsFunction(Class cls) {
        return functionClassSet.contains(cls);
    }

    public IndexReaderResult execute(IndexReaderQuery query) throws InternalMilneException {
        // Lookup uses the query's exact class, so an instance of a subclass of a registered query
        // class finds no function and raises the configuration error.
        IndexReaderFunction fun = (IndexReaderFunction) queryToFunctionMap.get(query.getClass());
        if (fun == null) {
            throw new InternalMilneException("Configuration error:"
                    + " index reader function for the query not found." + " query_class="
                    + query.getClass());
        }
        return fun.execute(query);
    }

    public void close() throws InternalMilneException {
        InternalMilneException e = null;
        Collection col = queryToFunctionMap.values();
        if (col != null) {
            // A failing close does not stop the loop; the remaining functions are still closed,
            // and only the last exception caught is rethrown after the map is cleared.
            for (Iterator it = col.iterator(); it.hasNext();) {
                IndexReaderFunction fun = (IndexReaderFunction) it.next();
                try {
                    fun.close();
                } catch (InternalMilneException e1) {
                    e = e1;
                }
            }
        }
        queryToFunctionMap.clear();
        if (e != null) {
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        Logger topLogger = Logger.getLogger("");
        topLogger.setLevel(Level.FINE);
        // Relies on the root logger having at least one handler; setting its first handler to ALL
        // lets the FINE records through.
        topLogger.getHandlers()[0].setLevel(Level.ALL);

        IndexReaderImpl.logger.setLevel(Level.FINE);

        File dbroot = new File(args[0]);

        DatabaseConfiguration dbconfig = new DatabaseConfiguration(dbroot, "");
        dbconfig.initFactory();

        System.err.println("loading the category tree.");
        NLPResourceFactory nlpFactory = (NLPResourceFactory) dbconfig
                .getFactory("NLPResource");
        CategoryTree category = nlpFactory.newCategoryTree(dbconfig);
        System.err.println("the category tree is loaded.");

        IndexReader reader = new IndexReaderImpl(dbconfig);
        // Each listed class is created through its no-argument constructor and initialized with
        // the configuration and category tree before it is registered, so execute in this loop
        // reaches only initialized functions.
        for (final Class element : new Class[] { KeyIdFunction.class }) {
            IndexReaderFunction fun = (IndexReaderFunction) element.newInstance();
            fun.init(dbconfig, category);
            reader.addIndexReaderFunction(fun);
        }

        BufferedReader batchReader = new BufferedReader(new InputStreamReader(System.in));

        String input;
        // Each pass reads two lines, keys to convert into ids and then ids to convert back; "q" or
        // end of input at either prompt ends the loop.
        while ((input = BatchUtil.prompt(batchReader, System.err,
                "KEY_1<TAB>KEY_2<TAB>...<TAB>KEY_N(\"q\"_TO_QUIT)")) != null) {
            if (input.equals("q")) {
                break;
            }
            // Tab is the only delimiter and empty fields are dropped, so "apple\t\tpear" gives the
            // two keys apple and pear.
            StringTokenizer st = new StringTokenizer(input, "\t");
            ArrayList keyList = new ArrayList();
            while (st.hasMoreTokens()) {
                keyList.add(st.nextToken());
            }
            String[] keys = new String[keyList.size()];
            for (int i = 0; i < keyList.size(); i++) {
                keys[i] = (String) keyList.get(i);
            }
            IndexReaderResult result = reader.execute(new KeyIdQueryStrToId(keys));
            // The result is cast to KeyIdArray, and the printing loop reads one id at each key
            // position.
            int[] keyIds = ((KeyIdArray) result).getKeyIds();
            for (int i = 0; i < keys.length; i++) {
                System.err.println(keys[i] + ": " + keyIds[i]);
            }
            input = BatchUtil.prompt(batchReader, System.err,
                    "KEY_1<TAB>KEY_2<TAB>...<TAB>KEY_N(\"q\"_TO_QUIT)");
            if (input == null || input.equals("q")) {
                break;
            }
            st = new StringTokenizer(input, "\t");
            keyList.clear();
            while (st.hasMoreTokens()) {
                keyList.add(st.nextToken());
            }
            int[] keyIds2 = new int[keyList.size()];
            // A non-numeric field, such as the x in "12\tx", prints FORMAT_ERROR and restarts at
            // the key prompt without running the id query.
            try {
                for (int i = 0; i < keyList.size(); i++) {
                    keyIds2[i] = Integer.parseInt((String) keyList.get(i));
                }
            } catch (Exception e) {
                System.err.println("FORMAT_ERROR");
                continue;
            }
            result = reader.execute(new KeyIdQueryIdToStr(keyIds2));
            String[] keys2 = ((KeyStrArray) result).getKeyStrs();
            for (int i = 0; i < keys2.length; i++) {
                System.err.println(keyIds2[i] + ": " + keys2[i]);
            }
        }
        // Closing the reader closes each function registered during setup.
        reader.close();
        System.err.println("FINISHED");
    }
}
