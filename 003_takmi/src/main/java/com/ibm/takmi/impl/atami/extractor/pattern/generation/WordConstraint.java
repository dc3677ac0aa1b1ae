package com.ibm.takmi.impl.atami.extractor.pattern.generation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 生成されたパタンの、一語に対する制約です。
 * <p>
 * One &lt;w&gt; element of a pattern: its id and its constraints (str, lex, pos, rel, ftrs,
 * category), kept as written, in the order they were given.
 */
public class WordConstraint {

    /** The attribute that names the word in the ${ID.attr} references of the pattern. */
    public static final String ATT_ID = "id";

    /** The attribute of the categories the word must carry. */
    public static final String ATT_CATEGORY = "category";

    /**
     * LinkedHashMap keeps the attribute order for writing. A key put again keeps its first
     * position and takes the last value.
     */
    private final Map constraints = new LinkedHashMap();

    /**
     * Takes every attribute of a &lt;w&gt; element by its local name.
     */
    public WordConstraint(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes are keyed by local name. Two attributes with the same local name in
            // different namespaces collapse into one entry, and the last one wins.
            constraints.put(attributes.getLocalName(i), attributes.getValue(i));
        }
    }

    private WordConstraint(Map constraints) {
        // The map is copied, so a bound constraint never changes the one it came from.
        this.constraints.putAll(constraints);
    }

    public String getId() {
        return (String) constraints.get(ATT_ID);
    }

    public String getCategory() {
        return (String) constraints.get(ATT_CATEGORY);
    }

    /**
     * Returns a copy of this constraint that asks for the given category instead.
     */
    public WordConstraint bindCategory(String category_path) {
        WordConstraint bound = new WordConstraint(constraints);
        // The category key is already present in bound words, so it keeps its place among the
        // attributes.
        bound.constraints.put(ATT_CATEGORY, category_path);
        return bound;
    }

    /**
     * The constraints as the attributes of a &lt;w&gt; element.
     */
    public AttributesImpl getAttributes() {
        AttributesImpl atts = new AttributesImpl();
        for (Iterator it = constraints.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // The attributes are written without a namespace, with the qualified name equal to the
            // local name.
            atts.addAttribute("", (String) e.getKey(), (String) e.getKey(), "CDATA", (String) e.getValue());
        }
        return atts;
    }
}
