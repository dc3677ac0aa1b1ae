/*
 * Stand-in: the outside Japanese morphological analyzer that writes the com.ibm.lal.Word (lex,
 * pos, ftrs) and com.ibm.lal.Sentence annotations JSAToLALConverter maps. It hands on to Lucene's
 * Kuromoji tokenizer (IPADIC tags such as "名詞-一般"; lex is the base form) and splits sentences with
 * java.text.BreakIterator.
 */
package com.ibm.lal;

import java.io.IOException;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.Locale;

import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.ja.tokenattributes.BaseFormAttribute;
import org.apache.lucene.analysis.ja.tokenattributes.PartOfSpeechAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class JapaneseAnalyzer extends JCasAnnotator_ImplBase {

  private JapaneseTokenizer tokenizer;
  private CharTermAttribute term;
  private OffsetAttribute offset;
  private PartOfSpeechAttribute pos;
  private BaseFormAttribute baseForm;

  public void initialize(UimaContext context) throws ResourceInitializationException {
    super.initialize(context);
    tokenizer = new JapaneseTokenizer(null, false, false, JapaneseTokenizer.Mode.NORMAL);
    term = tokenizer.addAttribute(CharTermAttribute.class);
    offset = tokenizer.addAttribute(OffsetAttribute.class);
    pos = tokenizer.addAttribute(PartOfSpeechAttribute.class);
    baseForm = tokenizer.addAttribute(BaseFormAttribute.class);
  }

  public void process(JCas jcas) throws AnalysisEngineProcessException {
    String text = jcas.getDocumentText();
    BreakIterator sentences = BreakIterator.getSentenceInstance(Locale.JAPANESE);
    sentences.setText(text);
    try {
      for (int begin = sentences.first(), end = sentences.next(); end != BreakIterator.DONE;
           begin = end, end = sentences.next()) {
        new Sentence(jcas, begin, end).addToIndexes();
        tokenizer.setReader(new StringReader(text.substring(begin, end)));
        tokenizer.reset();
        while (tokenizer.incrementToken()) {
          Word word = new Word(jcas, begin + offset.startOffset(), begin + offset.endOffset());
          String base = baseForm.getBaseForm();
          word.setLex(base != null ? base : term.toString());
          word.setPos(pos.getPartOfSpeech());
          word.setFtrs(jcas.getStringArray0L());
          word.addToIndexes();
        }
        tokenizer.end();
        tokenizer.close();
      }
    } catch (IOException e) {
      throw new AnalysisEngineProcessException(e);
    }
  }
}
