/*
 * Parses an XML pattern file into a list of Pattern objects with a SAX parser, using this class as
 * the event handler. read() resets the parse state and starts the parser, which calls startElement
 * and endElement for each tag; these pass <pattern-list>, <mi> and <w> to their own handlers and
 * stop on any other tag. The handlers share a cursor: patternList, the open Pattern, the deepest
 * open <w> element and the set of ids seen in that pattern. Tags must nest as pattern-list, then
 * mi, then w, and nested <w> tags become a tree. A lang="ja" attribute on the list turns on width
 * normalization for string expressions.
 */
package com.ibm.takmi.nlp.atami.extractor;

import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.util.HankakuZenkaku;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PatternReader extends DefaultHandler
{
   private static final String COPYRIGHT =
   "Northwind Confidential " +
   "OCO Source Materials " +
   "Program Number: 5724-V36 " +
   "(c) Copyright Northwind Ltd. 2006, 2008. " +
   "All Rights Reserved." + 
   "The source code for this program is not published or otherwise " +
   "divested of its trade secrets, irrespective of what has been " +
   "deposited with the U.S. Copyright Office.";
   
   private static String MESSAGES =
      "com.ibm.takmi.nlp.resource.Messages";
      
   private static String CLASSNAME =
      PatternReader.class.getName();
      
   /**
    * The logger is bound to the MESSAGES resource bundle, so a message key passed to log is looked
    * up there and any extra argument fills its parameter.
    */
   private static final Logger logger=
      Logger.getLogger( PatternReader.CLASSNAME, 
                        PatternReader.MESSAGES );


   /**
    * Where the XML comes from; built from a system id or given ready-made.
    */
   private InputSource inputSource;
   /**
    * Stays null until <pattern-list> is seen; <mi> checks this to reject patterns outside a list.
    */
   private List<Pattern> patternList;
   /**
    * Not null only between the start and end of one <mi>; <w> checks it to reject words outside a
    * pattern.
    */
   private Pattern currentPattern;
   /**
    * Ids seen so far inside the current <mi>; cleared at each </mi>, so the same id may appear
    * again in another pattern.
    */
   private Set<String> idChecker;
   /**
    * Deepest <w> still open; a new <w> becomes its child, and </w> moves back to its parent.
    */
   private PatternElement currentPatternElement;
   /**
    * Null unless the list has lang="ja"; passed into the str and lex expressions of every word.
    */
   private StringExpression.Normalizer normalizer; 

   /**
    * Set by the parser before the first element event; error and warning read the file position
    * from it.
    */
   private Locator locator = null;
   
   /**
    * The parser resolves the system id itself when read() runs.
    */
   public PatternReader(String systemid)
   {
      this.inputSource = new InputSource(systemid);
   }

   public PatternReader(InputSource inputSource)
   {
      this.inputSource = inputSource;
   }

   /**
    * Returns the patterns in document order; any parse, configuration or I/O failure comes out as
    * an unchecked RuntimeException.
    */
   public List<Pattern> read()
   {
      try
      {
         // Resets all parse state first, so one reader can run read() more than once without
         // carrying over a half-built pattern or an old normalizer.
         idChecker = new HashSet<String>();
         patternList = null;
         currentPattern = null;
         currentPatternElement = null;
         normalizer = null;

         SAXParserFactory factory = SAXParserFactory.newInstance();
         // Namespace awareness makes the parser fill in localName, which all tag and attribute
         // checks compare against.
         factory.setNamespaceAware(true);
         // external entities are not resolved
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser parser = factory.newSAXParser();
         parser.parse(inputSource, this);  
         // The log key gets one argument, the pattern count plus the source name when a system id
         // is known.
         if(logger.isLoggable(Level.INFO))
         {
            String msg = "Read: "+patternList.size()+" mi";
            if(inputSource.getSystemId()!=null)
               msg += " from "+inputSource.getSystemId();
            logger.log(Level.INFO, "IUSN9007I", msg);
         }
      }
      catch(ParserConfigurationException e)
      {
         throw new RuntimeException(e);
      }
      catch(SAXException e)
      {
         throw new RuntimeException(e);
      }
      catch(IOException e)
      {
         throw new RuntimeException(e);
      }
      // Reached only after a complete parse; any parse failure is rethrown above, so no null or
      // partial list is returned.
      return patternList;
   }

   public void setDocumentLocator(Locator locator)
   {
      this.locator = locator;
   }

   /**
    * Any tag other than the three known ones raises an error, which stops the whole parse.
    */
   public void startElement( String namespaceURI,
                             String localName,
                             String qualifiedName,
                             Attributes attributes )
      throws SAXException
   {
      if("pattern-list".equals(localName))
         startPatternList(attributes);
      else if("mi".equals(localName))
         startPattern(attributes);
      else if("w".equals(localName))
         startPatternElement(attributes);
      else
         error("found undefined tag: "+localName);
   }

   /**
    * Mirrors startElement; each known closing tag pops the matching level of the cursor.
    */
   public void endElement( String namespaceURI, 
                           String localName,
                           String qualifiedName )
      throws SAXException
   {
      if("pattern-list".equals(localName))
         endPatternList();
      else if("mi".equals(localName))
         endPattern();
      else if("w".equals(localName))
         endPatternElement();
      else
         error("found undefined tag: "+localName);
   }

   /**
    * With lang="ja" it installs a normalizer that runs HankakuZenkaku over string patterns; any
    * other or missing lang leaves normalizer null. It then opens an empty result list.
    */
   private void startPatternList(Attributes attributes)
      throws SAXException
   {
      if("ja".equals(attributes.getValue("lang")))
         normalizer = new StringExpression.Normalizer()
         {
            private HankakuZenkaku impl = new HankakuZenkaku();
            public String normalize(String simpleStringPattern)
            {
               return impl.normalize(simpleStringPattern);
            }
         };

      patternList = new ArrayList<Pattern>();
   }

   /**
    * Nothing to finish here, because patterns are already added to the list at each </mi>.
    */
   private void endPatternList()
      throws SAXException
   {
   }

   /**
    * error() throws, so each failed check ends the method before the Pattern is built.
    */
   private void startPattern(Attributes attributes)
      throws SAXException
   {
      if(patternList==null)
         error("found <mi> outside <pattern-list>");
         
      if(currentPattern!=null)
         error("found <mi> in other <mi>");

      String category = attributes.getValue("category");
      if(category==null)
         error("found no category attribute at <mi>");
            
      String value = attributes.getValue("value");
      if(value==null)
         error("found no value attribute at <mi>");
 
      currentPattern = new Pattern(category, value);
   }

   /**
    * Adds the finished pattern and clears the cursor and the id set, so the next <mi> starts
    * fresh.
    */
   private void endPattern()
   {
      patternList.add(currentPattern);
      currentPattern = null;
      idChecker.clear();
   }

   /**
    * A <w> with no open <w> is appended as a top-level element of the pattern. Inside another <w>
    * it becomes that element's child and the pattern is marked as a tree. For example,
    * <mi><w/><w><w/></w></mi> gives two top-level elements, where the second has one child and the
    * pattern is a tree. The id, which may be null, is registered with the pattern before the
    * element is built.
    */
   private void startPatternElement(Attributes attributes)
      throws SAXException
   {
      if(currentPattern==null) 
         error("found <w> outside <mi>");

      String id = getPatternElementId(attributes);

      currentPattern.addRefName(id);

      PatternElement patternElement = 
            new PatternElement(createWordPattern(attributes));
      
      if(currentPatternElement!=null)
      {
         currentPattern.setTree(true);
         currentPatternElement.addChild(patternElement);
      }
      else
         currentPattern.addPatternElement(patternElement);
      
      currentPatternElement = patternElement;
   }

   /**
    * Moves the cursor up one level through getParent, so a following sibling <w> attaches at the
    * same depth.
    */
   private void endPatternElement()
   {
      currentPatternElement = currentPatternElement.getParent();
   }

   /**
    * A missing id is allowed and returns null. A repeated id within the same <mi> is an error.
    */
   private String getPatternElementId(Attributes attributes)
      throws SAXException
   {
      String id = attributes.getValue("id");
      if(id==null) return null;
      
      if(idChecker.contains(id))
         error("found a duplicate id attributes at <w>");

      idChecker.add(id);
      return id;
   }

   /**
    * Each attribute fills one slot of the word pattern. Only str and lex get the list's
    * normalizer. ftrs and category are split on commas into one expression per token, so
    * ftrs="a,b" adds two feature expressions; StringTokenizer skips empty tokens, so "a,,b" also
    * gives two. An unknown attribute only logs a warning. The interned pattern is returned.
    */
   private LALPattern createWordPattern(Attributes attributes)
      throws SAXException
   {
      LALPattern wordPattern = new LALPattern();

      for(int i=0;i<attributes.getLength();i++)
      {
         String name = attributes.getLocalName(i);
         String value = attributes.getValue(i);
         if("id".equals(name))
            continue;
         else if("str".equals(name))
            wordPattern.setStrEx(new StringExpression(value, normalizer));
         else if("lex".equals(name))
            wordPattern.setLexEx(new StringExpression(value, normalizer));
         else if("pos".equals(name))
            wordPattern.setPosEx(new StringExpression(value));
         else if("rel".equals(name))
            wordPattern.setRelationEx(new StringExpression(value));
         else if("ftrs".equals(name))
         {
            StringTokenizer tk = new StringTokenizer(value,",");
            while(tk.hasMoreTokens())
               wordPattern.addFeatureEx(new StringExpression(tk.nextToken()));
         }
         else if("category".equals(name))
         {
            StringTokenizer tk = new StringTokenizer(value,",");
            while(tk.hasMoreTokens())
               wordPattern.addCategoryEx(new StringExpression(tk.nextToken()));
         }
         else
            warning("found an invalid attribute at <w>: "+name);
      }

      return wordPattern.intern();
   }

   /**
    * Logs the message with the file name, line and column, then throws. The SAXException ends the
    * parse, and read() wraps it.
    */
   private void error(String message)
         throws SAXException
   {
      String systemid = locator.getSystemId();
      String line = Integer.toString(locator.getLineNumber());
      String column = Integer.toString(locator.getColumnNumber());
      String msg = MsgCat.getMsg("IUSN0080E", 
                                 systemid, line, column,
                                 message);
      logger.log(Level.SEVERE, msg);
      throw new SAXException(msg);
   }

   /**
    * Formats the same located message as error() but only logs it, so parsing goes on.
    */
   private void warning(String message)
   {
      String systemid = locator.getSystemId();
      String line = Integer.toString(locator.getLineNumber());
      String column = Integer.toString(locator.getColumnNumber());
      String msg = MsgCat.getMsg("IUSN0080E",
                                 systemid,
                                 line,
                                 column,
                                 message);
      logger.log(Level.WARNING, msg);
   }

   /**
    * Takes the pattern file path as the first argument and prints each parsed pattern and the
    * parse time in milliseconds.
    */
   public static void main(String[] args)
         throws Exception
   {
      InputSource is = new InputSource(new FileInputStream(args[0]));
      // Setting the system id lets error and warning messages name the file.
      is.setSystemId(args[0]);
         
      PatternReader pr = new PatternReader(is);
      long start = System.currentTimeMillis();
      List<Pattern> list = pr.read();
      long elapsed = System.currentTimeMillis() - start;
      for(int i=0;i<list.size();i++)
         System.out.println(list.get(i));
      System.out.println("elapsed: "+elapsed);
   }
}
