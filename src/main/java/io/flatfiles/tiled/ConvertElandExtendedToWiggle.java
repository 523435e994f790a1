/*
 * Converts aligned reads from an Eland file into up to three variableStep WIG coverage tracks:
 * both strands, plus strand only and minus strand only, each made only when its destination file
 * is non-null. beginScan first streams every valid Location from ElandParser into per-track temp
 * chunk files, then closes each chunk writer to get a reader over them. readAndProcessChunks then
 * walks the sequences in index order and feeds each coordinate into a RollingReadCounter, which
 * tallies read coverage per span-wide bin and writes the nonzero bins. Cancellation is polled
 * between steps, and the finally block closes every stream and deletes the temp chunk files on
 * every exit path.
 */
package io.flatfiles.tiled;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.interfaces.ProgressReporter;
import gui.menus.export.ChunkTempFileReader;
import gui.menus.export.ChunkTempFileWriter;
import gui.menus.imports.ElandParser;
import gui.menus.workers.CancelRequester;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

import settings.StaticSettings;

public class ConvertElandExtendedToWiggle {
	
	// Class members:
	private static File tempDirectory = new File(StaticSettings.TEMP_PATH);
	
	private final boolean allowSingleBasePairMismatch;
	private final boolean isZeroBasedCoordinates;
	
	/**
	 * Used both by the parser and as the read length in RollingReadCounter, where each read counts
	 * toward every bin between its coordinate and coordinate + readExtension - 1.
	 */
	private final int readExtension;
	private final int readShift;
	
	/**
	 * Bin width in bases for the counters; each written WIG line reports one bin of this many
	 * bases.
	 */
	private final int primarySpan;
	
	private final SequenceSet sequenceSet;
	private final File sourceFile;
	
	private final ChunkTempFileWriter chunkWriterBoth;
	private final ChunkTempFileWriter chunkWriterPlus;
	private final ChunkTempFileWriter chunkWriterMinus;
	
	/**
	 * Number of WIG data lines written per track; set only after that track's conversion finishes,
	 * so a disabled track stays 0.
	 */
	private long numPlusStrandEntries = 0;
	private long numBothStrandEntries = 0;
	private long numMinusStrandEntries = 0;
	
	private final File wigBothDestination;
	private final File wigPlusDestination;
	private final File wigMinusDestination;
	
