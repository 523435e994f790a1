/*
 * Turns the final state of a Gibbs search into a named sequence motif, built from that state's
 * frequencies and background. It also attaches an annotation with the species, the project, the
 * number of contributing sequences and the hit windows.
 */
package utilities.motiffinding;

import annotations.ProjectAnno;
import annotations.enums.Species;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;

public class MotifSearchResult extends SequenceMotif{
	
	public MotifSearchResult(Species species, ProjectAnno project, int runNumber, int motifNumber, 
			GibbsMotifFinder.IteratorState finalState, ResultType rt){
		super(getResultName(runNumber, motifNumber, rt), finalState.getFrequencies(), finalState.getBackground());
		SeqMotifAnno anno = new SeqMotifAnno();
		anno.setNumSequences(finalState.getNumContributingToMatrix());
		anno.setSourceSpecies(species);
		anno.setHitSet(Arrays.asList(finalState.getWindowSeqsIsSlow()));
		anno.setProject(project);
		setOptionalAnnotation(anno);
		this.rt = rt;
	}
	
	public ResultType getResultType(){
		return rt;
	}
	
	/**
	 * Just a tag name to signal what type of result we're talking about
	 */
	
	public static enum ResultType{Basic, Trimmed, MultiTrimmed};

	private final ResultType rt;

	/**
	 * Pads the run number to at least two digits and appends a suffix for the refined types. For
	 * example, run 3, motif 2, Trimmed gives Motif_03.2_[cull]; Basic adds no suffix.
	 */
	public static String getResultName(int runNumber, int motifNumber, ResultType rt){
		NumberFormat format = new DecimalFormat("00");
		String name = "Motif_"+format.format(runNumber)+"."+motifNumber;
		switch(rt){
		case Trimmed: name += "_[cull]";break;
		case MultiTrimmed: name += "_[loop]"; break;
		}
		return name;
	}
}
