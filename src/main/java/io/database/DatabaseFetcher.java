/*
 * Serves as the single entry point for database reads. Its synchronized methods either pass
 * straight to the DAO or sit in front of it with caches. Gene annotations are cached per location
 * set and sequence as soft-referenced arrays, filled lazily by
 * geneAnnos_GET_BY_SEQUENCE_AND_CACHE, and every name search and neighbour query reads through
 * that method. Location counts per location set and data set are memoized in maps. Location and
 * DNA lookups go to LocationCache and SequenceCache, which are built from the same DAO.
 * getInstance creates the one instance on first use, and construction fails with
 * IllegalStateException when the DAO cannot be obtained.
 */
package io.database;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.align.AlignedLocation;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;

import data.filters.DataFilterConfig;
import data.filters.FilterResult;

import io.flatfiles.tiled.TiledBlock;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import plot.browser.data.small.NumberedLocationList;

import utilities.FileAndStringUtilities;
import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoSubset;

/**
 * Lazily created singleton; the private constructor and the throwing clone keep callers on
 * getInstance.
 */
public class DatabaseFetcher
{
    /**
     * Assigned only by getInstance, and only after construction succeeds.
     */
    private static DatabaseFetcher singleton;
    /**
     * Supplies the set of sequences belonging to a sequence set, which the gene searches walk one
     * sequence at a time.
     */
    private final AnnoIndex index = AnnoIndex.getInstance();
    private DatabaseDAO dao;

    // CACHES
    private final LocationCache locationCache;
    /**
     * Answers DNA sequence requests for locations.
     */
    private final SequenceCache sequenceCache;

    /**
     * Memoized location counts per location set, filled by locationSet_LOCATION_COUNT; an entry is
     * dropped when a count of -1 is reported.
     */
    private final Map<LocationSet, Long> ls2count;
    /**
     * Memoized counts of locations carrying data per data set; the same -1 removal rule applies.
     */
    private final Map<DataSet, Long> ds2count;

    /**
     * Gene cache keyed first by location set, then by sequence; soft references let the garbage
     * collector drop arrays under memory pressure, and the cache method reloads any cleared entry
     * from the DAO.
     */
    private final Map<LocationSet, Map<Sequence, SoftReference<GeneAnno[]>>> ls2ca2genes;

    /**
     * Empties the DNA sequence cache, so the next request goes back to the DAO.
     */
    public synchronized void flushSequenceCache() {
        sequenceCache.flushCache();
    }

    public synchronized void flushLocationCache() {
        locationCache.flushCache();
    }

    /**
     * Drops every cached sequence of one location set at once; later reads reload each sequence
     * lazily on demand.
     */
    public synchronized void geneAnnos_CLEAR_CACHE(LocationSet locationSet) {
        if (ls2ca2genes.containsKey(locationSet))
            ls2ca2genes.remove(locationSet);
    }

    /**
     * Preloads the gene cache for a whole location set with a single DAO call instead of one query
     * per sequence.
     */
    public synchronized void geneAnnos_CACHE_SET(LocationSet locationSet) throws SQLException {

        // Clearing first means sequences missing from the new result keep no stale arrays; they
        // are reloaded lazily if asked for later.
        geneAnnos_CLEAR_CACHE(locationSet);

        Map<Sequence, List<GeneAnno>> seq2genes = dao.geneAnnos_GET_ALL(locationSet);

        for (Sequence seq : seq2genes.keySet()) {

            // The inner map is created inside the loop, so a DAO result with no sequences leaves
            // no entry for this location set.
            if (!ls2ca2genes.containsKey(locationSet))
                ls2ca2genes.put(locationSet, new HashMap<>());

            Map<Sequence, SoftReference<GeneAnno[]>> ca2genes = ls2ca2genes.get(locationSet);

            // Converts each list to an array, because the cache stores arrays for every reader.
            SoftReference<GeneAnno[]> newRef = new SoftReference<>(seq2genes.get(seq).toArray(new GeneAnno[seq2genes.get(seq).size()]));

            ca2genes.put(seq, newRef);
        }
    }

    public synchronized GeneIsoform[] geneIsoforms_GET(LocationSet ls, GeneAnno gene) throws SQLException {

        return dao.geneIsoforms_GET(ls, gene);
    }

    public synchronized GeneAnno geneAnno_GET_FROM_ID(LocationSet locationSet, int locationID) throws SQLException {

        return dao.geneAnno_GET_FROM_ID(locationSet, locationID);
    }

