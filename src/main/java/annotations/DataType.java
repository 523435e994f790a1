/*
 * Describes a data type: a name, a description, a fixed value type and a preferred Y range for
 * display. It builds an HTML tooltip on first request and caches it; the name and description
 * setters clear that cache. It sorts by name case-insensitively, then case-sensitively, then by
 * ID. With no stored creation date it reports the current time.
 */
package annotations;

import annotations.enums.ValueType;
import annotations.interfaces.Annotated;
import annotations.interfaces.TimeStamped;
import annotations.interfaces.ToolTipped;

import java.util.Date;

import utilities.gui.GuiUtilityMethods;

public class DataType implements Annotated, Comparable<DataType>, ToolTipped, TimeStamped {
	private final int UNIQUE_ID;
	
	/**
	 * Final, so a type's value type never changes after construction; isDecimal here and in
	 * DataSet read it.
	 */
	private final ValueType valueType;

	private String name;
	private String description;
	
	private double preferredYmin;
	private double preferredYmax;

	private String toolTip=null;
	
	private Date createdDate; 

	
	public DataType(int UNIQUE_ID, String name, String description, ValueType valueType, double preferredYmin, double preferredYmax) {
		this.UNIQUE_ID=UNIQUE_ID;
		this.name=name;
		this.description=description;
		this.valueType = valueType;
		this.preferredYmin = preferredYmin;
		this.preferredYmax = preferredYmax;
	}
	public String getDescription() {return description;}
	public String getName() {return name;}
	public ValueType getValueType() {return valueType;}
	
	public boolean isDecimal() {
		return valueType==ValueType.Decimal;
	}

	public double getPreferredYmax() {
		return preferredYmax;
	}
	public double getPreferredYmin() {
		return preferredYmin;
	}
	/**
	 * Arithmetic mean of the two bounds, e.g. min 0 and max 10 give 5.0. The division is on
	 * doubles, so bounds 0 and 1 give 0.5 rather than a truncated 0.
	 */
	public double getPreferredYmidpoint() {
		return (preferredYmax + preferredYmin)/2;
	}
	public int getUNIQUE_ID() {return UNIQUE_ID;}
	public String toString() {
		return getName();
	}
	
	/**
	 * Builds the name, category, description wrapped at 60 characters (skipped when empty), value
	 * type and the bounds as "min/max", e.g. "0.0/10.0", then caches the result until a name or
	 * description change clears it.
	 */
	public String getToolTip() {
		if (toolTip!=null) return toolTip;

		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><font size=4>"); sb.append(getName()); sb.append("</b></font><hr>");
		sb.append("<b>Category: </b>");sb.append("Data Type");

		if (!description.isEmpty()) {
			sb.append("<br><b>Description: </b>"); sb.append(GuiUtilityMethods.wrapTextWithNewLine(description, 60, "<br>"));
		}
		sb.append("<br><b>Value Type: </b>");sb.append(valueType);
		sb.append("<br><b>Preferred Y(min/max): </b>"); sb.append(preferredYmin); sb.append("/"); sb.append(preferredYmax);
		toolTip = sb.toString();
		return toolTip;
	}
	/**
	 * Lowercase names decide first, then exact case, then UNIQUE_ID, so distinct types with
	 * identical names still order consistently.
	 */
	public int compareTo(DataType other) {
		if (!getName().equalsIgnoreCase(other.getName())) {
			return getName().toLowerCase().compareTo(other.getName().toLowerCase()); //NOTE: Should make case stand for something..
		} else if (!getName().equals(other.getName())) {
			return getName().compareTo(other.getName());			
		} else  {
			return Integer.valueOf(getUNIQUE_ID()).compareTo(other.getUNIQUE_ID());
		}
	}

	public void setDescription(String description) {
		this.description = description;
		// Dropping the cache forces the tooltip to show the new description on the next request.
		toolTip = null;
	}
	public void setName(String name) {
		this.name = name;
		toolTip=null;
	}
	public void setPreferredYmax(double preferredYmax) {
		this.preferredYmax = preferredYmax;
	}
	public void setPreferredYmin(double preferredYmin) {
		this.preferredYmin = preferredYmin;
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

	
}
