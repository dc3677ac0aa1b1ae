/*
 * Stand-in: JCas cover of the type uima.tt.Lemma of the outside English analyzer's type system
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
import org.apache.uima.jcas.cas.TOP_Type;

public class Lemma_Type extends TOP_Type {
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  private final FSGenerator fsGenerator =
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
        if (Lemma_Type.this.useExistingInstance) {
          FeatureStructure fs = Lemma_Type.this.jcas.getJfsFromCaddr(addr);
          if (null == fs) {
            fs = new Lemma(addr, Lemma_Type.this);
            Lemma_Type.this.jcas.putJfsFromCaddr(addr, fs);
          }
          return fs;
        } else return new Lemma(addr, Lemma_Type.this);
      }
    };
  public final static int typeIndexID = Lemma.typeIndexID;
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("uima.tt.Lemma");

  final Feature casFeat_key;
  final int     casFeatCode_key;

  final Feature casFeat_tag;
  final int     casFeatCode_tag;

  public Lemma_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

    casFeat_key = jcas.getRequiredFeatureDE(casType, "key", "uima.cas.String", featOkTst);
    casFeatCode_key  = (null == casFeat_key) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_key).getCode();

    casFeat_tag = jcas.getRequiredFeatureDE(casType, "tag", "uima.cas.String", featOkTst);
    casFeatCode_tag  = (null == casFeat_tag) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_tag).getCode();
  }
}
