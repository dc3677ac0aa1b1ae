package com.ibm.lal;

import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;

public class Bunsetsu_Type extends Phrase_Type {

  @Override
  protected FSGenerator getFSGenerator() {
    return fsGenerator;
  }

  private final FSGenerator fsGenerator = new FSGenerator() {
    @Override
    public FeatureStructure createFS(int addr, CASImpl cas) {
      if (Bunsetsu_Type.this.useExistingInstance) {
        // Return eq fs instance if already created
        TOP fs = Bunsetsu_Type.this.jcas.getJfsFromCaddr(addr);
        if (null == fs) {
          fs = new Bunsetsu(addr, Bunsetsu_Type.this);
          Bunsetsu_Type.this.jcas.putJfsFromCaddr(addr, fs);
          return fs;
        }
        return fs;
      } else
        return new Bunsetsu(addr, Bunsetsu_Type.this);
    }
  };

  /** @generated */
  public final static int typeIndexID = Bunsetsu.typeIndexID;

  /**
   * Whether feature presence is checked on access.
   *
   * @generated
   */
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.lal.Bunsetsu");

  /**
   * initialize variables to correspond with Cas Type and Features
   *
   * @generated
   * @param jcas
   *          JCas
   * @param casType
   *          Type
   */
  public Bunsetsu_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    this.casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl) this.casType, getFSGenerator());
  }
}
