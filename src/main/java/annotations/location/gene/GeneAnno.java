/*
 * Represents one gene feature located on a sequence and tied to the LocationSet it was loaded
 * from. The constructor copies the coordinates of a given Location into the superclass and
 * normalises text fields, so that names and descriptions are never null and aliases are never
 * empty. Isoforms are fetched from the database on first request and then cached. Names, aliases
 * and description feed the display strings, including an HTML tooltip that subclasses extend.
 * Equality and hashing rest on the unique id and the identity of the LocationSet.
 */
package annotations.location.gene;

import annotations.LocationSet;
import annotations.interfaces.Annotated;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import utilities.gui.GuiUtilityMethods;

/**
 * A gene annotation with a defined location, belonging to a LocationSet.
 * Isoforms are fetched lazily from the database.
 */
public class GeneAnno extends Location implements Annotated {

	private final String featureName;
	private final String geneName;
	private final String[] aliases;	
	private final String description;
	private final int numIsoforms;
	private final LocationSet locationSet;
	/**
	 * Null until the first successful database fetch, then holds the cached result.
	 */
	private GeneIsoform[] geneIsoforms = null;
	
	/**
	 * Shared normalised value for blank or missing text fields; getName and the tooltip test
	 * emptiness against it rather than null.
	 */
	private static String empty="";
	/**
	 * A one-element array returned when no usable alias exists, so callers never receive null or a
	 * zero-length alias array.
	 */
	private static String[] emptyAlias = new String[]{""};

	public GeneAnno(LocationSet locationSet, int UNIQUE_ID, String featureName,
			String geneName, String[] aliases, String description, Location location, int numIsoforms) {
		// Only min, max, strand and sequence are copied from the passed Location; the id comes
		// from the separate argument.
		super(UNIQUE_ID, location.getMin(), location.getMax(), location.isPlusStrand(), location.getSequence());		
		this.locationSet = locationSet;
		this.featureName = setField(featureName);
		this.geneName = setField(geneName);		
		this.aliases = setAliases(aliases);
		this.description = description==null?empty:description;
		this.numIsoforms=numIsoforms;
	}

	public String[] getAliases() {
		return aliases;
	}
	
