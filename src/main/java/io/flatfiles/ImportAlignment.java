/*
 * Imports a multi-genome alignment file, in either a "#GENOME=" header format or Mauve format, as
 * alignment-block locations on the reference genome's sequence set. startImport reads the genome
 * names with getSequenceFileNames, moves the reference genome to the front and registers the
 * location set. It then reads the file twice. The first pass parses each block with getBlock,
 * checks it against the reference sequence and for overlaps, and imports the locations. The second
 * pass parses the same blocks again and writes each one with the unique ID assigned after sorting.
 * getBlock relies on genomeName2index, which startImport fills, and splits long blocks through
 * getSubBlock, which recomputes every other genome's coordinates for each piece.
 */
package io.flatfiles;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignHeader;
import annotations.align.PreDBAlignedLocation;
import annotations.enums.LocationType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.ResortableLocation;

import gui.menus.components.alignment.MauveDeconcatenateUtility;
import gui.menus.workers.ClearingHouseForImport;

import io.database.DatabaseUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belbefen.ProgressDialog;

import utilities.BGFreqCalculator;
import utilities.FileAndStringUtilities;
import utilities.sequence.SequenceUtilities;

public class ImportAlignment{

	/**
	 * Sequences of the reference sequence set in the order AnnoIndex returns them; used only to
	 * fill name2chrom.
	 */
	private final List<Sequence> orderedChromsomes;
	/**
	 * Resolves the chromosome name in a non-Mauve reference header to its Sequence, both to reject
	 * unknown names and to anchor refLocation.
	 */
	private final Map<String,Sequence> name2chrom;
	/**
	 * Maps the genome key that block headers carry to a column in getBlock's per-genome arrays,
	 * with the reference at column 0. In non-Mauve mode the key is the genome name; in Mauve mode
	 * it is the 1-based file sequence number as text. It stays empty until startImport fills it,
	 * so getBlock rejects every header before then.
	 */
	private final Map<String,Integer> genomeName2index;

	private final File alignFile;
	private final LocationSet locationSet;
	private final SequenceSet refGenome;
	private final String nameForRefGenome;
	private final boolean isMauve;
	/**
	 * Only created in Mauve mode; getBlock reads it only when isMauve is true.
	 */
	private MauveDeconcatenateUtility mauveUtil = null;

	public ImportAlignment(File alignFile, LocationSet locationSet, String nameForRefGenome, boolean isMauveFormat ){
		isMauve = isMauveFormat;
		if (isMauve){
			mauveUtil = new MauveDeconcatenateUtility(locationSet.getSequenceSet());
		}

		this.alignFile = alignFile;
		this.locationSet = locationSet;
		this.refGenome = locationSet.getSequenceSet();
		this.nameForRefGenome = nameForRefGenome;
		this.orderedChromsomes = AnnoIndex.getInstance().sequences_GET_ORDERED(refGenome);
		this.name2chrom = new HashMap<String, Sequence>();
		for (final Sequence seq: orderedChromsomes){
			name2chrom.put(seq.getName(), seq);
		}
		this.genomeName2index = new HashMap<String,Integer>();
	}

