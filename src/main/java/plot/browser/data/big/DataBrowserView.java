/*
 * Names the three ways the data browser can be laid out, each with an int code, a display name
 * (returned by toString) and a tooltip. getVal and getView convert between a view and its code,
 * getNext steps through the views in a loop, and getSortedList gives them in display order.
 */
package plot.browser.data.big;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

public enum DataBrowserView implements ToolTipped {
    TopRibbon(1, "Ribbon View", "The Data Browser is presented as a series of pull-down menus at the top of the plot."),
    BigDataBrowser(2, "Detailed View", "<html>The Data Browser is presented at the right side of the plot and contains several options<br> that are not available in the ribbon view (e.g. browsing <b>Location Set</b>s). "),
    NoDataBrowser(3, "Hidden", "The Data Browser is not shown (the 'Alt+D' hotkey can be used to toggle between the states).");

    private final int val;
    private final String name;
    private final String tooltip;

    private DataBrowserView(int val, String name, String tooltip) {

        this.val = val;
        this.name = name;
        this.tooltip = tooltip;

    }

    /**
     * Cycles in the order TopRibbon, BigDataBrowser, NoDataBrowser, then back to TopRibbon, so
     * repeated calls visit each view in turn.
     */
    public DataBrowserView getNext() {
        if (this == TopRibbon) {
            return BigDataBrowser;
        }
        if (this == BigDataBrowser) {
            return NoDataBrowser;
        }
        return TopRibbon;
    }

    public int getVal() {
        return val;
    }

    @Override
    public String getToolTip() {
        return tooltip;
    }

    public String toString() {
        return name;
    }

    /**
     * Codes 1 to 3 give back the view whose getVal returns that code; any other code, such as 0 or
     * 4, falls back to TopRibbon.
     */
    public static DataBrowserView getView(int val) {
        if (val == 1) {
            return TopRibbon;
        } else if (val == 2) {
            return BigDataBrowser;
        } else if (val == 3) {
            return NoDataBrowser;
        }
        //default
        return TopRibbon;

    }

    public static List<DataBrowserView> getSortedList() {
        List<DataBrowserView> list = new ArrayList<>();
        list.add(TopRibbon);
        list.add(BigDataBrowser);
        list.add(NoDataBrowser);
        return list;
    }
}
