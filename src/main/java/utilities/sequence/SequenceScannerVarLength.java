package utilities.sequence;

import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;
import gui.interfaces.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plot.browsers.sequence.RepeatType;
import plot.browsers.sequence.SearchMode;
import plot.browsers.sequence.SequenceBrowserSettings;

/**
 * Scans sorted plus-strand locations for a gapped repeat or for a pattern with {x,y} ranges, and
 * reports each hit to listeners. A null notification marks the end of a scan that was not
 * cancelled.
 */
public class SequenceScannerVarLength implements CancelListener, SeqScannable {

	// === static vars ===
	private static int SEQ_CHUNK_SIZE = 1000000;

	// === instance vars ===
	private volatile boolean cancelRequested = false;
	private final List<Location> locations;
	private final boolean plusStrand, minusStrand;

	private String regexPlus;
	// Regex strings for searching plus and minus strands...
	private String regexMinus;

	//gapped repeat vars
	private final boolean isGappedRepeat;
	private final boolean hasGap;
	private final int minGap;
	private final int maxGap;
	private final int palindromeHalfLength;
	private final int maxMatchLength;
	private final RepeatType repeatType;
	private final boolean allowOverlap;

	//listeners
	private Set<SelectionListener<Location>> listeners = new HashSet<SelectionListener<Location>>();

	public SequenceScannerVarLength(List<Location> locationsThatWillBeSorted, SequenceBrowserSettings sbSettings) {
		this(locationsThatWillBeSorted, sbSettings.getSequence(), sbSettings.isPlusStrand(), sbSettings.isMinusStrand(), sbSettings.getOptionalMinGapVal(), sbSettings.getOptionalMaxGapVal(),
				sbSettings.getSearchMode(), sbSettings.getRepeatType(), sbSettings.isAllowOverlap(), sbSettings.isIupacLiteral());
	}