	/**
	 * Requires the location set to have type AlignmentBlock. If optionalBGfrequencies is not null,
	 * its first four entries are copied as the background frequencies; otherwise they are computed
	 * from the blocks.
	 */
	public void startImport(ProgressDialog dialog, double[] optionalBGfrequencies) throws Exception{
		if (locationSet.getLocationType() != LocationType.AlignmentBlock){
			throw new IOException("Invalid Location Type: " + locationSet.getLocationType().name());
		}
		final DatabaseUpdater du = DatabaseUpdater.getInstance();
		// Collects every reference piece from the first pass. It detects overlapping blocks and is
		// the region used for background frequencies.
		final NonContinuousLocation nclForBGandOverlapTracking = new NonContinuousLocation();

		if (dialog != null){
			dialog.setCurrent("--> Fetching genome names from file..." , null);
		}

		final List<String> names = getSequenceFileNames(alignFile, isMauve);

		if (dialog != null){
			dialog.setCurrent("    --> Found " + names.size() + " genomes." , null);
			for (final String name : names){
				dialog.setCurrent("      --> " + name , null);
			}
			dialog.setCurrent("    --> Tip: You can clean up the genome names in the 'MANAGER'" , null);
		}

		if (names.size() < 2){
			throw new IOException("Must have at least two genomes in file.");
		}

		// Case-sensitive search; the first matching name gives the reference index.
		int refGenomeIndex = -1;
		int i = 0;
		for (final String name: names){
			if (name.equals(nameForRefGenome)){
				refGenomeIndex = i;
				break;
			}
			i++;
		}

		if (refGenomeIndex == -1){
			throw new IOException("Could not match refence genome name to any name in the file.");
		}

		// Records each name's 1-based position before reordering, because Mauve block headers name
		// genomes by that number. Example: names [A, B, C] with reference B gives A→1, B→2, C→3;
		// genomeNames becomes [B, A, C], so the Mauve keys are "2"→0, "1"→1 and "3"→2.
		final Map<String,Integer> nameToOrignalGenomeNumber = new HashMap<String, Integer>();
		for (int j = 0; j < names.size(); j++){
			nameToOrignalGenomeNumber.put(names.get(j), j + 1);//+1 because mauve starts at 1
		}

		// Putting the reference first makes column 0 the reference in every per-block array and in
		// the names passed to align_anno_ADD.
		names.remove(nameForRefGenome);
		names.add(0, nameForRefGenome);//add as the first entry

		final String[] genomeNames = names.toArray(new String[names.size()]);

		for (int j = 0; j < genomeNames.length; j++){
			if (!isMauve){
				genomeName2index.put(genomeNames[j], j);
			}else{
				genomeName2index.put(nameToOrignalGenomeNumber.get(genomeNames[j]).toString(), j);
			}
		}

		if (dialog != null){
			dialog.setCurrent("--> Entering Location Set annotation..." , null);
		}
		du.locationSet_ADD(locationSet);

		// Later writes use the location set fetched back from the index by name, not the instance
		// passed to the constructor.
		final LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSet.getName());

		du.align_anno_ADD(newLocationSet, names.toArray(new String[names.size()]));

		if (dialog != null){
			dialog.setCurrent("--> Fetching alignment Locations..." , null);
		}

		BufferedReader in = null;
		String line;
		int locCount = 0;

		final List<ResortableLocation> locs = new ArrayList<ResortableLocation>();

		// First pass: parse, verify against the reference sequence, number the pieces in file
		// order and check for overlaps.
		try{
			in = FileAndStringUtilities.getReader(alignFile);
			while ((line = in.readLine()) != null){
				// Lines starting with "#" or "=" outside a block are skipped. A ">" line opens a
				// block, and getBlock consumes the following lines through the closing "=" line.
				if (!line.startsWith("#") && !line.startsWith("=")){
					if (line.startsWith(">")){
						final List<PreDBAlignedLocation> lcbs = getBlock(in, line, genomeNames, nameForRefGenome, true);
						if (lcbs != null){
							for (final PreDBAlignedLocation lcb: lcbs){
								// locCount numbers pieces from 1 in the order they appear in the
								// file, and each ResortableLocation keeps that number.
								locCount++;

								locs.add(new ResortableLocation(lcb, locCount));

								// Each piece is tested against all earlier pieces, ignoring
								// strand. The message shows the intersection if it is a single
								// region, otherwise the whole piece.
								if (nclForBGandOverlapTracking.overlapsIgnoreStrand(lcb)){

									final List<Location> overlaps = NonContinuousLocation.getIntersection(nclForBGandOverlapTracking, new NonContinuousLocation(lcb)).getOrderedUnidirectionalLocations();

									final String overlappingRegion;
									if (overlaps.size() == 1){
										overlappingRegion = overlaps.get(0).toString();
									}else{
										overlappingRegion = lcb.toString();
									}

									throw new IOException("Alignment contained overlapping reference genome blocks! (" + overlappingRegion + ")");
								}

								nclForBGandOverlapTracking.addLocation_IS_BOTTLENECK(lcb);
							}
						}
					}
				}
			}
		}finally{
			if (in != null){
				in.close();
			}
		}

		if (locCount == 0){
			throw new IOException("Found no valid blocks!");
		}

