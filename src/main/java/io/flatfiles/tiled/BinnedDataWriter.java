/*
 * Turns a stream of position/value points into fixed-width grid frames, writing one value per
 * frame through TiledWriter and writing skips for stretches with no data. A frame's value is the
 * mean of its points, or, when useLargestDeviationFromZero is set, the point farthest from zero.
 * That value is then optionally log2-transformed and sign-adjusted. Runs of written frames, up to
 * maxGridCountPerLoc long, are recorded as TiledLocation entries holding their byte offsets.
 * setSequence must be called before addData for each sequence, and it also flushes the previous
 * sequence.
 */
package io.flatfiles.tiled;

import annotations.Sequence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BinnedDataWriter {

	private final TiledWriter writer;
	private final int maxGridCountPerLoc, baseSpan, gridWidth;
	private final List<TiledLocation> tiledLocs;

	private CompressionCalculator calculator;
	
	private Sequence currentSeq = null;
	/**
	 * currentGridEnd is the last position of the open frame. currentLocStart is the first position
	 * of the location being built.
	 */
	private int currentLocStart = 0, currentGridCount, currentGridEnd, currentValueCount;
	private long currentStartOffsetInclusive;

	private double currentTally;
	
	private final File storeFile;

	private TiledSign sign;
	
	private boolean applyLog2transform;
	private final boolean useLargestDeviationFromZero;
	
	protected BinnedDataWriter(int baseSpan, int width, File storeFile, int maxCountPerLocation, TiledSign sign, boolean applyLog2transform, boolean useLargestDeviationFromZero) throws IOException {
		currentGridCount = 0;
		currentTally = 0.0;
		currentValueCount = 0;
		currentStartOffsetInclusive = 0;
		this.baseSpan = baseSpan;
		this.gridWidth = width;

		tiledLocs = new ArrayList<>();

		currentGridEnd = width;

		writer = new TiledWriter(null, storeFile);

		this.maxGridCountPerLoc = maxCountPerLocation;
		
		this.storeFile = storeFile;
		
		this.sign = sign;
		this.applyLog2transform = applyLog2transform;
		this.useLargestDeviationFromZero = useLargestDeviationFromZero;
	}

	public void setSequence(Sequence seq, CompressionCalculator calculator) throws IOException {
		flushEndOfSequence(true);
		
		resetValues();

		this.currentSeq = seq;

		this.calculator = calculator;
		writer.setCalculator(calculator);
	}

	public List<TiledLocation> getTiledLocs() {
		return tiledLocs;
	}

	public void flushAndClose() throws IOException {
		flushEndOfSequence(false);
		writer.close();
	}
	
	public void close() throws IOException {
		if(writer != null){
			writer.close();
		}
	}
	
	public void closeAndDelete() throws IOException {
		writer.close();
		storeFile.delete();
	}
	
	public int getGridWidth() {
		return gridWidth;
	}

	public int getBaseSpan() {
		return baseSpan;
	}

	/**
	 * A point beyond the open frame closes that frame, advances currentGridEnd past any empty
	 * frames and retries. For example, with width 10 and end 10, a point at 35 writes frame 1–10,
	 * moves the end through 20 and 30 to 40 so numSkip becomes 20, and then lands in 31–40. A
	 * point whose span runs past the frame end is added again to each following frame it covers:
	 * with width 10 and span 25, a point at 5 feeds the frames ending at 10, 20 and 30.
	 */
	public void addData(int pos, double value) throws IOException {

		// A position below the open frame is also folded into that frame rather than rejected.
		if (pos <= currentGridEnd) {

			currentValueCount++;
			
			if (useLargestDeviationFromZero) {
				if (Math.abs(value) > Math.abs(currentTally)) {
					currentTally = value;
				}
			} else {
				currentTally += value;
			}
		} else {
			int numSkip = -gridWidth;

			if (currentValueCount == 0) {
				// if just skipped one empty and new fill exceeded end, don't skip it
				numSkip += gridWidth;
			}
			writeCurrentGridFrame(false);

			while (pos > currentGridEnd) {
				// we might need to skip more than one
				currentGridEnd += gridWidth;
				numSkip += gridWidth;
			}

			if (numSkip > 0) {
				writeSkipGridFrames(numSkip);
			}
			addData(pos, value);
		}

		if (pos + baseSpan - 1 > currentGridEnd) {
			writeCurrentGridFrame(false);
			currentGridEnd += gridWidth;

			// recall function in case this data point spans multiple grid frames
			// (which it will if the width is set high (e.g., a fragment) but the event
			// only covers the base span
			addData(pos, value);
		}
	}

	private void resetValues() {
		currentGridEnd = gridWidth;
		currentTally = 0.0;
		currentValueCount = 0;
		currentLocStart = 1;
	}

	/**
	 * Adds a location only if the frame just written had data, with its end clipped to the
	 * sequence length. The next location starts at the current byte count.
	 */
	private void storeCurrentLocation() {
		if(currentValueCount > 0){
			tiledLocs.add(new TiledLocation(currentLocStart, Math.min(currentSeq.getLength(), currentGridEnd), currentSeq, currentStartOffsetInclusive, writer.getNumBytesWritten(), currentGridCount, calculator));
		}
		currentStartOffsetInclusive = writer.getNumBytesWritten();
		currentGridCount = 0;
	}

	/**
	 * If no frame has been written in the current location yet, its start offset moves past the
	 * skip bytes.
	 */
	private void writeSkipGridFrames(long numSkipped) throws IOException {		
		if (numSkipped > 0) {
			writer.writeSkip(numSkipped);
		}
		if (currentGridCount == 0) {
			currentStartOffsetInclusive = writer.getNumBytesWritten();
		}
	}

	/**
	 * Log2 examples: a frame value of 8 becomes 3, 1.5 becomes 0.5, and 0 or less becomes 0.
	 */
	private void writeCurrentGridFrame(boolean storeLocOverride) throws IOException {
	
		double value;

		if ( currentValueCount > 0) {

			if (useLargestDeviationFromZero) {
				value = currentTally;
			} else {
				value = currentTally / currentValueCount;
			}
			
			if (applyLog2transform) {
				if (value > 2) {
					value = Math.log(value) / Math.log(2);
				} else if (value > 0) {
					value = 0.5;
				} else {
					value = 0;
				}
			}

			writer.writeValue(adjustValueBySign(value));
			
			if (currentGridCount == 0) {
				currentLocStart = currentGridEnd - gridWidth + 1;
			}
			currentGridCount++;
			
		}
		// The location is stored when forced at the end of a sequence, or once it holds
		// maxGridCountPerLoc frames.
		if (storeLocOverride || currentGridCount >= maxGridCountPerLoc) {
			storeCurrentLocation();
		}
		
		currentValueCount = 0;
		currentTally = 0.0;
	}

	private double adjustValueBySign(double value) {
		if( sign == TiledSign.Positive){
			return Math.abs(value);
		} else if( sign == TiledSign.Negative){
			return -Math.abs(value);
		}
		return value;
	}

	/**
	 * Writes any pending frame as the end of a location. With writeSkipsToEnd it also counts
	 * frames up to the sequence length; for example, length 95, width 10 and end 40 give six
	 * skips.
	 */
	private void flushEndOfSequence(boolean writeSkipsToEnd) throws IOException {

		if(currentSeq == null){
			return;
		}

		// only write the remaining data if there's already data written
		// because as soon as a new chromosome has a location greater than 0
		// we'll "skip" the missing data in currentGridEnd
		
		if (currentValueCount > 0) {
			writeCurrentGridFrame(true);
			currentGridEnd += gridWidth;
		}
		if (writeSkipsToEnd) {
			long numSkip = 0;
			int length = currentSeq.getLength();
			while (currentGridEnd <= length) {
				numSkip++;
				currentGridEnd += gridWidth;
			}
			writeSkipGridFrames(numSkip);
		}

	}


}