	/**
	 * Joins aliases with the delimiter between elements only; for example ["a","b"] with ", "
	 * gives "a, b", and the single blank default alias yields an empty string.
	 */
	public String getAliasesAsString(String delimiter) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i< aliases.length; i++) {
			sb.append(aliases[i]);
			if(i+1<aliases.length) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	public String getDescription() {
		return description;
	}

		
	/**
	 * Falls back to the feature name when no gene name was supplied; geneName is never null here
	 * because setField turns null into the empty string.
	 */
	public String getName() {
		if(geneName.isEmpty()) {
			return featureName;
		}
		return geneName;	
	}
	
	public String getFeatureName() {
		return featureName;
	}
	
	/**
	 * For feature "F" and gene name "G" this returns "F (G)"; without a gene name it returns just
	 * "F".
	 */
	public String getCompoundName() {
		if(geneName != null && !geneName.isEmpty()) {
			return featureName + " ("+geneName+")";
		}
		return featureName;
	}
	
	public String getGeneName() {
		return geneName;
	}
	
	public int getNumIsoforms() {
		return numIsoforms;
	}
	
	/**
	 * Synchronized so concurrent first calls trigger only one fetch. A failed fetch is not cached,
	 * so the next call tries the database again.
	 */
	public synchronized GeneIsoform[] getGeneIsoforms() {
		if(geneIsoforms != null) {
			return geneIsoforms;
		}
		try {
			geneIsoforms = DatabaseFetcher.getInstance().geneIsoforms_GET(locationSet, this);
			return geneIsoforms;
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Isoform fetch", e);
			e.printStackTrace();
			return new GeneIsoform[0];
		}
	}
	
	/**
	 * Scans the fetched isoforms in order and returns null when no isoform has the requested
	 * number.
	 */
	public GeneIsoform getIsoformByNumber(int isoNumber) {
		for(GeneIsoform iso : getGeneIsoforms()) {
			if(iso.getIsoformNum() == isoNumber) {
				return iso;
			}
		}
		return null;
	}
	
	public boolean equals(Object o) {
		if(!(o instanceof GeneAnno)) {
			return false;
		}
		GeneAnno ga = (GeneAnno)o;
		// Entries with id -1 cannot be told apart by id alone, so the feature name must also
		// match.
		if(getUNIQUE_ID() == -1) {
			return getUNIQUE_ID() == ga.getUNIQUE_ID() && locationSet == ga.locationSet && featureName.equals(ga.featureName);
		}
		return getUNIQUE_ID() == ga.getUNIQUE_ID() && locationSet == ga.locationSet;
	}

	
	public int hashCode() {
		int result = 17;
		result = 31*result + getUNIQUE_ID();
		result = 31*result + locationSet.hashCode();
		result = 31*result + featureName.hashCode();
		return result;
	}

	/**
	 * Returns the first element of the fetched array, or null when there are none.
	 */
	public GeneIsoform getPrimaryIsoform() {
		GeneIsoform[] isoforms = getGeneIsoforms();
		if(isoforms.length == 0) {
			return null;
		}
		return isoforms[0];
	}
	
	/**
	 * Null or whitespace-only input, including "", becomes the shared empty string.
	 */
	private String setField(String aStringField) {
		if(aStringField==null || aStringField.matches("\\s*")) {
			return empty;
		}
		return aStringField;
	}
	
	/**
	 * Counts the valid aliases first so the result array can be sized exactly, then copies them in
	 * their original order.
	 */
	private String[] setAliases(String[] aAliases) {
		if(aAliases==null) {
			return emptyAlias;
		}
		int count=0;
		for(String alias : aAliases) {			
			if(isValidAlias(alias)) {
				count++;
			}
		}
		if(count==0) {
			return emptyAlias;
		}
		String[] a = new String[count];	
		count=0;
		for(String alias : aAliases) {
			if(isValidAlias(alias)) {
				a[count] = alias;
				count++;
			}
		}
		if(count==0) {
			return emptyAlias;
		}
		return a;
	}
	
	/*Exclude aliases to Contigs*/	
	private boolean isValidAlias(String aAlias) {
		if(aAlias.startsWith("Contig")) {
			return false;
		}
		if(aAlias.matches("\\s*")) {
			return false;
		}
		return true;
	}
	
	public String toString() {
		return getName()+": "+super.toString();
	}
	
	public String getToolTip() {
		StringBuffer sb = new StringBuffer("<html>");	
		sb.append("<b><i><font size=4>");
		sb.append(getFeatureName());		
		if(getNumIsoforms()>1) {
			sb.append(" ("+getNumIsoforms()+" Isoforms)");
		}
		if(getGeneName() != null && !getGeneName().isEmpty()) {
			sb.append(" (");
			sb.append(getGeneName());
			sb.append(")");
		}
		sb.append("</b></i></font><hr>");
		// The alias section is left out when aliases join to an empty string, as they do for the
		// default blank alias.
		String aliases = getAliasesAsString(", ");
		if(aliases != null && !aliases.isEmpty()) {
			sb.append("<b>Aliases: </b>");
			sb.append(GuiUtilityMethods.wrapTextWithNewLine(getAliasesAsString(", "), 100, "<br>"));
			sb.append("<br>");
		}
		if(!description.isEmpty()) {
			sb.append("<b>Description: </b>");			
			sb.append(GuiUtilityMethods.wrapTextWithNewLine(getDescription(), 100, "<br>"));
		}
		return sb.toString();
	}

	/**
	 * Protected so that subclasses can pass the same LocationSet when they copy a gene.
	 */
	protected LocationSet getLocationSet() {
		return locationSet;
	}
}
