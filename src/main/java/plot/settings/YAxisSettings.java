/*
 * Holds the display settings of one Y axis: an optional value range, the font color and size of
 * the external axis, and the edge and visibility of an internal and an external axis. The static
 * factories and the two updateToGlobal methods fill these from the GlobalSettings singleton,
 * either as primary-axis or as track defaults. The factories leave both bounds as NaN, which
 * hasCurrentMinMax, getCurrentMinMaxOrNull and sameMinMax treat as "no range set".
 */
package plot.settings;

import java.awt.Color;

import org.jfree.ui.RectangleEdge;

import settings.GlobalSettings;

public class YAxisSettings {
	private double currentMin, currentMax;
	private Color axisExternalFontColor;
	private float axisExternalFontSize;
	private RectangleEdge axisInternalSide, axisExternalSide;//places axis on proper location
	private boolean axisInternalVisible, axisExternalVisible;
	
	
	public YAxisSettings(double currentMin, double currentMax, Color axisExternalFontColor, float axisExternalFontSize,
			RectangleEdge axisInternalSide, RectangleEdge axisExternalSide, boolean axisInternalVisible,
			boolean axisExternalVisible) {
		this.currentMin = currentMin;
		this.currentMax = currentMax;
		this.axisExternalFontColor = axisExternalFontColor;
		this.axisExternalFontSize = axisExternalFontSize;
		this.axisInternalSide = axisInternalSide;
		this.axisExternalSide = axisExternalSide;
		this.axisInternalVisible = axisInternalVisible;
		this.axisExternalVisible = axisExternalVisible;
	}
	
	/**
	 * The copy is a separate object whose fields can change independently, but it shares the same
	 * Color and RectangleEdge references.
	 */
	public YAxisSettings getCopy() {
		return new YAxisSettings(currentMin, currentMax, axisExternalFontColor, axisExternalFontSize, axisInternalSide,
			axisExternalSide, axisInternalVisible, axisExternalVisible);
	}

	public void setCurrentMin(double currentMin) {
		this.currentMin = currentMin;
	}
	public void setCurrentMax(double currentMax) {
		this.currentMax = currentMax;
	}
	/**
	 * Stores both bounds as given, without ordering them; passing NaN for either makes
	 * hasCurrentMinMax false.
	 */
	public void setCurrentMinMax(double min, double max) {
		this.currentMin = min;
		this.currentMax = max;
	}

	public void setAxisExternalFontColor(Color axisExternalFontColor) {
		this.axisExternalFontColor = axisExternalFontColor;
	}

	public void setAxisExternalFontSize(float size) {
		this.axisExternalFontSize = size;
	}

	public void setAxisInternalSide(RectangleEdge axisInternalSide) {
		this.axisInternalSide = axisInternalSide;
	}
	
	/**
	 * true selects RectangleEdge.LEFT and false selects RectangleEdge.RIGHT, so top and bottom
	 * edges can only be set through the other overload.
	 */
	public void setAxisInternalSide(boolean isLeft) {
		RectangleEdge edge = isLeft ? RectangleEdge.LEFT : RectangleEdge.RIGHT;
		this.axisInternalSide = edge;
	}

	public void setAxisExternalSide(RectangleEdge axisExternalSide) {
		this.axisExternalSide = axisExternalSide;
	}
	
	public void setAxisExternalSide(boolean isLeft) {
		RectangleEdge edge = isLeft ? RectangleEdge.LEFT : RectangleEdge.RIGHT;
		this.axisExternalSide = edge;
	}

	public void setAxisInternalVisible(boolean axisInternalVisible) {
		this.axisInternalVisible = axisInternalVisible;
	}

	public void setAxisExternalVisible(boolean axisExternalVisible) {
		this.axisExternalVisible = axisExternalVisible;
	}

	/**
	 * A range counts as set only when both bounds are non-NaN; one NaN bound hides the other as
	 * well.
	 */
	public boolean hasCurrentMinMax() {
		return !Double.isNaN(currentMin) && !Double.isNaN(currentMax);
	}
	
	/**
	 * Returns a new {min, max} array, such as {0.0, 10.0}, or null when either bound is NaN, so
	 * callers must check for null.
	 */
	public double[] getCurrentMinMaxOrNull() {
		if (hasCurrentMinMax()) return new double[] {currentMin, currentMax};
		return null;
	}

