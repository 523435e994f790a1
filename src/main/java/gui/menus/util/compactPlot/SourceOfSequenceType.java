/*
 * Lists the three ways to supply sequences for a compact plot. Each constant has a display name,
 * returned by toString, and an HTML tooltip wrapped at 100 characters with <br>. getOrderedList
 * gives the order in which the options are presented.
 */
package gui.menus.util.compactPlot;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

import utilities.gui.GuiUtilityMethods;

public enum SourceOfSequenceType implements ToolTipped
{
	Promoters("Gene promoters", GuiUtilityMethods.wrapTextWithNewLine("<html>Configure promoter extraction settings and " +
			"select a gene list.  Optionally, you can limit the search to a list of specific genes.", 100, "<br>")), 
	ListOfCoordinates("Sequence coordinates (with optional names)", GuiUtilityMethods.wrapTextWithNewLine(
			"<html>Enter a return-delimited list in which each line contains sequence coordinates and, " +
			"optionally, a name surrounded by brackets (e.g. chr1:250-1500 + [Loc Name]).", 100, "<br>")), 
	LocationSets("Location Set(s)", GuiUtilityMethods.wrapTextWithNewLine("<html><b>Location</b>s are extracted from one or more <b>Location Set</b>s.", 100, "<br>"));
	
	private final String name, tooltip;

	private SourceOfSequenceType(String name, String tooltip)
	{
		this.name = name;
		this.tooltip = tooltip;
	}
	
	@Override
	public String getToolTip()
	{
		return tooltip;
	}
	
	/**
	 * The order differs from the declaration order, because LocationSets comes before
	 * ListOfCoordinates. A new mutable list is returned on each call.
	 */
	public static List<SourceOfSequenceType> getOrderedList()
	{
		List<SourceOfSequenceType> types = new ArrayList<SourceOfSequenceType>();
		types.add(Promoters);
		types.add(LocationSets);
		types.add(ListOfCoordinates);
		return types;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
