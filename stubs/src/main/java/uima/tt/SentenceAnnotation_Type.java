/*
 * Stand-in: JCas cover of the type uima.tt.SentenceAnnotation of the outside English analyzer's type system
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
import org.apache.uima.jcas.tcas.Annotation_Type;

public class SentenceAnnotation_Type extends Annotation_Type {
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  private final FSGenerator fsGenerator =
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
        if (SentenceAnnotation_Type.this.useExistingInstance) {
          FeatureStructure fs = SentenceAnnotation_Type.this.jcas.getJfsFromCaddr(addr);
          if (null == fs) {
            fs = new SentenceAnnotation(addr, SentenceAnnotation_Type.this);
            SentenceAnnotation_Type.this.jcas.putJfsFromCaddr(addr, fs);
          }
          return fs;
        } else return new SentenceAnnotation(addr, SentenceAnnotation_Type.this);
      }
    };
  public final static int typeIndexID = SentenceAnnotation.typeIndexID;
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("uima.tt.SentenceAnnotation");

  public SentenceAnnotation_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());
  }
}