	// Optional
	private CancelRequester optionalCancelRequester = null;
	private ProgressReporter optionalProgressReporter = null;
	
	
	/**
	 * A null destination disables its track: no chunk writer is made, and beginScan skips both its
	 * collection and its conversion.
	 */
	public ConvertElandExtendedToWiggle(SequenceSet sequenceSet,
			File sourceFile,
			File wigBothDestination,
			File wigPlusDestination, 
			File wigMinusDestination,
			boolean allowSingleBasePairMismatch, 
			boolean isZeroBasedCoordinates,
			int readExtension,
			int readShift,
			int primarySpan) {
		
		this.allowSingleBasePairMismatch = allowSingleBasePairMismatch;
		this.isZeroBasedCoordinates = isZeroBasedCoordinates;
		
		this.readExtension = readExtension;
		this.readShift = readShift;
		
		this.primarySpan = primarySpan;
		
		this.sequenceSet = sequenceSet;
		this.sourceFile = sourceFile;
		
		this.wigBothDestination = wigBothDestination;
		this.wigPlusDestination = wigPlusDestination;
		this.wigMinusDestination = wigMinusDestination;
	
		// Initialize chunk writers:
		chunkWriterBoth = (wigBothDestination == null) ? null : new ChunkTempFileWriter(sequenceSet, 20000000, 10000000, tempDirectory, "tmpBoth_");
		chunkWriterPlus = (wigPlusDestination == null) ? null : new ChunkTempFileWriter(sequenceSet, 20000000, 10000000, tempDirectory, "tmpPlus_");
		chunkWriterMinus = (wigMinusDestination == null) ? null : new ChunkTempFileWriter(sequenceSet, 20000000, 10000000, tempDirectory, "tmpMinus_");
	}

	
	/**
	 * Every read must be collected before any conversion starts, because each chunk reader comes
	 * from closing its writer. A cancel returns early, and the finally block still closes streams
	 * and deletes chunk files.
	 */
	public void beginScan() throws IOException {
		// Declare/initialize:
		ElandParser elandReader = null;
		
		BufferedWriter wigWriterBoth = null;
		BufferedWriter wigWriterPlus = null;
		BufferedWriter wigWriterMinus = null;
		
		try {
			
			// Open eland file reader
			elandReader = new ElandParser(sourceFile, sequenceSet, readExtension, readShift, allowSingleBasePairMismatch, isZeroBasedCoordinates);
			// The reporter is also handed to the parser so it can report while the long read phase
			// runs.
			if (optionalProgressReporter != null) {
				elandReader.setOptionalProgressReporter(optionalProgressReporter);
				optionalProgressReporter.setProgress("--> Reading file: " + sourceFile.getName() + " (may take quite some time...)");
			}
			
			long count = 0;
			Location loc = null;
			
			// Cycle through the locations and write them to the appropriate chunk
			while ((loc = elandReader.getNextValid()) != null) {
			
				// Increment total number of entries
				count++;
				
				// Write to generic chunk writer if active
				if (chunkWriterBoth != null) chunkWriterBoth.addLocation(loc);
				
				// Write to plus-strand chunk if active and write to minus-strand chunk if active
				if (loc.isPlusStrand() && chunkWriterPlus != null) chunkWriterPlus.addLocation(loc);
				// Each location goes to the both-strand track and to exactly one strand track,
				// chosen by isPlusStrand.
				if (!loc.isPlusStrand() && chunkWriterMinus != null) chunkWriterMinus.addLocation(loc);
				
				// Break if cancel requested
				if (canceled()) return;
			}
			
			// Report to user
			if (optionalProgressReporter != null) {
				// count holds the valid locations returned, while getCurrentLineNumber gives the
				// lines read, so the two figures can differ.
				optionalProgressReporter.setProgress("--> Found " + NumberFormat.getInstance().format(count) + " matches in " + NumberFormat.getInstance().format(elandReader.getCurrentLineNumber()) + " lines");
				if (chunkWriterPlus != null && chunkWriterMinus != null) {
					optionalProgressReporter.setProgress("    --> Plus-strand: " + NumberFormat.getInstance().format(chunkWriterPlus.getNumAdded()) + " matches");
					optionalProgressReporter.setProgress("    --> Minus-strand: " + NumberFormat.getInstance().format(chunkWriterMinus.getNumAdded()) + " matches");
				}
				optionalProgressReporter.setProgress("--> Beginning conversion to WIG format...");
			}
			
			// Close chunk writers and open readers:
			ChunkTempFileReader chunkReaderBoth = (chunkWriterBoth == null) ? null : chunkWriterBoth.close();
			// Closing a chunk writer yields the reader over its temp files; no further locations
			// can be added after this.
			ChunkTempFileReader chunkReaderPlus = (chunkWriterPlus == null) ? null : chunkWriterPlus.close();
			ChunkTempFileReader chunkReaderMinus = (chunkWriterMinus == null) ? null : chunkWriterMinus.close();
			
			// Combined read:
			if (chunkWriterBoth != null) {
				// FileWriter creates or truncates the destination before the track is written.
				wigWriterBoth = new BufferedWriter(new FileWriter(wigBothDestination));
				if (optionalProgressReporter != null) optionalProgressReporter.setProgress("--> Converting plus/minus-strand data to Wig format...");
				// Returns the number of WIG data lines written; a cancel during the conversion
				// makes it return 0.
				numBothStrandEntries = readAndProcessChunks(primarySpan, chunkReaderBoth, wigWriterBoth);
				wigWriterBoth.close();
				if (canceled()) return;
			}
			
			// Plus-strand
			if (chunkWriterPlus != null) {
				wigWriterPlus = new BufferedWriter(new FileWriter(wigPlusDestination));
				if (optionalProgressReporter != null) optionalProgressReporter.setProgress("--> Converting plus-strand data to Wig format...");
				numPlusStrandEntries  = readAndProcessChunks(primarySpan, chunkReaderPlus, wigWriterPlus);
				wigWriterPlus.close();
				if (canceled()) return;
			}
			
			if (chunkWriterMinus != null) {
				// Minus-strand
				wigWriterMinus = new BufferedWriter(new FileWriter(wigMinusDestination));
				if (optionalProgressReporter != null) optionalProgressReporter.setProgress("--> Converting minus-strand data to Wig format...");
				numMinusStrandEntries = readAndProcessChunks(primarySpan, chunkReaderMinus, wigWriterMinus);
				wigWriterMinus.close();
				if (canceled()) return;
			}
			 
		} finally {
			
			// Initialize ex:
			IOException ex = null;
			
			// Close readers/writers:
			try {
				// Each close has its own try so that one failure does not stop the remaining
				// closes; ex keeps only the last failure. Closing here also covers paths that
				// returned or threw before the normal closes.
				if (elandReader != null) elandReader.close();
			} catch (IOException e) {
				ex = e;
			}
			
			try {
				if (chunkWriterBoth != null) chunkWriterBoth.close();
			} catch (IOException e) {
				ex = e;
			}
			try {
				if (chunkWriterPlus != null) chunkWriterPlus.close();
			} catch (IOException e) {
				ex = e;
			}
			try {
				if (chunkWriterMinus != null) chunkWriterMinus.close();
			} catch (IOException e) {
				ex = e;
			}
			try {
				if (wigWriterBoth != null) wigWriterBoth.close();
			} catch (IOException e) {
				ex = e;
			}
			try {
				if (wigWriterPlus != null) wigWriterPlus.close();
			} catch (IOException e) {
				ex = e;
			}
			try {
				if (wigWriterMinus != null) wigWriterMinus.close();
			} catch (IOException e) {
				ex = e;
			}
			
			// Delete chunk files if applicable:
			if (chunkWriterBoth != null) chunkWriterBoth.deleteFiles();
			// Chunk temp files are deleted on every exit path: success, cancel or error.
			if (chunkWriterPlus != null) chunkWriterPlus.deleteFiles();
			if (chunkWriterMinus != null) chunkWriterMinus.deleteFiles();
			
			// Delete Wig files if exception thrown:
			if (ex != null) {
				// Only a failed close sets ex; the WIG outputs are then removed so no partial file
				// remains, and the last close failure is rethrown.
				if (wigBothDestination != null && wigBothDestination.exists()) wigBothDestination.delete();
				if (wigMinusDestination != null && wigMinusDestination.exists()) wigMinusDestination.delete();
				if (wigPlusDestination != null && wigPlusDestination.exists()) wigPlusDestination.delete();
				
				throw ex;
			}
		}
	}
	
