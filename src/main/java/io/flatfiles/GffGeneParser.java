/*
 * Builds gene annotations from GFF3 files in up to three passes over the same files, each giving
 * its own type set to the line reader. doGenePass turns top-level entries into GeneAnno objects
 * keyed by ID. doTierTwoIsoPass, or skipTierTwoIsoPass, which makes one whole-gene isoform per
 * gene, attaches isoforms to genes through their Parent attribute. doTierThreeSubFeaturePass then
 * adds coding exons, non-coding exons and introns to isoforms in the same way. The passes share
 * the id2gene, gene2isos, isoId2location, iso2gene and name2seq maps, so they must be called on
 * one instance in that order. writeGeneFile finalizes each isoform and writes one tab-delimited
 * row per isoform, recording genes at duplicate locations for getDuplicateGeneFeatureNames.
 */
package io.flatfiles;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.Species;
import annotations.enums.SubFeatureOfGeneType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NamedLocation;
import annotations.location.NonContinuousLocation;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;

import gui.menus.workers.CancelRequester;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * A somewhat-restrictive GFF3 gene parser.  Genes MUST have unique "ID" entries.  Sub-features with "PARENT" entries that do not point to
 * "ID" entries of parsed parents will be skipped.  NO discontinuous GFF3 features (several entries with the SAME ID) will be accepted.
 */
public class GffGeneParser {

    /**
     * LocationSet that every new GeneAnno is created in.
     */
    private final LocationSet targetSet;
    /**
     * SequenceSet that on-the-fly sequences are attached to; when sequences are not created, the
     * seqid lookup map is built from it instead.
     */
    private final SequenceSet sequenceSet;
    private final boolean createSequencesAsNeeded;
    /**
     * Maps a GFF seqid to its Sequence. It starts empty and is filled by each pass when
     * createSequencesAsNeeded is set; otherwise it is the index's name map for sequenceSet, and an
     * unknown seqid is an error.
     */
    private final Map<String, Sequence> name2seq;
    /** Default tag for the 'name' of a feature. */
    public static String standardFeatureNameTag = "NAME";

    //attribute tags (in UPPERCASE)
    private static String orfClassificationTag = "ORF_CLASSIFICATION"; //used to skip dubious ORFs
    /** "ALIAS" */
    private static String aliasAttributeTag = "ALIAS";
    /** "ID" */
    private static String idTag = "ID"; //used for PARENT's
    /** "NOTE". */
    private static String geneDescriptionTag = "NOTE";
    /** "PARENT" */
    private static String parentTag = "PARENT";
    /** Used for isoforms. */
    private static String isoformNameAttributeTag = "NAME";
    //Name(s) per each feature.  This will be checked in order of this list.
    private final List<String> geneNameAttributeTagsToCheck;
    /**
     * Uppercased attribute key whose value becomes the gene's feature name; doGenePass falls back
     * to the ID when it is absent.
     */
    private final String geneFeatureNameAttributeTag;
    /**
     * Types read as genes by doGenePass.
     */
    private final Collection<String> primaryTypes;
    /**
     * Attribute keys requested from gene and sub-feature lines; other keys are not extracted into
     * the attribute map.
     */
    private final Collection<String> attributesForGene;
    /**
     * Attribute keys requested from isoform lines: ID, PARENT and NAME.
     */
    private final Collection<String> attributesForIso;
    /**
     * Types read as isoforms by doTierTwoIsoPass; held by reference, not copied.
     */
    private final Collection<String> isoformTypes;
    //tier 3 types map to either CodingExon, NonCodingExon, or Intron
    private final Map<String, SubFeatureOfGeneType> tierThreeTypes2SubFeature;

    //map back to parents as we're reading in the data:
    private final Map<String, GeneAnno> id2gene;
    /**
     * Each gene's isoforms in the order they were added; writeGeneFile treats the first one as the
     * primary isoform. Its key set also gives the gene count.
     */
    private final Map<GeneAnno, List<IsoformInProgress>> gene2isos;
    /**
     * Isoform lookup used to resolve sub-feature Parent values. It is keyed by isoform ID, or by
     * gene ID when skipTierTwoIsoPass built the isoforms. Isoforms without an ID are absent here
     * and so can get no sub-features.
     */
    private final Map<String, IsoformInProgress> isoId2location;
    /**
     * Back-link from an isoform to its gene, used in error messages and for the isoform count.
     */
    private final Map<IsoformInProgress, GeneAnno> iso2gene;

    /**
     * Running total over every doTierThreeSubFeaturePass call; a sub-feature with two isoform
     * parents adds two.
     */
    private long numberSubFeaturesFound = 0;
    /**
     * When set, gene entries whose ORF_CLASSIFICATION equals Dubious in any case are skipped in
     * doGenePass.
     */
    private final boolean excludeDubious;
    /**
     * Cap on isoforms per gene in doTierTwoIsoPass; isoforms arriving after a gene is full are
     * dropped without error.
     */
    private final int maxNumberIsoforms;
    /**
     * Filled by writeGeneFile with genes whose location matches the preceding gene after sorting;
     * it is never cleared, so each further write appends again.
     */
    private final List<GeneAnno> duplicateLocationGenes = new ArrayList<>();

