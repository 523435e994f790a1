/*
 * Holds editable metadata for an affinity motif: an id, source species, owning project,
 * description and an optional preferred cutoff. getCopy passes every field through the setters, so
 * the project and species objects are shared with the copy rather than rebuilt. A motif counts as
 * global when it has no project, and an unset species reads back as Species.OTHER.
 */
package annotations.motifs;

import annotations.ProjectAnno;
import annotations.enums.Species;

public class AffinityMotifAnno implements MotifAnnotation {
	/**
	 * Left at -1 by the no-argument constructor; getCopy carries the same value over.
	 */
	int UNIQUE_ID;
	private Species sourceSpecies; //can be null 
	private ProjectAnno project; //can be null 
	private String description = ""; //not null
	private Double optionalPreferredCutoff = null; //can be null 
	
	public AffinityMotifAnno() {
		this.UNIQUE_ID = -1;
	}
	

	
	public AffinityMotifAnno(int UNIQUE_ID) {
		this.UNIQUE_ID = UNIQUE_ID;
	}
	
	@Override
	public AffinityMotifAnno getCopy() {
		AffinityMotifAnno copy  =new AffinityMotifAnno(UNIQUE_ID);
		copy.setProject(project);
		copy.setSourceSpecies(sourceSpecies);
		copy.setDescription(description);
		copy.setOptionalPreferredCutoff(optionalPreferredCutoff);
		return copy;
	}
	
	@Override
	public int getUNIQUE_ID() {
		return this.UNIQUE_ID;
	}
	
	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public ProjectAnno getProjectAnno() {
		return this.project;
	}

	@Override
	public void setProject(ProjectAnno project) {
		this.project = project;
	}

	

	@Override
	public boolean isGlobal() {
		// A null project is what makes the annotation global.
		return this.project == null;
	}



	@Override
	public Species getSourceSpecies() {
		// A null species is reported as OTHER instead of null.
		if (this.sourceSpecies == null) {
			return Species.OTHER;
		}
		return this.sourceSpecies;
	}



	@Override
	public void setSourceSpecies(Species sourceSpecies) {
		this.sourceSpecies = sourceSpecies;
	}



	@Override
	public Double getOptionalPreferredCutoff() {
		return this.optionalPreferredCutoff;
	}



	@Override
	public void setOptionalPreferredCutoff(Double optionalPreferredCutoff) {
		this.optionalPreferredCutoff = optionalPreferredCutoff;
	}

}
