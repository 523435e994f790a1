/*
 * Immutable holder for how an axis is drawn: which side it sits on, whether its labels go inside
 * or outside the plot, the label font size, and one label color for each placement. All values are
 * fixed in the constructor and only read back.
 */
package plot;

import java.awt.Color;

public class AxisDrawSettings {
    private final boolean isLeft;
    private final boolean isInternal;

    private final float fontSize;
    private final Color fontInternalColor;
    private final Color fontExternalColor;

    public AxisDrawSettings(boolean isLeft, boolean isInternal, float fontSize, Color fontInternalColor, Color fontExternalColor) {
        this.isLeft = isLeft;
        this.isInternal = isInternal;
        this.fontSize = fontSize;
        this.fontInternalColor = fontInternalColor;
        this.fontExternalColor = fontExternalColor;
    }

    public boolean isLeftSide() {
        return isLeft;
    }
    public boolean isInternal() {
        return isInternal;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Color getFontInternalColor() {
        return fontInternalColor;
    }

    public Color getFontExternalColor() {
        return fontExternalColor;
    }
}
