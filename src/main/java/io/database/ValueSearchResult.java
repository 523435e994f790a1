package io.database;

import annotations.location.NumberedLocation;

import java.util.List;

/**
 * Result of a value search: matching locations, a start and end, and whether the searched value
 * itself was found.
 */
public class ValueSearchResult {

    private final List<NumberedLocation> locs;
    private final int start;
    private final int end;
    private final boolean exactMatch;

    /**
     * @param exactMatch Whether this value was *really* there or is an inexact match.
     * ie: searching for a value of 5 within a profile viewer.  If there is a value of 5, then true, if not then false.
     */
    public ValueSearchResult(List<NumberedLocation> locs, int start, int end, boolean exactMatch) {
        // The list is stored as passed, so later changes to it show through getLocs.
        this.locs = locs;
        this.start = start;
        this.end = end;
        this.exactMatch = exactMatch;
    }

    public List<NumberedLocation> getLocs() {
        return locs;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    @Override
    public String toString() {
        return locs.size() + " locs, " + start + " to " + end + ", EXACT MATCH: " + exactMatch;
    }

    public void writeLocs(){
        // Numbers locations from 1 when printing to standard output.
        int x = 1;
        for(NumberedLocation loc: locs){
            System.out.println("\t"+x+": "+loc.getValue()+"\t"+loc.toDetailedString());
            x++;
        }
    }
}
