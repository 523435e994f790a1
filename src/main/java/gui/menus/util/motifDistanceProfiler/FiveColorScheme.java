/*
 * Ten named palettes, each with five ordered colours c1..c5 and a separate line colour. toString
 * gives the display label, and getSortedList gives the order in which the palettes are listed.
 */
package gui.menus.util.motifDistanceProfiler;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import belbefen.ColorUtil;

import utilities.gui.ColorStatics;

public enum FiveColorScheme {
	
	/**
	 * The label numbers do not follow the constant names; scheme1 is labelled Scheme#2.
	 */
	scheme1("Scheme#2 (red --> white --> light blue --> yellow --> black)", 
			ColorStatics.DARK_RED, Color.WHITE, ColorStatics.LIGHT_BLUE, Color.YELLOW, Color.BLACK, Color.GREEN),
	
	/**
	 * Same five colours as scheme1 in reverse order, with the same line colour.
	 */
	scheme1rev("Scheme#2 [reversed]", 
			Color.BLACK, Color.YELLOW, ColorStatics.LIGHT_BLUE, Color.WHITE, ColorStatics.DARK_RED, Color.GREEN),
	
	scheme2("Scheme#1 (white --> blue --> red --> green --> black)", 
			Color.WHITE, ColorStatics.LIGHT_BLUE, Color.RED, Color.GREEN, Color.BLACK, Color.YELLOW),
	
	scheme2rev("Scheme#1 [reversed] (black --> green --> red --> blue --> white)", 
			Color.BLACK, Color.GREEN, Color.RED, ColorStatics.LIGHT_BLUE, Color.WHITE, Color.YELLOW),
	
	scheme3("Scheme#3 (red --> white --> green --> yellow --> dark blue)", 
			ColorStatics.DARK_RED, Color.WHITE,  ColorStatics.LIGHT_GREEN, Color.YELLOW, ColorStatics.DARK_BLUE, Color.PINK),
	
	/**
	 * Reverses scheme3's five colours, but uses orange instead of pink for the line colour.
	 */
	scheme3rev("Scheme#3 [reversed]", 
			ColorStatics.DARK_BLUE, Color.YELLOW,  ColorStatics.LIGHT_GREEN, Color.WHITE, ColorStatics.DARK_RED, Color.ORANGE),
	
	scheme4("Scheme#5 (white --> orange --> blue --> red --> black)", 
			Color.WHITE, Color.ORANGE, Color.BLUE, Color.RED, Color.BLACK, Color.GREEN),
	
	scheme4rev("Scheme#5 [reversed]", 
			Color.BLACK, Color.RED, Color.BLUE, Color.ORANGE, Color.WHITE, Color.GREEN),
			
	/**
	 * The in-between colours come from ColorUtil.blend of the neighbouring colours.
	 */
	scheme5("Scheme#4 (black --> red --> white)", Color.BLACK, ColorUtil.blend(Color.RED, Color.BLACK), Color.RED, 
			ColorUtil.blend(Color.RED, Color.WHITE), Color.WHITE, Color.GREEN),
	
	scheme5rev("Scheme#4 [reversed]", Color.WHITE, ColorUtil.blend(Color.WHITE,Color.RED), Color.RED, 
			ColorUtil.blend(Color.RED, Color.BLACK), Color.BLACK, Color.GREEN);
	
	/**
	 * c1..c5 keep the order given in each constant, so the reversed variants differ only in that
	 * order and, for some, the line colour.
	 */
	private final Color c1, c2, c3, c4, c5, lineColor;
	private final String name;
	FiveColorScheme(String name, Color c1, Color c2, Color c3, Color c4, Color c5, Color lineColor) {
		this.name = name;
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.c4 = c4;
		this.c5 = c5;
		this.lineColor = lineColor;
	}
	public Color getC1() {
		return c1;
	}
	public Color getC2() {
		return c2;
	}
	public Color getC3() {
		return c3;
	}
	public Color getC4() {
		return c4;
	}
	public Color getC5() {
		return c5;
	}
	public Color getLineColor() {
		return lineColor;
	}
	
	/**
	 * The list is ordered by label number, not constant name: scheme2 (#1), scheme1 (#2), scheme3
	 * (#3), scheme5 (#4), scheme4 (#5), each followed by its reversed variant.
	 */
	public static List<FiveColorScheme> getSortedList() {
		List<FiveColorScheme> list = new ArrayList<FiveColorScheme>();
		list.add(scheme2);
		list.add(scheme2rev);
		list.add(scheme1);
		list.add(scheme1rev);
		list.add(scheme3);
		list.add(scheme3rev);
		list.add(scheme5);
		list.add(scheme5rev);
		list.add(scheme4);
		list.add(scheme4rev);
		return list;
	}
	
	@Override
	public String toString() {
		return name;
	}

}
