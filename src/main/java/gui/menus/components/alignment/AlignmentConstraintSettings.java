/*
 * Holds one alignment constraint in final fields: the alignment, how many genomes must pass, two
 * optional cutoffs where null means absent, and genome positions. summarizeAlignCondition chooses
 * its wording by whether the percent cutoff is set.
 */
package gui.menus.components.alignment;

import annotations.LocationSet;

//alignment with extra settings
public class AlignmentConstraintSettings 
{
	
	private final LocationSet alignSet;
	private final int numRequiredToPass;
	/**
	 * Null when the menu omitted the matching spinner.
	 */
	private final Double optionalPercentCutoff, optionalCutoff;
	/**
	 * Positions in the alignment's database name order, with the reference at 0.
	 */
	private final int[] indices;
	
	public AlignmentConstraintSettings(LocationSet alignSet, int numRequiredToPass, Double optionalPercentCutoff, Double optionalCutoff, int[] indices)
	{
		this.alignSet = alignSet;
		this.numRequiredToPass = numRequiredToPass;
		this.optionalPercentCutoff = optionalPercentCutoff;
		this.optionalCutoff = optionalCutoff;
		this.indices = indices;
	}

	public LocationSet getAlignSet() 
	{
		return alignSet;
	}

	public int getNumRequiredToPass() 
	{
		return numRequiredToPass;
	}

	public Double getOptionalPercentCutoff() 
	{
		return optionalPercentCutoff;
	}

	public Double getOptionalCutoff() 
	{
		return optionalCutoff;
	}

	public int[] getIndices()
	{
		// Returns the stored array itself, so a caller's changes to it show here too.
		return indices;
	}
	
	public String summarizeAlignCondition()
	{
		if(optionalPercentCutoff != null)
		{
			// For example, 2 and 75.0 give "2 genome(s) must score >= 75.0% of the motif cutoff".
			return "" + numRequiredToPass + " genome(s) must score >= " + optionalPercentCutoff + "% of the motif cutoff";
		}
		else
		{
			return "" + numRequiredToPass + " genome(s) must exceed the cutoff";
		}
	}

}
