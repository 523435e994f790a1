/*
 * Holds the settings of a GO enrichment run and applies them to GO terms and their gene
 * assignments. The constructor records every aspect and evidence code absent from the two given
 * maps as excluded, so later lookups find an entry for each enum constant. cullGenesByEvidenceCode
 * and getValidAnnosForGeneCountAspectAndSlim both work on the same term-to-assignments map. If the
 * cull runs first, the gene counts reflect only the assignments it kept. Gene counts come from
 * addGenesToSet, which walks a term's children over the enabled relationship types.
 */
package utilities.ontology;

import annotations.location.gene.GeneAnno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoConfig {

	private final double pValueCutoff;
	private final boolean applyCutoffAfterCorrecting;
	private final int minNumberGenes;
	private final int maxNumberGenes;
	private final Map<EvidenceCode, Boolean> evidenceCode2include;
	private final Map<GoAspect, Boolean> aspect2include;
	private final boolean includeRelationshipIsA, includeRelationshipPartOf, includeRelationshipRegulates;
	private final boolean ignoreGenesWithNoAnnotation;
	private final GoSubset optionalSlim;
	
	/**
	 * The two maps are stored by reference, not copied, and the loops below write into them.
	 * Callers must pass mutable maps and will see the added false entries.
	 */
	public GoConfig(
			double pValueCutoff, boolean applyCutoffAfterCorrecting,
			int minNumberGenes, int maxNumberGenes, Map<EvidenceCode, Boolean> evidenceCode2include, Map<GoAspect, Boolean> aspect2include,
			boolean incudeRelationshipIsA, boolean incudeRelationshipPartOf, boolean incudeRelationshipRegulates,
			boolean ignoreGenesWithNoAnnotation, GoSubset optionalSlim) {

		super();
		this.pValueCutoff = pValueCutoff;
		this.applyCutoffAfterCorrecting = applyCutoffAfterCorrecting;
		this.minNumberGenes = minNumberGenes;
		this.maxNumberGenes = maxNumberGenes;
		this.evidenceCode2include = evidenceCode2include;
		this.aspect2include = aspect2include;
		this.includeRelationshipIsA = incudeRelationshipIsA;
		this.includeRelationshipPartOf = incudeRelationshipPartOf;
		this.includeRelationshipRegulates = incudeRelationshipRegulates;
		this.ignoreGenesWithNoAnnotation = ignoreGenesWithNoAnnotation;
		this.optionalSlim = optionalSlim;
		
		// aspects and evidence codes not mentioned in the given maps are excluded
		for (GoAspect goa : GoAspect.values()) {
			if (!aspect2include.containsKey(goa)) {
				aspect2include.put(goa, false);
			}
		}
		
		for (EvidenceCode ec : EvidenceCode.values()) {
			if (!evidenceCode2include.containsKey(ec)) {
				evidenceCode2include.put(ec, false);
			}
		}
	}

	/**
	 * Both bounds are inclusive: with min 5 and max 500, counts 5 and 500 pass while 4 and 501
	 * fail.
	 */
	public boolean allowedGeneNumber(int num) {
		return (num >= minNumberGenes && num <= maxNumberGenes);
	}
	
	/**
	 * Returns true as soon as any one of the assignment's codes is included; an assignment with an
	 * empty code set yields false.
	 */
	public boolean evidenceCodeIncluded(GoAssignment goAss) {
		Set<EvidenceCode> set = goAss.getEvidenceCodes();
		for (EvidenceCode ec : set) {
			if (evidenceCode2include.get(ec)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null slim means no subset filter; otherwise the term must also belong to that subset.
	 */
	public boolean isValidForAspectAndSlimSettings(GoAnnotation goa) {
		boolean ok = aspect2include.get(goa.getAspect());
		return (ok && (optionalSlim == null || goa.getSubsets().contains(optionalSlim)));
	}
	
	public boolean aspectIncluded(GoAnnotation goa) {
		return aspect2include.get(goa.getAspect());
	}
	
	public Set<GoAnnotation> getAllowedParents(GoAnnotation goa) {
		return goa.getParents(includeRelationshipIsA, includeRelationshipPartOf, includeRelationshipRegulates);
	}
	
	public Set<GoAnnotation> getAllowedChildren(GoAnnotation goa) {
		return goa.getChildren(includeRelationshipIsA, includeRelationshipPartOf, includeRelationshipRegulates);
	}
	
	/**
	 * Removes from the given map all assignments whose evidence codes are not included.
	 * @param go2ass Is altered such that assignments that are not acceptable due to ev codes are culled.
	 * @return all genes that had at least one assignment before culling.
	 */
	public Set<GeneAnno> cullGenesByEvidenceCode(Map<GoAnnotation, Set<GoAssignment>> go2ass) {
		Set<GoAnnotation> keys = go2ass.keySet();
		Set<GeneAnno> genesWithAnnotation = new HashSet<GeneAnno>();
		for (Iterator<GoAnnotation> iter = keys.iterator(); iter.hasNext();) {
			Iterator<GoAssignment> iterAss = go2ass.get(iter.next()).iterator();
			while (iterAss.hasNext()) {	
				GoAssignment ass = iterAss.next();
				// The gene is recorded before the evidence check, so a gene whose assignments are
				// all removed still appears in the returned set.
				genesWithAnnotation.add(ass.getGene());
				boolean okAss = evidenceCodeIncluded(ass);
				if (!okAss) {
					// Removing through the iterator edits the set held in the map in place; a term
					// whose set ends up empty stays in the map as a key.
					iterAss.remove();
				}
			}
		}
		return genesWithAnnotation;
	}
	
	public List<GoAnnotation> getValidAnnosForGeneCountAspectAndSlim(Map<GoAnnotation, Set<GoAssignment>> go2ass) {
		Set<GoAnnotation> keys = go2ass.keySet();
		List<GoAnnotation> annosToKeep = new ArrayList<GoAnnotation>();
		// The returned list follows the map's key iteration order.
		for (Iterator<GoAnnotation> iter = keys.iterator(); iter.hasNext();) {	
			GoAnnotation anno = iter.next();
			if (!isValidForAspectAndSlimSettings(anno)) {
				continue;
			}
			// The count includes genes of all descendants reached through enabled relationships: a
			// term with 2 own genes and a child with 4 other genes counts 6.
			int count = getGenesForAnno(anno, go2ass).size();
			boolean ok = (count >= minNumberGenes && count <= maxNumberGenes);
			if (ok) {
				annosToKeep.add(anno);
			}
		}
		return annosToKeep;
	}
	
	/**
	 * @return included evidence codes, sorted by value.
	 */
	public List<EvidenceCode> getIncludedEvidenceCodes() {
		List<EvidenceCode> list = new ArrayList<EvidenceCode>();
		for (EvidenceCode ec : evidenceCode2include.keySet()) {
			if (evidenceCode2include.get(ec)) {
				list.add(ec);
			}
		}
		// Ascending by getValue; codes with equal values keep their earlier order because
		// Collections.sort is stable.
		Collections.sort(list, new Comparator<EvidenceCode>() {
			@Override
			public int compare(EvidenceCode o1, EvidenceCode o2) {
				int v1 = o1.getValue();
				int v2 = o2.getValue();
				if (v1 < v2) {
					return -1;
				}
				else if (v1 > v2) {
					return 1;
				}
				return 0;
			}
		});
		return list;
	}
	
	/**
	 * @return included aspects, sorted alphabetically.
	 */
	public List<GoAspect> getIncludedAspects() {
		List<GoAspect> list = new ArrayList<GoAspect>();
		for (GoAspect a : aspect2include.keySet()) {
			if (aspect2include.get(a)) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<GoAspect>() {
			@Override
			public int compare(GoAspect o1, GoAspect o2) {
				// String.compareTo is case-sensitive, so uppercase text sorts before lowercase.
				return o1.getTxt().compareTo(o2.getTxt());
			}
		});
		return list;
	}
	
	/**
	 * @return included relationships, in a fixed order.
	 */
	public List<String> getIncludedRelationships() {
		List<String> list = new ArrayList<String>();
		if (includeRelationshipIsA) {
			list.add("IS_A");
		}
		if (includeRelationshipPartOf) {
			list.add("PART_OF");
		}
		if (includeRelationshipRegulates) {
			list.add("REGULATES");
		}
		return list;
	}
	
	/**
	 * A fresh set per call keeps the genes of different terms apart.
	 */
	public Set<GeneAnno> getGenesForAnno(GoAnnotation goa, Map<GoAnnotation, Set<GoAssignment>> go2ass) {
		return addGenesToSet(new HashSet<GeneAnno>(), goa, go2ass);
	}
	
	/**
	 * Adds the genes of the annotation and, recursively, those of its allowed children.
	 */
	private Set<GeneAnno> addGenesToSet(Set<GeneAnno> set, GoAnnotation goa, Map<GoAnnotation, Set<GoAssignment>> go2ass) {
		// go through genes associated to this annotation
		Set<GoAssignment> asses = go2ass.get(goa);
		if (asses != null) {
			for (GoAssignment ass : asses) {
				set.add(ass.getGene());
			}
		}

		// go through all children of this annotation
		Set<GoAnnotation> children = new HashSet<GoAnnotation>();
		if (includeRelationshipIsA) {
			children.addAll(goa.getIsaChildSet());
		}
		if (includeRelationshipPartOf) {
			children.addAll(goa.getPartofChildSet());
		}
		if (includeRelationshipRegulates) {
			children.addAll(goa.getRegulatesChildSet());
		}
		// The same set is passed down, so the result is the union of this term's genes and those
		// of all its descendants.
		for (GoAnnotation child : children) {
			addGenesToSet(set, child, go2ass);
		}
		return set;
	}
	
	/**
	 * Prints the number of terms, the number of distinct genes and the smallest and largest
	 * assignment-set size; an empty map prints the starting values Integer.MAX_VALUE to 0.
	 */
	public static void profileMap(Map<GoAnnotation, Set<GoAssignment>> go2ass) {
		System.out.println(go2ass.keySet().size() + " annotations...");
		int min = Integer.MAX_VALUE;
		int max = 0;
		Set<GeneAnno> genes = new HashSet<GeneAnno>();
		for (GoAnnotation goa : go2ass.keySet()) {
			Set<GoAssignment> asses = go2ass.get(goa);
			min = Math.min(min, asses.size());
			max = Math.max(max, asses.size());
			for (GoAssignment ass : asses) {
				genes.add(ass.getGene());
			}
		}
		System.out.println(genes.size() + " different genes...");
		System.out.println(min + " to " + max);
	}
	
	public int getMinNumberGenes() {
		return minNumberGenes;
	}

	public int getMaxNumberGenes() {
		return maxNumberGenes;
	}

	public GoSubset getOptionalSlim() {
		return optionalSlim;
	}

	public double getPValueCutoff() {
		return pValueCutoff;
	}

	public boolean isApplyCutoffAfterCorrecting() {
		return applyCutoffAfterCorrecting;
	}

	public boolean isIgnoreGenesWithNoAnnotation() {
		return ignoreGenesWithNoAnnotation;
	}
}
