/*
 * Maps a Locale to a StringConverter through one process-wide instance. Only Japanese and English
 * are registered. Each converter is built by reflection the first time its locale is asked for,
 * then cached and returned on every later request. A locale with no registered class is logged as
 * SEVERE and raised as InternalMilneException.
 */
package com.ibm.takmi.util;

import com.ibm.takmi.InternalMilneException;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StringConverterManager
{
    private static final Logger logger                 = Logger.getLogger(com.ibm.takmi.util.StringConverterManager.class.getName());

    /**
     * Lookup uses Locale.equals, so a locale that also carries a country, such as Japanese for
     * Japan, is not found.
     */
    private HashMap         langToConverterClass           = new HashMap();
    private HashMap         langToConverterInstance          = null;
    private static StringConverterManager instance      = null;

    private StringConverterManager()
    {
        langToConverterClass.put(Locale.JAPANESE, com.ibm.takmi.util.StringConverterJa.class);
        
        langToConverterClass.put(Locale.ENGLISH, com.ibm.takmi.util.StringConverterEn.class);
        
        
        langToConverterInstance = new HashMap();
    } 

    /**
     * Lazily creates the single instance; synchronization ensures that concurrent first calls
     * share one manager.
     */
    public static synchronized StringConverterManager getInstance()
    {
        if(instance == null){
            instance = new StringConverterManager();
        }
        return instance;
    }

    public synchronized StringConverter getConverter(Locale lang) throws InternalMilneException
    {
        // Checks the cache first, so repeat calls for a locale return the same converter object.
        StringConverter jc = (StringConverter) langToConverterInstance.get(lang);
        if(jc == null){
            Class normCls = (Class) langToConverterClass.get(lang);
            if(normCls == null){
                String msg = "Language is not supported. laugage=" + lang;
                String internalCode = "IUSS0676E";
                logger.log(Level.SEVERE, internalCode + " " + msg);
                throw new InternalMilneException(msg);
            }

            try{
                // Needs a public no-argument constructor; any failure is wrapped with the cause
                // kept.
                jc = (StringConverter) normCls.newInstance();
            }catch(Exception e2){
                String msg = "Failed to instanciate the string converter. language=" + lang;
                String internalCode = "IUSS0677E";
                logger.log(Level.SEVERE, internalCode + " " + msg);
                throw new InternalMilneException(msg, e2);
            }
            langToConverterInstance.put(lang, jc);
        }
        return jc;
    }
    
    public static void main(String[] args)
        throws Exception
    {
        String data = "Hello world!";
        // Equals Locale.JAPANESE, so this finds the Japanese converter.
        Locale lang = new Locale("ja");
        
        StringConverterManager mgr = StringConverterManager.getInstance();
        StringConverter norm = mgr.getConverter(lang);
        
        System.err.println("Converted string: " + norm.convert(data));
    }

}
