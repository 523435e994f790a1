/*
 * Names the ways an x-coordinate can be pinned to a Location and turns each one into a coordinate
 * by calling the matching Location getter; toString gives the display label rather than the
 * constant name.
 */
package annotations.enums;

import annotations.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * This is to keep track of where a particular x-coordinate is anchored based on the {@link Location}
 * that it covers.
 */
public enum AnchorPoint {
    MinX("Minimum coordinate"), 
    MaxX("Maximum coordinate"), 
    FivePrime("5' coordinate"), 
    ThreePrime("3' coordinate"),
    Midpoint("Midpoint");
    
    private String name;
    private AnchorPoint(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Midpoint uses the round-down midpoint, FivePrime and ThreePrime take start and end as the
     * Location reports them, and MinX and MaxX take min and max; a null anchorPoint throws
     * NullPointerException from the switch.
     */
    public static int getAnchorCoordinate(AnchorPoint anchorPoint, Location loc) {
        switch (anchorPoint) {
            case Midpoint:
                return loc.getMidpointRoundDown();
            case FivePrime:
                return loc.getStart();
            case ThreePrime:
                return loc.getEnd();
            case MinX:
                return loc.getMin();
            case MaxX:
                return loc.getMax();
            default:
                throw new IllegalArgumentException("Anchor Point not supported: " + anchorPoint);
        }
    }
    
    /**
     * Puts Midpoint first, unlike the declaration order that values() gives.
     */
    public static List<AnchorPoint> getSortedList() {
        List<AnchorPoint> sorted = new ArrayList<AnchorPoint>();
        sorted.add(Midpoint);
        sorted.add(FivePrime);
        sorted.add(ThreePrime);
        sorted.add(MinX);
        sorted.add(MaxX);
        return sorted;
    }
}
