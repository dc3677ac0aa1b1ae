/*
 * Serializes a SearchConditionTrigger as indented UTF-8 XML using Apache's XMLSerializer. The
 * stream form writes a date comment, then a searchQueryTrigger root carrying the database name,
 * query count and category. Each query follows in a searchQuery element numbered from 1, with its
 * body delegated to SearchQuerySerializer. The file form deletes the target when there are no
 * queries, otherwise opens it and hands the stream to the stream form, which closes it in every
 * case.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.base.search.query.serialize.SearchQuerySerializer;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.search.query.SearchQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p/>
 * SearchConditionTriggerの出力用ライタクラスです。
 */
public class SearchConditionTriggerWriter
{
    private static final Logger logger = Logger.getLogger(SearchConditionTriggerWriter.class.getName(),
            "com.ibm.takmi.docat.resource.Messages");

    /**
     * 
     * SearchConditionTriggerをストリームに書き出すメソッドです。
     * 
     * この形式を書き出す場合はApache XMLシリアライズを使う 
     * 
     * @param trigger 保存対象のSearchConditionTrigger
     * @param out 保存先のOutputStream 
     * @throws IOException 
     */

    public void write(SearchConditionTrigger trigger, OutputStream out) throws IOException, Exception
    {

        // The true argument turns on indentation; the separator falls back to CRLF only when the
        // line.separator property is unset.
        OutputFormat format = new OutputFormat("xml", "UTF-8", true);
        format.setLineSeparator(System.getProperty("line.separator", "\r\n"));
        XMLSerializer serializer = null;

        try
        {

            SearchQuery[] qs = trigger.getSearchQueries();
            AttributesImpl atts = null;
            String nsURI = null;

            serializer = new XMLSerializer(out, format);
            serializer.startDocument();

            // A timestamp comment is written first, so two writes of the same trigger differ in
            // this line.
            serializer.comment(" " + new Date().toString() + " ");

            atts = new AttributesImpl();
            atts.addAttribute(nsURI, "version", "", null, "1.0.0");
            atts.addAttribute(nsURI, "dbname", "", null, trigger.getDbName());
            // Records the query count, e.g. "3" for three queries; this matches the highest vid
            // written below.
            atts.addAttribute(nsURI, "vector_id_size", "", null, "" + qs.length);

            Category category = trigger.getCategory();
            atts.addAttribute(nsURI, "category_id", "", null, "" + category.getCategoryId());
            atts.addAttribute(nsURI, "category_path", "", null, "" + category.getPath());
            atts.addAttribute(nsURI, "category_name", "", null, "" + category.getName());

            serializer.startElement(nsURI, "searchQueryTrigger", null, atts);

            //----Search querylistを書き出す
            SearchQuerySerializer sqQuerySerializer = new SearchQuerySerializer();

            for (int i = 0; i < qs.length; i++)
            {

                atts = new AttributesImpl();
                // The third query gets vid="3"; the reader parses this value into the query id.
                atts.addAttribute(nsURI, "vid", "", null, "" + (i + 1)); //vector idを1スタートにする
                serializer.startElement(nsURI, "searchQuery", null, atts);

                // The query's own content goes inside the searchQuery element, between its start
                // and end tags.
                sqQuerySerializer.serialize(serializer, qs[i]);

                serializer.endElement(nsURI, "searchQuery", null);

            }

            serializer.endElement(nsURI, "searchQueryTrigger", null);
            serializer.endDocument();

        }
        catch (FileNotFoundException e)
        {
            logger.log(Level.SEVERE, "IUSC0298E fail to serialize", e);
            // Each handler logs with its own message code and rethrows the same exception
            // unchanged.
            throw e;
        }
        catch (SAXException e)
        {
            logger.log(Level.SEVERE, "IUSC0299E fail to serialize", e);
            throw e;
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "IUSC0300E fail to serialize", e);
            throw e;
        }
        finally
        {

            try
            {
                // Runs on success and failure alike, so this method owns the stream and the caller
                // must not reuse it. Close errors are only logged.
                out.close();
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "IUSC0301E fail to serialize", e);
            }

        }

    }

    /**
     * 
     * SearchConditionTriggerをファイルに保存します。検索条件が無い場合はファイルを削除します。
     * @param trigger 
     * @param file 
     */

    public void write(SearchConditionTrigger trigger, File file) throws Exception
    {

        // A null or empty query array means there is nothing to save. Any existing file is removed
        // instead, and the delete result is not checked.
        if ((trigger.getSearchQueries() == null) || (trigger.getSearchQueries().length == 0))
        {

            file.delete();
            return;

        }

        OutputStream out = null;

        try
        {
            out = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            // An open failure is logged at INFO and not rethrown, and the method goes on to the
            // stream write with out still null.
            logger.log(Level.INFO, "IUSC0302I fail to create FileOutputStream", e);
        }

        // The overload closes the file stream in its finally block.
        write(trigger, out);

    }

}
