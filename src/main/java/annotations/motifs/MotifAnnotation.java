/*
 * Declares what any motif annotation offers: a copy, an editable description, project and source
 * species, a flag for being global, a unique id, and a preferred score cutoff that can be read and
 * set.
 */
package annotations.motifs;

import annotations.ProjectAnno;
import annotations.enums.Species;

/**
 * Interface for motifs from databases and from experiments.
 * 
 *
 */
public interface MotifAnnotation {
	public MotifAnnotation getCopy();
	public String getDescription();
	public void setDescription(String desc);
	public ProjectAnno getProjectAnno();
	public void setProject(ProjectAnno anno);
	public boolean isGlobal();
	public int getUNIQUE_ID();
	
	public Species getSourceSpecies();
	public void setSourceSpecies(Species species);
	
	public Double getOptionalPreferredCutoff();
	public void setOptionalPreferredCutoff(Double cutoff);
}
