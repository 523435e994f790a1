/*
 * Holds one data set: a named pairing of a location set and a data type, optionally owned by a
 * project, where no project means global. Callers build it with an explicit ID or with the shorter
 * constructor, which uses -1. It serves display through a lazily built, cached HTML tooltip. It
 * sorts through compareTo by sequence set, then project, location set, name and finally ID. The
 * name and description setters drop the cached tooltip so the next request rebuilds it.
 */
package annotations;

import annotations.enums.ValueType;
import annotations.interfaces.Annotated;
import annotations.interfaces.TimeStamped;
import annotations.interfaces.ToolTipped;

import java.util.Date;

import utilities.gui.GuiUtilityMethods;

public class DataSet implements Annotated,ToolTipped,TimeStamped, Comparable<DataSet> {
	/**
	 * Set once in the constructor; compareTo uses it as the last tie-breaker, so two sets with
	 * identical names still get an order.
	 */
	private final int UNIQUE_ID;
	/**
	 * Used by the shorter constructor, so every data set built that way has ID -1 and ties with
	 * the others on ID in compareTo.
	 */
	private static int DEFAULT_ID = -1;
	
	private final LocationSet locationSet;
	private DataType dataType;
	private ProjectAnno optionalProjectAnno;  //if null -- global
	
	private String name;
	private String description;
	/**
	 * Cached tooltip HTML; null means getToolTip must rebuild it on its next call.
	 */
	private String toolTip=null;
	
	private Date createdDate;
	
	public DataSet(int UNIQUE_ID, ProjectAnno optionalProjectAnno, LocationSet locationSet, DataType dataType, String name, String description) {
		this.UNIQUE_ID = UNIQUE_ID;
		this.optionalProjectAnno = optionalProjectAnno;
		this.locationSet = locationSet;
		this.dataType = dataType;
		this.name = name;
		this.description = description;
	}
	public DataSet(ProjectAnno optionalProjectAnno, LocationSet locationSet, DataType dataType, String name, String description) {
		this(DEFAULT_ID, optionalProjectAnno, locationSet, dataType, name, description);
	}

	public ProjectAnno getProjectAnno() {return optionalProjectAnno;}
	public LocationSet getLocationSet() {return locationSet;}
	public SequenceSet getSequenceSet() {return locationSet.getSequenceSet();}
	public boolean isGlobal() {return optionalProjectAnno==null;}
	public DataType getDataType() {return dataType;}
	public String getName() {return name;}
	/**
	 * Prefixes the project name for project-owned sets, e.g. project "P1" and name "Peaks" give
	 * "P1 --> Peaks"; global sets return the bare name.
	 */
	public String getUniqueName() {
		if (optionalProjectAnno==null) {
			return name;
		} else {
			return optionalProjectAnno.getName() + " --> " + name;
		}
	}
	public String getDescription() {return description;}
	public int getUNIQUE_ID() {return UNIQUE_ID;}
	
	public boolean isDecimal() {
		return dataType.getValueType() == ValueType.Decimal;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Returns the cached string if present. Otherwise it builds HTML from the name, the project or
	 * a global marker, the description wrapped at 60 characters with br tags, the location set and
	 * location type, the data type and the value type, then caches it. The description section is
	 * skipped when the description is empty; a null description throws at the isEmpty call.
	 */
	public String getToolTip() {
		if (toolTip!=null) return toolTip;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><font size=4>"); sb.append(getName()); sb.append("</b></font><hr>");
		sb.append("<b>Category: </b>");sb.append("Data Set");
		sb.append("<br><b>Project: </b>");
		if (optionalProjectAnno!=null)
			sb.append(optionalProjectAnno.getName());
		else 
			sb.append("<i>--GLOBAL--</i>");
		
		if (!description.isEmpty()) {
			sb.append("<br><b>Description: </b>"); sb.append(GuiUtilityMethods.wrapTextWithNewLine(description, 60, "<br>"));
		}
		sb.append("<br><b>Location Set: </b>"); sb.append(locationSet.toString());
		sb.append("<br><b>Location Type: </b>"); sb.append(locationSet.getLocationType().toString());
		
		sb.append("<br><b>Data Type: </b>"); sb.append(dataType.getName());
		sb.append("<br><b>Value Type: </b>"); sb.append(dataType.getValueType().toString());

		toolTip = sb.toString();
		return toolTip;
	}
	
	public int compareTo(DataSet ds2) {
		DataSet ds1 = this;

		// Sequence sets are compared by reference here, so only distinct objects fall through to
		// their own compareTo.
		if (ds1.getSequenceSet() != ds2.getSequenceSet()) {
			return ds1.getSequenceSet().compareTo(ds2.getSequenceSet());
		}

		ProjectAnno proj1 = ds1.getProjectAnno();
		ProjectAnno proj2 = ds2.getProjectAnno();
		// A null project means global; global sets sort after every project-owned set within the
		// same sequence set.
		if (proj1!=proj2) {
			if (proj1==null) return 1;
			if (proj2==null) return -1;
			return proj1.compareTo(proj2);
		}
		
		if (ds1.getLocationSet()!=ds2.getLocationSet()) {
			return ds1.getLocationSet().compareTo(ds2.getLocationSet());
		}
		
		// Names compare case-insensitively first, e.g. "alpha" before "Beta". Names equal ignoring
		// case, such as "ABC" and "abc", then compare case-sensitively, which puts "ABC" first
		// because uppercase letters have lower char codes. Identical names fall back to ID.
		if (!ds1.getName().equalsIgnoreCase(ds2.getName())) {
			return ds1.getName().toLowerCase().compareTo(ds2.getName().toLowerCase()); //NOTE: Should make case stand for something..
		} else if (!ds1.getName().equals(ds2.getName())) {
			return ds1.getName().compareTo(ds2.getName());			
		} else  {
			return Integer.valueOf(ds1.getUNIQUE_ID()).compareTo(ds2.getUNIQUE_ID());
		}

	}
	public void setDescription(String description) {
		this.description = description;
		// Clearing the cache makes the next getToolTip call rebuild the text with the new
		// description.
		toolTip = null;
	}
	public void setName(String name) {
		this.name = name;
		toolTip = null;
	}
	public void setProject(ProjectAnno project) {
		this.optionalProjectAnno = project;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	
	

	public Date getCreatedDate() {
		// With no stored date this returns the current time on each call, so the value differs
		// between calls until setCreatedDate stores one.
		if (createdDate==null) {
			return new Date();
		} else {
			return createdDate;
		}
	}

	public void setCreatedDate(Date date) {
		this.createdDate = date;
	}

	
	
}
