/*
 * Chooses how the sign of each value is adjusted before it is stored as a primary tile value.
 * TiledEncoder applies Math.abs for Positive and negates Math.abs for Negative, and leaves
 * DoNotAdjust values as read.
 */
package io.flatfiles.tiled;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

public enum TiledSign implements ToolTipped {
    Positive("Positive", "Any negative signs are ignored"),
    Negative("Negative", "All values are given a negative sign"),
    DoNotAdjust("Do not Adjust", "The value signs are left intact");

    private final String tt;
    private final String txt;

    TiledSign(String txt, String tt) {
        this.txt = txt;
        this.tt = tt;
    }

    /**
     * Puts DoNotAdjust first, unlike declaration order.
     */
    public static List<TiledSign> getOrderedList() {
        List<TiledSign> signs = new ArrayList<TiledSign>();
        signs.add(DoNotAdjust);
        signs.add(Positive);
        signs.add(Negative);
        return signs;
    }

    public String toString() {
        return txt;
    }

    @Override
    public String getToolTip() {
        return tt;
    }
}