	/** Create a scanner that searches |locations|. */
	public SequenceScannerVarLength(	List<Location> locationsThatWillBeSorted, String searchTerm, boolean plusStrand, boolean minusStrand, int optionalMinGap, int optionalMaxGap, SearchMode searchMode,
			RepeatType repeatType, boolean allowOverlap, boolean iupacLiteral) {

		// important: locations must be sorted
		Collections.sort(locationsThatWillBeSorted);
		// The caller's list is sorted in place and kept by reference, not copied.
		locations = locationsThatWillBeSorted;
		this.plusStrand = plusStrand;
		this.minusStrand = minusStrand;
		this.repeatType = repeatType;
		this.allowOverlap = allowOverlap;

		// Upper-cased because SequenceUtilities.complement maps only upper-case letters and turns
		// anything else into N.
		searchTerm = searchTerm.trim().toUpperCase();
		isGappedRepeat = searchMode == SearchMode.GappedRepeat;

		if (isGappedRepeat) {
			minGap = optionalMinGap;
			maxGap = optionalMaxGap;
			palindromeHalfLength = searchTerm.length();
		} else {
			minGap = 0;
			maxGap = 0;
			palindromeHalfLength = 0;
		}
		// A maxGap of zero drops the N{min,max} segment, so minGap then plays no part in the
		// regex.
		hasGap = maxGap > 0;

		if (isGappedRepeat) {
			// This is the longest possible hit: two arms plus the widest gap. For example, term
			// ACG with maxGap 5 gives 3*2+5 = 11.
			maxMatchLength = maxGap + searchTerm.length() * 2;

			// build the regex strings
			StringBuffer sb = new StringBuffer();

			if (repeatType == RepeatType.DirectRepeat) {

				sb.append("(" + searchTerm + ")");
				if (hasGap) {
					sb.append("N{" + minGap + "," + maxGap + "}");
				}

				// \1 must match the exact text the first group matched, so a degenerate term still
				// needs two identical copies.
				sb.append("(\\1)");
				regexPlus = iupacLiteral ? sb.toString() : SequenceScannerDetailed.replaceIUPACsymbolsInRegex(sb.toString());

				sb = new StringBuffer();
				// The minus-strand direct repeat has the same shape, built on the reverse
				// complement of the term.
				String rc = SequenceUtilities.reverseComplement(searchTerm);
				sb.append("(" + rc + ")");
				if (hasGap) {
					sb.append("N{" + minGap + "," + maxGap + "}");
				}

				sb.append("(\\1)");
				regexMinus = iupacLiteral ? sb.toString() : SequenceScannerDetailed.replaceIUPACsymbolsInRegex(sb.toString());

			} else {
				sb.append(searchTerm);
				if (hasGap) {
					sb.append("N{" + minGap + "," + maxGap + "}");
				}

				// The reverse complement of term+gap+rc(term) has the same shape, so this one
				// plus-strand regex finds inverted repeats for both strands and regexMinus stays
				// null.
				sb.append(SequenceUtilities.reverseComplement(searchTerm));
				regexPlus = iupacLiteral ? sb.toString() : SequenceScannerDetailed.replaceIUPACsymbolsInRegex(sb.toString());

				// InvertedRepeat handled using regexPlus only

				 regexMinus = null;

			}
		} else {
			// PATTERN

			// start with characters between { and }.....
			// then find sub-terms that do not contain any curly braket characters...

			Pattern p = Pattern.compile("([ACGTNRYKMSWBDHV]+)(\\{(\\d+),(\\d+)})?");
			// Each match is a run of IUPAC letters, optionally followed by {x,y}, which applies
			// only to its last letter. For ACG{2,4}T the sub-terms are AC and T, and the variable
			// letter is G with range [2,4].
			Matcher m = p.matcher(searchTerm);
			int lengthTally = 0;

			// each subterm should contain no variable length characters
			// for each subterm (not the last subterm) there should be two new arrays:
			// 1) the varCharLetter (character enclosed by brackets)
			// 2) the range of allowed character lengths
			List<String> subTerms = new ArrayList<String>();
			List<String> varCharLetters = new ArrayList<String>();
			List<int[]> varCharTerms = new ArrayList<int[]>();

			while (m.find()) {
				String subseq = m.group(1);
				lengthTally += subseq.length();
				if (m.group(2) == null) {
					subTerms.add(subseq);
				} else {
					subTerms.add(subseq.substring(0, subseq.length() - 1));
					// the last char has the {x,y} term that controls the range of this char
					varCharLetters.add(subseq.substring(subseq.length() - 1, subseq.length()));
					// parse the {x,y} range
					int min = Integer.parseInt(m.group(3));
					int max = Integer.parseInt(m.group(4));
					// The variable letter was already counted once in subseq, so only max-1 is
					// added. ACG{2,4}T gives 3+3+1 = 7, which is 2+4+1.
					lengthTally += Math.max(min, max) - 1;
					varCharTerms.add(new int[] { Math.min(min, max), Math.max(min, max) });
				}

			}
			// This is zero when the term holds no IUPAC letters; doScan then only signals
			// completion.
			maxMatchLength = lengthTally;

			regexPlus = iupacLiteral ? searchTerm : SequenceScannerDetailed.replaceIUPACsymbolsInRegex(searchTerm);

			if (minusStrand) {
				StringBuffer sbRev = new StringBuffer();
				// Builds the reverse complement back to front, each range moving ahead of its
				// sub-term, so ACG{2,4}T becomes AC{2,4}GT. The i-th range is paired with the i-th
				// sub-term, so every sub-term but the last is expected to end in a range.
				for (int i = subTerms.size() - 1; i >= 0; i--) {
					if (i < varCharLetters.size()) {
						String letter = varCharLetters.get(i);
						// add [CHAR]{x,y}
						sbRev.append(SequenceUtilities.reverseComplement(letter));
						sbRev.append("{" + varCharTerms.get(i)[0] + "," + varCharTerms.get(i)[1] + "}");
					}
					String s = subTerms.get(i);
					if (!s.isEmpty()) {
						sbRev.append(SequenceUtilities.reverseComplement(s));
					}
				}
				regexMinus = iupacLiteral ? sbRev.toString() : SequenceScannerDetailed.replaceIUPACsymbolsInRegex(sbRev.toString());

			}
		}

	}

