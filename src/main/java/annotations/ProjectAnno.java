/*
 * Models a project that groups annotations under one sequence set. It builds and caches an HTML
 * tooltip, which a flag can suppress. Projects sort by sequence set, then name, then ID, and clone
 * copies a project under a new ID. getGlobal makes a project named "--GLOBAL--" with ID -1.
 */
package annotations;

import annotations.interfaces.Annotated;
import annotations.interfaces.TimeStamped;
import annotations.interfaces.ToolTipped;

import java.util.Date;

import utilities.gui.GuiUtilityMethods;

public class ProjectAnno implements Annotated,ToolTipped,TimeStamped, Comparable<ProjectAnno> {
	private final int UNIQUE_ID;
	private static int DEFAULT_ID = -1;
	
	private final SequenceSet sequenceSet;
	private String name;
	private String description;
	private String toolTip=null;
	/**
	 * When true, getToolTip returns an empty string regardless of any cached text.
	 */
	private boolean suppressToolTip=false;
	
	private Date createdDate;
	
	public ProjectAnno(int UNIQUE_ID, String name, String description, SequenceSet sequenceSet) {
		this.UNIQUE_ID = UNIQUE_ID;
		this.name = name;
		this.description = description;
		this.sequenceSet = sequenceSet;
	}
	public static ProjectAnno getGlobal(SequenceSet sequenceSet) {
		return new ProjectAnno("--GLOBAL--", "", sequenceSet);
	}
	
	public ProjectAnno(String name, String description, SequenceSet sequenceSet) {
		this(DEFAULT_ID, name, description, sequenceSet);
	}

	public int getUNIQUE_ID() {return UNIQUE_ID;}
	public SequenceSet getSequenceSet() {return sequenceSet;}
	public String getName() {return name;}
	public String getDescription() {return description;}

	public void setDescription(String description) {
		this.description = description;
		toolTip = null;
	}
	public void setName(String name) {
		this.name = name;
		toolTip=null;
	}
	public void setSuppressTooltip(boolean suppress) {suppressToolTip=suppress;}

	public int compareTo(ProjectAnno projectAnno) {
		// A null sequence set sorts after any non-null one; when both are null, val below is 0 and
		// the name comparison decides.
		if (getSequenceSet()==null && projectAnno.getSequenceSet()!=null) return 1;
		if (getSequenceSet()!=null && projectAnno.getSequenceSet()==null) return -1;

		// If this sequence set is non-null here, the other's is too, because the two checks above
		// have already returned for the mixed cases.
		int val = getSequenceSet()==null ? 0 : getSequenceSet().compareTo(projectAnno.getSequenceSet());
		if (val!=0) {
			return val;
		}

		// Names compare case-insensitively, then with case, then by UNIQUE_ID, so projects with
		// identical names still get an order.
		if (!getName().equalsIgnoreCase(projectAnno.getName())) {
			return getName().toLowerCase().compareTo(projectAnno.getName().toLowerCase()); //NOTE: Should make case stand for something..
		} else if (!getName().equals(projectAnno.getName())) {
			return getName().compareTo(projectAnno.getName());			
		} else  {
			return Integer.valueOf(getUNIQUE_ID()).compareTo(projectAnno.getUNIQUE_ID());
		}

	}
	public String toString() {
		return getName();
	}
	
	public String getToolTip() {
		// Suppression is checked before the cache, so it takes effect even after a tooltip was
		// already built.
		if (suppressToolTip) return "";
		if (toolTip!=null) return toolTip;

		// Lists the name, the description wrapped at 75 characters when non-empty, and the
		// sequence set name when one is set.
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b>Name: </b>");sb.append(name);
		if (!description.isEmpty()) {
			sb.append("<br><b>Description: </b>"); sb.append(GuiUtilityMethods.wrapTextWithNewLine(description, 75, "<br>"));
		}
		if (sequenceSet!=null) {
			sb.append("<br><b>Sequence Set: </b>"); sb.append(sequenceSet.getName());
		}
	
		toolTip = sb.toString();
		return toolTip;
	}
	public Date getCreatedDate() {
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
	 * Copies the name, description, sequence set, suppression flag and created date into a new
	 * project with the given ID. A missing created date becomes the current time, stored in the
	 * copy.
	 */
	public ProjectAnno clone(int UNIQUE_ID) {
		ProjectAnno pj = new ProjectAnno(UNIQUE_ID, getName(), getDescription(), getSequenceSet());
		if (suppressToolTip) pj.setSuppressTooltip(true);
		pj.setCreatedDate(getCreatedDate());
		
		return pj;
	}
}
