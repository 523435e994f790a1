package utilities.sequence;

import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;
import gui.interfaces.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plot.browsers.sequence.RepeatType;
import plot.browsers.sequence.SequenceBrowserSettings;

/**
 * Scans each location for a query in which the placeholder P marks positions that must form a
 * direct or inverted repeat with their paired position. Hits go to listeners one at a time,
 * followed by null when a scan ends without being cancelled.
 */
public class SequenceScannerDetailed implements CancelListener, SeqScannable
{
	// Length of each sequence chunk scanned at once
	private static int SEQ_CHUNK_SIZE = 1000000;
	
	private volatile boolean cancelRequested = false;
	
	private final List<Location> locations;
	private final boolean plusStrand;
	private final boolean minusStrand;
	private final List<int[]> palinIndices;
	private String seqToFind;
	private String seqToFindRC;
	
	private char pChar = 'P';
	
	private final RepeatType repeatType;
	private final boolean allowOverlap;
	
	int seqLength;
	
	private Set<SelectionListener<Location>> listeners = new HashSet<SelectionListener<Location>>();
	
	
	
	public SequenceScannerDetailed(List<Location> locations, SequenceBrowserSettings sbSettings)
	{
		this (locations, sbSettings.getSequence(), sbSettings.isPlusStrand(), sbSettings.isMinusStrand(), sbSettings.getRepeatType(), sbSettings.isAllowOverlap());
		
	}
	
	
	
	/**
	 * The given list is sorted in place and kept, not copied. The query is upper-cased, so
	 * lower-case input works.
	 */
	public SequenceScannerDetailed(List<Location> locationsThatWillBeSorted, String querySeq, boolean plusStrand, boolean minusStrand, RepeatType repeatType, boolean allowOverlap)
	{
		this.repeatType = repeatType;
		this.allowOverlap = allowOverlap;
		
		querySeq = querySeq.toUpperCase();
		// Resolve unambiguous palindromes, then find all remaining palindromic positions in the search sequence
		querySeq = replaceAnyUnambiguousPalindromes(querySeq,false);
		// Pairs are recorded before the IUPAC pass below. So a P facing an ambiguity code such as
		// R becomes R in the regex, yet each hit must still carry equal (or complementary) bases
		// at both positions.
		palinIndices = new ArrayList<int[]>();
		
		Set<Integer> usedIndices = new HashSet<Integer>();
		for (int i = 0; i < querySeq.length(); i++)
		{
			// Find the palindrome placeholder character
			if (querySeq.charAt(i) == pChar)
			{
				// Palindromic "P" char is found 
					// Find the position of the matching palindrome char
					

				int opposingIndex;
				if (repeatType == RepeatType.DirectRepeat)
				{
					// Odd lengths skip the unpaired middle. For length 7, half is 3, so index 1
					// pairs with 5 and index 5 pairs with 1.
					int half = querySeq.length()/2;
					if (i < half)
					{
						// Pair with the same position in the second half
						opposingIndex = i + half;
						if (querySeq.length()%2 != 0)
							opposingIndex++;
					}
					else
					{
						// Pair with the same position in the first half
						opposingIndex = i - half;
						if (querySeq.length()%2 != 0)
							opposingIndex--;
					}
				}
				else
				{
					// Inverted repeat, or complement, is the end paired with the beginning, or second-half with first-half
					opposingIndex = querySeq.length() - i - 1;
				}
				
				// The second P of a pair finds its partner already used, so each pair is stored
				// only once.
				if (usedIndices.contains(i) || usedIndices.contains(opposingIndex))
				{
					
				}
				else
				{
					usedIndices.add(i);
					usedIndices.add(opposingIndex);
					
					
					// Add these as a match
					int[] pPair = new int[2];
					pPair[0] = i;
					pPair[1] = opposingIndex;
					palinIndices.add(pPair);
				}
				
			}
		}
		
		// Now convert the remaining palindromes into something REGEX compliant
		querySeq = replaceAnyUnambiguousPalindromes(querySeq,true);
		
		// Change the remaining p-chars into N, which is a wildcard REGEX character for a single letter.
		querySeq = querySeq.replaceAll(Character.toString(pChar), "N");
		
		
		Collections.sort(locationsThatWillBeSorted);
		this.locations = locationsThatWillBeSorted;
		
		this.plusStrand = plusStrand;
		this.minusStrand = minusStrand;
		
		// Forward strand
		if (plusStrand)
			seqToFind = querySeq;
		else
			seqToFind = null;
		
		// Reverse strand
		if (minusStrand)
			seqToFindRC = SequenceUtilities.reverseComplement(querySeq);
		else
			seqToFindRC = null;
		
		// Every symbol later maps to exactly one regex character, so each match is seqLength long
		// and the stored pair indices line up with the matched text.
		this.seqLength = querySeq.length();
	}
	
	
	