	/** This is a blocking method. */
	private void doScan() {

		// These hold the hits already reported per strand, and are used to drop overlapping hits
		// when overlap is not allowed.
		NonContinuousLocation nclPlus = new NonContinuousLocation();
		NonContinuousLocation nclMinus = new NonContinuousLocation();
		boolean inverted = repeatType == RepeatType.InvertedRepeat;

		if (maxMatchLength == 0) {
			notifyListeners(null);
			return;
		}

		// Inverted repeats always use the plus regex, which covers both strands, even when
		// plusStrand is false.
		Pattern pPlus = (!plusStrand && !inverted) ? null : Pattern.compile(regexPlus);
		Pattern pMinus = regexMinus != null ? Pattern.compile(regexMinus) : null;

		for (Location loc : locations) {
			// Sequence is always fetched from the plus strand; minus-strand hits come from the
			// reverse-complemented regexes run over it.
			assert (loc.isPlusStrand());

			if (cancelRequested)
				break;

			// it is assumed that the locations are already sorted!!!
			List<Location> split = Location.splitLocationForScan(loc, SEQ_CHUNK_SIZE, maxMatchLength);
			for (Location locToScan : split) {

				if (cancelRequested)
					break;

				// fetch sequence
				String seq = locToScan.attemptToFetchSequence(SequenceDirection.plusStrand);

				Matcher mPlus = (!plusStrand && !inverted) ? null : pPlus.matcher(seq);
				Matcher mMinus = pMinus != null ? pMinus.matcher(seq) : null;

				if (plusStrand || inverted) {
					while (!cancelRequested && mPlus.find()) {
						Thread.yield();

						MatchResult mr = mPlus.toMatchResult();
						if (isGappedRepeat) {
							// The window runs from the match start for up to maxMatchLength bases,
							// cut at the end of the chunk.
							String searchSeq = seq.substring(mr.start(), Math.min(seq.length(), mr.start() + maxMatchLength));

							// either plus or minus or both (if inverted repeat)
							List<Location> hits;
							if (inverted) {
								// The strands of inverted hits follow the plusStrand and
								// minusStrand flags, since one pass serves both.
								hits = getValidRepeats(mr.start(), searchSeq, locToScan, plusStrand, minusStrand);
							} else {
								hits = getValidRepeats(mr.start(), searchSeq, locToScan, true, false);
							}

							// if overlapping results not allowed, check them here...
							if (!allowOverlap) {
								Iterator<Location> iter = hits.iterator();
								while (iter.hasNext()) {
									Location hit = iter.next();
									if (hit.isPlusStrand()) {
										if (nclPlus.overlapsIgnoreStrand(hit)) {
											iter.remove();
										} else {
											nclPlus.addLocation_IS_BOTTLENECK(hit);
										}
									} else {
										if (nclMinus.overlapsIgnoreStrand(hit)) {
											iter.remove();
										} else {
											nclMinus.addLocation_IS_BOTTLENECK(hit);
										}
									}
								}
							}

							for (Location hit : hits) {
								notifyListeners(hit);
							}

							// Matcher.region resets the matcher, so the next find starts one base
							// after this match start and overlapping matches are tried. If a hit
							// was kept without overlap, find instead continues after the match
							// end.
							if ((allowOverlap || hits.isEmpty())) {
								// update the search area...
								if (mr.start() + 1 != locToScan.getLength()) {
									mPlus.region(mr.start() + 1, locToScan.getLength());
								}
							}

						} else {
							Location hit = getHitLocation(mPlus, mr, locToScan, true);

							// valid becomes false when the hit overlaps one already reported. The
							// search then restarts one base after the match start, as it does when
							// overlap is allowed.
							boolean valid = true;
							if (allowOverlap) {
								notifyListeners(hit);
							} else {
								if (!nclPlus.overlapsIgnoreStrand(hit)) {
									nclPlus.addLocation_IS_BOTTLENECK(hit);
									notifyListeners(hit);
								} else {
									valid = false;
								}
							}

							// update the search area...
							if ((allowOverlap || !valid) && mr.start() + 1 < locToScan.getLength()) {
								mPlus.region(mr.start() + 1, locToScan.getLength());
							}
						}
					}
				}
				if (minusStrand && !inverted) {
					while (!cancelRequested && mMinus.find()) {
						Thread.yield();

						MatchResult mr = mMinus.toMatchResult();
						if (isGappedRepeat) {
							String searchSeq = seq.substring(mr.start(), Math.min(seq.length(), mr.start() + maxMatchLength));

							List<Location> hits = getValidRepeats(mr.start(), searchSeq, locToScan, false, true);

							if (!allowOverlap) {
								Iterator<Location> iter = hits.iterator();
								while (iter.hasNext()) {
									Location hit = iter.next();
									if (nclMinus.overlapsIgnoreStrand(hit)) {
										iter.remove();
									} else {
										nclMinus.addLocation_IS_BOTTLENECK(hit);
									}
								}
							}

							for (Location hit : hits) {
								notifyListeners(hit);
							}

							if ((allowOverlap || hits.isEmpty())) {
								// update the search area...
								if (mr.start() + 1 != locToScan.getLength()) {
									mMinus.region(mr.start() + 1, locToScan.getLength());
								}
							}
						} else {
							Location hit = getHitLocation(mMinus, mr, locToScan, false);

							boolean valid = true;
							if (allowOverlap) {
								notifyListeners(hit);
							} else {
								if (!nclMinus.overlapsIgnoreStrand(hit)) {
									notifyListeners(hit);
									nclMinus.addLocation_IS_BOTTLENECK(hit);
								} else {
									valid = false;
								}
							}

							// update the search area...
							if ((allowOverlap || !valid) && mr.start() + 1 < locToScan.getLength()) {
								mMinus.region(mr.start() + 1, locToScan.getLength());
							}
						}
					}
				}
			}
		}

		// A cancelled scan sends no final null.
		if (!cancelRequested) {
			notifyListeners(null);
		}

	}