	public double getCurrentMin() {
		return currentMin;
	}

	public double getCurrentMax() {
		return currentMax;
	}

	public Color getAxisExternalFontColor() {
		return axisExternalFontColor;
	}

	public float getAxisExternalFontSize() {
		return axisExternalFontSize;
	}

	public RectangleEdge getAxisInternalSide() {
		return axisInternalSide;
	}

	public RectangleEdge getAxisExternalSide() {
		return axisExternalSide;
	}

	public boolean isAxisInternalVisible() {
		return axisInternalVisible;
	}

	public boolean isAxisExternalVisible() {
		return axisExternalVisible;
	}
	
	/**
	 * Overwrites every field except currentMin and currentMax with the track-axis values from
	 * GlobalSettings.
	 */
	public void updateToGlobalTrackAxisDefaults() {
		GlobalSettings gs = GlobalSettings.getInstance();
		setAxisExternalFontColor(gs.getPlotYTrackExtAxisTextColor());
		setAxisExternalFontSize(gs.getPlotYTrackAxisExtFontSize());
		setAxisExternalSide(gs.isYTrackAxisExtOnLeft());
		setAxisInternalSide(gs.isYTrackAxisIntOnLeft());
		setAxisExternalVisible(gs.isShowTrackExtYAxis());
		setAxisInternalVisible(gs.isShowTrackIntYAxis());
	}

	/**
	 * The internal axis is always placed on the left and hidden here, so only the external axis
	 * follows GlobalSettings.
	 */
	public void updateToGlobalPrimaryAxisDefaults() {
		GlobalSettings gs = GlobalSettings.getInstance();
		setAxisExternalFontColor(gs.getPlotYPrimaryAxisTextColor());
		setAxisExternalFontSize(gs.getPlotYPrimaryAxisFontSize());
		setAxisExternalSide(gs.isYPrimaryAxisOnLeft());
		setAxisInternalSide(RectangleEdge.LEFT);//fixed, not taken from global settings
		setAxisExternalVisible(gs.isShowPrimaryYAxis());
		setAxisInternalVisible(false);
	}
	
	/**
	 * Gives the same values that updateToGlobalPrimaryAxisDefaults applies, plus an unset NaN
	 * range.
	 */
	public static YAxisSettings getPrimaryAxisDefault() {
		GlobalSettings gs = GlobalSettings.getInstance();
		RectangleEdge intEdge = RectangleEdge.LEFT;
		RectangleEdge extEdge = gs.isYPrimaryAxisOnLeft() ? RectangleEdge.LEFT : RectangleEdge.RIGHT;
		return new YAxisSettings(Double.NaN, Double.NaN, gs.getPlotYPrimaryAxisTextColor(),
			gs.getPlotYPrimaryAxisFontSize(), intEdge, extEdge, false, gs.isShowPrimaryYAxis());
	}
	
	public static YAxisSettings getTrackDefault() {
		GlobalSettings gs = GlobalSettings.getInstance();
		RectangleEdge intEdge = gs.isYTrackAxisIntOnLeft() ? RectangleEdge.LEFT : RectangleEdge.RIGHT;
		RectangleEdge extEdge = gs.isYTrackAxisExtOnLeft() ? RectangleEdge.LEFT : RectangleEdge.RIGHT;
		return new YAxisSettings(Double.NaN, Double.NaN, gs.getPlotYTrackExtAxisTextColor(),
			gs.getPlotYTrackAxisExtFontSize(), intEdge, extEdge, gs.isShowTrackIntYAxis(), gs.isShowTrackExtYAxis());
	}

	/**
	 * Compares only the ranges. Each bound must be NaN in both objects or in neither, and non-NaN
	 * bounds may differ by at most 1e-7. For example, a max of 5.0 matches 5.00000005 but not
	 * 5.001, and NaN matches NaN.
	 */
	public boolean sameMinMax(YAxisSettings yas) {
		if (Double.isNaN(currentMin) != Double.isNaN(yas.currentMin)) return false;
		if (Double.isNaN(currentMax) != Double.isNaN(yas.currentMax)) return false;
		if (!Double.isNaN(currentMax) && Math.abs(currentMax - yas.currentMax) > 0.0000001) return false;
		if (!Double.isNaN(currentMin) && Math.abs(currentMin - yas.currentMin) > 0.0000001) return false;
		return true;
	}

	

}
