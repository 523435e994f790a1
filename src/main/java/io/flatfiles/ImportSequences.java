package io.flatfiles;

import annotations.Sequence;
import annotations.SequenceSet;

import gui.menus.workers.CancelRequester;

import io.database.DatabaseUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belbefen.ProgressDialog;

import utilities.BGFreqCalculator;
import utilities.FileAndStringUtilities;

public class ImportSequences
{
	
	//input components;
	private final List<File> sourceFiles;
	private final SequenceSet sequenceSet;
	private final Set<Sequence> sequences;
	private final Map<String,Sequence> name2ca;
	private final boolean truncateHeaderAtFirstSpace;
	private final Map<File, List<String>> optionalHeaderOverride;

	//outputs
	private Double[] ACGT=null;
	private long[] ACGTX=null;
	
	//constructor for single file
	public ImportSequences( File sourceFile, SequenceSet seqSet, Set<Sequence> sequences, boolean truncateHeaderAtFirstSpace, Map<File, List<String>> optionalHeaderOverride )
	{
		this.sourceFiles = new ArrayList<File>();
		sourceFiles.add(sourceFile);
		this.sequenceSet = seqSet;
		this.sequences = sequences;
		this.name2ca = new HashMap<>();
		// Names are keyed in upper case so that FASTA headers match case-insensitively. Names
		// differing only by case collapse to one entry, and the last one wins.
		for (Sequence sequence : sequences) name2ca.put(sequence.getName().toUpperCase(), sequence);
		this.truncateHeaderAtFirstSpace = truncateHeaderAtFirstSpace;
		this.optionalHeaderOverride = optionalHeaderOverride;
	}
	
	//constructor for multiple files
	public ImportSequences(List<File> sourceFiles, SequenceSet seqSet, boolean truncateHeaderAtFirstSpace,
			Map<File, List<String>> optionalHeaderOverride, final Set<Sequence> sequences)
	{
		this.sourceFiles = sourceFiles;
		this.sequenceSet = seqSet;
		this.sequences = sequences;
		this.name2ca = new HashMap<>();
		for (Sequence sequence : sequences) name2ca.put(sequence.getName().toUpperCase(), sequence);
		this.truncateHeaderAtFirstSpace = truncateHeaderAtFirstSpace;
		this.optionalHeaderOverride = optionalHeaderOverride;
	}