	/**
	 * For each sequence in the order AnnoIndex gives, pulls coordinate arrays from the reader and
	 * feeds them to a fresh counter. The counter is made only on the sequence's first coordinate,
	 * so a sequence with no reads gets no header and no lines. The counter only rolls forward, so
	 * coordinates must arrive in non-decreasing order within a sequence; a smaller one would give
	 * a negative bin index.
	 */
	private long readAndProcessChunks(int span, ChunkTempFileReader chunkReader, BufferedWriter out) throws IOException {
		
		// Declare a counter:
		RollingReadCounter counter = null;
		
		// Get the sorted sequence list:
		List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(sequenceSet);
		
		// Write header:
		out.write("track name=Wig_Eland_Temp");
		// One track line tops the file; each sequence with data then gets its own variableStep
		// header from the counter.
		out.newLine();
		
		long ttlNumBanked = 0;
		
		// Cycle through sequences:
		for (Sequence seq : seqs) {
			// numBanked lives in the counter, which is rebuilt for each sequence, so this reads as
			// that sequence's line count.
			long seqNumBanked = 0;
			
			// Set sequence in chunk reader:
			chunkReader.setSequence(seq);
			
			// Clear the counter:
			counter = null;
			
			// Read chunks:
			int[] coordinates;
			while ((coordinates = chunkReader.getNextChunk()) != null) {
			
				// Break if canceled
				if (canceled()) return 0;
				
				for (int i = 0; i < coordinates.length; i++) {
					// The first coordinate anchors the window at the span-aligned bin containing
					// it.
					if (counter == null) {
						// readExtension serves as the read length, so each read covers
						// readExtension bases.
						counter = new RollingReadCounter(primarySpan, readExtension, coordinates[i], seq);
					} else if (!counter.fullyContained(coordinates[i])) {
						// Bank all coordinates recorded in the current counter before the specified coordinate
						counter.bankBefore(coordinates[i], out);
						// Reset the start coordinate of the counter and remove the banked counts
						counter.setStartCoordinateAndRollOverRemainder(coordinates[i]);
					}
					
					// Increment all relevant counts
					counter.addCounts(coordinates[i]);
				}
			}
			
			// Bank all remaining values
			if (counter != null) counter.bankAll(out);
			
			// Update number banked
			seqNumBanked = (counter == null) ? 0 : counter.getNumBanked();
			
			// Update total number
			ttlNumBanked += seqNumBanked;
			
			// Report progress...
			if (seqNumBanked > 0 && optionalProgressReporter != null) optionalProgressReporter.setProgress("    --> " + seq.getName() + ": " + NumberFormat.getInstance().format(seqNumBanked) + " entries...");
		}
		
		if (optionalProgressReporter != null) optionalProgressReporter.setProgress("  --> Total number entries: " + NumberFormat.getInstance().format(ttlNumBanked) + " entries...");
		
		return ttlNumBanked;
	}
	
	
	/**
	 * Sliding window of per-bin read counts. Bin i covers span bases starting at
	 * currentStartCoordinate + span*i, and currentStartCoordinate is always aligned to 1 + k*span.
	 * When a new read would reach past the window, the bins before the read's bin are written out
	 * and the rest shift down to index 0. With span 10 and readLength 36, the window is max(200,
	 * 71) = 200 bins, which covers 2000 bases.
	 */
	private class RollingReadCounter {
		private Sequence seq;
		
