/*
 * Turns a MotifDistributionResult's per-location maximum scores into a cumulative distribution
 * over scores 0..100. It also fixes the pixel span at which the bar is drawn. The result is
 * published as a GraphTaskResult, and process hands it to the listener on the event thread. When
 * the result is not the first published offset, the left pixel is pushed past the previous bar's
 * left pixel; if there is no room, this offset's scores are merged with the previous ones.
 */
package gui.menus.util.motifDistanceProfiler;

import gui.interfaces.SelectionListener;

import java.util.Arrays;
import java.util.List;

import javax.swing.SwingWorker;

public class DistributionGraphTask extends SwingWorker<Object, GraphTaskResult>{

	private final int xPixelLeftOriginal, xPixelRightOriginal;
	private final int[] lastPixels, lastScoresUnsorted;
	private final MotifDistributionResult mdr;
	private final SelectionListener<GraphTaskResult> listener;
	
	
	public DistributionGraphTask(final int pixelLeftOriginal, final int pixelRightOriginal,
								 final int[] lastPixels, final int[] lastScoresUnsorted, MotifDistributionResult mdr,
								 final SelectionListener<GraphTaskResult> listener) {
		this.xPixelLeftOriginal = pixelLeftOriginal;
		this.xPixelRightOriginal = pixelRightOriginal;
		this.lastPixels = lastPixels;
		this.lastScoresUnsorted = lastScoresUnsorted;
		this.mdr = mdr;
		this.listener = listener;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground() throws Exception {
		// getMaxScores returns mdr's own array, so the merge and the sort below also change the
		// scores mdr holds.
		final int[] maxScores = mdr.getMaxScores();
		int xPixelLeft = xPixelLeftOriginal;
		int xPixelRight = xPixelRightOriginal;
		if (!mdr.isFirstPublishedOffset()) {
			// Example: lastPixels[0]=40, left=38, right=45 gives left=40, then offset 1 moves left
			// to 41. If right were 40, the loop finds no pixel, and the scores are merged with the
			// previous bar's instead.
			xPixelLeft = Math.max(lastPixels[0], xPixelLeft);
			xPixelRight = Math.max(xPixelLeft, xPixelRight);
			boolean isOK = false;
			if(lastPixels[0] >= xPixelLeft) {
				int offset = 1;
				while(!isOK && xPixelLeft + offset <= xPixelRight) {
					if (xPixelLeft + offset > lastPixels[0]) {
						xPixelLeft += offset;
						isOK = true;
						continue;
					}
					offset++;
				}
				if (!isOK) {
					for (int i = 0; i < this.lastScoresUnsorted.length; i++) {
						maxScores[i] = Math.max(maxScores[i], this.lastScoresUnsorted[i]);
					}
					isOK = true;//not actually ok, but there's nothing else we can do about it
				}
			} else {
				isOK = true;
			}
		}
		// The copy is taken after any merge and before sorting, so the result carries the scores
		// in location order.
		final int[] lastScoresUnsorted = Arrays.copyOf(maxScores, maxScores.length);//for safekeeping because we're going to sort maxScores
		Arrays.sort(maxScores);
		int currentScoreIndex = 0;
		int numUnscored = 0;
		// Unscored locations hold -1; after the ascending sort they come first and are counted out
		// here.
		while (currentScoreIndex < maxScores.length && maxScores[currentScoreIndex] == -1) {
			currentScoreIndex++;
			numUnscored++;
		}
		int numScored = maxScores.length - numUnscored;
		
		int cumulativeScoreCount = 0;
		double[] cumulativeScores = new double[101];
		int lastPercentCalculated = 100;
		// cumulativeScores[p] is the fraction of scored locations with score <= p. For scores
		// {10,50,50,90}: [10]=0.25, [50]=0.75, [90]=1.0, then the loop stops, leaving
		// lastPercentCalculated=90 and later entries 0. If numScored is 0, each value is NaN, and
		// the loop runs to 100.
		for (int percent = 0; percent <= 100; percent++) {
			while (currentScoreIndex < maxScores.length && maxScores[currentScoreIndex] <= percent) {
				cumulativeScoreCount++;
				currentScoreIndex++;
			}
			cumulativeScores[percent] = (double)cumulativeScoreCount/numScored;
			if (cumulativeScores[percent] == 1.0) {
				lastPercentCalculated = percent;
				break;//save time
			}
		}
		double percentSequencesIncluded = ((double)numScored)/maxScores.length * 100;
		GraphTaskResult result = new GraphTaskResult(percentSequencesIncluded, numScored, cumulativeScores, 
				lastScoresUnsorted, new int[]{xPixelLeft, xPixelRight}, lastPercentCalculated, 
				mdr.isFirstPublishedOffset(), mdr.isLastPublishedOffset());
		this.publish(result);
		return null;
	}
	
	@Override
    public void process(List<GraphTaskResult> data) {
		// doInBackground publishes exactly once, so the list holds one result.
		listener.newSelection(data.get(0));
    }
	
}
