/*
 * Picks which bin size of a TiledSet to draw for a given plot width and counts how often that
 * choice changes. Each span gets a width cutoff of 1500 times the next span, and the last span has
 * no upper bound. adjustSpan picks the first cutoff at or above the width and bumps the ID only on
 * a change, so callers compare IDs to spot a switch. Reads and updates are synchronized.
 */
package io.flatfiles.tiled;

import annotations.TiledSet;

public class SpanTracker {
	
	// Data members:
	private final int[] spans;
	/**
	 * With spans 1, 10 and 100, the cutoffs are 15000, 150000 and Integer.MAX_VALUE.
	 */
	private final int[] widthCutoffs;
	
	private volatile int currentSpanIndex;
	private volatile int currentID;
	
	
	public SpanTracker(TiledSet tiledSet) {
		
		spans = tiledSet.getBinSizesIncludingPrimary();
		
		widthCutoffs = new int[spans.length];
		
		for (int i = 0; i < spans.length-1; i++) widthCutoffs[i] = spans[i+1]*1500;
		
		widthCutoffs[widthCutoffs.length-1] = Integer.MAX_VALUE;
		
		currentSpanIndex = 0;
		currentID = 0;
	}
	
	public synchronized void adjustSpan(int plotwidth) {
		for (int i = 0; i < widthCutoffs.length; i++) {
			// With those cutoffs, a width of 20000 selects index 1, so the span is 10.
			if (widthCutoffs[i] >= plotwidth) {
				if (i == currentSpanIndex) return;
				
				currentID++;
				currentSpanIndex = i;
				return;
			}
		}
	}
	
	public synchronized int getCurrentSpan() {
		return spans[currentSpanIndex];
	}
	
	public synchronized int getCurrentSpanID() {
		return currentID;
	}
	
	/**
	 * Reads both values under one lock so the span and ID returned always belong together.
	 */
	public synchronized int[] getCurrentSpanAndID() {
		return new int[] {spans[currentSpanIndex], currentID};
	}

}
