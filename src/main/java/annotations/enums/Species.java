/*
 * Enumerates species, each holding a genus, a species epithet, an abbreviated full name and a
 * short name, with a catch-all OTHER. A static map built once from every constant lets getSpecies
 * resolve any of four name forms, plus three two-letter aliases, ignoring case. Unmatched names
 * resolve to OTHER. Two sort helpers order species alphabetically while keeping OTHER last.
 */
package annotations.enums;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of species, with methods for name conversions
 *
 */
public enum Species implements Serializable, Comparable<Species> {
	S_cer("Saccharomyces", "cerevisiae", "S. cerevisiae", "S.cer"), S_par("Saccharomyces", "paradoxus", "S. paradoxus", "S.par"), S_bay("Saccharomyces", "bayanus", "S. bayanus", "S.bay"), 
	C_alb("Candida", "albicans", "C. albicans", "C.alb"), S_mik("Saccharomyces", "mikatae", "S. mikatae", "S.mik"), S_cas("Saccharomyces", "castellii", "S. castellii", "S.cas"), 
	C_gla("Candida", "glabrata", "C. glabrata", "C.gla"), K_wal("Kluyveromyces", "waltii", "K. waltii", "K.wal"), S_klu("Saccharomyces", "kluyveri", "S. kluyveri", "S.klu"), 
	E_gos("Ashbya", "gossypii", "E. gossypii", "E.gos"), K_lac("Kluyveromyces", "lactis", "K. lactis", "K.lac"), C_dub("Candida", "dubliniensis", "C. dubliniensis", "C.dub"), 
	C_tro("Candida", "tropicalis", "C. tropicalis", "C.tro"), C_lus("Candida", "lusitaniae", "C. lusitaniae", "C.lus"), C_par("Candida", "parapsilosis", "C. parapsilosis", "C.par"), 
	D_han("Debaryomyces", "hansenii", "D. hansenii", "D.han"), C_gui("Candida", "guilliermondii", "C. guillermondii", "C.gui"), N_cra("Neurospora", "crassa", "N. crassa", "N.cra"), 
	Y_lip("Yarrowia", "lipolytica", "Y. lipolytica", "Y.lip"), A_fum("Aspergillus", "fumigatus", "A. fumigatus", "A.fum"), A_nig("Aspergillus", "niger", "A. niger", "A.nig"), 
	A_ory("Aspergillus", "oryzae", "A. oryzae", "A.ory"), A_nid("Aspergillus", "nidulans", "A. nidulans", "A.nid"), M_gri("Magnaporthe", "grisea", "M. grisea", "M.gri"), 
	S_pom("Schizosaccharomyces", "pombe", "S. pombe", "S.pom"), C_neo("Cryptococcus", "neoformans", "C. neoformans", "C.neo"), A_tha("Arabidopsis", "thaliana", "A. thaliana", "A.tha"), 
	O_sat("Oryza", "sativa", "O. sativa", "O.sat"), D_mel("Drosophila", "melanogaster", "D. melanogaster", "D.mel"), D_sim("Drosophila", "simulans", "D. simulans", "D.sim"), 
	D_sec("Drosophila", "sechellia", "D. sechellia", "D.sec"), D_yak("Drosophila", "yakuba", "D. yakuba", "D.yak"), D_ere("Drosophila", "erecta", "D. erecta", "D.ere"), 
	D_pse("Drosophila", "pseudoobscura", "D. pseudoobscura", "D.pse"), C_ele("Caenorhabditis", "elegans", "C. elegans", "C.ele"), C_bri("Caenorhabditis", "briggsae", "C. briggsae", "C.bri"), 
	M_mus("Mus", "musculus", "M. musculus", "M.mus"), R_nor("Rattus", "norvegicus", "R. norvegicus", "R.nor"), H_sap("Homo", "sapiens", "H. sapiens", "H.sap"), 
	P_tro("Pan", "troglodytes", "P. troglodytes", "P.tro"), D_rer("Danio", "rerio", "D. rerio", "D.rer"), H_cap("Histoplasma", "capsulatum", "H. capsulatum", "H.cap"), 
	Z_may("Zea", "mays", "Z. mays", "Z.may"), R_rat("Rattus", "rattus", "R. rattus", "R.rat"), T_aes("Triticum", "aestivum", "T. aestivum", "T.aes"), 
	G_gal("Gallus", "gallus", "G. gallus", "G.gal"), A_maj("Antirrhinum", "majus", "A. majus", "A.maj"), H_vul("Hordeum", "vulgare", "H. vulgare", "H.vul"), 
	P_sat("Pisum", "sativum", "P. sativum", "P.sat"), O_cun("Oryctolagus", "cuniculus", "O. cuniculus", "O.cun"), P_hyb("Petunia", "hybrida", "P. hybrida", "P.hyb"), 
	H_ror("Halocynthia", "roretzi", "H. roretzi", "H.ror"), X_lae("Xenopus", "laevis", "X. laevis", "X.lae"), E_col("Escherichia", "coli", "E. coli", "E.col"), 
	OTHER("Unlisted", "Species", "Unlisted Species", "????");
	
	private String genusIntialSpeciesFull; //  "A. thaliana"
	private String shortName; // "A.tha"
	private String genus; // like "Saccharomyces"
	private String species; // "cerevisiae"
	
