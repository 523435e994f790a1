/*
 * Read-only view of one scanned location: its location, name, motif matches and best match score,
 * used to build plot images.
 */
package gui.menus.util.compactPlot;

import annotations.location.Location;
import annotations.motifs.MotifMatchLocation;

import java.util.List;

public interface PromoterScanResult {
    public List<MotifMatchLocation> getMatches();
    public int getMidpointDistanceFromEnd(Location motifMatchLoc);
    public Location getLocation();
    public String getName();
    public double getMaxScoringMotifMatch();
}
