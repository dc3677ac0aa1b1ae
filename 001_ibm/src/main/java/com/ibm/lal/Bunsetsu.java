package com.ibm.lal;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

public class Bunsetsu extends Phrase {
  /** @generated The type code for this JCas class */

  @SuppressWarnings("hiding")
  public final static int typeIndexID = JCasRegistry.register(Bunsetsu.class);

  /** @generated The type code for this JCas class */

  @SuppressWarnings("hiding")
  public final static int type = typeIndexID;

  /** @generated */
  @Override
  public int getTypeIndexID() {
    return typeIndexID;
  }

  /**
   * Never called. Disable default constructor
   *
   * @generated
   */
  protected Bunsetsu() {/* intentionally empty block */
  }

  /**
   * Internal - constructor used by generator
   *
   * @param addr
   *          low level Feature Structure reference
   * @param type
   *          the type of this Feature Structure
   * @generated
   */
  public Bunsetsu(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }

  /** @generated */
  public Bunsetsu(JCas jcas) {
    super(jcas);
    readObject();
  }

  /** @generated */
  public Bunsetsu(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
    readObject();
  }

  /**
   * <!-- begin-user-doc --> Write your own initialization here <!--
   * end-user-doc -->
   *
   * @generated modifiable
   */
  private void readObject() {
	  /*default - does nothing empty block */
  }
}
