/*
 * Stand-in: JCas cover of the type uima.tt.TokenAnnotation of the outside English analyzer's type system
 * (uima.tt), which this project reads but does not ship. Written from the members its callers use.
 */
package uima.tt;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;

public class TokenAnnotation_Type extends TokenLikeAnnotation_Type {
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  private final FSGenerator fsGenerator =
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
        if (TokenAnnotation_Type.this.useExistingInstance) {
          FeatureStructure fs = TokenAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
          if (null == fs) {
            fs = new TokenAnnotation(addr, TokenAnnotation_Type.this);
            TokenAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
          }
          return fs;
        } else return new TokenAnnotation(addr, TokenAnnotation_Type.this);
      }
    };
  public final static int typeIndexID = TokenAnnotation.typeIndexID;
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("uima.tt.TokenAnnotation");

  public TokenAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());
  }
}