    /**
     * Creates a GffGeneParser.
     * @param featureNameTag the GFF tag 'key' used to specify the feature name (typically "Name"); it is uppercased
     * @param geneNameTagsToCheck a list of GFF tag 'keys' used to check each feature for gene names, in order of priority
     * @param targetLocationSet the LocationSet that the new {@link GeneAnno}s will belong to
     * @param createSequencesAsNeeded a boolean option which will cause a new Sequence to be created for each seqid instead of looking it up in the given SequenceSet
     * @param maxNumberIsoforms the maximum number of isoforms kept per gene
     * @param excludeDubious do not include 'dubious' ORFs
     */
    public GffGeneParser(Collection<String> primaryTypes, Collection<String> isoformTypes, Map<String, SubFeatureOfGeneType> type2subfeature,
                         String featureNameTag, List<String> geneNameTagsToCheck,
                         SequenceSet sequenceSet, LocationSet targetLocationSet, boolean createSequencesAsNeeded, int maxNumberIsoforms, boolean excludeDubious) {
        this.sequenceSet = sequenceSet;
        this.targetSet = targetLocationSet;
        this.excludeDubious = excludeDubious;
        this.maxNumberIsoforms = maxNumberIsoforms;
        this.createSequencesAsNeeded = createSequencesAsNeeded;
        // The index map is only used when sequences come from sequenceSet; otherwise a fresh map
        // collects the created sequences.
        name2seq = createSequencesAsNeeded ? new HashMap<>() : AnnoIndex.getInstance().sequence_GET_NAME2SEQ_WITH_UPPERCASE_MAP(sequenceSet);
        id2gene = new HashMap<>();
        gene2isos = new HashMap<>();
        iso2gene = new HashMap<>();
        isoId2location = new HashMap<>();
        // Attribute maps are keyed in uppercase, so the feature-name tag is uppercased to match
        // them.
        geneFeatureNameAttributeTag = featureNameTag.toUpperCase();
        geneNameAttributeTagsToCheck = geneNameTagsToCheck;
        // When dubious ORFs are excluded, ORF_CLASSIFICATION is appended to the caller's list
        // itself, so that list must be editable. It is then skipped when a gene name is sought
        // in doGenePass.
        if (excludeDubious && !geneNameAttributeTagsToCheck.contains(orfClassificationTag)) geneNameAttributeTagsToCheck.add(orfClassificationTag);
        // Primary types are copied into a new set, while the isoform type collection and the
        // sub-feature map below are kept by reference.
        this.primaryTypes = new HashSet<>(primaryTypes);
        attributesForGene = new HashSet<>();
        attributesForGene.add(idTag);
        attributesForGene.add(parentTag);
        attributesForGene.add(geneFeatureNameAttributeTag);
        // Every gene-name tag, including ORF_CLASSIFICATION when appended above, is requested
        // here, or its value would be missing from the attribute map in doGenePass.
        attributesForGene.addAll(geneNameAttributeTagsToCheck);
        attributesForGene.add(aliasAttributeTag);
        attributesForGene.add(geneDescriptionTag);
        attributesForIso = new HashSet<>();
        attributesForIso.add(idTag);
        attributesForIso.add(parentTag);
        attributesForIso.add(isoformNameAttributeTag);
        this.isoformTypes = isoformTypes;
        tierThreeTypes2SubFeature = type2subfeature;
    }

    /**
     * Returns a new <B>editable</B> map suitable for the constructor.
     */
    public static Map<String, SubFeatureOfGeneType> getStandardSubfeatureTypes() {
        // Keys are uppercase GFF types because doTierThreeSubFeaturePass looks each line's type up
        // uppercased.
        Map<String, SubFeatureOfGeneType> type2subfeature = new HashMap<>();
        type2subfeature.put("CDS", SubFeatureOfGeneType.CodingExon);
        type2subfeature.put("EXON", SubFeatureOfGeneType.NonCodingExon);
        type2subfeature.put("NONCODING_EXON", SubFeatureOfGeneType.NonCodingExon);
        type2subfeature.put("INTRON", SubFeatureOfGeneType.Intron);
        return type2subfeature;
    }

    /**
     * Returns a new <B>editable</B> collection suitable for the constructor.
     */
    public static Collection<String> getStandardIsoformTypes() {
        // Transcript-level types; each becomes an isoform of the gene named by its Parent.
        Set<String> types = new HashSet<>();
        types.add("MRNA");
        types.add("MIRNA");
        types.add("NCRNA");
        types.add("RRNA");
        types.add("SNRNA");
        types.add("SNORNA");
        types.add("TRNA");
        types.add("PSEUDOGENE");
        return types;
    }

    /**
     * Returns a new <B>editable</B> collection suitable for the constructor.
     */
    public static Collection<String> getStandardPrimaryTypes() {
        // Top-level types read as genes.
        Set<String> types = new HashSet<>();
        types.add("GENE");
        types.add("ORF");
        types.add("TRANSPOSABLE_ELEMENT_GENE");
        return types;
    }

