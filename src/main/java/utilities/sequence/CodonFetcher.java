/*
 * Contract for translating uppercase DNA codons into amino acids, one codon at a time or as a run
 * of whole codons.
 */
package utilities.sequence;

import annotations.enums.AminoAcid;

public interface CodonFetcher {

	public abstract AminoAcid[] getAminoAcids(String ucCodons);
	
	public abstract AminoAcid getAminoAcid(String ucCodon);
	
}
