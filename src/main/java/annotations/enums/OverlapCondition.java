/*
 * Lists the four ways an overlap filter can treat the Locations it filters. It can keep or drop
 * those with any overlap, or keep only the overlapping or only the non-overlapping portion,
 * discarding a Location that would split into pieces. Each constant pairs a short label, which
 * toString returns and getFilterCondition matches, with an HTML tooltip wrapped once at
 * construction.
 */
package annotations.enums;

import annotations.interfaces.ToolTipped;

import utilities.gui.GuiUtilityMethods;

/**
 * Conditions that can be used in an overlap filter.
 */
public enum OverlapCondition implements ToolTipped {

    KeepIfAnyOverlap("Keep if any overlap", "<html>Each <b>Location</b> in the <b>Location Set</b> being filtered is kept only if it overlaps with at least one <b>Location</b> in the overlap filter <b>Location Set</b>."),
    ExcludeIfAnyOverlap("Exclude if any overlap", "<html>Each <b>Location</b> in the <b>Location Set</b> being filtered is kept only if it does not overlap with any <b>Location</b>s in the overlap filter <b>Location Set</b>."),
    KeepOnlyOverlappingUnlessFragmented("Keep non-fragmented overlapping regions", "<html>This filter truncates each <b>Location</b> in the <b>Location Set</b> being filtered "
            + " such that it only contains the portion overlapping with <b>Location</b>(s) in the overlap filter <b>Location Set</b>.  If such truncation breaks the <b>Location</b> into multiple "
            + "<b>Location</b>s (e.g. overlap of each end of the <b>Location</b>) the <b>Location</b> is excluded."),
    ExcludeOverlappingUnlessFragmented("Exclude overlapping regions (all if fragmented)", "<html>Each <b>Location</b> in the <b>Location Set</b> being filtered is kept only if it such that it only contains "
            + "the portion that does not overlap with <b>Location</b>(s) in the overlap filter <b>Location Set</b>.  If such truncation breaks the <b>Location</b> into multiple "
            + "<b>Location</b>s (e.g. by a <b>Location</b> fully inside the filtered <b>Location</b>) the <b>Location</b> is excluded.");
    private final String description;
    private final String tooltip;

    private OverlapCondition(String description, String tooltip) {
        this.description = description;
        // Wrapping happens once per constant during enum initialisation, so getToolTip just
        // returns the stored text.
        this.tooltip = GuiUtilityMethods.wrapTextWithNewLine(tooltip, 100, "<br>");
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Get the OverlapCondition value that matches the inputed String.  If one cannot be found,
     * null is returned.
     */
    public static OverlapCondition getFilterCondition(String text) {
        // Returns an OverlapCondition even though the name says FilterCondition. Matching ignores
        // case, so "keep if any overlap" gives KeepIfAnyOverlap, while null or unmatched text
        // gives null.
        for (OverlapCondition oc : values()) {
            if (oc.description.equalsIgnoreCase(text)) {
                return oc;
            }
        }
        return null;
    }

    @Override
    public String getToolTip() {
        return tooltip;
    }
}
