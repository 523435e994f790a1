/*
 * Defines the comparison operators a value filter can apply. Each one pairs an operator symbol,
 * which toString shows and the lookup uses, with an HTML tooltip that is wrapped once when the
 * constant is built.
 */
package annotations.enums;

import annotations.interfaces.ToolTipped;

import utilities.gui.GuiUtilityMethods;

/**
 * Filter conditions that can be used in a filter.
 */
public enum FilterCondition implements ToolTipped{

    GreaterThan(">", "<html>Keep <b>Location</b>s with values that exceed the chosen value."),
    GreaterThanOrEquals(">=", "<html>Keep <b>Location</b>s with values that exceed or equal the chosen value."),
    LessThan("<", "<html>Keep <b>Location</b>s with values less than the chosen value."),
    LessThanOrEquals("<=", "<html>Keep <b>Location</b>s with values less than or equal the chosen value."),
    Equals("=", "<html>Keep <b>Location</b>s with values that are exactly equal to the chosen value.");
    
    private final String description;
    private final String tooltip;

    private FilterCondition(String description, String tooltip) {
        this.description = description;
        // The wrapped text is computed at enum initialisation, so getToolTip returns the stored
        // result without wrapping it again.
        this.tooltip = GuiUtilityMethods.wrapTextWithNewLine(tooltip, 100, "<br>");
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Get the FilterCondition value that matches the inputed String.  If one cannot be found,
     * null is returned.
     */
    public static FilterCondition getFilterCondition(String text) {
        // Matches the symbol ignoring case, so ">=" gives GreaterThanOrEquals; null text matches
        // nothing and yields null.
        for (FilterCondition fc : values()) {
            if (fc.description.equalsIgnoreCase(text)) {
                return fc;
            }
        }
        return null;
    }

    @Override
    public String getToolTip() {
        return tooltip;
    }
}
