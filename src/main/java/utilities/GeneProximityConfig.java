/*
 * Carries settings for the gene proximity search, set once in the constructor and read through
 * getters, with no validation of the values. GeneProximityCalculator reads the calculation points,
 * limits and flags; the location set, gene set and output format are only stored and returned
 * here. The two nested enums give each calculation point a display name and an HTML tooltip
 * wrapped at construction, plus a fixed presentation order through getOrdered.
 */
package utilities;

import annotations.LocationSet;
import annotations.interfaces.ToolTipped;

import gui.menus.components.commonelements.GeneProximityPanel;

import java.util.ArrayList;
import java.util.List;

import utilities.gui.GuiUtilityMethods;

public class GeneProximityConfig {

	private final LocationSet locationSet;
	private final LocationSet geneSet;
	private final GeneProximityPanel.OutputFormat output;
    private final GeneCalculationPoint geneCalcPoint;
    private final LocationCalculationPoint locCalcPoint;
    /**
     * Capacity of the candidate lists, and the slot count that overlaps and side genes compete for
     * in the one-per-side mode.
     */
    private final int maxNumberGenes;
    /**
     * Inclusive limit: genes farther than this are not reported, and the sorted scan stops once a
     * gene's min exceeds the location max by more.
     */
    private final int maxDistanceToSearch;
    /**
     * Reported genes must lie within this many bases of the reference distance, which is the first
     * candidate's distance or 0 when a gene overlaps in one-per-side mode.
     */
    private final int maxDistanceToSearchBeyondClosest;
    /**
     * Applied only in the default mode; plus and minus strands are checked on opposite ends of the
     * gene.
     */
    private final boolean partOfLocationMustBeUpstreamOfGeneStart;
    /**
     * Applied only in the default mode: per strand, a result survives only if no earlier kept
     * result on that strand is strictly closer.
     */
    private final boolean maxOnePerStrandUnlessEquidistant;
    /**
     * Switches the calculator to separate overlap, upstream and downstream lists.
     */
    private final boolean doMaximumOneGenePerSide;
    
    public GeneProximityConfig(LocationSet locationSet, LocationSet geneSet, GeneProximityPanel.OutputFormat output,
            GeneCalculationPoint geneCalcPoint, LocationCalculationPoint locCalcPoint,
            int maxNumberGenes, int maxDistanceToSearch, int maxDistanceToSearchBeyondClosest,
            boolean partOfLocationMustBeUpstreamOfGeneStart, boolean maxOnePerStrandUnlessEquidistant,
            boolean doMaximumOneGenePerSide) {
        super();
        this.locationSet = locationSet;
        this.geneSet = geneSet;
        this.output = output;
        this.geneCalcPoint = geneCalcPoint;
        this.locCalcPoint = locCalcPoint;
        this.maxNumberGenes = maxNumberGenes;
        this.maxDistanceToSearch = maxDistanceToSearch;
        this.maxDistanceToSearchBeyondClosest = maxDistanceToSearchBeyondClosest;
        this.partOfLocationMustBeUpstreamOfGeneStart = partOfLocationMustBeUpstreamOfGeneStart;
        this.maxOnePerStrandUnlessEquidistant = maxOnePerStrandUnlessEquidistant;
        this.doMaximumOneGenePerSide = doMaximumOneGenePerSide;
    }

    public GeneCalculationPoint getGeneCalcPoint() {
        return geneCalcPoint;
    }

    public LocationCalculationPoint getLocCalcPoint() {
        return locCalcPoint;
    }

    public GeneProximityPanel.OutputFormat getOutput() {
        return output;
    }

    public int getMaxNumberGenes() {
        return maxNumberGenes;
    }

    public int getMaxDistanceToSearch() {
        return maxDistanceToSearch;
    }

    public int getMaxDistanceToSearchBeyondClosest() {
        return maxDistanceToSearchBeyondClosest;
    }

    public boolean isMaxOnePerStrandUnlessEquidistant() {
        return maxOnePerStrandUnlessEquidistant;
    }

    /**
     * Selects which point or span of a gene distances are measured from.
     */
    public enum GeneCalculationPoint implements ToolTipped {
        FullGene("Full gene",
                "<html>Proximity is measured relative to the closest end of the gene <b>Location</b> and "
                + "all internal location calculation points are considered a distance of zero."),
        LocationStart("Gene start",
                "<html>Proximity is measured relative to the start of the gene <b>Location</b>."),
        /**
         * The calculator gives genes without a primary isoform CDS location a distance of
         * Integer.MAX_VALUE, which removes them from results unless the search limit is itself
         * Integer.MAX_VALUE.
         */
        StartCodon("Start codon",
                "<html>Proximity is measured relative to the start codon.  Non-coding genes are ignored."),
        Midpoint("Gene midpoint",
                "<html>Proximity is measured relative to the midpoint of the full gene <b>Location</b>");
        
        private final String shortName;
        private final String tooltip;
        
        GeneCalculationPoint(String shortName, String tooltip) {
            this.shortName = shortName;
            // Tooltip text is wrapped once, at 100 characters per line with HTML line breaks.
            this.tooltip = GuiUtilityMethods.wrapTextWithNewLine(tooltip, 100, "<br>");
        }
        public String getShortName() {
            return shortName;
        }
        
        @Override
        public String getToolTip() {
            return tooltip;
        }
        /**
         * Returns a new list each call, in presentation order, which differs from declaration
         * order.
         */
        public static List<GeneCalculationPoint> getOrdered() {
            List<GeneCalculationPoint> list = new ArrayList<GeneCalculationPoint>();
            list.add(LocationStart);
            list.add(StartCodon);
            list.add(FullGene);
            list.add(Midpoint);
            return list;
        }
        
        /**
         * String conversion shows the short name rather than the constant name.
         */
        public String toString() {
            return shortName;
        }
        
    }
    
    /**
     * Selects whether distances use the whole location or only its rounded-down midpoint.
     */
    public enum LocationCalculationPoint implements ToolTipped {
        FullLocation("Full Location",
                "<html>Gene distances are measured relative to the closest end of the <b>Location</b> and "
                + "all internal gene calculation points are considered a distance of zero."),
        Midpoint("Location midpoint",
                "<html>Gene distances are calculated relative to the midpoint of the <b>Location</b>.");
        
        private final String shortName;
        private final String tooltip;
        
        LocationCalculationPoint(String shortName, String tooltip) {
            this.shortName = shortName;
            this.tooltip = GuiUtilityMethods.wrapTextWithNewLine(tooltip, 100, "<br>");
        }
        public String getShortName() {
            return shortName;
        }
        
        @Override
        public String getToolTip() {
            return tooltip;
        }
        
        /**
         * Returns a new list each call with full location first.
         */
        public static List<LocationCalculationPoint> getOrdered() {
            List<LocationCalculationPoint> list = new ArrayList<LocationCalculationPoint>();
            list.add(FullLocation);
            list.add(Midpoint);
            return list;
        }
        
        public String toString() {
            return shortName;
        }
    }

    public LocationSet getLocationSet() {
        return locationSet;
    }

    public LocationSet getGeneSet() {
        return geneSet;
    }

    public boolean isPartOfLocationMustBeUpstreamOfGeneStart() {
        return partOfLocationMustBeUpstreamOfGeneStart;
    }

    public boolean isDoMaximumOneGenePerSide() {
        return doMaximumOneGenePerSide;
    }
}
