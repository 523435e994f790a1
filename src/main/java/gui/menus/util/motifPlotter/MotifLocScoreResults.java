/*
 * Holds the scores from the motif location tasks, grouped first by annotated source (a location
 * set or sequence set) and then by motif. It has two exclusive storage modes chosen at
 * construction: one double[] per source and motif, or one double[][] in iterator style. Each add
 * and get method checks the mode and throws IllegalArgumentException on a mismatch.
 */
package gui.menus.util.motifPlotter;

import annotations.interfaces.Annotated;
import annotations.motifs.ScorableSeq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The actual result is just a mapping of motif to scores.
 */
public class MotifLocScoreResults {

	private final ScorableSeq[] motifs;
	private final boolean iteratorStyle;
	
	private final Map<Annotated, Map<ScorableSeq, double[]>> anno2motif2scores;
	private final Map<Annotated, Map<ScorableSeq, double[][]>> anno2motif2iterScores;
	
	public MotifLocScoreResults(ScorableSeq[] motifs, boolean iteratorStyle) {
		this.motifs = motifs;
		this.iteratorStyle = iteratorStyle;
		// Only the map for the chosen mode is created; the other stays null.
		if (iteratorStyle) {
			this.anno2motif2iterScores = new HashMap<>();
			this.anno2motif2scores = null;
		} else {
			anno2motif2scores = new HashMap<>();
			this.anno2motif2iterScores = null;
		}
		
	}
	
	public void addResult(Annotated anno, ScorableSeq motif, double[] scores) {
		if (this.iteratorStyle) throw new IllegalArgumentException("Invalid result format for iterator style!");
		if (! anno2motif2scores.containsKey(anno)) anno2motif2scores.put(anno, new HashMap<>());
		// Adding the same source and motif again replaces the earlier scores.
		this.anno2motif2scores.get(anno).put(motif, scores);
	}
	
	public void addResult(Annotated anno, ScorableSeq motif, double[][] scores) {
		if (!this.iteratorStyle) throw new IllegalArgumentException("Invalid result format for non-iterator style!");
		if (! anno2motif2iterScores.containsKey(anno)) anno2motif2iterScores.put(anno, new HashMap<>());
		this.anno2motif2iterScores.get(anno).put(motif, scores);
	}
	
	public ScorableSeq[] getMotifs() {
		return this.motifs;
	}
	
	public double[] getScores(Annotated anno, ScorableSeq motif) {
		if (this.iteratorStyle) throw new IllegalArgumentException("Invalid request for iterator style!");
		// The source must have been added first, since the outer lookup otherwise yields null.
		return this.anno2motif2scores.get(anno).get(motif);
	}
	
	public double[][] getIteratedScores(Annotated anno, ScorableSeq motif) {
		if (!this.iteratorStyle) throw new IllegalArgumentException("Invalid request for non-iterator style!");
		return this.anno2motif2iterScores.get(anno).get(motif);
	}
	
	/**
	 * This and getTotalNumberOfScores read only the per-location map, which exists only in
	 * non-iterator style.
	 */
	public List<Annotated> getAnnotated() {
		return new ArrayList<Annotated>(this.anno2motif2scores.keySet());
	}
	
	public long getTotalNumberOfScores() {
		long sum = 0;
		for (Annotated anno : anno2motif2scores.keySet()) {
			for (ScorableSeq m : anno2motif2scores.get(anno).keySet()) {
				// Sums the array lengths, giving the number of scored locations over every source
				// and motif.
				sum+= this.anno2motif2scores.get(anno).get(m).length;
			}
		}
		return sum;
	}
}