	private synchronized void doScan()
	{
		// There is one set per strand. Without overlap, plus hits are only checked against plus
		// hits and minus hits against minus hits, across all locations and chunks.
		NonContinuousLocation nclPlus = new NonContinuousLocation(); 
		NonContinuousLocation nclMinus = new NonContinuousLocation();
		
		String regexPlus = plusStrand ? replaceIUPACsymbolsInRegex(seqToFind) : null;
				
		String regexMinus = minusStrand ? replaceIUPACsymbolsInRegex(seqToFindRC) : null;	

		Pattern pPlus = plusStrand ? Pattern.compile(regexPlus) : null;	
		Pattern pMinus = minusStrand ? Pattern.compile(regexMinus) : null;
		Matcher mPlus, mMinus;
		
		
		
		// Go through the locations one-at-a-time
		for (Location loc : locations)
		{
			if (cancelRequested)
				break;
			
			// Might need to split the sequence-scan into multiple parts (chunks)
			List<Location> split = Location.splitLocationForScan(loc, SEQ_CHUNK_SIZE, seqLength);
			
			for (Location locToScan : split)
			{
				if (cancelRequested)
					break;
			
				String seq = locToScan.attemptToFetchSequence(SequenceDirection.plusStrand);
				
				mPlus = plusStrand ? pPlus.matcher(seq) : null;
				mMinus = minusStrand ? pMinus.matcher(seq) : null; 
				
				// Forward strand search
				if (plusStrand)
				{
					while (!cancelRequested && mPlus.find())
					{
						Thread.yield();
						MatchResult mr = mPlus.toMatchResult();
						
						Location hit = getHitLocation(mPlus, mr, locToScan, true);
						
						boolean valid = validateRepeatForHit(mr.group());
						if (valid)
						{
							if (allowOverlap)
								notifyListeners(hit);
							else
							{
								if (!nclPlus.overlapsIgnoreStrand(hit))
								{
									nclPlus.addLocation_IS_BOTTLENECK(hit);
									notifyListeners(hit);
								}
								else
								{
									// valid turns to false
										// so the search is retried from the next position
									valid = false;
								}
							}
						}
						// && binds tighter than ||. An accepted hit without overlap lets find()
						// continue after the match end. Otherwise the region restarts one base
						// past the match start, so overlapping or shifted hits are tried. There is
						// no restart when the start is the last base, since that region would be
						// empty.
						if (valid && !allowOverlap || mr.start() + 1 == locToScan.getLength())
						{
							// Do nothing, no re-do needed
						}
						else
						{
							// Attempt to find a possible next hit - redo the "find" funtion
							 mPlus.region(mr.start()+1, locToScan.getLength());
						}
					}
				}
				
				
				// Reverse-complement search (which is matching vs. the original search sequence)
				if (minusStrand)
				{
					
					while (!cancelRequested && mMinus.find())
					{
						Thread.yield();
						MatchResult mr = mMinus.toMatchResult();

						Location hit = getHitLocation(mMinus, mr,locToScan,false);
						//"hitRC" = sequence matched to "seqToFindRC" (which is the searched REGEX reverse-complemented).
						   // thus we must complement it again for the repeat-type validation
						boolean valid = validateRepeatForHit(SequenceUtilities.reverseComplement(mr.group()));
						if (valid)
						{
							if (allowOverlap)
								notifyListeners(hit);
							else
							{
								if (!nclMinus.overlapsIgnoreStrand(hit))
								{
									nclMinus.addLocation_IS_BOTTLENECK(hit);
									notifyListeners(hit);
								}
								else
								{
									// valid turns to false
									// so the search is retried from the next position
									valid = false;
								}
							}
						}
						if (valid && !allowOverlap || mr.start() + 1 == locToScan.getLength())
						{
							// Do nothing, no re-do needed
						}
						else
						{
							// Attempt to find a possible next hit - redo the "find" funtion
							mMinus.region(mr.start()+1, locToScan.getLength());
						}
					}
					
					
				}
			}
		}

		// Null signals completion and is sent only when the scan ran to the end.
		if (!cancelRequested)
			notifyListeners(null);
	}
	
