/*
 * Stand-in: the outside English analyzer whose uima.tt.TokenAnnotation (with a uima.tt.Lemma of key
 * and tag) and uima.tt.SentenceAnnotation LWToLALConverter reads. It hands on to Apache OpenNLP with
 * the English sentence, token, part-of-speech and lemma models, loaded from the model jars on the
 * classpath. The tags are the models' Universal Dependencies tags.
 */
package uima.tt;

import java.io.IOException;
import java.io.InputStream;

import opennlp.tools.lemmatizer.LemmatizerME;
import opennlp.tools.lemmatizer.LemmatizerModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.Span;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_component.JCasAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class EnglishAnalyzer extends JCasAnnotator_ImplBase {

  private SentenceDetectorME sentenceDetector;
  private TokenizerME tokenizer;
  private POSTaggerME tagger;
  private LemmatizerME lemmatizer;

  public void initialize(UimaContext context) throws ResourceInitializationException {
    super.initialize(context);
    try {
      sentenceDetector = new SentenceDetectorME(new SentenceModel(model("opennlp-en-ud-ewt-sentence-1.2-2.5.0.bin")));
      tokenizer = new TokenizerME(new TokenizerModel(model("opennlp-en-ud-ewt-tokens-1.2-2.5.0.bin")));
      tagger = new POSTaggerME(new POSModel(model("opennlp-en-ud-ewt-pos-1.2-2.5.0.bin")));
      lemmatizer = new LemmatizerME(new LemmatizerModel(model("opennlp-en-ud-ewt-lemmas-1.2-2.5.0.bin")));
    } catch (IOException e) {
      throw new ResourceInitializationException(e);
    }
  }

  private static InputStream model(String name) throws IOException {
    InputStream in = EnglishAnalyzer.class.getClassLoader().getResourceAsStream(name);
    if (in == null) {
      throw new IOException("Model not on the classpath: " + name);
    }
    return in;
  }

  public void process(JCas jcas) {
    String text = jcas.getDocumentText();
    for (Span s : sentenceDetector.sentPosDetect(text)) {
      new SentenceAnnotation(jcas, s.getStart(), s.getEnd()).addToIndexes();
      String sentence = text.substring(s.getStart(), s.getEnd());
      Span[] spans = tokenizer.tokenizePos(sentence);
      String[] tokens = Span.spansToStrings(spans, sentence);
      String[] tags = tagger.tag(tokens);
      String[] lemmas = lemmatizer.lemmatize(tokens, tags);
      for (int i = 0; i < tokens.length; i++) {
        Lemma lemma = new Lemma(jcas);
        lemma.setKey(lemmas[i]);
        lemma.setTag(tags[i]);
        TokenAnnotation token = new TokenAnnotation(jcas, s.getStart() + spans[i].getStart(),
            s.getStart() + spans[i].getEnd());
        token.setLemma(lemma);
        token.addToIndexes();
      }
    }
  }
}
