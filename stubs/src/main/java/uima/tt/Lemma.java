/*
 * Stand-in: JCas cover of the type uima.tt.Lemma of the outside English analyzer's type system
 * (uima.tt), which this project reads but does not ship. Written from the members its callers use.
 */
package uima.tt;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.cas.TOP;

public class Lemma extends TOP {
  public final static int typeIndexID = JCasRegistry.register(Lemma.class);
  public final static int type = typeIndexID;
  public int getTypeIndexID() {return typeIndexID;}

  protected Lemma() {/* intentionally empty block */}

  public Lemma(int addr, TOP_Type type) {
    super(addr, type);
  }

  public Lemma(JCas jcas) {
    super(jcas);
  }

  public String getKey() {
    if (Lemma_Type.featOkTst && ((Lemma_Type)jcasType).casFeat_key == null)
      jcasType.jcas.throwFeatMissing("key", "uima.tt.Lemma");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Lemma_Type)jcasType).casFeatCode_key);}

  public void setKey(String v) {
    if (Lemma_Type.featOkTst && ((Lemma_Type)jcasType).casFeat_key == null)
      jcasType.jcas.throwFeatMissing("key", "uima.tt.Lemma");
    jcasType.ll_cas.ll_setStringValue(addr, ((Lemma_Type)jcasType).casFeatCode_key, v);}

  public String getTag() {
    if (Lemma_Type.featOkTst && ((Lemma_Type)jcasType).casFeat_tag == null)
      jcasType.jcas.throwFeatMissing("tag", "uima.tt.Lemma");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Lemma_Type)jcasType).casFeatCode_tag);}

  public void setTag(String v) {
    if (Lemma_Type.featOkTst && ((Lemma_Type)jcasType).casFeat_tag == null)
      jcasType.jcas.throwFeatMissing("tag", "uima.tt.Lemma");
    jcasType.ll_cas.ll_setStringValue(addr, ((Lemma_Type)jcasType).casFeatCode_tag, v);}
}
