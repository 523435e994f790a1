/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package gui.menus.util.compactXYPlot.menu;

public class CompactXYAxisPanel {

}
