/*
 * Holds the options for scoring motifs over locations: which score distributions to compute, the
 * background source and Markov order for the background model, whether to apply length correction,
 * whether to keep location information, and how many top hits to find. The first two constructors
 * fix location information off and top hits at one. The score-type checks all read one shared set.
 * Background frequencies come from a global override when one is set, otherwise from the database
 * for the background source.
 */
package annotations.motifs;

import annotations.enums.MotifScoreType;
import annotations.interfaces.Annotated;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import settings.GlobalSettings;

public class MotifLocationScoringSettings {
	private final int findTopXHits;
	private final boolean includeLocationInformation;

	/**
	 * Score distributions corresponding to which kinds of plots should be
	 * calculated.
	 */
	public final Set<MotifScoreType> scoreTypes;
	public Annotated bgSource;
	public int markovOrder;
	public final boolean applyLengthCorrection;
	
	public MotifLocationScoringSettings(MotifScoreType scoreType, Annotated bgSource, int markovOrder, boolean applyLengthCorrection) {
		// The single type is wrapped in a new set so the score-type checks and
		// getScoreTypeIfSingle behave the same as with the set constructors.
		scoreTypes = new HashSet<MotifScoreType>();
		scoreTypes.add(scoreType);
		this.bgSource = bgSource;
		this.markovOrder = markovOrder;
		this.applyLengthCorrection = applyLengthCorrection;
		this.includeLocationInformation = false;
		this.findTopXHits = 1;
	}
	
	public MotifLocationScoringSettings(Set<MotifScoreType> scoreTypes, Annotated bgSource, int markovOrder, boolean applyLengthCorrection) {
		// The caller's set is stored by reference, so later changes to it change which scores are
		// reported as requested.
		this.scoreTypes = scoreTypes;
		this.bgSource = bgSource;
		this.markovOrder = markovOrder;
		this.applyLengthCorrection = applyLengthCorrection;
		this.includeLocationInformation = false;
		this.findTopXHits = 1;		
	}
	
	
	public MotifLocationScoringSettings(Set<MotifScoreType> scoreTypes, Annotated bgSource, int markovOrder, boolean applyLengthCorrection, boolean includeLocationInformation, int findTopXHits) {
		this.scoreTypes = scoreTypes;
		this.bgSource = bgSource;
		this.markovOrder = markovOrder;
		this.applyLengthCorrection = applyLengthCorrection;
		this.includeLocationInformation = includeLocationInformation;
		this.findTopXHits = findTopXHits;
	}

	public Set<MotifScoreType> getScoreTypes() {
		return scoreTypes;
	}	

	public Annotated getBgSource() {
		return bgSource;
	}

	public int getMarkovOrder() {
		return markovOrder;
	}

	public boolean isApplyLengthCorrection() {
		return applyLengthCorrection;
	}
	
	public boolean isDoWScore() {
		return scoreTypes.contains(MotifScoreType.WScore);
	}
	
	public boolean isDoPValue() {
		return scoreTypes.contains(MotifScoreType.PValue);
	}
	
	public boolean isDoCumulative() {
		return scoreTypes.contains(MotifScoreType.Cumulative);
	}
	
	public boolean isDoMax() {
		return scoreTypes.contains(MotifScoreType.MaxScore);
	}
	
	/**
	 * @return the only score type if there is exactly one, or null if there are either no or multiple types.
	 */
	public MotifScoreType getScoreTypeIfSingle() {
		// An empty or multi-type set yields null; with exactly one element the loop returns it on
		// its first pass.
		if (scoreTypes.size() != 1)
			return null;
		
		for (MotifScoreType mst : scoreTypes)
			return mst;
		
		return null;
	}
	
	public double[] getBackgroundFrequencies() {
		try {
			// A non-null global override takes precedence over the stored frequencies of the
			// background source; the database is queried only when there is no override.
			if (GlobalSettings.getInstance().getOverrideBackgroundFrequenciesIfEnabled() != null)
				return GlobalSettings.getInstance().getOverrideBackgroundFrequenciesIfEnabled();
			else
				return DatabaseFetcher.getInstance().annotated_GET_BG_FREQ(bgSource);
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Background frequencies missing!", e);
			// On a database failure the error is logged and a uniform background of 0.25 for each
			// of the four bases is returned, so scoring can still go on.
			return new double[] {
					0.25,
					0.25,
					0.25,
					0.25
			};
		}

	}
	
	/**
	 * Background source and Markov order are the only settings whose fields can be reassigned
	 * after construction.
	 */
	public void setBgSource(Annotated annotated) {
		bgSource = annotated;
	}
	
	public void setMarkovOrder(int order) {
		markovOrder = order;
	}

	public int getFindTopXHits() {
		return findTopXHits;
	}

	public boolean isIncludeLocationInformation() {
		return includeLocationInformation;
	}
}
