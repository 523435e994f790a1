/*
 * The three kinds of value the threshold columns can show.
 */
package gui.menus.util.motifanalysis;

public enum MotifAnalysisTableViewType
{
	Hits,
	WindowsPerHit,
	Pvalues
}