		private int currentStartCoordinate;
		
		private final int readLength;
		private final int span;
		
		private int[] counts;
		
		private long numBanked = 0;
		
		private boolean headerWritten = false;
		
		private RollingReadCounter(final int span, final int readLength, final int startCoordinate, Sequence seq) {
			this.span = span;
			
			// Initialize counts array:
			final int countsLength = Math.max(200, 2*readLength-1);
			// The window holds at least 200 bins; a readLength of 150 grows it to 299.
			counts = new int[countsLength];
			
			this.readLength = readLength;
			this.seq = seq;
			
			currentStartCoordinate = getStartCoordinate(startCoordinate);
		}
		
		public long getNumBanked() {
			return numBanked;
		}
		
		public void addCounts(int coordinate) {
			int startIndex = getIndex(coordinate);
			// The last bin is the one holding the read's final base, clipped to the window. With
			// span 10, start 1, coordinate 25 and readLength 36, bins 2 through 5 (bases 21 to 60)
			// are incremented.
			int lastIndex = Math.min(counts.length-1, getIndex(coordinate + readLength - 1));
			
			for (int i = startIndex; i <= lastIndex; i++) counts[i]++;
		}
		
		public boolean fullyContained(int coordinate) {
			// True when the read's last base falls inside the window; when false, the caller must
			// bank and roll before adding counts.
			return getIndex(coordinate + readLength - 1) < counts.length;
		}
		
