/*
 * Represents a location set: a named group of locations tied to one sequence set, with a location
 * type, an optional owning project (null meaning global) and a group count. Its HTML tooltip is
 * built lazily and cached. The tooltip includes background base frequencies, which
 * getBaseFrequencies fetches from the database singleton and formats as percentages. The name and
 * description setters clear the cached tooltip, while setTooltipOverride replaces it outright.
 * Sorting is by sequence set, then name, then ID, and clone copies the fields into a new instance
 * under a given ID.
 */
package annotations;

import annotations.enums.LocationType;
import annotations.interfaces.Annotated;
import annotations.interfaces.TimeStamped;
import annotations.interfaces.ToolTipped;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math.util.MathUtils;

import utilities.gui.GuiUtilityMethods;

public class LocationSet implements Annotated, ToolTipped, TimeStamped,Comparable<LocationSet> {
	/**
	 * Zero means ungrouped; isGrouped is true only for a positive count.
	 */
	private long numGroups=0;
	private static int DEFAULT_ID = -1;
	private final int UNIQUE_ID;
	private final SequenceSet sequenceSet;
	private LocationType locationType;
	private ProjectAnno project;
	private String name;
	private String description;
	private String toolTip=null;
	/**
	 * Only stored and returned by its accessor pair; no other method in this class reads it.
	 */
	private boolean containsAnnotatedLocations=false;
	private Date createdDate;

	
	public boolean isContainsAnnotatedLocations() {
		return containsAnnotatedLocations;
	}

	public void setContainsAnnotatedLocations(boolean containsAnnotatedLocations) {
		this.containsAnnotatedLocations = containsAnnotatedLocations;
	}

	public LocationSet(int UNIQUE_ID, String name, String description, LocationType locationType, ProjectAnno project, SequenceSet sequenceSet) {
		this.UNIQUE_ID = UNIQUE_ID;
		this.name = name;
		this.description = description;
		this.locationType = locationType;
		this.sequenceSet = sequenceSet;
		this.project = project;	
	}
	
	public LocationSet(String name, String description, LocationType locationType, ProjectAnno project, SequenceSet sequenceSet) {
		this(DEFAULT_ID, name, description, locationType, project, sequenceSet);
	}

	public int getUNIQUE_ID() {
		return UNIQUE_ID;
	}

	public SequenceSet getSequenceSet() {
		return sequenceSet;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public void setName(String name) {
		this.name = name;
		toolTip = null;
	}
	public void setDescription(String description) {
		this.description = description;
		toolTip = null;
	}
	
	public boolean isGlobal() {
		return project==null;
	}
	
	public String toString() {
		return getName();
	}
	

	/**
	 * Sequence sets are compared by reference first. Within one sequence set, names compare
	 * case-insensitively, then case-sensitively, then by UNIQUE_ID. The project plays no part, so
	 * same-named sets from different projects order by ID.
	 */
	public int compareTo(LocationSet ps) {
		if (this.getSequenceSet()!=ps.getSequenceSet()) {
			return this.getSequenceSet().compareTo(ps.getSequenceSet());
		}
		
		if (!this.getName().equalsIgnoreCase(ps.getName())) {
			return this.getName().toLowerCase().compareTo(ps.getName().toLowerCase()); //NOTE: Should make case stand for something..
		} else if (!this.getName().equals(ps.getName())) {
			return this.getName().compareTo(ps.getName());			
		} else  {
			return Integer.valueOf(this.getUNIQUE_ID()).compareTo(ps.getUNIQUE_ID());
		}
	}

	/**
	 * Stores the given text as the cached tooltip, so getToolTip returns it until setName or
	 * setDescription clears it.
	 */
	public void setTooltipOverride(String toolTip) {
		this.toolTip = toolTip;
	}
   
	
	/**
	 * Builds a global placeholder with ID -1, an empty description and LocationType.Other for the
	 * given sequence set.
	 */
	public static LocationSet getDummySet(SequenceSet seqSet) {
		return new LocationSet("<DUMMY>", "", LocationType.Other, null,seqSet);
	}
	
	//Returns SIMPLE tooltip holding only the sequence set name
	public static String getLocSetAsSeqSetTooltip(SequenceSet seqSet) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><font size=4>");
			sb.append("<i>Sequence Set:</i> " + seqSet.getName());
		sb.append("</b></font>");
		return sb.toString();
	}
	
	
	/**
	 * Builds the name, the project or a global marker, the description wrapped at 75 characters
	 * (skipped when empty), the location type and the sequence set name. It then adds background
	 * frequencies, which requires a database query. Caching the result means that query runs only
	 * when the tooltip is rebuilt.
	 */
	public String getToolTip() {
		if (toolTip!=null) return toolTip;

		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><font size=4>"); sb.append(getName()); sb.append("</b></font><hr>");
		sb.append("<b>Category: </b>");sb.append("Location Set");
		sb.append("<br><b>Project: </b>");
		if (project!=null) 
			sb.append(project.getName());
		else 
			sb.append("<i>--GLOBAL--</i>");
		
		if (!description.isEmpty()) {
			sb.append("<br><b>Description: </b>"); sb.append(GuiUtilityMethods.wrapTextWithNewLine(description, 75, "<br>"));
		}
		sb.append("<br><b>Location Type: </b>"); sb.append(locationType.toString());
		sb.append("<br><b>Sequence Set: </b>"); sb.append(sequenceSet.getName());
		
		String bgFreqs = this.getBaseFrequencies();
		// getBaseFrequencies returns either text beginning "A=" or the "--Not Available--" marker,
		// so this prefix test adds the line only when frequencies were found.
		if (bgFreqs.startsWith("A")) {
			sb.append("<br><b>BG Freqs: </b>"); sb.append(bgFreqs);
		}
		
		toolTip = sb.toString();
		return toolTip;
	}
	