	/**
	 * Imports sequence to the database.<br>
	 * Returns true if the import was completed successfully, false if there are no sequences or it has been cancelled mid-run.
	 * @param optionalACGTfrequencies leave null to calculate from file
	 * @throws Exception
	 */
	public boolean importDirectlyToDatabase(int CHUNK_SIZE, Long numberOfBasesToImportOrNullIfUnknown, double[] optionalACGTfrequencies, boolean verbose, final ProgressDialog dialog, CancelRequester cancelRequester) throws Exception
	{
		// Nothing is written to the database when there are no sequences.
		if (sequences.isEmpty()) return false;
		
		boolean importBGfrequencies = optionalACGTfrequencies == null;

		BGFreqCalculator bgCalc = new BGFreqCalculator();
		DatabaseUpdater du = DatabaseUpdater.getInstance();
		
		final boolean headerOverride = optionalHeaderOverride != null;
		
		//variables for updating progress bar - populated only if number of bases provided and dialog provided
		final boolean updateProgress = numberOfBasesToImportOrNullIfUnknown != null && dialog != null;

		int currentProgress = 0;
		long ttlBasesSoFar=0;
		// The cast avoids integer division. For 1,000,000 bases each base is worth 0.0001%, so
		// 500,000 bases read gives 50.
		final double progPerBase = updateProgress ? (double) 100/numberOfBasesToImportOrNullIfUnknown : 0; 
		if (updateProgress) dialog.setIndeterminate(false);
		if (dialog != null) dialog.setCurrent(null, currentProgress);

		//main cycle through files
		for (File sourceFile : sourceFiles)
		{
			BufferedReader in = null;
			
			try 
			{
				in = FileAndStringUtilities.getReader(sourceFile);
				String line;
				
				//lines before the first FASTA header are ignored
				boolean foundFirstFASTA = false;

				//initial chunk component
				StringBuilder seq = new StringBuilder(CHUNK_SIZE*2);
				Sequence currentSeqAnno = null;

				int currentChunkLength = 0;
				int currentChunkPosition = 0;
								
				// Chromosome reading loop
				int headerCount=0;
				while ((line = in.readLine()) != null) 
				{
					//check if we have found the header
					if (line.startsWith(">"))
					{	
						// The count restarts for every file, so it indexes that file's override
						// list by header order.
						headerCount++;
						foundFirstFASTA = true;
						
						//deal with last chromosome chunk
						if (currentChunkLength != 0)
						{
							// Flushes the partial chunk of the previous sequence before switching.
							// Coordinates are 1-based, so with CHUNK_SIZE 1000 the chunk at
							// position 2 starts at 2001.
							int startCoordinate = (CHUNK_SIZE * currentChunkPosition) + 1; //We label our chunks from 1, unlike java standard!
							du.sequence_ADD_DNA(currentSeqAnno, seq.substring(0, currentChunkLength), startCoordinate);
							if (importBGfrequencies) bgCalc.addToBackgroundFrequencies(seq.substring(0, currentChunkLength));
						}

						currentChunkPosition = 0;
						currentChunkLength = 0;
						seq = new StringBuilder(CHUNK_SIZE*2);
						
						//the sequence name comes from the header line or the override list
						String newChr;
						if (headerOverride)
						{
							if (!optionalHeaderOverride.containsKey(sourceFile)) throw new IOException("FASTA header override failed.");
							List<String> headers = optionalHeaderOverride.get(sourceFile);
							// The override list must have at least as many names as the file has
							// headers.
							if (headers.size()<headerCount) throw new IOException("FASTA header override failed.");
							newChr = headers.get(headerCount - 1);
						}
						else
						{
							// A bare ">" header has no name.
							if (line.length()==1) throw new IOException("Invalid FASTA header: "+line);
							//get chromosome name from line
							if (truncateHeaderAtFirstSpace)
							{
								newChr = FileAndStringUtilities.getSubstringBeforeFirstWhitespaceIgnoreLeadingWhitespace(line.substring(1, line.length()));
							}
							else 
							{
								newChr =  line.substring(1, line.length()).trim();
							}
						}
						
						// The sequence must already exist. Unknown names abort the whole import
						// rather than being skipped.
						if (newChr.isEmpty()) throw new IOException("Invalid FASTA header: "+line);
						//check for existence
						if (!name2ca.containsKey(newChr.toUpperCase())) throw new IOException("Failed to find Sequence in database: "+newChr);
						//record
						currentSeqAnno = name2ca.get(newChr.toUpperCase());

						if (updateProgress) dialog.setCurrent("  -->"+newChr, currentProgress);								
								
					}
					else if (foundFirstFASTA && !line.startsWith("#"))
					{
						// Sequence lines are upper-cased and trimmed, and lines starting with "#"
						// are skipped. A blank line adds nothing.
						line = line.toUpperCase().trim();
						if (currentSeqAnno == null) throw new IOException("Invalid format - found text in absence of header: "+line);
						
						currentChunkLength += line.length();

						//update progress bar
						if (updateProgress) 
						{
							ttlBasesSoFar += line.length();
							// Capped at 99 so the bar does not show completion before the final
							// chunk and frequencies are written.
							final int newProgress = (int) Math.min(99, Math.floor( progPerBase * ttlBasesSoFar ));
							//only refresh the screen if the progress has changed
							if ( newProgress != currentProgress )
							{
								currentProgress = newProgress;									
								dialog.setCurrent(null, currentProgress);
							}
						}
						seq.append(line);

					}

					//repeatedly chunk until less than CHUNK_SIZE remaining
					while (currentChunkLength >= CHUNK_SIZE)
					{
						// Cancelling returns false, but chunks already written stay in the
						// database and no background frequencies are stored.
						if (cancelRequester!=null && cancelRequester.isCancelRequested()) return false;
						
						int startCoordinate = (CHUNK_SIZE * currentChunkPosition) + 1; //We label our chunks from 1, unlike java standard!
						du.sequence_ADD_DNA(currentSeqAnno, seq.substring(0, CHUNK_SIZE), startCoordinate);
						if (importBGfrequencies) bgCalc.addToBackgroundFrequencies(seq.substring(0, CHUNK_SIZE));

						currentChunkPosition++;
						if (currentChunkLength > CHUNK_SIZE)
						{
							String newSeq = seq.substring(CHUNK_SIZE, currentChunkLength);
							currentChunkLength = newSeq.length();
							seq = new StringBuilder(CHUNK_SIZE*2);
							seq.append(newSeq);
						}
						else 
						{
							currentChunkLength = 0;
							seq = new StringBuilder(CHUNK_SIZE*2);
						}
					}
				}
				//deal with the last chromosome chunk
				if (currentChunkLength != 0)
				{
					// Flushes the tail of the last sequence in the file.
					int startCoordinate = (CHUNK_SIZE * currentChunkPosition) + 1; //We label our chunks from 1, unlike java standard!
					du.sequence_ADD_DNA(currentSeqAnno, seq.substring(0, currentChunkLength), startCoordinate);
					if (importBGfrequencies) bgCalc.addToBackgroundFrequencies(seq.substring(0, currentChunkLength));
				}

			} catch (Throwable e)
			{
				throw e;
			} finally
			{
				// Closes the reader even when an exception propagates.
				if (in!=null) in.close();
			}
		}
		
		if (importBGfrequencies) 
		{
			ACGT = bgCalc.getACGTfrequencies();
			ACGTX = bgCalc.getACGTXcounts();
			
			du.sequenceSet_ADD_BG_FREQ(sequenceSet, ACGT[0], ACGT[1], ACGT[2], ACGT[3]);
		}
		else du.sequenceSet_ADD_BG_FREQ(sequenceSet, optionalACGTfrequencies[0], optionalACGTfrequencies[1], optionalACGTfrequencies[2], optionalACGTfrequencies[3]);
		
		return true;
	}
	
	

	/**
	 * Null unless frequencies were computed from the files by a completed import.
	 */
	public Double[] getACGTfrequencies()
	{
		return ACGT;
	}

	public long[] getACGTXcounts() {
		return ACGTX;
	}
}