		public void bankAll(BufferedWriter out) throws IOException {
			// We only bank as many as is necessary for this sequence
			int stopIndex = Math.min(counts.length, getIndex(seq.getLength()) + 1);
			
			// Bank values:
			for (int i = 0; i < stopIndex; i++) {
				if (counts[i] > 0) {
					// Write header
					if (!headerWritten) {
						writeWigHeader(seq, out);
						headerWritten = true;
					}
					
					// One variableStep data line: the bin's start coordinate, a tab, then its read
					// count.
					out.write(getCoordinateFromIndex(i) + "\t" + counts[i]);					
					out.newLine();
					
					numBanked++;
				}
			}
		}

		private int getCoordinateFromIndex(int index) {
			// With start 21 and span 10, index 3 maps to coordinate 51.
			return currentStartCoordinate + span*index;
		}

		public void bankBefore(int coordinate, BufferedWriter out) throws IOException {
			// We only bank as many as is necessary 
			int stopIndex = Math.min(counts.length, Math.min(getIndex(coordinate), getIndex(seq.getLength()) + 1));
			
			// Bank values:
			for (int i = 0; i < stopIndex; i++) {
				if (counts[i] > 0) {
					
					// Write header
					if (!headerWritten) {
						writeWigHeader(seq, out);
						headerWritten = true;
					}
					
					out.write(getCoordinateFromIndex(i) + "\t" + counts[i]);
					out.newLine();
					
					numBanked++;
				}
			}
		}

		/**
		 * Must follow bankBefore with the same coordinate: bins before the coordinate's bin are
		 * discarded here, and old index startIndex becomes index 0. With start 1, span 10 and
		 * coordinate 2005, old bin 200 moves to index 0 and the new start is 2001.
		 */
		public void setStartCoordinateAndRollOverRemainder(int coordinate) {
			// Create a new counts array:
			int[] newCounts = new int[counts.length];
			
			// Get the start index:
			int startIndex = getIndex(coordinate);
			
			// Transfer remainders to new counts array:
			for (int i = startIndex; i < counts.length; i++) newCounts[i-startIndex] = counts[i];
			
			// Swap pointers:
			counts = newCounts;
			
			// Reset the current start coordinate:
			currentStartCoordinate = getStartCoordinate(coordinate);
		}
		
		private int getStartCoordinate(int coordinate) {
			if (coordinate < 1) return 1;
			// Rounds down to the bin start: with span 10, coordinate 25 gives 25 - 24 % 10 = 21;
			// coordinates below 1 map to 1.
			return coordinate - (coordinate-1) % span; 
		}
		
		private int getIndex(int coordinate) {
			// Clamping to 1 keeps coordinates before the sequence start in bin 0 instead of giving
			// a negative index.
			if (coordinate < 1) coordinate = 1;
			return (coordinate-currentStartCoordinate)/span;
		}
		
		private void writeWigHeader(Sequence seq, BufferedWriter out) throws IOException {
			// Declare name:
			String name;
			// Names containing spaces are quoted so the chrom field stays one token.
			if (seq.getName().contains(" ")) {
				name = "\"" + seq.getName() + "\"";
			} else {
				name = seq.getName();
			}
			
			out.write("variableStep chrom=" + name + " span=" + span);
			out.newLine();
		}
	}
	
	// Optional
	public void setOptionalCancelRequester(CancelRequester optionalCancelRequester) {
		this.optionalCancelRequester = optionalCancelRequester;
	}
	
	public void setOptionalProgressReporter(ProgressReporter optionalProgressReporter) {
		this.optionalProgressReporter = optionalProgressReporter;
	}
	
	// Convenience methods
	public boolean canceled() {
		return (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested());
	}
	
	// Getters:

	public long getNumPlusStrandEntries() {
		return numPlusStrandEntries;
	}

	public long getNumMinusStrandEntries() {
		return numMinusStrandEntries;
	}

	public long getNumBothStrandEntries() {
		return numBothStrandEntries;
	}
	
	public long getNumTtlEntries() {
		return numPlusStrandEntries + numMinusStrandEntries + numBothStrandEntries;
	}


}
