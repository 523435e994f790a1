/*
 * Names three rules for deciding whether two Locations overlap, each with a display label;
 * getNames lists the labels in declaration order and getFromName maps a label back to its
 * constant.
 */
package annotations.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Criteria for determining whether two Locations overlap.
 */
public enum LocationOverlapCriterion {

    AnyOverlap("Any Overlap"), 
    FullyContained("Fully Inside"), 
    ContainsMidpoint("Midpoint Inside");
    
    private final String name;
    private LocationOverlapCriterion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact, case-sensitive label match; an unknown label gives null and a null name throws
     * NullPointerException.
     */
    public static LocationOverlapCriterion getFromName(String name) {
        for (LocationOverlapCriterion criterion : values()) {
            if (name.equals(criterion.getName())) {
                return criterion;
            }
        }
        return null;
    }

    public static List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (LocationOverlapCriterion criterion : values()) {
            names.add(criterion.getName());
        }
        return names;
    }
}
