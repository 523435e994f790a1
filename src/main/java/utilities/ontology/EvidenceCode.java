/*
 * Enumerates annotation evidence codes. Each code carries an acronym, a full name that serves as
 * its tooltip, and a number from 1 to 18 that follows declaration order. Lookups by text or by
 * number fall back to NR for anything unknown. The three grouping methods split all 18 codes into
 * experimental, computational and other lists with no overlap.
 */
package utilities.ontology;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

public enum EvidenceCode implements ToolTipped {

	EXP("EXP","Inferred from Experiment",1),
	IDA("IDA","Inferred from Direct Assay",2),
	IPI("IPI","Inferred from Physical Interaction",3),
	IMP("IMP","Inferred from Mutant Phenotype",4),
	IGI("IGI","Inferred from Genetic Interaction",5),
	IEP("IEP","Inferred from Expression Pattern",6),
	ISS("ISS","Inferred from Sequence or Structural Similarity",7),
	ISO("ISO","Inferred from Sequence Orthology",8),
	ISA("ISA","Inferred from Sequence Alignment",9),
	ISM("ISM","Inferred from Sequence Model",10),
	IGC("IGC","Inferred from Genomic Context",11),
	RCA("RCA","Inferred from Reviewed Computational Analysis",12),
	TAS("TAS","Traceable Author Statement",13),
	NAS("NAS","Non-traceable Author Statement",14),
	IC("IC","Inferred by Curator",15),
	ND("ND","No biological Data available",16),
	IEA("IEA","Inferred from Electronic Annotation",17),
	NR("NR","Not Recorded",18);

	private final int val;
	private final String acronym, fullName;

	private EvidenceCode(String acronym,String txt,int val) {
		this.fullName=txt;
		this.val=val;
		this.acronym = acronym;
	}

	/**
	 * Full names are tried before acronyms, both ignoring case. Null or unmatched text, such as
	 * "xyz", yields NR, because equalsIgnoreCase returns false for it.
	 */
	public static EvidenceCode getEvidenceCode(String txt) {
		EvidenceCode[] codes = EvidenceCode.values();
		for (EvidenceCode ec: codes) {
			if (ec.fullName.equalsIgnoreCase(txt))
				return ec;
		}

		for (EvidenceCode ec: codes) {
			if (ec.acronym.equalsIgnoreCase(txt))
				return ec;
		}
		return NR;
	}

	/**
	 * Indexes values() directly, so each val must equal its constant's position plus one. For
	 * example, 4 gives codes[3], which is IMP, while 0 or 19 give NR.
	 */
	public static EvidenceCode getEvidenceCode(int val) {
		EvidenceCode[] codes = EvidenceCode.values();
		if (val>=1 && val<=codes.length)
			return codes[val-1];
		return NR;
	}

	public int getValue() {
		return val;
	}

	@Override
	public String getToolTip() {
		return fullName;
	}

	public String getAcronym() {
		return acronym;
	}

	/**
	 * Each call returns a new modifiable list, so a caller may change it without affecting later
	 * calls.
	 */
	public static List<EvidenceCode> getAllExperimental() {
		List<EvidenceCode> codes = new ArrayList<EvidenceCode>();
		codes.add(EXP);
		codes.add(IDA);
		codes.add(IEP);
		codes.add(IGI);
		codes.add(IMP);
		codes.add(IPI);
		return codes;
	}

	public static List<EvidenceCode> getAllComputational() {
		List<EvidenceCode> codes = new ArrayList<EvidenceCode>();
		codes.add(IGC);
		codes.add(ISA);
		codes.add(ISM);
		codes.add(ISO);
		codes.add(ISS);
		codes.add(RCA);
		return codes;
	}

	public static List<EvidenceCode> getAllOther() {
		List<EvidenceCode> codes = new ArrayList<EvidenceCode>();
		codes.add(IC);
		codes.add(IEA);
		codes.add(NAS);
		codes.add(ND);
		codes.add(NR);
		codes.add(TAS);
		return codes;
	}
}
