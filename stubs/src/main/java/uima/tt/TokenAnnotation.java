/*
 * Stand-in: JCas cover of the type uima.tt.TokenAnnotation of the outside English analyzer's type system
 * (uima.tt), which this project reads but does not ship. Written from the members its callers use.
 */
package uima.tt;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

public class TokenAnnotation extends TokenLikeAnnotation {
  public final static int typeIndexID = JCasRegistry.register(TokenAnnotation.class);
  public final static int type = typeIndexID;
  public int getTypeIndexID() {return typeIndexID;}

  protected TokenAnnotation() {/* intentionally empty block */}

  public TokenAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }

  public TokenAnnotation(JCas jcas) {
    super(jcas);
  }

  public TokenAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }
}
