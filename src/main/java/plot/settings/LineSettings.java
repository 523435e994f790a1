/*
 * Ties a data set to its line style and optional filter so it can be plotted as a line. Location
 * set, tiling and ordering come from the data set or the style, and the tool tip is built as HTML
 * from the data set's details.
 */
package plot.settings;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.LocationType;
import annotations.interfaces.ToolTipped;

import data.filters.DataFilter;

import utilities.gui.GuiUtilityMethods;

public class LineSettings implements CommonSettings, Comparable<LineSettings>, ToolTipped{
	private final DataFilter filter;
	private final DataSet dataSet;
	private final LineStyle lineStyle;

	public LineSettings(DataSet dataSet, LineStyle lineStyle, DataFilter filter){
		this.dataSet=dataSet;
		this.lineStyle=lineStyle;
		this.filter=filter;
	}
	
	@Override
	public boolean hasLocationSet() {
		// Every line has a location set and a data set, since both are reached through the data
		// set it is built with.
		return true;
	}

	@Override
	public LocationSet getLocationSet() {
		return dataSet.getLocationSet();
	}

	@Override
	public boolean hasDataSet() {
		return true;
	}

	@Override
	public DataSet getDataSet() {
		return dataSet;
	}
	
	public boolean hasProject(){
		if (dataSet.getProjectAnno()!=null) return true;
		return false;
	}

	@Override
	public DataFilter getFilter() {
		return filter;
	}

	@Override
	public boolean isFiltered() {
		// A null filter means unfiltered.
		return (filter!=null);
	}

	@Override
	public boolean isTiled() {
		return dataSet.getLocationSet().getLocationType()==LocationType.Tiled;
	}

	@Override
	public boolean isBarStyle() {
		return lineStyle.isBarStyle();
	}

	@Override
	public Integer getOrder() {
		return lineStyle.getOrder();
	}
	
	@Override
	public Integer getOrderNeg1ForLineSettings() {
		// Always -1 for lines, unlike the plain order, which comes from the style.
		return -1;
	}
	
	public LineStyle getLineStyle() {
		return lineStyle;
	}
	
	/**
	 * Prefixes the project name when the data set has a project, giving "project: data set".
	 */
	public String getFullName() {
		ProjectAnno anno=this.getDataSet().getProjectAnno();
		if (anno==null) {
			return this.getDataSet().getName();
		} else {
			return anno.getName()+": "+this.getDataSet().getName();
		}
	}
	
	
	
	@Override
	public int compareTo(LineSettings that) {
		Integer thisOrder=this.getLineStyle().getOrder();
		Integer thatOrder=that.getLineStyle().getOrder();
		
		if (thisOrder==null && thatOrder!=null) {
			return 1;
		} else if (thisOrder!=null && thatOrder==null) {
			return -1;
		} else if (thisOrder==null && thatOrder==null){
			return getDataSet().compareTo(that.getDataSet());
		}
		if (thisOrder.equals(thatOrder)) {
			return getDataSet().compareTo(that.getDataSet());
		}
		return thisOrder.compareTo(thatOrder);
	}

	@Override
	public String getToolTip() {
		StringBuffer sb=new StringBuffer();
		
		// Tiled sets show only name and description; other sets add location set details, the
		// location type and, when filtered, the number of filter configs. Descriptions are wrapped
		// at 100 characters with HTML line breaks.
		if (this.isTiled()){
			sb.append("<html><b>Tiled Set: </b>");
			sb.append(this.dataSet.getName());
			if (!this.dataSet.getDescription().isEmpty()){
				sb.append("<br><b>Tiled Set Description: </b>");
				sb.append(GuiUtilityMethods.wrapTextWithNewLine(this.dataSet.getDescription(), 100, "<br>"));
			}
		} else {
			sb.append("<html><b>Data Set: </b>");
			sb.append(this.dataSet.getName());
			if (!this.dataSet.getDescription().isEmpty()){
				sb.append("<br><b>Data Set Description: </b>");
				sb.append(GuiUtilityMethods.wrapTextWithNewLine(this.dataSet.getDescription(), 100, "<br>"));
			}
			
			sb.append("<br><b>Location Set: </b>");
			sb.append(this.dataSet.getLocationSet().getName());
			if (!this.dataSet.getLocationSet().getDescription().isEmpty()){
				sb.append("<br><b>Location Set Description: </b>");
				sb.append(GuiUtilityMethods.wrapTextWithNewLine(this.dataSet.getLocationSet().getDescription(), 100, "<br>"));
			}
			sb.append("<br><b>Location Type: </b>");
			sb.append(this.dataSet.getLocationSet().getLocationType().toString());
			if (this.isFiltered()){
				sb.append("<br><b>Filter(s): </b>");
				sb.append(this.filter.getConfigs().size());
			}
			
		}
		return sb.toString();
	}

	
	
	
}