	@Override
	public List<Location> startScanInForeground(int maxNumberHits)
	{
		final List<Location> hits = new ArrayList<Location>();
		this.addListener(new SelectionListener<Location>()
		{
			@Override
			public void newSelection(Location object)
			{
				// The size check runs before adding, so the list can reach maxNumberHits + 1
				// entries, and the next hit then cancels. The null end signal is never stored.
				if (hits.size() > maxNumberHits)
					SequenceScannerDetailed.this.cancelRequested();
				else if (object != null)
					hits.add(object);
			}
		});
		// Runs on the calling thread, so hits is complete when this returns.
		doScan();
		return hits;
	}

	@Override
	public void startScanInBackground()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doScan();
			}
		});
		t.start();
	}
	
	/**
	 * 
	 * @param hitFwd (forward strand)
	 * @return true if every palindromic pair in the hit forms the required repeat
	 */
	private synchronized boolean validateRepeatForHit(String hitFwd)
	{
		// Check the match's with paired match's
		for (int[] indexPair : palinIndices)
		{
			char c1 = hitFwd.charAt(indexPair[0]);
			char c2 = hitFwd.charAt(indexPair[1]);
			
			// An N in the scanned sequence never satisfies a pair, even though the regex "." let
			// it match.
			if (c1 == 'N' || c2 == 'N')
				// One nucleotide was "N", which does not match anything
				return false;
			
			if (repeatType == RepeatType.InvertedRepeat)
			{
				char comp1 = SequenceUtilities.complement(c1);
				if (comp1 != c2)
					return false;
			}
			else
			{
				if (c1 != c2)
					return false;
			}
		}
		return true;
	}
	
	private synchronized Location getHitLocation(Matcher m, MatchResult mr, Location locScanned,boolean isPlus)
	{
		int start = mr.start();
		// Example: chunk min 1000, match start 5 and query length 8 give a hit from 1005 to 1012.
		int x1 = start + locScanned.getMin();
		int x2 = x1 + seqLength - 1;

		return new Location(x1, x2, isPlus, locScanned.getSequence());
	}
	
	
	/**
	 * Fills palindrome placeholder positions ("P") whose paired position holds a plain nucleotide with the
	 * same nucleotide (direct repeat) or its complement (inverted repeat). A "P" at the unpaired centre
	 * position becomes an "N".
	 * @param sequenceNOTregexNOTvarLength
	 * @param replaceIUPAC - if TRUE, a paired IUPAC symbol is also copied (or complemented) into the placeholder position
	 * @return the sequence with the resolved placeholders
	 */
	public String replaceAnyUnambiguousPalindromes(String sequenceNOTregexNOTvarLength, boolean replaceIUPAC)
	{
		char[] seq = new char[sequenceNOTregexNOTvarLength.length()];
		for (int i = 0; i < seq.length; i++)
			seq[i] = sequenceNOTregexNOTvarLength.charAt(i);
		
		
		
		// Inverted repeats pair the two ends moving inward, with half2index starting past the end
		// and decremented each pass. Direct repeats overwrite it with half1index plus half the
		// length.
		int half2index = sequenceNOTregexNOTvarLength.length();
		int half1index = 0;
		while (half1index < sequenceNOTregexNOTvarLength.length())
		{
			half2index--;
			
			if (repeatType == RepeatType.DirectRepeat)
			{
				// For direct repeat, compare first half with second half
				half2index = half1index + sequenceNOTregexNOTvarLength.length()/2;
				if (sequenceNOTregexNOTvarLength.length()%2 != 0)
					half2index++;
				
				// For even length 6, index 3 gives 6, which is reset to 0 and ends the loop. For
				// odd length 7, index 3 gives 7 and becomes the centre.
				if (half2index == sequenceNOTregexNOTvarLength.length())
				{
					if (sequenceNOTregexNOTvarLength.length()%2 != 0)
					{
						// Odd length: the middle character has no partner
						half2index = half1index;
					}
					else
						half2index = 0;
				}
			}
			
			if (half2index > half1index)
			{
				// Reads come from the input string and writes go to the copy, so a filled position
				// never feeds another pair.
				char h1char = sequenceNOTregexNOTvarLength.charAt(half1index);
				char h2char = sequenceNOTregexNOTvarLength.charAt(half2index);

				if (repeatType == RepeatType.InvertedRepeat)
				{
					if (h1char == pChar && h2char != pChar)
					{
						// Set h1char to the complement of h2char
						if (h2char == 'A')
							seq[half1index] = 'T';
						else if (h2char == 'T')
							seq[half1index] = 'A';
						else if (h2char == 'C')
							seq[half1index] = 'G';
						else if (h2char == 'G')
							seq[half1index] = 'C';
						else if (replaceIUPAC)
							seq[half1index] = SequenceUtilities.complement(h2char);
					}
					else if (h1char != pChar && h2char == pChar)
					{
						// Set h2char to the complement of h1char
						if (h1char == 'A')
							seq[half2index] = 'T';
						else if (h1char == 'T')
							seq[half2index] = 'A';
						else if (h1char == 'C')
							seq[half2index] = 'G';
						else if (h1char == 'G')
							seq[half2index] = 'C';
						else if (replaceIUPAC)
							seq[half2index] = SequenceUtilities.complement(h1char);
					}
				}
				else
				{
					if (h1char == pChar && h2char != pChar)
					{
						// Set h1char to the same char as h2char
						if (h2char == 'A')
							seq[half1index] = 'A';
						else if (h2char == 'T')
							seq[half1index] = 'T';
						else if (h2char == 'C')
							seq[half1index] = 'C';
						else if (h2char == 'G')
							seq[half1index] = 'G';
						else if (replaceIUPAC)
							seq[half1index] = h2char;
					}
					else if (h1char != pChar && h2char == pChar)
					{
						// Set h2char to the same char as h1char
						if (h1char == 'A')
							seq[half2index] = 'A';
						else if (h1char == 'T')
							seq[half2index] = 'T';
						else if (h1char == 'C')
							seq[half2index] = 'C';
						else if (h1char == 'G')
							seq[half2index] = 'G';
						else if (replaceIUPAC)
							seq[half2index] = h1char;
					}
				}
				half1index++;
			}
			else if (half2index == half1index)
			{
				// Set the center of the palindrome to an "N" (for "aNy single letter (digit)" regex character)
				if (sequenceNOTregexNOTvarLength.charAt(half1index) == pChar)
					seq[half1index] = 'N';
				break;
			}
			else
			{
				// No more pairwise characters exist to be checked
				break;
			}
		}
		return new String(seq);
	}

	public static String replaceIUPACsymbolsInRegex(String regex)
	{
		// Order matters: the three-base codes B, D, H and V expand to classes that contain the
		// two-base codes Y, K, S, R, M and W. Those must be replaced first, or they would be
		// expanded again inside the brackets. Each class also lists its own code, so an ambiguous
		// base in the scanned sequence still matches.
		regex = regex.replaceAll("N", ".");
		regex = regex.replaceAll("R", "[GAR]");
		regex = regex.replaceAll("Y", "[TCY]");
		regex = regex.replaceAll("K", "[GTK]");
		regex = regex.replaceAll("M", "[ACM]");
		regex = regex.replaceAll("S", "[GCS]");
		regex = regex.replaceAll("W", "[ATW]");
		regex = regex.replaceAll("B", "[GTCBYKS]");
		regex = regex.replaceAll("D", "[GATDRKW]");
		regex = regex.replaceAll("H", "[ACTHYMW]");
		regex = regex.replaceAll("V", "[GCAVRMS]");
		return regex;
	}
	
	
	private synchronized void notifyListeners(Location hitOrNull)
	{
		for (SelectionListener<Location> listener : listeners)
		{
			listener.newSelection(hitOrNull);
		}
	}
	
	@Override
	public synchronized void addListener(SelectionListener<Location> listener)
	{
		listeners.add(listener);
	}
	@Override
	public synchronized void removeListener(SelectionListener<Location> listener)
	{
		listeners.remove(listener);
	}
	@Override
	public void cancelRequested()
	{
		// The flag is never cleared, so a cancelled scanner ends any later scan at once.
		cancelRequested = true;
	}

}
