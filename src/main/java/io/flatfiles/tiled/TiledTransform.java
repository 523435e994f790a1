/*
 * Lists the transform choices, each pairing display text from toString with a tooltip from
 * getToolTip.
 */
package io.flatfiles.tiled;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

public enum TiledTransform implements ToolTipped {
    DoNotTransform("Do not transform", "Values are not log-transformed"),
    Log2("Negative", "Log base 2 transformation"),
    NaturalLog("Do not Adjust", "The value signs are left intact"),
    Log10("", "");

    private final String tt;
    private final String txt;

    TiledTransform(String txt, String tt) {
        this.txt = txt;
        this.tt = tt;
    }

    /**
     * Returns a new list in declaration order, so callers may change it without touching the enum.
     */
    public static List<TiledTransform> getOrderedList() {
        List<TiledTransform> list = new ArrayList<TiledTransform>();
        list.add(DoNotTransform);
        list.add(Log2);
        list.add(NaturalLog);
        list.add(Log10);
        return list;
    }

    public String toString() {
        return txt;
    }

    @Override
    public String getToolTip() {
        return tt;
    }
}