	//all upper-cased names mapped to their species
	private static Map<String, Species> name2species = new HashMap<String, Species>();
	static {
		//load shortname, full-name, complete-name, and underscored-name
		for (Species sp : values()) {
			// This runs after every constant is constructed, so values() is complete. Keys are
			// upper-cased so lookups can upper-case their input and ignore case. Where two forms
			// give the same key, as OTHER's full and complete names do, the later put replaces the
			// earlier one with the same species.
			name2species.put(sp.getShortName().toUpperCase(), sp);
			name2species.put(sp.getFullName().toUpperCase(), sp);
			name2species.put(sp.getCompleteName().toUpperCase(), sp);
			name2species.put(sp.getUnderscoredName().toUpperCase(), sp);
		}
		//load special cases
		name2species.put("SC", S_cer);
		// These aliases are put last, so they override any generated key with the same text.
		name2species.put("CA", C_alb);
		name2species.put("KL", K_lac);
	}
		
	/**
	 * Arguments come in the order genus, species, full name, short name; the full name is stored
	 * as written, not derived from genus and species.
	 */
	Species(String genus, String species, String genusIntialSpeciesFull, String shortName) {
		this.genus = genus;
		this.species = species;
		this.genusIntialSpeciesFull = genusIntialSpeciesFull;
		this.shortName = shortName;
	}
	
	/**
	 * All species sorted by full name, with OTHER last
	 */
	public static List<Species> getSortedByName() {
		// Arrays.asList wraps the fresh array returned by values(), so sorting it never changes
		// the enum's own order.
		List<Species> sp = Arrays.asList(Species.values());
		Collections.sort(sp, new Comparator<Species>() {
			public int compare(Species sp1, Species sp2) {
				// OTHER is pushed after everything else, and the rest compare by full name such as
				// "A. fumigatus". Genera sharing an initial, like Candida and Caenorhabditis,
				// therefore interleave.
				if (sp1 == Species.OTHER) {
					return 1;
				}
				
				if (sp2 == Species.OTHER) {
					return -1;
				}
				
				return sp1.getFullName().compareTo(sp2.getFullName());
			}
		});
		
				
		return sp;
	}
	
	public static void sortByName(List<Species> spList) {
		// Sorts the given list in place by complete name, such as "Candida albicans", unlike
		// getSortedByName, which uses the abbreviated full name; the list must be modifiable.
		Collections.sort(spList, new Comparator<Species>() {
			public int compare(Species sp1, Species sp2) {
				if (sp1 == Species.OTHER) {
					return 1;
				}
				
				if (sp2 == Species.OTHER) {
					return -1;
				}
				
				return sp1.getCompleteName().compareTo(sp2.getCompleteName());
			}
		});
	}
	
	/**
	 * i.e. C.alb
	 */
	public String getShortName() {
		return shortName;
	}
	
	/**
	 * i.e. C. albicans
	 */
	public String getFullName() {
		return genusIntialSpeciesFull;
	}
	
	/**
	 * Shows the complete name, such as "Homo sapiens", rather than the constant name H_sap.
	 */
	public String toString() {
		return getCompleteName();
	}
	
	/**
	 * i.e. C.alb
	 */
	public String toStringShort() {
		return shortName;
	}
	
	/**
	 * i.e. S_cerevisiae
	 */
	public String getUnderscoredName() {
		// Replacing ". " with "_" turns "S. cerevisiae" into "S_cerevisiae", while OTHER's
		// "Unlisted Species" has no ". " and comes back unchanged.
		return this.getFullName().replace(". ", "_");
	}
	
	/**
	 * Take a string like "S. cerevisiae" or "S.cer" and return a species 
	 */
	public static Species getSpecies(String aName) {
		// Input is trimmed and upper-cased to match the map keys: " s.cer " becomes "S.CER" and
		// yields S_cer, "sc" yields S_cer through an alias, and unknown text yields OTHER.
		aName = aName.trim().toUpperCase();
		
		if (name2species.containsKey(aName)) {
			return name2species.get(aName);
		}
		
		return OTHER;
	}
	
	/**
	 * ex. Kluyveromyces lactis
	 */
	public static Species getSpeciesFromFullGenusSpeciesName(String aName) {
		aName = aName.trim().toUpperCase();
		// Splits on runs of whitespace after trimming, so only text with exactly two words goes
		// on; an empty string splits into one empty token and returns OTHER.
		String[] t = aName.split("\\s+");
		
		if (t.length != 2 || t[0].isEmpty() || t[1].isEmpty()) {
			return OTHER;
		}
		
		// First tries the complete-name key, so "KLUYVEROMYCES LACTIS" gives K_lac. If the genus
		// is spelled differently, the next step retries with its initial: "Kluyver lactis" becomes
		// "K. LACTIS" and still yields K_lac.
		String complete = t[0] + " " + t[1];
		if (name2species.containsKey(complete)) {
			return name2species.get(complete);
		}
		String name = t[0].substring(0, 1) + ". " + t[1];
		if (name2species.containsKey(name)) {
			return name2species.get(name);
		}
		return OTHER;
	}
	
	/**
	 * "Saccharomyces cerevisiae" 
	 */
	public String getCompleteName() {
		return genus + " " + species;
	}
}
