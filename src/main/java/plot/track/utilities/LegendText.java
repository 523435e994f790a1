/*
 * Holds the values for one line of a track legend: colour, row, kind of entry, tooltip and link.
 * The display text is worked out once in the constructor by putting an optional project name in
 * front of the main text. Legend lines sort by row number through compareTo.
 */
package plot.track.utilities;

import java.awt.Color;

/**
 * A class for handling all the info that needs to be inserted into each line of text in a track legend.
 */
public class LegendText implements Comparable<LegendText> {


    public enum LegendType {PrimaryAxis, AxisBoundShapeStyle, TrackAxis}

    /**
     * Fixed at construction; no setters exist, so changing projectText or mainText later cannot
     * make it stale.
     */
    private String joinedText;
    private String projectText;
    private String mainText;
    private Color color;
    private int rowNumber;
    private LegendType legendType;
    private String tooltip;
    private String url;

    public LegendText(String projectText, String mainText, Color color, int rowNumber, LegendType legendType, String tooltip, String url) {
        this.projectText = projectText;
        this.mainText = mainText;
        this.color = color;
        this.rowNumber = rowNumber;
        this.legendType = legendType;
        this.tooltip = tooltip;
        this.url = url;

        // For example, project "P" with main text "M" gives "P: M"; a null or empty project gives
        // just "M".
        if (hasProject()) {
            joinedText = projectText + ": " + mainText;
        } else {
            joinedText = mainText;
        }
    }


    public String getJoinedText() {
        return joinedText;
    }

    /**
     * Null and the empty string both count as no project, so neither adds a "P: " prefix.
     */
    public boolean hasProject() {
        return projectText != null && !projectText.isEmpty();
    }

    public String getProjectText() {
        return projectText;
    }

    public String getMainText() {
        return mainText;
    }

    public Color getColor() {
        return color;
    }

    public LegendType getLegendType() {
        return legendType;
    }


    public int getRowNumber() {
        return rowNumber;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Compares only row numbers, so two lines on the same row compare as 0 whatever their text,
     * colour or type.
     */
    @Override
    public int compareTo(LegendText lt2) {
        return Integer.valueOf(getRowNumber()).compareTo(lt2.getRowNumber());
    }
}
