/*
 * Stand-in: JCas cover of the type uima.tt.TokenLikeAnnotation of the outside English analyzer's type system
 * (uima.tt), which this project reads but does not ship. Written from the members its callers use.
 */
package uima.tt;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

public class TokenLikeAnnotation extends Annotation {
  public final static int typeIndexID = JCasRegistry.register(TokenLikeAnnotation.class);
  public final static int type = typeIndexID;
  public int getTypeIndexID() {return typeIndexID;}

  protected TokenLikeAnnotation() {/* intentionally empty block */}

  public TokenLikeAnnotation(int addr, TOP_Type type) {
    super(addr, type);
  }

  public TokenLikeAnnotation(JCas jcas) {
    super(jcas);
  }

  public TokenLikeAnnotation(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
  }

  public Lemma getLemma() {
    if (TokenLikeAnnotation_Type.featOkTst && ((TokenLikeAnnotation_Type)jcasType).casFeat_lemma == null)
      jcasType.jcas.throwFeatMissing("lemma", "uima.tt.TokenLikeAnnotation");
    return (Lemma)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TokenLikeAnnotation_Type)jcasType).casFeatCode_lemma)));}

  public void setLemma(Lemma v) {
    if (TokenLikeAnnotation_Type.featOkTst && ((TokenLikeAnnotation_Type)jcasType).casFeat_lemma == null)
      jcasType.jcas.throwFeatMissing("lemma", "uima.tt.TokenLikeAnnotation");
    jcasType.ll_cas.ll_setRefValue(addr, ((TokenLikeAnnotation_Type)jcasType).casFeatCode_lemma, jcasType.ll_cas.ll_getFSRef(v));}
}
