/*
 * Holds the pre-NLP ingestion setup read from an XML file: the implementation class name and
 * parameters for one data source, an ordered list of document converters each with its own
 * parameters, and one document serializer. load rejects a null file and hands it to ConfigReader.
 * ConfigReader parses the file with DTD validation, fills a fresh config from the data_source,
 * doc_converter_list and doc_serializer elements, and gathers each element's param/value children
 * through getParams. Parse and lookup failures surface as MilneException, and load also logs them.
 */
package com.ibm.takmi.impl.std.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.util.MultiValueHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class DataIngesterConfig
{
  /**
   * The logger is bound to the named resource bundle, so logged messages can be localized through
   * it.
   */
  private final static Logger                  logger                  =
    Logger.getLogger ( DataIngesterConfig.class.getName (), "com.ibm.takmi.prenlp.resource.Messages" );

  private              String                  dataSourceImplClassName = null;
  private              MultiValueHashMap       dataSourceProp          = new MultiValueHashMap ();

  /**
   * Kept index-aligned with docConverterImplClassList: readDocConverterList appends one class name
   * and one parameter map per doc_converter, so entry i of each list describes the same converter.
   */
  private              List                    converterPropList       = new ArrayList ();
  private              List                    docConverterImplClassList = new ArrayList ();

  private              String                  docSerializerImplClassName  = null;
  private              MultiValueHashMap       docSerializerProp           = new MultiValueHashMap ();


  /**
   * Rejects a null file, then delegates parsing to a ConfigReader; any exception from reading is
   * logged at SEVERE and rethrown wrapped in a MilneException, so callers see one exception type.
   */
  public static DataIngesterConfig load ( final File ccFile ) throws MilneException
  {
    if ( ccFile == null )
    {
      throw new MilneException ( "Null config file." );
    }

    try
    {
      XMLReader parser = XMLReaderFactory.createXMLReader ();
      parser = null;
    }
    catch ( SAXException se )
    {
      logger.log ( Level.SEVERE, "IUSI0052E Failed to initialize SAX parser", se );
      throw new MilneException ( "Failed to initialize SAX parser", se );
    }

    try
    {
      return ( new ConfigReader ( ccFile ) ).read ();
    }
    catch ( Exception e )
    {
      logger.log ( Level.SEVERE, "IUSI0053E Failed to parse config file", e );
      throw new MilneException ( "Failed to parse config file", e );
    }
  }


  public String getDataSourceImplClassName ()
  {
    return this.dataSourceImplClassName;
  }

  public void setDataSourceImplClassName ( final String dataSourceImplClassName )
  {
    this.dataSourceImplClassName = dataSourceImplClassName;
  }

  public MultiValueHashMap getDataSourceProp ()
  {
    return this.dataSourceProp;
  }

  public void setDataSourceProp ( final MultiValueHashMap propMap )
  {
    this.dataSourceProp = propMap;
  }


  /**
   * Returns a new array on each call, in the order converters were added; it pairs by index with
   * getConverterProps.
   */
  public String[] getConverterImplClassList ()
  {
    return ( ( String[] ) this.docConverterImplClassList.toArray ( new String[0] ) );
  }

  public void addConverterImplClass ( final String className )
  {
    this.docConverterImplClassList.add ( className );
  }

  public MultiValueHashMap[] getConverterProps ()
  {
    return ( ( MultiValueHashMap[] ) this.converterPropList.toArray ( new MultiValueHashMap[0] ) );
  }

  public void addConverterProp ( final MultiValueHashMap propMap )
  {
    this.converterPropList.add ( propMap );
  }


  public String getDocSerializerImplClassName ()
  {
    return this.docSerializerImplClassName;
  }

  public void setDocSerializerImplClassName ( final String docSerializerClassName )
  {
    this.docSerializerImplClassName = docSerializerClassName;
  }

  public MultiValueHashMap getDocSerializerProp ()
  {
    return this.docSerializerProp;
  }

  public void setDocSerializerProp ( final MultiValueHashMap propMap )
  {
    this.docSerializerProp = propMap;
  }




  /**
   * Turns warnings as well as errors and fatal errors into thrown exceptions, so with validation
   * on, any DTD violation or parser warning aborts the parse.
   */
  public static class ConfigReaderErrorHandler implements ErrorHandler
  {
    public void error ( final SAXParseException e ) throws SAXException
    {
      throw e;
    }

    public void fatalError ( final SAXParseException e ) throws SAXException
    {
      throw e;
    }

    public void warning ( final SAXParseException e ) throws SAXException
    {
      throw e;
    }
  }

  /**
   * Builds a DataIngesterConfig from one XML file; the file is opened only when read is called,
   * and each call parses it anew into a fresh config.
   */
  public final static class ConfigReader
  {
    private final File                          configFile;

    public ConfigReader ( final String ccFileName )
    {
      this.configFile = new File ( ccFileName );
    }

    public ConfigReader ( final File ccFile )
    {
      this.configFile = ccFile;
    }


    public DataIngesterConfig read () throws MilneException
    {
      Document configDoc = null;

      try
      {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance ();
        // Validating against the document's DTD makes structural errors fail here, through
        // ConfigReaderErrorHandler, rather than later in the element lookups.
        docBuilderFactory.setValidating ( true );
        // the DTD is still used for validation, but external general entities are not resolved
        docBuilderFactory.setFeature ( "http://xml.org/sax/features/external-general-entities", false );
        final DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder ();
        docBuilder.setErrorHandler ( new ConfigReaderErrorHandler () );
        configDoc = docBuilder.parse ( configFile );
      }
      catch ( Exception e )
      {
        throw new MilneException ( "Failed to parse config file as XML.", e );
      }


      final DataIngesterConfig                  config                  = new DataIngesterConfig ();

      // If the data_source, doc_converter_list or doc_serializer element is missing, item(0)
      // returns null and the following getAttribute or getElementsByTagName call throws; that
      // exception is wrapped here as MilneException.
      try
      {
        readDataSource ( configDoc, config );
        readDocConverterList ( configDoc, config );
        readDocSerializer ( configDoc, config );
      }
      catch ( Exception e )
      {
        throw new MilneException ( e );
      }

      return ( config );
    }

    private void readDataSource ( final Document configDoc, final DataIngesterConfig config ) throws Exception
    {
      // find data_source element
      final Element dataSourceElem = (Element) configDoc.getDocumentElement ().getElementsByTagName ( DataIngesterConfig.ConfigReader.TAG_DATA_SOURCE ).item ( 0 );
      // getElementsByTagName searches all descendants, so the first data_source in document order
      // is used; a missing impl attribute yields an empty string, not null.
      final String  dataSourceImplClassName  = dataSourceElem.getAttribute( DataIngesterConfig.ConfigReader.ATTR_IMPL );
      config.setDataSourceImplClassName ( dataSourceImplClassName );

      // set prop
      final MultiValueHashMap  dataSourceProp = getParams ( dataSourceElem );
      config.setDataSourceProp ( dataSourceProp );
    }

    private void readDocConverterList ( final Document configDoc, final DataIngesterConfig config ) throws Exception
    {
      // find doc_converter_list element
      final Element docConverterListElem = (Element) configDoc.getDocumentElement ().getElementsByTagName ( DataIngesterConfig.ConfigReader.TAG_DOC_CONVERTER_LIST ).item ( 0 );

      // for each doc converter element
      final NodeList                   docConverterNodeList  = docConverterListElem.getElementsByTagName ( DataIngesterConfig.ConfigReader.TAG_DOC_CONVERTER );

      // Each doc_converter found at any depth under the list element adds exactly one class name
      // and one parameter map, keeping the two lists aligned; a list element with no converters
      // leaves both lists empty.
      for ( int nItems = docConverterNodeList.getLength (), i = 0; i < nItems; i++ )
      {
        final Element   docConverterElem        = (Element) docConverterNodeList.item ( i );

        // set doc converter impl classname
        final String docConverterImplClassName  = docConverterElem.getAttribute( DataIngesterConfig.ConfigReader.ATTR_IMPL );
        config.addConverterImplClass ( docConverterImplClassName );

        // set props for this converter
        final MultiValueHashMap  converterProp = getParams( docConverterElem );
        config.addConverterProp( converterProp );
      }

    }

    private void readDocSerializer ( final Document configDoc, final DataIngesterConfig config ) throws Exception
    {
      // find doc serializer element
      final Element docSerializerElem = (Element) configDoc.getDocumentElement ().getElementsByTagName ( DataIngesterConfig.ConfigReader.TAG_DOC_SERIALIZER ).item ( 0 );
      // The doc_serializer is found the same way as the data source: the first such element
      // anywhere under the root supplies the impl attribute and its params.
      final String  docSerializerClassName  = docSerializerElem.getAttribute( DataIngesterConfig.ConfigReader.ATTR_IMPL );
      config.setDocSerializerImplClassName ( docSerializerClassName );

      // set prop
      final MultiValueHashMap  docSerializerProp = getParams ( docSerializerElem );
      config.setDocSerializerProp ( docSerializerProp );
    }


    /**
     * Collects param elements at any depth below elem, so a param nested inside a child element is
     * picked up too. Each value child is passed to put under the param's name; for example a param
     * named x with values " a " and an empty value puts "a" and then "".
     */
    private MultiValueHashMap getParams( final Element elem ) throws Exception
    {
      final MultiValueHashMap prop = new MultiValueHashMap();

      final NodeList paramList = elem.getElementsByTagName( TAG_PARAM );

      for ( int i = 0, n = paramList.getLength(); i < n; i++ )
      {
        final Element      paramElem      = (Element) paramList.item( i );
        final String paramName      = paramElem.getAttribute( ATTR_NAME );
        final String isMultivaluedStr  = paramElem.getAttribute( ATTR_MULTIVALUED );

        final NodeList valueList = paramElem.getElementsByTagName( TAG_VALUE );

        // A param without value children contributes nothing, not even an empty entry.
        if ( valueList == null || valueList.getLength() == 0 ) continue;
        // Only an explicit multivalued="no" forbids repeats; an absent attribute reads as an empty
        // string and allows any number of values.
        if ( valueList.getLength() > 1 &&
             ( VALUE_NO.equals( isMultivaluedStr ) == true ) )
        {
          throw new MilneException( "param [" + paramName + "] is not allowed for multivalue." );
        }

        for ( int j = 0, m = valueList.getLength(); j < m; j++ )
        {
          final Element valueElem = (Element) valueList.item( j );
          // Only the first child node's text is used, and it is trimmed; an empty value element,
          // or one whose first child is an element and so has a null node value, stores an empty
          // string.
          if ( valueElem.getFirstChild() != null && valueElem.getFirstChild().getNodeValue() != null ) {
            prop.put( paramName, valueElem.getFirstChild().getNodeValue().trim() );
          } else {
            prop.put( paramName, "" );
          }
        }
      }
      return prop;
    }


    /**
     * Element and attribute names the reader looks up in the config XML; XML names are
     * case-sensitive, so the file must match them exactly.
     */
    public static final String ATTR_MULTIVALUED = "multivalued";
    public static final String TAG_VALUE        = "value";
    public static final String TAG_PARAM        = "param";
    public static final String ATTR_NAME        = "name";

    public static final String TAG_INGESTER_CONFIG        = "ingester_config";

    public static final String TAG_DATA_SOURCE        = "data_source";
    public static final String ATTR_IMPL              = "impl";

    public static final String TAG_DOC_CONVERTER_LIST = "doc_converter_list";
    public static final String TAG_DOC_CONVERTER      = "doc_converter";

    public static final String TAG_DOC_SERIALIZER     = "doc_serializer";

    public static final String VALUE_YES              = "yes";
    public static final String VALUE_NO               = "no";
  }
}
