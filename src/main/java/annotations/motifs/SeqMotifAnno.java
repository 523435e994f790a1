/*
 * Holds the descriptive data attached to a sequence motif: an integer id, an optional sequence
 * count, training and hit name collections, a score kept in eValue, source species, owning
 * project, free-text description, and optional preferred background frequencies and cutoff.
 * Getters for the collections and species substitute defaults for null, and makeDescription builds
 * a one-line summary from the score and the two collections.
 */
package annotations.motifs;

import annotations.ProjectAnno;
import annotations.enums.Species;

import java.util.ArrayList;
import java.util.Collection;

public class SeqMotifAnno implements MotifAnnotation {
	int UNIQUE_ID;
	Integer numSequencesIfKnown;
	private Collection<String> trainingSet, hitSet;
	/**
	 * NaN means no score is set; makeDescription then leaves out the SCORE part and its separator.
	 */
	private Double eValue = Double.NaN;
	private Species sourceSpecies;
	private ProjectAnno project;
	private String description = "";
	private double[] optionalPreferredACGTbackgroundFrequencies = null;
	private Double optionalPreferredCutoff = null;
	
	public SeqMotifAnno() {
		UNIQUE_ID = -1;
	}
	
	public SeqMotifAnno(int UNIQUE_ID) {
		this.UNIQUE_ID = UNIQUE_ID;
	}
	
	public SeqMotifAnno getCopy() {
		SeqMotifAnno copy = new SeqMotifAnno(this.UNIQUE_ID);
		copy.setNumSequences(this.numSequencesIfKnown);
		// The two name collections are copied into new lists, so the copy can change them
		// independently; project, species, cutoff and the background array are shared references.
		if(this.trainingSet != null) {
			Collection<String> set = new ArrayList<String>(this.trainingSet);
			copy.setTrainingSet(set);
		}		
		if(this.hitSet != null) {
			Collection<String> set = new ArrayList<String>(this.hitSet);
			copy.setHitSet(set);
		}
		copy.setEValue(this.eValue);
		copy.setProject(this.project);
		copy.setSourceSpecies(this.sourceSpecies);
		copy.setDescription(this.description);
		copy.setOptionalPreferredBackgroundFrequencies(this.optionalPreferredACGTbackgroundFrequencies);
		copy.setOptionalPreferredCutoff(this.optionalPreferredCutoff);
		return copy;
	}

	public int getUNIQUE_ID() {
		return UNIQUE_ID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ProjectAnno getProjectAnno() {
		return project;
	}

	public void setProject(ProjectAnno project) {
		this.project = project;
	}

	/**
	 * An annotation with no project counts as global.
	 */
	public boolean isGlobal() {
		return project == null;
	}

	public Species getSourceSpecies() {
		// An unset species is reported as OTHER rather than null.
		if (sourceSpecies == null) return Species.OTHER;
		return sourceSpecies;
	}

	public void setSourceSpecies(Species sourceSpecies) {
		this.sourceSpecies = sourceSpecies;
	}
	
	@Override
	public Double getOptionalPreferredCutoff() {
		return optionalPreferredCutoff;
	}

	@Override
	public void setOptionalPreferredCutoff(Double optionalPreferredCutoff) {
		this.optionalPreferredCutoff = optionalPreferredCutoff;
	}

	/**
	 * For score 0.01, hits {a,b} and five training names this gives "SCORE:0.01, HITS: 2 of 5,
	 * (a,b)"; with neither a score nor both sets it is empty.
	 */
	public String makeDescription(){
		StringBuffer sb = new StringBuffer();
		if(!eValue.isNaN()) sb.append("SCORE:" + eValue);
		if(trainingSet != null && hitSet != null){
			if (!eValue.isNaN()) sb.append(", ");
			sb.append("HITS: " + hitSet.size() + " of " + trainingSet.size()); 
			sb.append(", ");
			sb.append("(");
			boolean first = true;
			for (String hit : hitSet){
				if (!first) sb.append(",");
				first = false;
				sb.append(hit);
			}
			sb.append(")");
		}
		return sb.toString();
	}
	
	public Double getEValue(){
		return eValue;
	}
	
	public void setEValue(Double value){
		eValue = value;
	}
	
	public Collection<String> getHitSet(){
		// A null set yields a new empty list, so items added to the result are not kept.
		if(hitSet == null) return new ArrayList<String>();
		return hitSet;
	}
	
	public void setHitSet(Collection<String> hitSet){
		this.hitSet = hitSet;
	}
	
	public Collection<String> getTrainingSet(){
		if(trainingSet == null) return new ArrayList<String>();
		return trainingSet;
	}
	
	public void setTrainingSet(Collection<String> trainingSet){
		this.trainingSet = trainingSet;
	}

	/**
	 * Unboxes the Integer field, so it throws NullPointerException while no count has been set.
	 */
	public int getNumSequences(){
		return numSequencesIfKnown;
	}
	
	public void setNumSequences(Integer numSequences){
		this.numSequencesIfKnown = numSequences;
	}
	
	public double[]	getOptionalPreferredBackgroundFrequencies() {
		return optionalPreferredACGTbackgroundFrequencies;
	}

	public void setOptionalPreferredBackgroundFrequencies(double[]	optionalPreferredBackgroundFrequencies) {
		this.optionalPreferredACGTbackgroundFrequencies = optionalPreferredBackgroundFrequencies;
	}

}
