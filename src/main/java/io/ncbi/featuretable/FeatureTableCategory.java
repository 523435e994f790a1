/*
 * Maps feature keys from NCBI feature tables to a fixed set of categories, keeping the table's own
 * spelling for display. Any key it does not recognise maps to other.
 */
package io.ncbi.featuretable;

import java.util.HashMap;
import java.util.Map;

public enum FeatureTableCategory {
    Gene("gene"),
    mRNA("mRNA"),
    CDS("CDS"),
    miscRNA("misc_RNA"),
    rRNA("rRNA"),
    tRNA("tRNA"),
    ncRNA("ncRNA"),
    misc_feature("misc_feature"),
    STS("STS"),
    other("OTHER");
    private final static Map<String,FeatureTableCategory> name2cat;
    static {
        // Built once when the class loads. It is keyed by each display name and also by its
        // upper-case form.
        name2cat = new HashMap<String,FeatureTableCategory>();
        for (FeatureTableCategory ftc : FeatureTableCategory.values()) {
            name2cat.put(ftc.toString(), ftc);
            name2cat.put(ftc.toString().toUpperCase(), ftc);
        }
    }
    
    private final String name;
    private FeatureTableCategory(String name) {
        this.name = name;
    }
    
    /**
     * Tries the exact key first, then the upper-cased input against the upper-case keys. For
     * example, "misc_rna" becomes "MISC_RNA" and maps to miscRNA, while "exon" maps to other.
     */
    public static FeatureTableCategory getFromName(String name) {
        FeatureTableCategory cat = name2cat.get(name);
        if (cat != null) {
            return cat;
        } 
        cat = name2cat.get(name.toUpperCase());
        if (cat != null) {
            return cat;
        }
        return FeatureTableCategory.other;
    }
    
    /**
     * Returns the table spelling, so miscRNA prints as misc_RNA.
     */
    @Override
    public String toString() {
        return name;
    }
}
