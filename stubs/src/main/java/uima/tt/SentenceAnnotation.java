/*
 * Stand-in: JCas cover of the type uima.tt.SentenceAnnotation of the outside English analyzer's type system
 * (uima.tt), which this project reads but does not ship. Written from the members its callers use.
 */
package uima.tt;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

public class SentenceAnnotation extends Annotation {
  public final static int typeIndexID = JCasRegistry.register(SentenceAnnotation.class);
  public final static int type = typeIndexID;
  public int getTypeIndexID() {return typeIndexID;}

  protected SentenceAnnotation() {/* intentionally empty block */}

  public SentenceAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }

  public SentenceAnnotation(JCas jcas) {
    super(jcas);
  }

  public SentenceAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }
}