		// A computed ACGT covers only reference regions inside blocks, because the tracker holds
		// nothing else.
		final double[] ACGT;
		if (optionalBGfrequencies == null){
			if (dialog != null){
				dialog.setCurrent("--> Calculating background frequencies..." , null);
			}
			final BGFreqCalculator bgCalc = new BGFreqCalculator();
			bgCalc.addToBackgroundFrequencies(nclForBGandOverlapTracking);
			ACGT = bgCalc.getACGTfrequenciesPrimitive();
		}else{
			ACGT = new double[4];
			ACGT[0] = optionalBGfrequencies[0];
			ACGT[1] = optionalBGfrequencies[1];
			ACGT[2] = optionalBGfrequencies[2];
			ACGT[3] = optionalBGfrequencies[3];
		}

		ClearingHouseForImport.importLocations(locs.toArray(new Location[locs.size()]), dialog, newLocationSet, ACGT);

		// Unique IDs 1..n follow the natural sort order. The re-sort with getComparator must then
		// restore first-pass file order, because the second pass matches pieces to locs by
		// position.
		Collections.sort(locs);

		int id = 1;
		for (final ResortableLocation loc: locs){
			loc.setUNIQUE_ID(id);
			id++;
		}

		Collections.sort(locs, ResortableLocation.getComparator());

		if (dialog != null){
			dialog.setCurrent("--> Writing alignments to database (will take a while)..." , null);
		}