    /**
     * Copies the cached array into a fresh list, so callers can add or remove entries without
     * changing the cache; the gene objects themselves are shared.
     */
    public synchronized List<GeneAnno> geneAnno_GET_FOR_SEQUENCE(LocationSet locationSet, Sequence seq) throws SQLException {

        List<GeneAnno> geneList = new ArrayList<>();

        GeneAnno[] genes = geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, seq);

        geneList.addAll(Arrays.asList(genes));

        return geneList;
    }

    /**
     * Gathers genes sequence by sequence over the location set's sequence set, so the list order
     * follows the index's set iteration.
     */
    public synchronized List<GeneAnno> geneAnno_GET_ALL(LocationSet locationSet) throws SQLException {

        List<GeneAnno> geneList = new ArrayList<>();

        for (Sequence ca : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {

            GeneAnno[] genes = geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, ca);

            geneList.addAll(Arrays.asList(genes));
        }

        return geneList;
    }

    /**
     * If two genes share a unique ID, the one read later replaces the earlier one in the map.
     */
    public synchronized Map<Integer, GeneAnno> geneAnno_GET_ALL_INDEXED_BY_ID(LocationSet locationSet) throws SQLException {

        Map<Integer, GeneAnno> id2gene = new HashMap<>();

        for (Sequence ca : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {

            GeneAnno[] genes = geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, ca);

            for (GeneAnno gene : genes)
                id2gene.put(gene.getUNIQUE_ID(), gene);
        }

        return id2gene;
    }

    /**
     * Returns genes whose names match the reformatted query as a whole-string regex, in tiers:
     * gene or feature name hits win, and alias hits are used only when there are none.
     */
    public synchronized List<GeneAnno> geneAnno_GET_HITS(LocationSet locationSet, String genePattern) throws SQLException {

        /* Turn the user query into a regex */
        genePattern = FileAndStringUtilities.reformatQueryToRegex(false, genePattern);

        // A query that reformats to nothing yields an empty list before any sequence is scanned.
        if (genePattern.isEmpty())
            return new ArrayList<>();

        Set<GeneAnno> geneNameHits = new HashSet<>();
        Set<GeneAnno> featureNameHits = new HashSet<>();
        Set<GeneAnno> aliasHits = new HashSet<>();

        //FIXME Could use FEATURE_NAME to find the sequence to speed things up
        for (Sequence seq : index.sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {

            // Pattern.matches compiles the pattern on every call and requires the whole name to
            // match, not a substring.
            for (GeneAnno gene: geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, seq)) {

                /* First see if we have a hit in our gene name or feature name */
                if (Pattern.matches(genePattern, gene.getFeatureName()))
                    featureNameHits.add(gene);

                if (Pattern.matches(genePattern, gene.getGeneName()))
                    geneNameHits.add(gene);

                /* Then aliases */
                for (String alias : gene.getAliases())
                    if (Pattern.matches(genePattern, alias))
                        aliasHits.add(gene);
            }
        }

        /* If we have a top tier hit, use only that */
        if ( !geneNameHits.isEmpty() || !featureNameHits.isEmpty() ) {

            // Gene name hits are added first and feature name hits minus those are appended, so a
            // gene matching both appears once; the final sort uses GeneAnno's natural order, so
            // insertion order does not survive.
            List<GeneAnno> genes = new ArrayList<>();
            genes.addAll(geneNameHits);
            featureNameHits.removeAll(geneNameHits);
            genes.addAll(featureNameHits);
            Collections.sort(genes);
            return genes;
        }
        else if (aliasHits.size() >= 1) {

            // Reached only when neither a gene name nor a feature name matched anything.
            List<GeneAnno> genes = new ArrayList<>();
            genes.addAll(aliasHits);
            Collections.sort(genes);
            return genes;
        }

        return new ArrayList<>();
    }

    /**
     * Case-insensitive exact match that returns a gene only when its tier is unambiguous: feature
     * name first, then gene name, then alias; otherwise null.
     */
    public synchronized GeneAnno geneAnno_GET_IF_SINGLE(LocationSet locationSet, String geneName) throws SQLException {

        Set<GeneAnno> geneNameHits = new HashSet<>();
        Set<GeneAnno> featureNameHits = new HashSet<>();
        Set<GeneAnno> aliasHits = new HashSet<>();

        //FIXME Could use FEATURE_NAME to find the sequence to speed things up
        for (Sequence ca : index.sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {

            for (GeneAnno gene: geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, ca)) {

                /* First see if we have a hit in our gene name or feature name */
                if (gene.getGeneName().equalsIgnoreCase(geneName))
                    geneNameHits.add(gene);

                if (gene.getFeatureName().equalsIgnoreCase(geneName))
                    featureNameHits.add(gene);

                /* Then aliases */
                for (String alias : gene.getAliases())
                    if (alias.equalsIgnoreCase(geneName))
                        aliasHits.add(gene);
            }
        }

        // Feature names take precedence here. Example: two genes share the feature name and one
        // has a matching gene name; the result is null, because a non-empty feature tier never
        // falls through to gene names.
        if (!featureNameHits.isEmpty()) {
            if (featureNameHits.size() != 1)
                return null;

            // The set holds exactly one element at this point, so the loop returns it on its first
            // pass.
            for (Iterator<GeneAnno> iterator = featureNameHits.iterator(); iterator.hasNext();) {
                GeneAnno gene = iterator.next();
                return gene;
            }
        }

        else if (!geneNameHits.isEmpty()) {
            if (geneNameHits.size() != 1)
                return null;

            for (Iterator<GeneAnno> iterator = geneNameHits.iterator(); iterator.hasNext();) {
                GeneAnno gene = iterator.next();
                return gene;
            }
        }

        /* Note that this will only return a single gene if there's a single alias
         * hit, else it will return null.  This prevents spurious hits where the
         * same gene name is used for different alias, but only  the first is
         * ever returned to the user. */
        else if (aliasHits.size() == 1) {
            for (Iterator<GeneAnno> iterator = aliasHits.iterator(); iterator.hasNext();) {
                GeneAnno gene = iterator.next();
                return gene;
            }
        }

        return null;
    }

    /**
     * Returns the whole top tier of case-insensitive exact matches: all feature name hits, else
     * all gene name hits, else the alias hits only when there is exactly one; two or more alias
     * hits give an empty set.
     */
    public synchronized Set<GeneAnno> geneAnno_GET_ALL_FROM_TOP_TIER(LocationSet locationSet, String geneName) throws SQLException {

        Set<GeneAnno> featureNameHits = new HashSet<>();
        Set<GeneAnno> geneNameHits = new HashSet<>();
        Set<GeneAnno> aliasHits = new HashSet<>();

        //FIXME Could use FEATURE_NAME to find the sequence to speed things up
        for (Sequence ca : index.sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {

            for (GeneAnno gene: geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, ca)) {

                /* First see if we have a hit in our gene name or feature name */
                if (gene.getGeneName().equalsIgnoreCase(geneName))
                    geneNameHits.add(gene);

                if (gene.getFeatureName().equalsIgnoreCase(geneName))
                    featureNameHits.add(gene);

                /* Then aliases */
                for (String alias : gene.getAliases())
                    if (alias.equalsIgnoreCase(geneName))
                        aliasHits.add(gene);
            }
        }

        if (!featureNameHits.isEmpty()) {
            return featureNameHits;
        }

        else if (!geneNameHits.isEmpty()) {
            return geneNameHits;
        }

        else if (aliasHits.size() == 1) {
            return aliasHits;
        }

        return new HashSet<>();
    }

    /**
     * Scans every cached gene on the region's sequence and keeps those that pass
     * containsLocationIgnoreStrand under the given criterion, in cache array order.
     */
    public synchronized List<GeneAnno> geneAnnos_GET_BY_SEQUENCE(LocationSet locationSet, Location region, LocationOverlapCriterion criterion) throws SQLException {

        Sequence ca = region.getSequence();

        GeneAnno[] genes = geneAnnos_GET_BY_SEQUENCE_AND_CACHE(locationSet, ca);

        List<GeneAnno> finalList = new ArrayList<>();

        for (int i = 0; i < genes.length; i++) {

            boolean pass = region.containsLocationIgnoreStrand(genes[i], criterion);

            if (pass)
                finalList.add(genes[i]);

        }

        return finalList;
    }

    /**
     * Update a gene anno cache
     */
    private synchronized GeneAnno[] geneAnnos_GET_BY_SEQUENCE_AND_CACHE(LocationSet locationSet, Sequence seq) throws SQLException {

        // Creates the per-location-set map on first touch, so the later get never returns null.
        if (!ls2ca2genes.containsKey(locationSet))
            ls2ca2genes.put(locationSet, new HashMap<>());

        Map<Sequence, SoftReference<GeneAnno[]>> ca2genes = ls2ca2genes.get(locationSet);

        GeneAnno[] genes;

        if ( !ca2genes.containsKey(seq) ) {

            genes = dao.geneAnnos_GET(locationSet, seq);

            SoftReference<GeneAnno[]> newRef = new SoftReference<>(genes);

            ca2genes.put(seq, newRef);
        }
        else {

            SoftReference<GeneAnno[]> ref = ca2genes.get(seq);

            genes = ref.get();

            // A null here means the garbage collector reclaimed the array; it is reloaded and
            // re-wrapped under the same key.
            if (genes == null) {

                genes = dao.geneAnnos_GET(locationSet, seq);

                SoftReference<GeneAnno[]> newRef = new SoftReference<>(genes);

                ca2genes.put(seq, newRef);

            }
        }

        return genes;
    }

    /**
     * Finds the nearest genes on each side of a gene within maxDistanceToScan, keeping every gene
     * tied at the best distance; it returns a two-element list, left genes then right genes.
     * Distance is measured between the facing ends, and overlaps count as zero.
     */
    public synchronized List<List<GeneAnno>> geneAnno_GET_CLOSEST_FLANKING_GENES_uNtEsTeD(LocationSet geneLocationSet, GeneAnno gene, boolean ignoreInternal, int maxDistanceToScan) throws SQLException {

        Location expanded = Location.expandFlanks(gene, maxDistanceToScan);

        // Only genes overlapping the flank-expanded region are considered, so anything farther
        // than the scan distance never appears.
        List<GeneAnno> candidates = geneAnnos_GET_BY_SEQUENCE(geneLocationSet, expanded, LocationOverlapCriterion.AnyOverlap);

        /* All genes tied for the closest distance on each side are kept */
        List<GeneAnno> lGenes = new ArrayList<>();
        List<GeneAnno> rGenes = new ArrayList<>();

        /* Need to keep track of the closest distances found so far.  When we find
        * smaller distances, we clear the list and add the new genes. */
        int lDist = Integer.MAX_VALUE;
        int rDist = Integer.MAX_VALUE;

        for (GeneAnno testMe : candidates) {

            /* Contained within gene: automatically belongs on both sides */
            if ( gene.containsLocationIgnoreStrand(testMe, LocationOverlapCriterion.FullyContained) ) {

                // With ignoreInternal set, genes lying fully inside the query gene are skipped and
                // change neither side.
                if (!ignoreInternal) {

                    // A list is cleared only when its best distance was still positive, so genes
                    // already kept at distance zero stay alongside the new one.
                    if (lDist > 0) { lGenes.clear(); }

                    if (rDist > 0) { rGenes.clear(); }

                    /* Most straightforward right here, just have a 0 value */
                    lDist = 0;
                    rDist = 0;

                    lGenes.add(testMe);
                    rGenes.add(testMe);
                }
            }

            /* Also automatically belongs when it contains gene */
            else if ( testMe.containsLocationIgnoreStrand(gene, LocationOverlapCriterion.FullyContained) ) {


                if (lDist > 0) { lGenes.clear(); }

                if (rDist > 0) { rGenes.clear(); }

                /* Most straightforward right here, just have a 0 value */
                lDist = 0;
                rDist = 0;

                lGenes.add(testMe);
                rGenes.add(testMe);
            }

            /* Overlaps the left end of gene */
            else if ( testMe.getMin() < gene.getMin() && testMe.getMax() >= gene.getMin() ) {

                if (lDist > 0) { lGenes.clear(); }

                lDist = 0;

                lGenes.add(testMe);
            }

            /* Overlaps the right end of gene */
            else if ( testMe.getMax() > gene.getMax() && testMe.getMin() <= gene.getMax() ) {

                if (rDist > 0) { rGenes.clear(); }

                rDist = 0;

                rGenes.add(testMe);
            }

            /* Not overlapping, entirely to the left of gene */
            else if (testMe.getMax() < gene.getMin()) {

                // Example: the query gene's min is 1000 and this gene's max is 950, giving 50;
                // with a best of 80 the list is cleared and 50 becomes the best, while an equal 50
                // would just be appended.
                int testDist = gene.getMin() - testMe.getMax();

                if (lDist > testDist) { lGenes.clear(); }

                // Uses <= so a gene tied with the current best is kept next to it.
                if (testDist <= lDist) {

                    lDist = testDist;
                    lGenes.add(testMe);
                }

            }
            /* Not overlapping, entirely to the right of gene */
            else if (testMe.getMin() > gene.getMax()) {

                // Mirror of the left case, measured from the query gene's max to this gene's min.
                int testDist = testMe.getMin() - gene.getMax();

                if (rDist > testDist) { rGenes.clear(); }

                if (testDist <= rDist) {

                    rDist = testDist;
                    rGenes.add(testMe);
                }

            }

            else { System.out.println("PROGRAMMER ERROR!"); }
        }

        // Index 0 holds the left genes and index 1 the right genes.
        List<List<GeneAnno>> lrList = new ArrayList<>();
        lrList.add(lGenes);
        lrList.add(rGenes);

        return lrList;
    }

    /**
     * Picks the candidate whose start lies nearest the location's rounded-down midpoint. It
     * returns null when no start is strictly within maxDistanceToScan of the midpoint, and on ties
     * the first candidate met is kept, because the comparison is strict.
     */
    public synchronized GeneAnno geneAnno_GET_CLOSEST_TO_LOCATION(LocationSet geneLocationSet, Location location, int maxDistanceToScan) throws SQLException {

        Location expanded = Location.expandFlanks(location, maxDistanceToScan);

        List<GeneAnno> candidates = geneAnnos_GET_BY_SEQUENCE(geneLocationSet, expanded, LocationOverlapCriterion.AnyOverlap);

        int midpoint = location.getMidpointRoundDown();

        GeneAnno closestStartCodon = null;
        int closestStartDistance = maxDistanceToScan;

        for (GeneAnno ga : candidates) {

            // Uses the gene's start from getStart, not its minimum coordinate.
            int distance = Math.abs(ga.getStart() - midpoint);

            if (distance < closestStartDistance) {
                closestStartCodon = ga;
                closestStartDistance = distance;
            }
        }

        return closestStartCodon;
    }

    /**
     * Sorts the candidates by the distance from each gene's start to the location's midpoint and
     * returns the first min(maxNumGenes, count). Example: maxNumGenes 5 with 3 candidates gives an
     * array of 3. There is no distance cap beyond the scan window.
     */
    public synchronized GeneAnno[] geneAnno_GET_UP_TO_X_CLOSEST_TO_LOCATION(LocationSet geneLocationSet, Location location, int maxNumGenes, int maxDistanceToScan) throws SQLException {

        Location expanded = Location.expandFlanks(location, maxDistanceToScan);

        List<GeneAnno> candidates = geneAnnos_GET_BY_SEQUENCE(geneLocationSet, expanded, LocationOverlapCriterion.AnyOverlap);

        final int midpoint = location.getMidpointRoundDown();

        // Local constants make the comparator equivalent to comparing the two distances;
        // Collections.sort is stable, so ties keep their candidate order.
        int BEFORE = -1;
        int EQUAL = 0;
        int AFTER = 1;

        /* Order by distance of each gene start to the midpoint of this location */
        Collections.sort(candidates, new Comparator<GeneAnno>() {

            @Override
            public int compare(GeneAnno g1, GeneAnno g2) {
                int distance1 = Math.abs(g1.getStart() - midpoint);
                int distance2 = Math.abs(g2.getStart() - midpoint);

                if (distance1 < distance2)
                    return BEFORE;

                else if (distance1 > distance2)
                    return AFTER;

                else /* EQUAL */
                    return EQUAL;
            }
        });

        GeneAnno[] genes = new GeneAnno[Math.min(maxNumGenes, candidates.size())];
        for (int i = 0; i < genes.length; i++)
            genes[i] = candidates.get(i);

        return genes;
    }

    /**
     * A count of -1 removes the memo, so the next locationSet_LOCATION_COUNT asks the DAO again;
     * any other value replaces the cached count directly.
     */
    protected synchronized void locationSet_CHANGE_LOCATION_COUNT(LocationSet locationSet, long count) throws SQLException {

        if (count == -1)
            ls2count.remove(locationSet);
        else
            ls2count.put(locationSet, count);
    }

    /**
     * Same contract as the location set variant, applied to the data set count memo.
     */
    protected synchronized void dataSet_CHANGE_LOCATION_COUNT(DataSet dataSet, long count) throws SQLException {

        if (count == -1)
            ds2count.remove(dataSet);
        else
            ds2count.put(dataSet, count);
    }

    public synchronized Number[] dataSet_GET_MIN_MAX(DataSet dataSet) throws SQLException {

        return dao.dataSet_GET_MIN_MAX(dataSet);
    }

    /**
     * @param locationSet The locationSet in question
     * @return The number of locations in the locationSet
     * @throws SQLException
     */
    public synchronized long locationSet_LOCATION_COUNT(LocationSet locationSet) throws SQLException {

        // The first call queries the DAO and memoizes the result; later calls are served from the
        // map until the count is changed or removed.
        if (!ls2count.containsKey(locationSet))
            ls2count.put(locationSet, dao.locationSet_LOCATION_COUNT(locationSet));

        return ls2count.get(locationSet);
    }

	/**
     * @param dataSet the dataSet in question
     * @return The number of locations with data, which could be different than
     * the total number of locations in this locationSet.
     */
    public synchronized long dataSet_LOCATION_COUNT(DataSet dataSet) {

        // On SQLException the trace is printed and 0 is cached, so the failure is not retried
        // until the entry is removed with -1.
        if (!ds2count.containsKey(dataSet)) {

            try {
                ds2count.put(dataSet, dao.dataSet_LOCATION_COUNT(dataSet));
            } catch (SQLException e) {
                e.printStackTrace();
                ds2count.put(dataSet, 0l);
            }
        }

        return ds2count.get(dataSet);
    }

    /**
     * Returns a double[] containing ACGT in order.
     */
    public synchronized double[] locationSet_GET_BG_FREQ(LocationSet locationSet) throws SQLException {

        return dao.locationSet_GET_BG_FREQ_ACGT(locationSet, locationSet.getSequenceSet());
    }

    /**
     * A LocationSet uses its own frequencies, a SequenceSet is delegated to
     * sequenceSet_GET_BG_FREQ, and any other Annotated gets a uniform 0.25 for each base.
     */
    public synchronized double[] annotated_GET_BG_FREQ(Annotated anno) throws SQLException {

        if (anno instanceof LocationSet) {
            LocationSet ls = (LocationSet) anno;
            return dao.locationSet_GET_BG_FREQ_ACGT(ls, ls.getSequenceSet());
        }
        else if ( anno instanceof SequenceSet)
            return sequenceSet_GET_BG_FREQ( (SequenceSet) anno);

        return new double[]{ 0.25, 0.25, 0.25, 0.25};
    }

    public synchronized double[] sequenceSet_GET_BG_FREQ(SequenceSet seqSet) throws SQLException {

        // Passes null as the location set, leaving only the sequence set to determine the
        // frequencies.
        return dao.locationSet_GET_BG_FREQ_ACGT(null, seqSet);
    }

    public synchronized String[] locationAnno_GET(LocationSet locationSet, Location location) throws SQLException {

        return dao.locationAnno_GET(locationSet, location);
    }

    /**
     * Location sets without annotated locations return an empty list without querying the DAO.
     */
    public synchronized List<Integer> locationAnno_GET_LOCATION_IDS(LocationSet locationSet) throws SQLException {
        if (!locationSet.isContainsAnnotatedLocations())
            return new ArrayList<>();
        return dao.locationAnno_GET_ANNOTATION_LOCATIONIDs(locationSet);
    }

    /**
     * Loads the whole location set into the location cache ahead of later lookups.
     */
    public synchronized void locations_CACHE_LOCATIONSET(LocationSet locationSet) throws SQLException {

        locationCache.cacheEntireLocationSet(locationSet);
    }

    public synchronized List<Location> locations_GET(LocationSet locationSet) throws SQLException {

        return dao.locations_GET_FROM_LOCATIONSET(locationSet);
    }

    public synchronized NonContinuousLocation locations_GET_AS_NCL(LocationSet locationSet, Future cancellableTask) throws SQLException {

        return dao.locations_GET_FROM_LOCATIONSET_AS_NCL(locationSet, cancellableTask);
    }

    public synchronized Location location_GET_FROM_ID(LocationSet locationSet, int ID) throws SQLException {

        return dao.location_GET_FROM_ID(locationSet, ID);
    }

    /**
     * @param locationSet Locations to be returned are drawn from this locationSet
     * @param ascending True if they should be returned in ascending order
     */
    public synchronized List<Location> locations_GET_FROM_ITEM_RANGE(LocationSet locationSet, int start, int end, boolean ascending) throws SQLException {

        return dao.locations_GET_FROM_ID_RANGE(locationSet, start, end, ascending);
    }

    /**
     * Looks up the stored location in this locationSet that matches the given
     * location.
     */
    public synchronized Location location_FIND_UNIQUE_ID(LocationSet locationSet, Location locationWithoutUniqueID) throws SQLException {

        // Resolution goes through the location cache rather than a direct DAO query.
        return locationCache.findLocation(locationSet, locationWithoutUniqueID);
    }

    /**
     * Chooses between resolving IDs against the complete location set and looking them up
     * individually. Example: 300,000 queries against 1,000,000 locations is a ratio of 0.3, above
     * 0.25 with the size under the cap, so the complete set is used; a set over 2,000,000 always
     * takes the per-location path.
     */
    public synchronized int[] location_FIND_UNIQUE_IDs_DONT_USE_ARRAY_AGAIN(LocationSet locationSet, Location[] locationsWithoutUniqueID) throws SQLException {

        // Goes through the count memo, so only the first call for a location set costs a query.
        long size = locationSet_LOCATION_COUNT(locationSet);

        /* When asking for a large share of a not too large set, resolve against the complete set */
        if (size <= 2000000L
        &&  ( ((double) locationsWithoutUniqueID.length / (double)size) ) > 0.25)
            return locationCache.getLocationIDsFromCompleteLocationSet(locationSet, locationsWithoutUniqueID);

        return locationCache.getLocationIDs(locationSet, locationsWithoutUniqueID);
    }

    public synchronized List<Location> locations_GET_USING_OVERLAP_CRITERION(LocationSet locationSet, Location region, LocationOverlapCriterion criterion) throws SQLException {

        return locationCache.getLocations(locationSet, region, criterion);
    }

    public synchronized TiledBlock tiledBlock_GET_OVERLAPPING_REGION(TiledSet tiledSet, int span, Location region) throws SQLException {

        return dao.locations_GET_OVERLAPPING_FROM_TILED_SET(tiledSet, span, region);
    }

    /**
     * @return The DNA sequence covered by this location, may be quite large in some cases!
     */
    public synchronized String location_GET_DNA_SEQUENCE(Location location) throws SQLException {

        // Both fetching and caching of the DNA are handled by the sequence cache.
        String sequence = sequenceCache.getSequence(location);

        return sequence;
    }

    /**
     * Fetches the full DNA of every sequence in the set, each as a single forward-strand location
     * spanning 1 to the sequence length.
     */
    public synchronized Map<Sequence, String> sequence_GET_ALL_FOR_SEQUENCESETS(SequenceSet seqSet) throws SQLException {

        Set<Sequence> caList = index.sequences_GET_BY_SEQUENCESET(seqSet);
        Map<Sequence, String> ca2seq = new HashMap<>();

        for (Sequence seq : caList) {
            // getInstance returns this same object, and synchronized is reentrant, so the nested
            // call does not block on the lock already held.
            String chrSeq = DatabaseFetcher.getInstance().location_GET_DNA_SEQUENCE(new Location(1, seq.getLength(), true, seq));
            ca2seq.put(seq, chrSeq);
        }

        return ca2seq;
    }

    /**
     * Filters only within the supplied passing IDs; the Future lets the DAO notice cancellation.
     */
    public synchronized List<Integer> data_FILTER_FETCH(DataFilterConfig config, List<Integer> currentPassingIDs, Future<FilterResult<Integer>> cancellableFilter) throws SQLException {

        return dao.data_FILTER_FETCH(config, currentPassingIDs, cancellableFilter);
    }

    public synchronized FilterResult<Integer> data_FILTER_FETCH(DataFilterConfig config, Future<FilterResult<Integer>> cancellableFilter) throws SQLException {

        return dao.data_FILTER_FETCH(config, cancellableFilter);
    }

    public synchronized double[] data_GET_DECIMAL(DataSet dataSet, Location[] locations) throws SQLException {

        return dao.data_GET_FROM_LOCATIONS_DECIMAL(dataSet, locations);
    }

    public synchronized Double[] data_GET_DECIMAL(DataSet dataSet, int[] ids) throws SQLException {

        return dao.data_GET_FROM_LOCATIONS_DECIMAL(dataSet, ids);
    }

    public synchronized ValueSearchResult data_GET_FROM_SORT_BY_VALUE(DataSet dataSet, int pageSize, Number value, boolean ascending) throws SQLException {

        return dao.data_GET_FROM_SORT_BY_VALUE(dataSet, pageSize, value, ascending);
    }

    public synchronized NumberedLocationList data_GET_TOP_X_to_X_FROM_DATA_SET(DataSet dataSet, int start, int end, boolean sortAscending) throws SQLException {

        // Wraps the DAO's sorted slice from start to end in a NumberedLocationList.
        return new NumberedLocationList(dao.data_GET_FROM_SORT(dataSet, start, end, sortAscending));
    }

    public synchronized double[] data_GET_DECIMAL(DataSet dataSet, List<Location> locations) throws SQLException {

        return dao.data_GET_FROM_LOCATIONS_DECIMAL(dataSet, locations);
    }

    public synchronized Integer[] data_GET_INTEGER(DataSet dataSet, List<? extends Location> locations) throws SQLException {

        return dao.data_GET_FROM_LOCATIONS_INTEGER(dataSet, locations);
    }

    public synchronized Integer[] data_GET_INTEGER(DataSet dataSet, int[] ids) throws SQLException {

        return dao.data_GET_FROM_LOCATIONS_INTEGER(dataSet, ids);
    }

    public synchronized Integer[] data_GET_INTEGER(DataSet dataSet, Location[] locations) throws SQLException {

        return dao.data_GET_FROM_LOCATIONS_INTEGER(dataSet, locations);
    }

    public synchronized String[] align_anno_GET(LocationSet locationSet) throws SQLException {

        return dao.align_anno_GET(locationSet);
    }

    public synchronized String[] align_GET_SEQS(LocationSet locationSet, AlignedLocation location) throws SQLException {

        return dao.align_GET_SEQS(locationSet, location);
    }

    public synchronized void align_LOAD_HEADERS_AND_SCORES(LocationSet locationSet, AlignedLocation location) throws SQLException {

        dao.align_LOAD_HEADERS_AND_SCORES(locationSet, location);
    }

    /* GO-related queries */
    public synchronized Map<Integer, GoAnnotation> goTable_GET_ALL() throws SQLException {

        return dao.goTable_GET_ALL();
    }

    public synchronized Map<GoAnnotation, Set<GoAssignment>> goAssignments_GET_ALL(LocationSet geneSet, Map<Integer, GoAnnotation> id2goIfAlreadyFetched) throws SQLException {

        return dao.goAssignments_GET_ALL(geneSet, id2goIfAlreadyFetched);
    }

    public synchronized boolean goOntologyTableExists() throws SQLException {

        return dao.goOntologyTableExists();
    }

    public synchronized boolean goOntologyToGeneTableExists(LocationSet locationSet) throws SQLException {

        return dao.goOntologyForGeneTableExists(locationSet);
    }

    /**
     * Load all GO classification sets found in the ontology table.
     */
    public synchronized Set<GoSubset> goTable_GET_SUBSETS() {

        // On SQLException the trace is printed and an empty set returned, so callers cannot tell a
        // failure from a table with no subsets.
        try {
            return new HashSet<>(dao.goSubsets_GET_ALL().values());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new HashSet<>();
    }

    /**
     * A DAO failure becomes IllegalStateException, which propagates out of getInstance with the
     * singleton still null, so the next call tries again.
     */
    private DatabaseFetcher() {

        try {
            dao = DatabaseDAO.getInstance();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }

        // The gene cache is a plain HashMap because it is only touched inside synchronized
        // methods; the count maps are additionally wrapped in synchronizedMap.
        ls2ca2genes = new HashMap<>();

        // Both caches are built on the same DAO instance this class uses.
        locationCache = new LocationCache(dao);
        sequenceCache = new SequenceCache(dao);
        ls2count = Collections.synchronizedMap(new HashMap<>());
        ds2count = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Static synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DatabaseFetcher getInstance() {
        if (singleton != null)
            return singleton;
        singleton = new DatabaseFetcher();
        return singleton;
    }

    /**
     * Warms the location count memo for every known location set; the method itself is not
     * synchronized, but each count call it makes is.
     */
    public void loadLocationSetCounts() throws SQLException {

        for (LocationSet ls : AnnoIndex.getInstance().locationSet_GET_ALL())
            locationSet_LOCATION_COUNT(ls);
    }

    /**
     * Throwing here stops the singleton from being copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
