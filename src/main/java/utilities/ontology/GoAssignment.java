/*
 * Links a gene to the set of evidence codes that support its assignment, so codes can be added or
 * tested later.
 */
package utilities.ontology;

import annotations.location.gene.GeneAnno;

import java.util.HashSet;
import java.util.Set;

public class GoAssignment {
	private final GeneAnno gene;
	private final Set<EvidenceCode> evidenceCodes;
	
	public GoAssignment(GeneAnno gene, Set<EvidenceCode> evidenceCodes) {
		this.gene=gene;
		// The given set is kept, not copied, so addEvidenceCode also changes the caller's set.
		this. evidenceCodes = evidenceCodes;
	}
	
	public GoAssignment(GeneAnno gene, EvidenceCode evidenceCode) {
		this.gene=gene;
		// This constructor builds its own set, so added codes affect nothing else. Adding a code
		// that is already present returns false.
		evidenceCodes = new HashSet<EvidenceCode> (1);
		evidenceCodes.add(evidenceCode);
	}

	public GeneAnno getGene() { return gene; }
	public Set<EvidenceCode> getEvidenceCodes() { return evidenceCodes; }
	public boolean containsEvidenceCode(EvidenceCode ec) { return evidenceCodes.contains(ec); }
	public boolean addEvidenceCode(EvidenceCode ec) { return evidenceCodes.add(ec); }
}
