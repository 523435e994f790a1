package io.flatfiles.tiled;

import annotations.Sequence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes one sequence at a time through TiledWriter, encoding gaps as skips. Values are grouped
 * into TiledLocations of at most maxCountPerLoc entries, each with its byte range in the store
 * file.
 */
public class PrimaryDataWriter {

	// Class members:
	private final TiledWriter writer;
	private final int maxCountPerLoc;
	private final int baseSpan;
	
	private final List<TiledLocation> tiledLocs;
	
	private CompressionCalculator calculator;
	
	private Sequence currentSeq = null;
	private int currentStart = 1;
	private int lastPosition;
	private int dataCount = 0;
	private long currentStartOffsetInclusive = 0;
	
	private final File storeFile;
	
	protected PrimaryDataWriter(int baseSpan, File storeFile, int maxCountPerLocation) throws IOException {
		this.baseSpan = baseSpan;
		
		tiledLocs = new ArrayList<TiledLocation>();
		
		// Initialize the writer
		writer = new TiledWriter(null, storeFile);
		
		this.maxCountPerLoc = maxCountPerLocation;
		
		// Starting one span before 1 makes data at position 1 produce a gap of 0.
		lastPosition = 1 - this.baseSpan;
		
		this.storeFile = storeFile;
	}
	
	/**
	 * The previous sequence is closed off and skipped to its end before the new one starts.
	 */
	public void setSequence(Sequence seq, CompressionCalculator calculator) throws IOException {
		// Write remaining and store tiled location if necessary
		flushEndOfSequence(true);
		
		// Initialize
		resetValues();
		
		// Store new sequence and calculator
		currentSeq = seq;
		this.calculator = calculator;
		
		// Update last position
		lastPosition = 1 - baseSpan;
		
		// Pass calculator to writer
		writer.setCalculator(calculator);
	}
	
	public long getTotalCount() {
		long count = 0;
		
		for (TiledLocation loc : tiledLocs) count += loc.getValueCount();
		
		return count;
	}
	
	public List<TiledLocation> getTiledLocs() {
		return tiledLocs;
	}
	
	public int getBaseSpan() {
		return baseSpan;
	}
	
	/**
	 * Unlike setSequence, no trailing skip is written for the last sequence.
	 */
	public void flushAndClose() throws IOException {
		// Flush current data:
		flushEndOfSequence(false);
		
		// Close writer:
		writer.close();
	}

	public void close() throws IOException {
		if (writer != null) writer.close();
	}
	
	public void closeAndDelete() throws IOException {
		writer.close();
		
		storeFile.delete();
	}
	
	public void addData(int pos, double value) throws IOException {
		
		// Calculate gap w/r/t/ last position
		final long gapToSkip = pos - baseSpan - lastPosition;
		
		// Skip positions if gap is large enough
		if (gapToSkip > 0) writeSkip(gapToSkip); 
		
		// Update last position
		lastPosition = pos;
		
		// Record start of a new tile
		if (dataCount == 0) currentStart = pos;
		
		
		dataCount++;
		
		// Write value
		writer.writeValue(value);
		
		// Check tile start condition
		if (dataCount >= maxCountPerLoc) storeCurrentLocation();
	}

	private void resetValues() {
		lastPosition = 1-baseSpan;
		dataCount = 0;
	}
	
	private void storeCurrentLocation() {
		// A tile never ends past the sequence length.
		int end = Math.min(currentSeq.getLength(), lastPosition + baseSpan - 1);
		
		// Use inclusive start coordinates
		if (dataCount > 0) {
			tiledLocs.add(new TiledLocation(currentStart, end, currentSeq, currentStartOffsetInclusive, writer.getNumBytesWritten(), dataCount, calculator));
		}
		
		// Reset current tile variables
		currentStartOffsetInclusive = writer.getNumBytesWritten();
		dataCount = 0;
		currentStart = end + 1;
	}
	
	private void writeSkip(long numSkipped) throws IOException {
		writer.writeSkip(numSkipped);
		
		// A skip before a tile's first value moves its start offset past the skip bytes, so the
		// tile's bytes begin at a value.
		if (dataCount == 0) currentStartOffsetInclusive = writer.getNumBytesWritten();
	}

	/**
	 * Closes off the tile if active and skips to the end of the sequence;
	 * @throws IOException
	 */
	private void flushEndOfSequence(boolean writeSkipsToEnd) throws IOException {
		if (currentSeq == null) return;
		
		// Close off this location if started:
		if (dataCount > 0) storeCurrentLocation();
		
		// Skip to end if instructed to do so:
		if (writeSkipsToEnd) {
			// Skip to the end of the sequence:
			long gapToEnd = currentSeq.getLength() - baseSpan - currentStart  + 1;
			
			if (gapToEnd > 0) writeSkip(gapToEnd); 
		}
	}
	

}