	/**
	 * A SQLException is caught and reported as false rather than propagating to the caller.
	 */
	public boolean hasBaseFrequencies() {
		try {
			double[] ACGT = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(this);
			return ACGT==null? false : true;	
		} catch (SQLException e) {
			return false;
		}
	}
	
	public String getBaseFrequencies() {
		StringBuffer sb = new StringBuffer();
		
		// Stays null if the query throws, so a failure is logged and then reported the same way as
		// missing data.
		double[] ACGT=null;
		try {
			ACGT = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(this);
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Sequence Set BG not found!", e);
		}

		// Reads four fractions in A, C, G, T order and shows each as a percentage rounded to one
		// decimal place, e.g. 0.2953 becomes "A=29.5%".
		if (ACGT!=null) {
			sb.append("A="); sb.append(MathUtils.round(ACGT[0]*100, 1));
			sb.append("%, C="); sb.append(MathUtils.round(ACGT[1]*100, 1));
			sb.append("%, G="); sb.append(MathUtils.round(ACGT[2]*100, 1));
			sb.append("%, T="); sb.append(MathUtils.round(ACGT[3]*100, 1));
			sb.append("%");
			return sb.toString();
		} else {
			return "--Not Available--";
		}
	}
	public ProjectAnno getProjectAnno() {
		return project;
	}

	public void setProject(ProjectAnno project) {
		this.project = project;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	
	
	public long getNumGroups() {
		return numGroups;
	}
	public boolean isGrouped() {
		return numGroups>0;
	}
	public void setNumGroups(long numGroups) {
		this.numGroups = numGroups;
	}

	public Date getCreatedDate() {
		// Returns the current time when no date is stored, so each call yields a fresh value.
		if (createdDate==null) {
			return new Date();
		} else {
			return createdDate;
		}
	}
	
	public void setCreatedDate(Date date) {
		this.createdDate = date;
	}
	
	
	/**
	 * Builds a copy under the given ID, carrying over the created date, the group count and any
	 * cached tooltip as an override. Because getCreatedDate substitutes the current time, a source
	 * with no stored date gives the clone a fixed date equal to the moment of cloning.
	 */
	public LocationSet clone(int UNIQUE_ID) {
		LocationSet clone = new LocationSet(UNIQUE_ID, 
				this.getName(), 
				this.getDescription(), 
				this.getLocationType(), 
				this.getProjectAnno(),										
				this.getSequenceSet());
			clone.setCreatedDate(this.getCreatedDate());
			clone.setNumGroups(this.getNumGroups());
			
			if (toolTip!=null) clone.setTooltipOverride(toolTip);
			
		return clone;
	}
}
