/*
 * Wraps a copy of an existing gene and adds a list of nearby points of interest, each with its
 * distance, which are appended to the inherited tooltip. Distances and locations are kept in
 * parallel lists that addProximityResult fills in step.
 */
package annotations.location.gene;

import annotations.location.Location;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A GeneAnno with the additional tooltip information that the gene is very
 * close to certain points of interest.
 * 
 * 
 */
public class ProximalGeneAnno extends GeneAnno {

	private final List<Integer> proximities = new ArrayList<Integer>(1);
	private final List<Location> locations = new ArrayList<Location>(1);	
	
	/**
	 * The copy gets the source's LocationSet, id, names and coordinates, but not its isoform
	 * cache, so isoforms are fetched again when needed.
	 */
	public ProximalGeneAnno(GeneAnno gene) {
		super(gene.getLocationSet(), gene.getUNIQUE_ID(), gene.getFeatureName(), gene.getGeneName(), gene.getAliases(), 
				gene.getDescription(), gene, gene.getNumIsoforms());
	}
	
	public void addProximityResult(int proximity, Location loc) {
		proximities.add(proximity);
		locations.add(loc);		
	}
	
	public String getToolTip() {
		String tt = super.getToolTip();
		StringBuilder sb = new StringBuilder();
				
		sb.append("<hr><b><i><font size=4>");
		sb.append(proximities.size()+" proximal Location(s)");
		sb.append("</b></i></font><hr>");
		int index=0;		
		for(Location loc : locations) {
			// The list stops after six entries (index 0 to 5); when a seventh exists, "etc..." is
			// written in its place, while the header still shows the full count.
			if(index>5) {
				sb.append("etc...");
				break;
			}			
			if(index>0) {
				sb.append("<br>");
			}			
			sb.append("<b><i>");
			sb.append(NumberFormat.getInstance().format(proximities.get(index)));
			sb.append("bp: </b></i>");			
			sb.append(loc.toDetailedString());		
			index++;
		}		
		return tt+sb.toString();
	}
	
}