	@Override
	public List<Location> startScanInForeground(final int maxNumberHits) {
		final List<Location> hits = new ArrayList<Location>();
		addListener(new SelectionListener<Location>() {

			@Override
			public void newSelection(Location object) {
				// Once more than maxNumberHits hits are held, the next notification cancels the
				// scan instead of adding. The final null is never stored.
				if (hits.size() > maxNumberHits) {
					cancelRequested();
				} else if (object != null) {
					hits.add(object);
				}
			}
		});
		doScan();
		return hits;
	}

	@Override
	public void startScanInBackground() {
		// Listeners are notified on this new thread, not on the caller's.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				doScan();
			}
		});
		t.start();
	}

	/** Finds the repeats that start at the left side of |window|.
	 *
	 * @param startPos The index (relative to the scanned location) of the left-most side of the search window.
	 * @param window The sequence to be searched on the plus strand that starts at |startPos|.
	 * @param locScanned The Location currently being searched
	 * @return the repeat locations found; only the last one(s) when overlap is not allowed
	 */
	private synchronized List<Location> getValidRepeats(int startPos, String window, Location locScanned, boolean includePlus, boolean includeMinus) {

		// assume this will start with palindrome length...
		String leftSideSeq = window.substring(0, palindromeHalfLength);
		// get the seq to the right
		String rightSideCandidateSequence = window.substring(palindromeHalfLength + minGap, window.length());

		List<Location> hits = new ArrayList<Location>();

		// The left arm is the concrete bases at the match start. A window whose left arm holds N
		// gives no hits.
		if (!leftSideSeq.contains("N")) {

			String rightSideForInverted = SequenceUtilities.reverseComplement(leftSideSeq);

			Pattern rightSidePattern;
			if (repeatType == RepeatType.DirectRepeat) {
				// The right arm must repeat those exact bases, or their reverse complement for an
				// inverted repeat.
				rightSidePattern = Pattern.compile(leftSideSeq);
			} else {
				rightSidePattern = Pattern.compile(rightSideForInverted);
			}

			Matcher m = rightSidePattern.matcher(rightSideCandidateSequence);

			while (m.find()) {
				int x1 = startPos + locScanned.getMin();
				// The right side starts at palindromeHalfLength+minGap. With arm 3, minGap 2 and a
				// right arm at m.start() 1, x2 = x1+8: arm, 3-base gap, arm. The right window is
				// maxGap-minGap+arm long, so the gap never exceeds maxGap.
				int x2 = x1 + palindromeHalfLength + minGap + m.start() + m.group().length() - 1;

				if (includePlus) {
					hits.add(new Location(x1, x2, true, locScanned.getSequence()));
				}
				if (includeMinus) {
					hits.add(new Location(x1, x2, false, locScanned.getSequence()));
				}

				if (m.start() + 1 != rightSideCandidateSequence.length()) {
					// Restarts one base on, so overlapping right arms are all found.
					m.region(m.start() + 1, rightSideCandidateSequence.length());
				}
			}
		}

		if (!allowOverlap) {
			if (hits.isEmpty()) {
				return hits;
			} else {
				if (includePlus && includeMinus) {
					// Hits are added in plus/minus pairs in order of growing span, so the last
					// pair is the widest.
					return hits.subList(hits.size() - 2, hits.size());
				} else {
					return hits.subList(hits.size() - 1, hits.size());
				}
			}
		} else {
			return hits;
		}
	}

	/** This method provides a Location object for the region described by |mr|. */
	private synchronized Location getHitLocation(Matcher m, MatchResult mr, Location locScanned, boolean isPlus) {
		// x1 is the start of the search subsequence PLUS the offset (min) of the location of the sequence
		int start = mr.start();
		// Converts the chunk-relative start to sequence coordinates. Start 10 in a chunk with min
		// 1001 and a 5-base match gives 1011..1015.
		int x1 = start + locScanned.getMin();
		int x2 = x1 + mr.group().length() - 1;

		return new Location(x1, x2, isPlus, locScanned.getSequence());
	}

	/** Notifies all listeners; a null value signals that the scan has finished. */
	private synchronized void notifyListeners(Location hitOrNull) {
		for (SelectionListener<Location> listener : listeners) {
			listener.newSelection(hitOrNull);
		}
	}

	@Override
	public synchronized void addListener(SelectionListener<Location> listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void removeListener(SelectionListener<Location> listener) {
		listeners.remove(listener);
	}

	@Override
	public void cancelRequested() {
		cancelRequested = true;
	}
}