		// Second pass: errorCheck is false, so the reference sequence is not fetched again.
		// Parsing is otherwise identical, so it yields the same pieces in the same order.
		try{
			in = FileAndStringUtilities.getReader(alignFile);
			int locIndex = 0;
			while ((line = in.readLine()) != null){
				if (!line.startsWith("#") && !line.startsWith("=")){
					if (line.startsWith(">")){
						final List<PreDBAlignedLocation> lcbs = getBlock(in, line, genomeNames, nameForRefGenome, false);
						if (lcbs != null){
							for (final PreDBAlignedLocation lcb: lcbs){
								// Any mismatch between the two passes' order stops the import
								// before that piece is written.
								if (!lcb.sameAs(locs.get(locIndex))){
									throw new Exception("Programmer error! :(");
								}
								// Copies the ID assigned after sorting onto the freshly parsed
								// piece before it is stored.
								lcb.setUNIQUE_ID(locs.get(locIndex).getUNIQUE_ID());
								du.align_ADD(lcb, newLocationSet);
								locIndex++;
							}
						}
					}
				}
			}
		}finally{
			if (in != null){
				in.close();
			}
		}
	}


	/**
	 * Reads one block after its first header line, up to the "=" line or end of file. Returns null
	 * when the block is ignored, either because the reference entry is missing, empty or starts at
	 * 0, or because no other genome remains. Otherwise it returns one or more validated pieces
	 * whose reference rows read on the plus strand.
	 */
	private List<PreDBAlignedLocation> getBlock( BufferedReader in, String header, String[] genomeNames, String refGenomeName, boolean errorCheck ) throws Exception {
		AlignHeader currentHeader = new AlignHeader(header);
		String currentHeaderString = header;
		String line;

		final int numGenomes = genomeNames.length;
		final String[] seqs = new String[numGenomes];
		final AlignHeader[] headers = new AlignHeader[numGenomes];
		final String[] headerStrings = new String[numGenomes];

		// Collects the sequence lines of the genome whose header is currentHeader.
		StringBuilder seq = new StringBuilder();

		//READ IN: collect each genome's header and sequence until the block ends
		while ((line = in.readLine()) != null){
			if (line.startsWith("=")){
				break;
			}
			// Each new ">" line closes the previous genome's entry. An empty or unknown genome
			// key, or a second entry for the same column, throws.
			if (line.startsWith(">")){
				if (!currentHeader.getGenomeName().isEmpty() && genomeName2index.containsKey(currentHeader.getGenomeName())){
					final int index = genomeName2index.get(currentHeader.getGenomeName());
					if (headers[index] != null){
						throw new IOException("Alignment block '" + header + "' contained multiple entries for the same genome: " + currentHeader.getGenomeName());
					}
					headers[index] = currentHeader;
					headerStrings[index] = currentHeaderString;
					seqs[index] = seq.toString();
					seq = new StringBuilder();
					currentHeader = new AlignHeader(line);
					currentHeaderString = line;
				}else{
					throw new IOException("Sequence header did not match a genome name from the file header: " + currentHeaderString);
				}
			}else{
				// Sequence lines are trimmed, uppercased and joined, so wrapped lines form one
				// aligned row.
				seq.append(line.trim().toUpperCase());
			}
		}

		// Stores the last entry, which no later ">" line closed; this also runs when the file ends
		// without "=".
		if (!currentHeader.getGenomeName().isEmpty() && genomeName2index.containsKey(currentHeader.getGenomeName())){
			final int gi = genomeName2index.get(currentHeader.getGenomeName());
			if (headers[gi] != null){
				throw new IOException("Alignment block '" + header + "' contained multiple entries for the same genome: " + currentHeader.getGenomeName());
			}
			headers[gi] = currentHeader;
			headerStrings[gi] = currentHeaderString;
			seqs[gi] = seq.toString();
			seq = null;
		}else{
			throw new IOException("Alignment header did not match a genome name from the file header: " + currentHeaderString);
		}

		// Drops entries with no sequence or with a valid header starting at 0. After this,
		// headers[0] is null exactly when the reference has no usable entry.
		for (int i = 0; i < seqs.length; i++){//basically, don't care about genomes that start at position 0 or empty lines...
			if (headers[i] != null && (seqs[i] == null || seqs[i].isEmpty() || (headers[i].isValid() && headers[i].getStart() == 0))){
				headers[i] = null;
				headerStrings[i] = null;
				seqs[i] = null;
			}
		}

		if (headers[0] == null){//ignore this whole block
			return null;
		}

		//QC
		if (!headers[0].isValid()){
			throw new IOException("Invalid format for reference genome alignment header: " + headerStrings[0]);
		}
		if (!isMauve && !name2chrom.containsKey(headers[0].getChromName())){
			throw new IOException ("Reference genome alignment header did not contain a valid Sequence name: " + headerStrings[0]);
		}
		final Sequence sequence;
		if (isMauve){
			 sequence = mauveUtil.getConcatenatedSequence();
		}else{
			 sequence = name2chrom.get(headers[0].getChromName());
		}
		// The reference location is always on the plus strand and spans the smaller to the larger
		// header coordinate, whatever the header strand.
		final Location refLocation = new Location(Math.min(headers[0].getStart(), headers[0].getEnd()), Math.max(headers[0].getStart(), headers[0].getEnd()), true, sequence);

		if (refLocation.getMax() > refLocation.getSequence().getLength()) {
			throw new IOException("Invalid reference genome location (extends off end of Sequence): " + headerStrings[0]);
		}
		if (refLocation.getMin() < 1) {//should never pass
			throw new IOException("Invalid reference genome location coordinate (less than 1): " + headerStrings[0]);
		}

		//if there is only a reference genome header, ignore
		boolean nonRefHeaderIncluded = false;
		for (int x = 1; x < headers.length; x++){
			if (headers[x] != null){
				nonRefHeaderIncluded = true;
				break;
			}
		}
		if (!nonRefHeaderIncluded){
			return null;
		}

		// Rejects two columns that report the same genome name.
		final Set<String> hNames = new HashSet<String>();
		for (int i = 0; i < headers.length; i++){
			if (headers[i] != null){
				if (hNames.contains(headers[i].getGenomeName())){
					throw new IOException("Alignment block contained duplicate genome name: " + headers[i].getGenomeName());
				}
				hNames.add(headers[i].getGenomeName());
			}
		}

		// The reference's ungapped length must equal its location length. Every other row must
		// have the same gapped length, meaning the same number of alignment columns.
		final int refLengthWithDashes = seqs[0].length();
		final int refLengthBasesOnly = seqs[0].replaceAll("-", "").length();
		if (refLengthBasesOnly != refLocation.getLength()){
			throw new IOException("Reference genome location length (" + refLocation.getLength() + "bp) doesn't match sequence length (without dashes: " + refLengthBasesOnly + "bp): " + headerStrings[0]);
		}

		for (int i = 1; i < headers.length; i++){
			if (headers[i] != null){
				final int lengthWithDashes = seqs[i].length();
				if (refLengthWithDashes != lengthWithDashes){
					throw new IOException("Reference genome alignment sequence length (with dashes: " + refLengthWithDashes + " letters) differs from aligned sequence length (with dashes: " + lengthWithDashes + " letters)" + headerStrings[i]);
				}
				if (headers[i].isValid()){
					final int lengthWithoutDashes = seqs[i].replaceAll("-", "").length();
					// Coordinates are inclusive: a header from 101 to 200 predicts 100 bases.
					final int reportedLength = headers[i].getEnd() - headers[i].getStart() + 1;
					if (lengthWithoutDashes != reportedLength){
						throw new IOException("Reported start-stop coordinates predict different number of bases (" + reportedLength + "bp) than present in aligned sequences (" + lengthWithoutDashes + "bp): " + headerStrings[i]);
					}
				}
			}
		}

		// When the reference is on the minus strand, every row is reverse complemented and its
		// strand flag flipped. The reference then reads plus strand like refLocation, and the
		// columns stay aligned.
		if (!headers[0].isPlusStrand()){
			for (int i = 0; i < headers.length; i++){
				if (headers[i] != null){
					headers[i].setPlusStrand(! headers[i].isPlusStrand() );
					seqs[i] = SequenceUtilities.reverseComplement(seqs[i]);
				}
			}
		}

		final PreDBAlignedLocation fullAlignmentBlock = new PreDBAlignedLocation(headerStrings, seqs, genomeNames, locationSet, refLocation);

		List<PreDBAlignedLocation> fullAlignmentBlocks = new ArrayList<PreDBAlignedLocation>();
		boolean spansChromosomes = false;
		// In Mauve mode the block lies on the concatenated sequence and is split per real
		// chromosome. spansChromosomes is set when that produces more than one part.
		if (!isMauve){
			fullAlignmentBlocks.add(fullAlignmentBlock);
		}else{
			fullAlignmentBlocks = mauveUtil.splitIntoActualChromosomes(headers, fullAlignmentBlock);
			spansChromosomes = fullAlignmentBlocks.size() > 1;
		}

		final List<PreDBAlignedLocation> validLCBs = new ArrayList<PreDBAlignedLocation>();

		// Blocks shorter than 121,000 (110,000 plus the 11,000 overhang) stay whole. Longer ones
		// are cut into 110,000-long pieces, and the last piece absorbs a remainder under 11,000.
		// Example: a block spanning 1 to 230,000 gives 1–110,000, then 110,001–220,000 extended to
		// 230,000 because only 10,000 remain.
		final int ROUGH_MAX_LOC_SIZE = 110000;
		int ALLOWED_OVERHANG = (int) (ROUGH_MAX_LOC_SIZE * .1);

		for (final PreDBAlignedLocation alignBlock: fullAlignmentBlocks){

			final List<Location> splitRefLocs = new ArrayList<Location>();

			if (alignBlock.getLength() < (ROUGH_MAX_LOC_SIZE + ALLOWED_OVERHANG)){//don't split it, only one small location
				splitRefLocs.add(alignBlock);
			}else{
				int x1 = alignBlock.getMin();
				boolean done = false;
				while (!done) {
					int x2 = Math.min(x1 + (ROUGH_MAX_LOC_SIZE - 1), alignBlock.getMax());

					if (x2 != alignBlock.getMax()) {
						if (alignBlock.getMax() - x2 < ALLOWED_OVERHANG) {
							x2 = alignBlock.getMax();
						}
					}

					splitRefLocs.add(new Location(x1, x2, true, alignBlock.getSequence()));

					done = x2 == alignBlock.getMax();
					// x1 steps by the full piece size, so pieces are contiguous and never overlap.
					x1 += ROUGH_MAX_LOC_SIZE;
				}
			}

			for (int index = 0; index < splitRefLocs.size(); index++){
				final Location refLocPartial = splitRefLocs.get(index);
				final PreDBAlignedLocation lcb;

				// A single piece reuses the whole block, with its original headers, unchanged.
				if (splitRefLocs.size() == 1){
					lcb = alignBlock;
				}else{
					lcb = getSubBlock(headerStrings, headers, seqs, refLocPartial, alignBlock, isMauve, spansChromosomes);
				}

				// Only in the first pass, the ungapped reference row is compared
				// case-insensitively with the reference sequence fetched for the piece. The Mauve
				// message points to the concatenation order instead.
				if (errorCheck){
					final String actualSeq = refLocPartial.attemptToFetchSequence(SequenceDirection.plusStrand);
					final String alignSeq = lcb.getAlignSeqs()[0].replaceAll("-", "");


					if (!alignSeq.equalsIgnoreCase(actualSeq)){
						if (isMauve){
							throw new IOException("Sequence Set base sequence is not in agreement with reference genome sequence in file block:" + headerStrings[0] + "\n\nCheck to make sure that you selected the correct Sequence Set and that the Sequences were concatenated in the correct order.");
						}
						throw new IOException("Sequence Set base sequence is not in agreement with reference genome sequence in file block:" + headerStrings[0] + "\n\nPerhaps you did not select the correct Sequence Set or reference genome name?");
					}
				}

				validLCBs.add(lcb);
			}
		}

		return validLCBs;
	}


	/**
	 *
	 * @param fullHeaderStrings String representations of each of the headers in the full block
	 * @param fullHeaders the headers corresponding to the full block
	 * @param fullSeqs the full set of sequences for the full block
	 * @param refSubLocation which sub Location to extract
	 * @return a PreDBAlignedLocation representing the sub-block corresponding to the refSubLocation
	 * @throws IOException
	 */
	public static PreDBAlignedLocation getSubBlock(String[] fullHeaderStrings, AlignHeader[] fullHeaders, String[] fullSeqs, Location refSubLocation, PreDBAlignedLocation fullRefLocationForSequence, boolean isMauve, boolean spansChromosomes) throws IOException{
		//add some wiggle-room.
		boolean takeUpstreamInsert = true;
		// takeDownstreamInsert is true only for the piece that ends where the full block ends;
		// takeUpstreamInsert is always true.
		final boolean takeDownstreamInsert = refSubLocation.getMax() == fullRefLocationForSequence.getMax();

		// The two indices bound the piece's alignment columns. Columns 0..begin lie before it and
		// columns end..row length lie after it, as the before and after slices below use.
		final int[] beginEndIndices = fullRefLocationForSequence.getSubsequenceIndices(refSubLocation, true, takeUpstreamInsert, takeDownstreamInsert);
		if (beginEndIndices == null){
			throw new IOException("Failed to extract sub-block from alignment Location (coding error)");
		}

		final String[] subseqs = fullRefLocationForSequence.getSubsequences(beginEndIndices[0], beginEndIndices[1]);

		// The reference header is built straight from the piece coordinates and keeps the full
		// block's strand flag.
		final AlignHeader refSubHeader = new AlignHeader(fullHeaders[0].getGenomeName(), refSubLocation.getMin(), refSubLocation.getMax(), refSubLocation.getSequence().getName(), fullHeaders[0].isPlusStrand(), true);

		final AlignHeader[] subHeaders = new AlignHeader[fullHeaders.length];
		subHeaders[0] = refSubHeader;

		String[] beforeSeqs = null;
		String[] afterSeqs = null;

		// Before and after slices exist only when columns lie outside the piece. A null slice
		// counts as zero bases.
		if (beginEndIndices[0] > 0){
			beforeSeqs = fullRefLocationForSequence.getSubsequences(0, beginEndIndices[0]);
		}
		if (beginEndIndices[1] < fullRefLocationForSequence.getAlignSeqs()[0].length()){
			afterSeqs = fullRefLocationForSequence.getSubsequences(beginEndIndices[1], fullRefLocationForSequence.getAlignSeqs()[0].length());
		}

		for (int i = 1; i < fullHeaders.length; i++){

			if (fullHeaders[i] == null){
				subHeaders[i] = null;
			}else if (!fullHeaders[i].isValid()){
				// A header that is not valid has no coordinates to adjust, so it is reused as is.
				subHeaders[i] = fullHeaders[i];
			}else{

				// Across chromosomes, a header with only the genome name replaces the coordinates.
				if (spansChromosomes){//need to add dummy information so that it recognizes that it doesn't actually have complete sequence information
					subHeaders[i] = new AlignHeader(">" + fullHeaders[i].getGenomeName());
				}else{
					// Counts the non-gap characters of row i before, inside and after the piece.
					int numBasesBefore = 0;
					int numBasesInside = 0;
					int numBasesAfter = 0;

					if (beforeSeqs != null){
						final String beforeSeq = beforeSeqs[i];
						for (int charIndex = 0; charIndex < beforeSeq.length(); charIndex++){
							if (beforeSeq.charAt(charIndex) != '-'){
								numBasesBefore++;
							}
						}
					}

					if (afterSeqs != null){
						final String afterSeq = afterSeqs[i];
						for (int charIndex = 0; charIndex < afterSeq.length(); charIndex++){
							if (afterSeq.charAt(charIndex) != '-'){
								numBasesAfter++;
							}
						}
					}

					for (int charIndex = 0; charIndex < subseqs[i].length(); charIndex++){
						if (subseqs[i].charAt(charIndex) != '-'){
							numBasesInside++;
						}
					}

					final int fullStart = fullHeaders[i].getStart();
					final int fullEnd =  fullHeaders[i].getEnd();

					final int subStart;
					final int subEnd;

					// Plus strand: the start moves up by the bases before and the end moves down
					// by the bases after. Minus strand: the two counts swap ends. Example: plus
					// 1001–1100 with 20 bases before and 30 after gives 1021–1070, which must hold
					// 50 bases.
					if (fullHeaders[i].isPlusStrand()){
						subStart = fullStart + numBasesBefore;
						subEnd = fullEnd - numBasesAfter;
					}else{
						subEnd = fullEnd - numBasesBefore;
						subStart = fullStart + numBasesAfter;
					}

					// The recomputed span must equal the bases actually inside the piece,
					// otherwise the coordinates are inconsistent.
					if (((subEnd - subStart + 1) != numBasesInside)){
						throw new IOException("Sub-Location base count incorrect (coding error?): " + fullHeaders[i]);
					}

					subHeaders[i] = new AlignHeader(fullHeaders[i].getGenomeName(), subStart, subEnd, fullHeaders[i].getChromName(), fullHeaders[i].isPlusStrand(), true);
				}
			}
		}

		// Builds header text. Across chromosomes, other genomes show the full header plus "
		// (partial)". Invalid headers keep their original line. Non-Mauve headers append the
		// chromosome name.
		final String[] subHeadersAsStrings = new String[subHeaders.length];
		for (int j = 0; j < subHeaders.length; j++){
			if (subHeaders[j] == null){
				subHeadersAsStrings[j] = null;
			}else if (spansChromosomes && j > 0){//i.e., real reference genome positions lost
				subHeadersAsStrings[j] = fullHeaders[j] + " (partial)";
			}else if (!subHeaders[j].isValid()){
				subHeadersAsStrings[j] = fullHeaderStrings[j];
			}else if (!isMauve){
				subHeadersAsStrings[j] = subHeaders[j].toString() + " " + subHeaders[j].getChromName();
			}else{
				subHeadersAsStrings[j] = subHeaders[j].toString();
			}
		}

		return new PreDBAlignedLocation(subHeadersAsStrings, subseqs, fullRefLocationForSequence.getGenomes(), fullRefLocationForSequence.getLocationSet(), refSubLocation);
	}


	/**
	 * Reads only the header lines before the first ">" line and returns genome names in file
	 * order. Non-Mauve lines look like "# GENOME = name", matched case-insensitively with the
	 * spaces around the name dropped. Mauve lines look like "#SequenceNFile path"; only the text
	 * after the last slash or backslash is kept, and N is not used.
	 */
	public static List<String> getSequenceFileNames(File alignFile, boolean isMauve) throws IOException{

		final List<String> names = new ArrayList<String>();

		// The reader is closed in the finally block, even when reading throws.
		final BufferedReader in = FileAndStringUtilities.getReader(alignFile);
		try{

		String line ="";

		if (!isMauve){
			final Pattern p = Pattern.compile("(?i)^#\\s*GENOME\\s*=\\s*(.*?)\\s*$");

			while ((line = in.readLine()) != null){

				if (!line.startsWith(">")){
					final Matcher m = p.matcher(line);
					final boolean match = m.find();
					if (match) {
						final String name = m.group(1);
						names.add(name);
					}
				}else{
					break;
				}
			}

		}else{

			final Pattern p = Pattern.compile("^#Sequence(\\d+)File\\s+(.*)$");

			while ((line = in.readLine()) != null){

				if (!line.startsWith(">")){
					final Matcher m = p.matcher(line);
					final boolean match = m.find();
					if (match){
						// Example: "#Sequence2File dir/genomeB.fas" yields "genomeB.fas".
						String name = m.group(2).replaceFirst("^.*[\\\\/]", "");
						names.add(name);
					}
				}else{
					break;
				}
			}
		}

		return names;
		}finally{
			in.close();
		}
	}
}