    /**
     * Merges the isoform types into the primary types, so transcript entries such as MRNA are also
     * read as genes by doGenePass. The result is the editable set from getStandardIsoformTypes.
     */
    public static Collection<String> getYeastPrimaryTypes() {
        Collection<String> isoTypes = getStandardIsoformTypes();
        isoTypes.addAll(getStandardPrimaryTypes());
        return isoTypes;
    }

    /** Returns a new <B>editable</B> collection suitable for the constructor. */
    public static List<String> getStandardGeneNameAttributesToCheck() {
        // Order matters: FULLNAME is tried before GENE when choosing a gene's name.
        List<String> atts = new ArrayList<>();
        atts.add("FULLNAME");
        atts.add("GENE");
        return atts;
    }

    /**
     * Parses out each top-level 'gene' entry, saving it for later.  Checks ID and feature name uniqueness.  Also checks that no gene entries point to parents.
     */
    public boolean doGenePass(File[] gffFiles, CancelRequester optionalCancelRequester) throws IOException {
        // Feature names seen across all files, used to reject a repeated name even when the IDs
        // differ.
        Set<String> featureNames = new HashSet<>();
        for (int i=0; i<gffFiles.length; ++i){
            GffLineParseUtility lineParse = null;
            try {
                lineParse = new GffLineParseUtility(gffFiles[i]);
                // The reader gets primaryTypes and the cancel requester, and ends the loop by
                // returning false.
                while (lineParse.nextLineSkippingCommentsAndBlanksStoppingAtFASTA(primaryTypes, optionalCancelRequester)) {
                    String type = lineParse.getType();
                    Sequence seq = name2seq.get(lineParse.getSeqID());
                    if (seq == null) {
                        if (createSequencesAsNeeded) {
                            // A created sequence has length Integer.MAX_VALUE and is reused for
                            // later lines with the same seqid.
                            seq = new Sequence(lineParse.getSeqID(), sequenceSet, Integer.MAX_VALUE);
                            name2seq.put(lineParse.getSeqID(), seq);
                        } else {
                            // Without on-the-fly creation, every seqid must already name a
                            // Sequence in the set.
                            throw new IOException("[Line#" + lineParse.getLineNumber() + "] 'seqid' did not match a Sequence name (" + lineParse.getSeqID() + "): " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                        }
                    }
                    Map<String, String> attMap = lineParse.getAttributeMapUpperCaseKey(attributesForGene);
                    // The dubious check comes before the ID checks, so a dubious entry is skipped
                    // even if it lacks an ID or repeats one.
                    if (this.excludeDubious){
                        if (attMap.containsKey(orfClassificationTag)){
                            if (attMap.get(orfClassificationTag).equalsIgnoreCase("Dubious")) continue;
                        }
                    }
                    String ID = attMap.get(idTag);
                    if (ID == null) throw new IOException("[Line#" + lineParse.getLineNumber() + "] Entry of type '" + type + "' must have an 'ID' entry: " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                    // A repeated ID would be a discontinuous feature, which is rejected rather
                    // than merged.
                    if (id2gene.containsKey(ID)) throw new IOException("[Line#" + lineParse.getLineNumber() + "] ID is not unique (discontinuous features are not supported):" + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                    if (attMap.get(parentTag) != null) throw new IOException("[Line#" + lineParse.getLineNumber() + "] Gene entry should not have a 'Parent' attribute:" + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                    String featureName = attMap.get(geneFeatureNameAttributeTag);
                    if (featureName == null) featureName = ID;
                    // Truncation happens before the uniqueness check, so two long names sharing
                    // their first MAX_NAME_SIZE characters count as duplicates.
                    if (featureName.length() > StaticSettings.MAX_NAME_SIZE) featureName = featureName.substring(0, StaticSettings.MAX_NAME_SIZE);
                    if (featureNames.contains(featureName)) {
                        // A separate message shows when the clash came from falling back to the
                        // ID.
                        if (attMap.get(geneFeatureNameAttributeTag) == null) throw new IOException("[Line#" + lineParse.getLineNumber() + "] Feature name '"+featureName+"' is not unique (used 'ID' because attribute '"+geneFeatureNameAttributeTag+"' was not found): " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                        throw new IOException("[Line#" + lineParse.getLineNumber() + "] Feature name '"+featureName+"' is not unique: " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                    }
                    featureNames.add(featureName);
                    String description = attMap.get(geneDescriptionTag);
                    String name = null;
                    // Takes the first non-empty value among the name tags in list order; if none
                    // is non-empty, name keeps the last tag's value, which may be null or empty.
                    for (String att : geneNameAttributeTagsToCheck) {
                        if (excludeDubious && att.equals(orfClassificationTag)) continue;
                        name = attMap.get(att);
                        if (!(name == null || name.isEmpty())) break; //bail
                    }
                    if (name != null && name.length() > StaticSettings.MAX_NAME_SIZE) name = name.substring(0, StaticSettings.MAX_NAME_SIZE);
                    // A gene name equal to the feature name ignoring case is dropped; for example,
                    // Name=abc1 with gene=ABC1 leaves name null.
                    if (name != null && name.equalsIgnoreCase(featureName)) name = null; //avoid redundancy
                    String aliasString = attMap.get(aliasAttributeTag);
                    if (aliasString == null) aliasString = "";
                    // Keeps the ID findable as an alias when the feature name came from the name
                    // tag. Example: Name=ABC1, ID=g001, Alias=x gives aliases [x, g001]; with no
                    // Alias it gives [g001].
                    if (!featureName.equalsIgnoreCase(ID)) { //if ID wasn't the feature name (special case for gff files that lack a 'Name' tag )
                        if (!aliasString.isEmpty()) aliasString += ",";
                        aliasString += ID;
                    }
                    // An empty alias string splits into one empty element, so aliases is never a
                    // zero-length array.
                    String[] aliases = aliasString.split(",");
                    final int start = lineParse.getStart();
                    final int end = lineParse.getEnd();
                    // Start and end are checked against the sequence length before the Location is
                    // built.
                    lineParse.errorCheckCoordinates(start, end, seq.getLength());
                    boolean strand = lineParse.getStrand();
                    Location loc = new Location(start, end, strand, seq);
                    // The gene's strand comes from its own line; isoforms built later take it from
                    // the gene.
                    GeneAnno gene = new GeneAnno(targetSet, -1, featureName, name, aliases, description, loc, 1);
                    id2gene.put(ID, gene);
                    // Every gene starts with an empty isoform list, so later passes call
                    // gene2isos.get(gene) without a null check.
                    gene2isos.put(gene, new ArrayList<>());
                }
            } finally {
                // Runs even when a parse error is thrown mid-file.
                if (lineParse != null) lineParse.close();
            }
        }
        // Throws rather than returning false when no gene was kept; otherwise the method returns
        // true.
        if (gene2isos.keySet().isEmpty()) {
            throw new IOException("No valid genes were found!");
        }
        return true;
    }

    /**
     * Since gene entries do not necessarily have isoform sub-features (e.g. rRNAs) we will create a SINGLE isoform for each gene by default.  This must be called after
     * {@link #doGenePass(File[], CancelRequester)} to work.
     * @param optionalCancelRequester an optional CancelRequester (to exit out of long jobs)
     */
    public boolean skipTierTwoIsoPass(CancelRequester optionalCancelRequester) {
        // Each isoform spans its whole gene and is keyed by the gene's ID, so tier-three lines
        // whose Parent is a gene ID attach directly.
        for (Map.Entry<String, GeneAnno> entry : id2gene.entrySet()) {
            // Returns false on cancellation, leaving genes already visited with their isoform and
            // the rest with none.
            if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) return false;
            GeneAnno gene = entry.getValue();
            IsoformInProgress iso = new IsoformInProgress(new NamedLocation(gene, gene.getName()));
            isoId2location.put(entry.getKey(), iso);
            iso2gene.put(iso, gene);
            gene2isos.get(gene).add(iso);
        }
        return true;
    }


    /** Parses out each isoform location, allowing for multiple isoforms per gene, but does NOT allow discontinuous features
     * (similar to {@link GffGeneParser#doGenePass(File[], CancelRequester)}.
     * @param verbose print details about missing parents, etc.
     */
    public boolean doTierTwoIsoPass(File[] gffFiles, boolean verbose, CancelRequester optionalCancelRequester) throws IOException {
        // Type sets gathered only for the verbose report: lines with no Parent, Parent values that
        // are not gene IDs, and lines with no gene parent at all.
        Set<String> typesThatLackedParents = new HashSet<>();
        Set<String> typesThatHadNonGeneParentEntries = new HashSet<>();
        Set<String> typesThatHadNoGeneParentEntry = new HashSet<>();
        for (int i=0; i<gffFiles.length; ++i) {
            GffLineParseUtility lineParse = null;
            try {
                lineParse = new GffLineParseUtility(gffFiles[i]);
                while (lineParse.nextLineSkippingCommentsAndBlanksStoppingAtFASTA(isoformTypes, optionalCancelRequester)) {
                    String type = lineParse.getType();
                    Sequence seq = name2seq.get(lineParse.getSeqID());
                    if (seq == null) {
                        if (createSequencesAsNeeded) {
                            seq = new Sequence(lineParse.getSeqID(), sequenceSet, Integer.MAX_VALUE);
                            name2seq.put(lineParse.getSeqID(), seq);
                        } else {
                            throw new IOException("[Line#" + lineParse.getLineNumber() + "] 'seqid' did not match a Sequence name (" + lineParse.getSeqID() + "): " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                        }
                    }
                    Map<String, String> attMap = lineParse.getAttributeMapUpperCaseKey(attributesForIso);
                    if (attMap.get(parentTag) == null) {
                        typesThatLackedParents.add(type);
                        continue; //no point in going on!
                    }
                    // Parent may list several comma-separated IDs. Values that are not gene IDs
                    // are noted and passed over, but two gene parents on one line is an error.
                    String[] parents = (attMap.get(parentTag).split(","));
                    GeneAnno gene = null;
                    for (int j=0; j<parents.length; ++j) {
                        GeneAnno match = id2gene.get(parents[j]);
                        if (match == null) {
                            typesThatHadNonGeneParentEntries.add(type);
                        } else {
                            if (gene != null) throw new IOException("[Line#" + lineParse.getLineNumber() + "] '" + type + "' entry cannot have multiple gene parents: " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                            gene = match;
                        }
                    }
                    // A line whose parents are all non-genes is skipped without error.
                    if (gene == null) { //has parents but NO gene parents
                        typesThatHadNoGeneParentEntry.add(type);
                        continue;
                    }
                    int numIsos = gene2isos.get(gene).size();
                    // Isoforms beyond maxNumberIsoforms are dropped in file order; with a cap of
                    // 10 the eleventh mRNA of a gene is ignored. A cap of 0 or less drops every
                    // isoform.
                    if (numIsos >= maxNumberIsoforms) continue; //only allow up to X number of isoforms
                    String ID = attMap.get(idTag);
                    // Only isoforms with an ID are checked for uniqueness and registered for
                    // sub-feature lookup; one without an ID is still counted and written.
                    if (ID != null && isoId2location.containsKey(ID)) throw new IOException("[Line#" + lineParse.getLineNumber() + "] ID is not unique (discontinuous features are not supported):" + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                    String isoName = attMap.get(isoformNameAttributeTag);
                    // The name falls back to the ID, then to an empty string; writeGeneFile later
                    // writes Isoform#n in place of an empty name.
                    if (isoName == null) {
                        if (ID != null) isoName = ID;
                        else isoName = "";
                    }
                    if (isoName.length() > StaticSettings.MAX_NAME_SIZE) isoName = isoName.substring(0, StaticSettings.MAX_NAME_SIZE);
                    final int start = lineParse.getStart();
                    final int end = lineParse.getEnd();
                    lineParse.errorCheckCoordinates(start, end, seq.getLength());
                    // Strand comes from the gene, not from the isoform line.
                    IsoformInProgress loc = new IsoformInProgress(new NamedLocation(new Location(start, end, gene.isPlusStrand(), seq), isoName));
                    // Containment ignores strand; an isoform reaching past its gene aborts the
                    // pass, with no clipping as is done for sub-features.
                    if (!gene.containsLocationIgnoreStrand(loc.getLoc(), LocationOverlapCriterion.FullyContained)) throw new IOException("Isoform (" + loc.getLoc().toDetailedString() + ") not fully contained by gene '" + gene.getName() + "' (" + gene.toDetailedString() + ")");
                    if (ID != null) isoId2location.put(ID, loc);
                    iso2gene.put(loc, gene);
                    gene2isos.get(gene).add(loc);
                }
            } finally {
                if (lineParse != null) lineParse.close();
            }
        }
        // Printed after all files: the isoform count so far and the types that were passed over.
        if (verbose) {
            System.out.println(iso2gene.keySet().size() + " isoforms...");
            if (!typesThatLackedParents.isEmpty()) {
                System.out.println("** NO PARENTS **");
                for (String s : typesThatLackedParents) System.out.println(s);
            }
            if (!typesThatHadNonGeneParentEntries.isEmpty()) {
                System.out.println("** NON-GENE PARENTS **");
                for (String s : typesThatHadNonGeneParentEntries) System.out.println(s);
            }
            if (!typesThatHadNoGeneParentEntry.isEmpty()) {
                System.out.println("** NO GENE **");
                for (String s : typesThatHadNoGeneParentEntry) System.out.println(s);
            }
        }
        return true;
    }

    /**
     * Parses out each sub-feature (exon, CDS, intron, ...) and adds it to every isoform named as its parent.
     * @param verbose print details about missing parents, etc.
     */
    public boolean doTierThreeSubFeaturePass(File[] gffFiles, boolean verbose, CancelRequester optionalCancelRequester) throws IOException {
        Set<String> typesThatLackedParents = new HashSet<>();
        Set<String> typesThatHadNonIsoParentEntries = new HashSet<>();
        Set<String> typesThatHadNoIsoParentEntry = new HashSet<>();
        // Keys of the sub-feature map double as the line-type filter.
        Set<String> tierThreeTypes = tierThreeTypes2SubFeature.keySet();
        // Counts only this call's additions, for the verbose report.
        long numSubFeatures = 0;
        for (int i=0; i<gffFiles.length; ++i) {
            GffLineParseUtility lineParse = null;
            try {
                lineParse = new GffLineParseUtility(gffFiles[i]);
                while (lineParse.nextLineSkippingCommentsAndBlanksStoppingAtFASTA(tierThreeTypes, optionalCancelRequester)) {
                    String type = lineParse.getType();
                    Sequence seq = name2seq.get(lineParse.getSeqID());
                    if (seq == null) {
                        if (createSequencesAsNeeded) {
                            seq = new Sequence(lineParse.getSeqID(), sequenceSet, Integer.MAX_VALUE);
                            name2seq.put(lineParse.getSeqID(), seq);
                        } else {
                            throw new IOException("[Line#" + lineParse.getLineNumber() + "] 'seqid' did not match a Sequence name (" + lineParse.getSeqID() + "): " + FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
                        }
                    }
                    // Only the PARENT value is used from this map.
                    Map<String, String> attMap = lineParse.getAttributeMapUpperCaseKey(attributesForGene);
                    if (attMap.get(parentTag) == null) {
                        typesThatLackedParents.add(type);
                        continue; //no point in going on!
                    }
                    // A sub-feature may belong to several isoforms; it is added to each Parent
                    // found in isoId2location.
                    String[] parents = (attMap.get(parentTag).split(","));
                    Set<IsoformInProgress> isoforms = new HashSet<>();
                    for (int j=0; j<parents.length; ++j) {
                        IsoformInProgress match = isoId2location.get(parents[j]);
                        if (match == null) {
                            typesThatHadNonIsoParentEntries.add(type);
                        } else {
                            isoforms.add(match);
                        }
                    }
                    if (isoforms.isEmpty()) { //has parents but NO iso parents
                        typesThatHadNoIsoParentEntry.add(type);
                        // With verbose set, each skipped line is printed at once as well as in the
                        // summary below.
                        if (verbose) System.out.println("NO ISO PARENT-->" + type + ": " + lineParse.reassembleLine());
                        continue;
                    }
                    final int start = lineParse.getStart();
                    final int end = lineParse.getEnd();
                    lineParse.errorCheckCoordinates(start, end, seq.getLength());
                    // The sub-feature keeps the strand from its own line, while the containment
                    // check below ignores strand.
                    boolean strand = lineParse.getStrand();
                    Location loc = new Location(start, end, strand, seq);
                    // Looked up uppercased, matching the uppercase keys of
                    // getStandardSubfeatureTypes.
                    SubFeatureOfGeneType featureType = tierThreeTypes2SubFeature.get(type.toUpperCase());
                    for (IsoformInProgress iso : isoforms) {
                        ++numSubFeatures;
                        Location subLoc = loc;
                        // A sub-feature slightly outside its isoform is clipped by tryIsoformFix;
                        // a larger overhang aborts the pass with an IOException.
                        if (!iso.contains(loc)) {
                            Location fixed = tryIsoformFix(iso, loc);
                            if (fixed == null) throw new IOException("[Line#" + lineParse.getLineNumber() + "] Isoform sub-feature (" + loc.toDetailedString() + ") not fully contained by isoform (" + iso.getLoc().toDetailedString() + ") of gene '" + iso2gene.get(iso).getName() + "'");
                            else subLoc = fixed;
                        }
                        // Each isoform gets its own possibly clipped location, so a clip made for
                        // one parent does not change what another receives.
                        iso.addLocation(subLoc, featureType);
                        ++numberSubFeaturesFound;
                    }
                }
                // Reports, per file, whether the reader stopped at a FASTA section.
                if (verbose) System.out.println("FASTA Present: " + lineParse.isInFASTA());
            } finally {
                if (lineParse != null) lineParse.close();
            }
        }
        if (verbose) {
            System.out.println(numSubFeatures + " sub-features...");
            if (!typesThatLackedParents.isEmpty()) {
                System.out.println("** NO PARENTS **");
                for (String s : typesThatLackedParents) System.out.println(s);
            }
            if (!typesThatHadNonIsoParentEntries.isEmpty()) {
                System.out.println("** NON-ISO PARENTS **");
                for (String s : typesThatHadNonIsoParentEntries) System.out.println(s);
            }
            if (!typesThatHadNoIsoParentEntry.isEmpty()) {
                System.out.println("** NO ISO **");
                for (String s : typesThatHadNoIsoParentEntry) System.out.println(s);
            }
        }
        return true;
    }

    /** Clips the sub-feature to the isoform bounds if it overhangs them by at most MAX_EXPANSION on each side; returns null otherwise. */
    public Location tryIsoformFix(IsoformInProgress iso, Location subfeature) {
        // Each side is judged separately. With isoform 100-500, sub-feature 95-300 becomes
        // 100-300, while 80-300 returns null because 20 exceeds 10.
        int MAX_EXPANSION = 10;
        int isoMin = iso.getLoc().getMin();
        int isoMax = iso.getLoc().getMax();
        int subMin = subfeature.getMin();
        int subMax = subfeature.getMax();
        if (subMin < isoMin) {
            if ((isoMin - subMin) > MAX_EXPANSION) return null;
            subMin = isoMin;
        }
        if (subMax > isoMax) {
            if ((subMax - isoMax) > MAX_EXPANSION) return null;
            subMax = isoMax;
        }
        // A sub-feature lying wholly outside but within the margin clips to an inverted range:
        // 90-95 against isoform 100-500 gives 100-95, so null is returned.
        if (subMin > subMax) return null;
        // Strand and sequence of the sub-feature are kept; only the bounds change.
        return new Location(subMin, subMax, subfeature.isPlusStrand(), subfeature.getSequence());
    }

    /**
     * Counts genes from doGenePass, including any that writeGeneFile later finds at a duplicate
     * location.
     */
    public int getNumberOfGenes() {
        return gene2isos.keySet().size();
    }

    /**
     * Counts every registered isoform, including those without an ID.
     */
    public int getNumberOfIsoforms() {
        return iso2gene.keySet().size();
    }

    public long getNumberSubfeatures() {
        return numberSubFeaturesFound;
    }

    /**
     * Empty until writeGeneFile has run; names come in sorted gene order.
     */
    public List<String> getDuplicateGeneFeatureNames() {
        List<String> names = new ArrayList<>();
        for (GeneAnno dup : duplicateLocationGenes) {
            names.add(dup.getFeatureName());
        }
        return names;
    }

    /**
     * Writes one line per isoform of every gene (with its exon and CDS coordinates), skipping genes at duplicate locations.
     */
    public long writeGeneFile(File outFile) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
        // The header is Location's own columns followed by the gene and isoform columns written on
        // each row below.
        out.write(Location.getHeaderForFileEntry());
        out.write("\tFEATURE_NAME\tGENE_NAME\tALIASES\tDESCRIPTION");
        out.write("\tISOFORM_NAME\tIS_PRIMARY\tTXN_START\tTXN_END\tEXON_COUNT\tEXON_STARTS\tEXON_ENDS\tCDS_START\tCDS_END");
        out.newLine();
        long lineCount = 0;
        List<GeneAnno> genes = new ArrayList<>(gene2isos.keySet());
        // Duplicates are found only between neighbours in this sorted order.
        Collections.sort(genes);
        int i = -1;
        for (GeneAnno gene : genes) {
            // i indexes the current gene in genes. A gene matching its predecessor is recorded and
            // skipped, so only the first of a run of equal locations is written.
            if (++i > 0){ //remove exact location dups:
                if (genes.get(i).sameAs(genes.get(i-1))) {
                    this.duplicateLocationGenes.add(genes.get(i));
                    continue;
                }
            }
            List<IsoformInProgress> isoSort = new ArrayList<>(gene2isos.get(gene));
            // A gene with no isoforms still gets one row: empty isoform name and primary flag, the
            // gene span as transcript and as its single exon, and empty CDS columns.
            if (isoSort.isEmpty()) {
                ++lineCount;
                writeBasicGeneEntry(gene, out);
                out.write("\t\t\t" +
                        gene.getMin() + "\t" + gene.getMax() + "\t" +
                        "1" + "\t" +
                        gene.getMin() + "\t" + gene.getMax() + "\t\t");
                out.newLine();
                continue;
            }

            int isoNum = 0;
            List<IsoformInProgress> isoforms = gene2isos.get(gene);
            // The first isoform in insertion order is finalized as primary, but Y is written only
            // when the gene has more than one isoform.
            for (IsoformInProgress iip : isoforms) {
                ++isoNum;
                GeneIsoform iso = iip.finalizeIsoform(isoNum, isoNum == 1);
                String primary = isoNum == 1 && isoforms.size() > 1 ? "Y" : "";
                String name = iso.getName();
                // A lone isoform is written without a name; among several, an empty name becomes
                // Isoform#n, such as Isoform#2 for the second.
                if (isoforms.size() == 1) name = "";
                else if (name.isEmpty()) name = "Isoform#" + isoNum;
                ++lineCount;
                writeBasicGeneEntry(gene, out);
                Location[] exons = iso.getExons();
                // An isoform with no exon pieces is written as one exon spanning its transcript.
                if (exons.length == 0) exons = new Location[] {iso.getTxnLocation()};
                //ISOFORM_NAME	IS_PRIMARY	TXN_START	TXN_END	EXON_COUNT	EXON_STARTS	EXON_ENDS	CDS_START	CDS_END
                out.write("\t" + name + "\t" + primary + "\t" +
                        iso.getTxnLocation().getMin() + "\t" +
                        iso.getTxnLocation().getMax() + "\t" +
                        exons.length + "\t" +
                        GeneIsoform.getConcatenatedMins(exons) + "\t" +
                        GeneIsoform.getConcatenatedMaxes(exons));
                Location cds = iso.getOptionalCdsLocation();
                // Without coding exons both CDS columns stay empty.
                if (cds == null) {
                    out.write("\t\t");
                } else {
                    out.write("\t" + cds.getMin() + "\t" + cds.getMax());
                }
                out.newLine();
            }
        }
        out.close();
        // Counts data rows only; the header line is not included.
        return lineCount;
    }

    /**
     * Writes the leading columns every row shares: sequence, bounds and strand, then feature name,
     * gene name, aliases joined by '|', and description. Callers append the isoform columns and
     * the newline.
     */
    private void writeBasicGeneEntry(GeneAnno gene, BufferedWriter out) throws IOException {
        out.write(Location.getSeqNameMinMaxStrandForFileEntry(gene));
        out.write("\t" + gene.getFeatureName()
                + "\t" + gene.getGeneName()
                + "\t" + FileAndStringUtilities.concatenate(gene.getAliases(), "|")
                + "\t" + gene.getDescription());
    }

    //--------------------------------------------------------------------------------------------------------------------------
    // Private Classes
    //--------------------------------------------------------------------------------------------------------------------------
    private class IsoformInProgress  {
        /**
         * Collects one isoform's sub-features by kind while the passes run; finalizeIsoform turns
         * them into a GeneIsoform. It defines no equals or hashCode, so map and set keys compare
         * by identity.
         */
        private NamedLocation isoform;

        /**
         * Each kind is kept in its own NonContinuousLocation so the kinds are combined only at
         * finalization.
         */
        private final NonContinuousLocation codingExon;
        private final NonContinuousLocation intron;
        private final NonContinuousLocation nonCodingExon;

        public IsoformInProgress(NamedLocation isoform) {
            this.isoform = isoform;
            codingExon = new NonContinuousLocation();
            nonCodingExon = new NonContinuousLocation();
            intron = new NonContinuousLocation();
        }

        public Location getLoc() {
            return this.isoform;
        }

        protected void expandIsoformLoc(int min, int max) {
            isoform = new NamedLocation(new Location(min,max, isoform.isPlusStrand(), isoform.getSequence()), isoform.getName());
        }

        /**
         * Builds the CDS as one span from the lowest to the highest coding piece; pieces 200-300
         * and 400-450 give CDS 200-450.
         */
        public GeneIsoform finalizeIsoform(int number, boolean isPrimary) {
            List<Location> cds = codingExon.getOrderedUnidirectionalLocations();
            Location optionalCdsLocation = null;
            if (!cds.isEmpty()) {
                Sequence seq = cds.get(0).getSequence();
                // Starting from 1 and the sequence length lets the first coding piece set both
                // bounds.
                int max = 1;
                int min = seq.getLength();
                for (Location loc : cds) {
                    max = Math.max(loc.getMax(), max);
                    min = Math.min(loc.getMin(), min);
                }
                // The CDS takes the isoform's strand rather than that of its pieces.
                optionalCdsLocation = new Location(min,max, isoform.isPlusStrand(), seq);
            }
            // Exons are the non-coding exons plus the whole CDS span, with intron ranges then
            // removed from them.
            NonContinuousLocation exons = new NonContinuousLocation(nonCodingExon.getOrderedUnidirectionalLocations());
            if (optionalCdsLocation != null) exons.addLocation_IS_BOTTLENECK(optionalCdsLocation);
            if (!intron.isEmpty()) exons.removeLocations(intron.getOrderedUnidirectionalLocations());
            Location[] exonArray;
            List<Location> exonLocs = exons.getOrderedUnidirectionalLocations();
            // An empty result gives a zero-length array, which writeGeneFile replaces with the
            // transcript span.
            if (exons.isEmpty()) {
                exonArray = new Location[0];
            } else {
                exonArray = exonLocs.toArray(new Location[exonLocs.size()]);
            }
            return new GeneIsoform(number, isoform, optionalCdsLocation, exonArray, isoform.getName(), isPrimary);
        }

        /**
         * Strand is ignored, so a sub-feature on the opposite strand still counts as contained.
         */
        public boolean contains(Location loc) {
            return this.isoform.containsLocationIgnoreStrand(loc, LocationOverlapCriterion.FullyContained);
        }

        public void addIntron(Location loc) {
            intron.addLocation_IS_BOTTLENECK(loc);
        }

        public void addCoding(Location loc) {
            codingExon.addLocation_IS_BOTTLENECK(loc);
        }

        public void addNonCoding(Location loc) {
            nonCodingExon.addLocation_IS_BOTTLENECK(loc);
        }

        /**
         * Routes a sub-feature to its kind; any other SubFeatureOfGeneType value is dropped
         * silently.
         */
        public void addLocation(Location loc, SubFeatureOfGeneType type) {
            switch (type) {
                case CodingExon:
                    addCoding(loc);
                    break;
                case NonCodingExon:
                    addNonCoding(loc);
                    break;
                case Intron:
                    addIntron(loc);
                    break;
                default:
                    break;
            }
        }
    }


    //--------------------------------------------------------------------------------------------------------------------------
    // TEST BED
    //--------------------------------------------------------------------------------------------------------------------------
    public static void main(String args[]) {
        // Test run: parses one GFF file through the gene, isoform and sub-feature passes with the
        // standard type lists. It creates sequences as needed, keeps at most 10 isoforms per gene
        // and excludes dubious ORFs. It then prints the elapsed seconds rounded to one decimal.
        SequenceSet ss = new SequenceSet(Species.S_cer, "TEST", "");
        File f = new File("C:\\Users\\sampleuser\\Downloads\\dmel-all-no-analysis-r5.24.gff.gz");
        File[] files = new File[]{f};
        GffGeneParser parser = new GffGeneParser(getStandardPrimaryTypes(), getStandardIsoformTypes(), getStandardSubfeatureTypes(),
                                                "Name", getStandardGeneNameAttributesToCheck(),
                                                ss, LocationSet.getDummySet(ss), true, 10, true);
        try {
            long start = System.currentTimeMillis();
            parser.doGenePass(files, null);
            parser.doTierTwoIsoPass(files, true, null);
            parser.doTierThreeSubFeaturePass(files, true, null);
            long stop = System.currentTimeMillis();
            String time = NumberFormat.getInstance().format(MathUtils.round((stop - start) / 1000.0, 1));
            System.out.println("--> Time elapsed: " + time + "s");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
