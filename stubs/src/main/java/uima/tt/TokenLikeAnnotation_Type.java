/*
 * Stand-in: JCas cover of the type uima.tt.TokenLikeAnnotation of the outside English analyzer's type system
 * (uima.tt), which this project reads but does not ship. Written from the members its callers use.
 */
package uima.tt;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.tcas.Annotation_Type;

public class TokenLikeAnnotation_Type extends Annotation_Type {
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  private final FSGenerator fsGenerator =
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
        if (TokenLikeAnnotation_Type.this.useExistingInstance) {
          FeatureStructure fs = TokenLikeAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
          if (null == fs) {
            fs = new TokenLikeAnnotation(addr, TokenLikeAnnotation_Type.this);
            TokenLikeAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
          }
          return fs;
        } else return new TokenLikeAnnotation(addr, TokenLikeAnnotation_Type.this);
      }
    };
  public final static int typeIndexID = TokenLikeAnnotation.typeIndexID;
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("uima.tt.TokenLikeAnnotation");

  final Feature casFeat_lemma;
  final int     casFeatCode_lemma;

  public TokenLikeAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

    casFeat_lemma = jcas.getRequiredFeatureDE(casType, "lemma", "uima.tt.Lemma", featOkTst);
    casFeatCode_lemma  = (null == casFeat_lemma) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_lemma).getCode();
  }
}
