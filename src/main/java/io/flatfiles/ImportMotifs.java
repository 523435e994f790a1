/*
 * Parses a tab-delimited text file of DNA motif matrices into frequency motifs (SequenceMotif) and
 * affinity motifs (AffinityMotif). Each header line starting with '/' opens a motif, and the A C G
 * T rows after it fill the motif until the next header or the end of the file. Problems go into
 * the fields of this object rather than being thrown. A caller runs loadACGTfreqMatrices first and
 * then reads the motif lists and getErrorReportOrNullIfOK. All fields persist across loads, so
 * names from earlier files still count as duplicates, and a fatal error blocks later loads.
 */
package io.flatfiles;

import annotations.enums.MotifType;
import annotations.enums.Species;
import annotations.indices.MotifIndex;
import annotations.motifs.AffinityMotif;
import annotations.motifs.AffinityMotifAnno;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * Imports frequency and/or affinity motifs from a correctly formatted text file.
 */
public class ImportMotifs {
	/**
	 * Gets every name whose motif reached the save step, including rejected ones, so any later
	 * motif with the same name is reported as a duplicate.
	 */
	Set<String> names = new HashSet<String>();
	Set<String> preexistingNames = new HashSet<String>();
	Set<String> duplicateNames = new HashSet<String>();
	Set<String> tooLongNames = new HashSet<String>();
	boolean hasMissingNames = false;
	/**
	 * Holds the first fatal message; once it is set, parsing stops and later calls to
	 * loadACGTfreqMatrices return at once.
	 */
	String invalidLinePrematureStop = null;
	List<SequenceMotif> motifs = new ArrayList<SequenceMotif>();
	List<AffinityMotif> affinityMotifs = new ArrayList<AffinityMotif>();
	/**
	 * The lazy capture ends at optional whitespace followed by the next KEY= token or the end of
	 * the line. For "NAME=my motif CUTOFF=2", group 1 is "my motif", because "motif" is not
	 * followed by '='.
	 */
	Pattern pName = Pattern.compile("(?i)NAME=(.+?)\\s*(?:(?:\\w+=)|$)");
	Pattern pCutoff = Pattern.compile("(?i)CUTOFF=(.+?)\\s*(?:(?:\\w+=)|$)");
	Pattern pBG = Pattern.compile("(?i)BGFREQ=(.+?)\\s*(?:(?:\\w+=)|$)");
	Pattern pType = Pattern.compile("(?i)TYPE=(.+?)\\s*(?:(?:\\w+=)|$)");
	Pattern pSpecies = Pattern.compile("(?i)SPECIES=(.+?)\\s*(?:(?:\\w+=)|$)");
	/**
	 * DESCRIPTION captures to the end of the line, so any KEY= text after it becomes part of the
	 * description.
	 */
	Pattern pDescription = Pattern.compile("(?i)DESCRIPTION=(.+?)\\s*$");
	
	/**
	 * Returns a copy, so callers cannot change the internal list.
	 */
	public List<SequenceMotif> getMotifs() {
		return new ArrayList<SequenceMotif>(motifs);
	}
	
	public List<AffinityMotif> getAffinityMotifs() {
		return new ArrayList<AffinityMotif>(affinityMotifs);
	}
	
	/**
	 * Frequency motifs come first, then affinity motifs.
	 */
	public List<ScorableSeq> getAllMotifs() {
		List<ScorableSeq> all = new ArrayList<ScorableSeq>(motifs);
		all.addAll(affinityMotifs);
		return all;
	}
	
	/**
	 * Builds messages in a fixed order. "No motifs found" is added only when nothing else went
	 * wrong, and a null result means the load succeeded.
	 */
	public List<String> getErrorReportOrNullIfOK() {
		List<String> errors = new ArrayList<String>();
		if (invalidLinePrematureStop != null) {
			errors.add(invalidLinePrematureStop);
		}
		if (hasMissingNames) {
			errors.add("File contained motifs without names");
		}
		if (!tooLongNames.isEmpty()) {
			errors.add("File contained " + tooLongNames.size() + " motif(s) with names exceeding " + StaticSettings.MAX_NAME_SIZE + " character limit");
		}
		if (!duplicateNames.isEmpty()) {
			if (duplicateNames.size() == 1) {
				// The set holds exactly one element here; the loop just extracts it.
				String name = ""; for (String d: duplicateNames) { name = d; }
				errors.add("File contained duplicate motif name: " + name);
			}
			else errors.add("File contained " + duplicateNames.size() + " duplicate names");
		}
		if (!preexistingNames.isEmpty()) {
			if (preexistingNames.size() == 1) {
				String name = ""; for (String d: preexistingNames) { name = d; }
				errors.add("Motif with name already in database: " + name);
			}
			else errors.add("File contained " + preexistingNames.size() + " motifs with names already in database");
		}
		if (errors.isEmpty() && motifs.isEmpty() && affinityMotifs.isEmpty()) {
			errors.add("No motifs found");
		}
		if (errors.isEmpty()) {
			return null;
		} else {
			return errors;
		}
	}

	/**
	 * Parses frequency and affinity matrices from the given file. Each motif starts with a header
	 * line beginning with '/' (optionally holding NAME=, TYPE=, CUTOFF=, BGFREQ=, SPECIES= and
	 * DESCRIPTION= fields), followed by one tab-delimited A C G T line per position.
	 * Parsed motifs and problems found are collected in this object's fields.
	 * @param sourceFile text file holding the motif matrices
	 */
	public void loadACGTfreqMatrices(File sourceFile) {
		// A fatal error from an earlier load stops any further parsing.
		if (invalidLinePrematureStop != null) return;
		BufferedReader in = null;
		try {
			in = FileAndStringUtilities.getReader(sourceFile);
			// Used only to reject names already stored in the motif index.
			MotifIndex mi = MotifIndex.getInstance();
			
			//current things being parsed
			String currentMotifName = null;
			Double currentCutoff = null;
			MotifType currentType = null;
			Species currentSpecies = null;
			String currentDescription = null;
			double[] currentPreferredBGFreqs = null;
			
			int currentPosition = 0;
			String line;
			// Stays null until the first data row after a header, so a header with no rows is
			// dropped without any error.
			Map<Integer, double[]> pos2val = null;
			while ((line = in.readLine()) != null) {
				//process each line
				line = line.trim();
				// Lines are trimmed first, so indented comments and blank lines with spaces are
				// skipped too.
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] fields = line.split("\\t");
				if (line.startsWith("/")) {
					//begin new motif
					if (pos2val != null) {
						//save last motif
						double[][] matrix = getFrequencyMatrixMotif(pos2val);
						// Only the first matching check is recorded for a motif: duplicate, then
						// empty, too long, already in the index, and finally type. The name is
						// still added below, so repeats of a rejected name are flagged as well.
						if (names.contains(currentMotifName)) {
							duplicateNames.add(currentMotifName);
						} else if (currentMotifName.isEmpty()) {
							hasMissingNames = true;
						} else if (currentMotifName.length() > StaticSettings.MAX_NAME_SIZE) {
							tooLongNames.add(currentMotifName);
						} else if (mi.getMotif(currentMotifName) != null) {
							preexistingNames.add(currentMotifName);
						} else if (currentType == MotifType.FrequencyMotif) {
							SequenceMotif motif = new SequenceMotif(currentMotifName, matrix, null);
							// An annotation is attached only when at least one optional header
							// field was given.
							if (currentCutoff != null || currentPreferredBGFreqs != null || currentSpecies != null || currentDescription != null) {
								SeqMotifAnno anno = new SeqMotifAnno();
								if (currentCutoff != null) anno.setOptionalPreferredCutoff(currentCutoff);
								if (currentPreferredBGFreqs != null) {
									anno.setOptionalPreferredBackgroundFrequencies(currentPreferredBGFreqs);
								}
								if (currentSpecies != null) anno.setSourceSpecies(currentSpecies);
								if (currentDescription != null) anno.setDescription(currentDescription);
								motif.setOptionalAnnotation(anno);
							}
							motifs.add(motif);
						} else {
							AffinityMotif motif = new AffinityMotif(matrix, currentMotifName);
							// Background frequencies do not apply to affinity motifs and are never
							// attached here.
							if (currentCutoff != null || currentSpecies != null || currentDescription != null) {
								AffinityMotifAnno anno = new AffinityMotifAnno();
								if (currentCutoff != null) anno.setOptionalPreferredCutoff(currentCutoff);
								if (currentSpecies != null) anno.setSourceSpecies(currentSpecies);
								if (currentDescription != null) anno.setDescription(currentDescription);
								motif.setOptionalAnnotation(anno);
							}
							affinityMotifs.add(motif);
						}
						names.add(currentMotifName);
					}
					//start next motif
					String currentMotifLine = line.replaceFirst("^/+", "").trim();
					//is there a name?
					Matcher mName = pName.matcher(currentMotifLine);
					if (mName.find()) {
						currentMotifName = mName.group(1);
						// Cutoff and background are cleared here; type, species and description
						// are assigned on every path below, so no value carries over from the
						// previous motif.
						currentCutoff = null;
						currentPreferredBGFreqs = null;
						Matcher mType = pType.matcher(currentMotifLine);
						Matcher mCutoff = pCutoff.matcher(currentMotifLine);
						Matcher mBG = pBG.matcher(currentMotifLine);
						Matcher mSpecies = pSpecies.matcher(currentMotifLine);
						Matcher mDescription = pDescription.matcher(currentMotifLine);
						if (mType.find()) {
							// Only TYPE=PSAM, in any case, makes an affinity motif; any other TYPE
							// value, or none, gives a frequency motif.
							if (mType.group(1).trim().equalsIgnoreCase("PSAM")) {
								currentType = MotifType.AffinityMotif;
							} else {
								currentType = MotifType.FrequencyMotif;
							}
						} else {
							currentType = MotifType.FrequencyMotif;
						}
						if (mCutoff.find()) {
							String cutoffTxt = mCutoff.group(1);
							try {
								currentCutoff = Double.parseDouble(cutoffTxt);
							} catch(NumberFormatException e) {
								// An unparsable cutoff ends the whole load, but motifs saved
								// earlier stay in the lists.
								invalidLinePrematureStop = "Not a valid cutoff: " + cutoffTxt + " (line: " + currentMotifLine + ")";
								return;
							}
						}
						if (mSpecies.find()) {
							Species sp = Species.getSpecies(mSpecies.group(1).trim().toUpperCase());
							// OTHER is stored as null, so no species annotation is set.
							currentSpecies = (sp == Species.OTHER)? null: sp;
						} else {
							currentSpecies = null;
						}
						if (mDescription.find()) {
							currentDescription = mDescription.group(1).trim();
							if (currentDescription.length()> StaticSettings.MAX_DESC_SIZE) {
								// The result is exactly MAX_DESC_SIZE characters long, ending in
								// "...".
								currentDescription = currentDescription.substring(0, StaticSettings.MAX_DESC_SIZE - 3) + "...";
							}
							
						} else {
							currentDescription= null;
						}
						// BGFREQ is read only for frequency motifs. A value with a count other
						// than four pipe-separated tokens is silently ignored, leaving no
						// background frequencies.
						if (currentType == MotifType.FrequencyMotif && mBG.find()) {
							String[] bgTokens = mBG.group(1).split("\\|");
							if (bgTokens.length == 4) {
								currentPreferredBGFreqs = new double[4];
								double sum = 0;
								for (int i=0; i < bgTokens.length; i++) {
									try {
										currentPreferredBGFreqs[i] = Double.parseDouble(bgTokens[i]);
										if (currentPreferredBGFreqs[i] < 0 || currentPreferredBGFreqs[i] > 1) {
											invalidLinePrematureStop = "Background frequencies must fall between 0.0 and 1.0" + " (line: " + currentMotifLine + ")";	
											return;
										}
										sum += currentPreferredBGFreqs[i];
									} catch(NumberFormatException e) {
										invalidLinePrematureStop = "Not a valid background frequency number: " + bgTokens[i] + " (line: " + currentMotifLine + ")";
										return;
									}
								}
								// Allows a small rounding error: "0.25|0.25|0.25|0.26" sums to
								// 1.01 and passes, while a sum of 1.02 is rejected.
								if (Math.abs(sum - 1) > 0.011) {
									invalidLinePrematureStop = "Sum of background frequencies must equal 1.00 (+/- 0.01).  Sum of " + currentMotifName + " was: " + sum;
									return;
								}
							}
						}
					} else {
						// A header without NAME= uses its whole text as the name: "/ MyMotif"
						// gives "MyMotif", while "/" alone gives an empty name, which is later
						// flagged as missing.
						currentMotifName = currentMotifLine;
						currentCutoff = null;
						currentPreferredBGFreqs = null;
						currentSpecies = null;
						currentDescription = null;
						currentType = MotifType.FrequencyMotif;
					}
					pos2val = null;
					currentPosition = 0;
				} else {
					//we're in the middle of a motif
					if (currentMotifName == null) {
						// A data row appeared before any header.
						invalidLinePrematureStop = "Invalid line (was expecting header beggining with / and motif name):<br>" + line;
						return;
					}
					// Columns beyond the fourth are ignored.
					if (fields.length < 4) {
						invalidLinePrematureStop = "Invalid line (expecting four tab-delimited frequencies):<br>" + line;
						return;
					}
					int pos; double a; double c; double g; double t;
					try {
						// Positions are implicit: row n after a header becomes position n,
						// counting from 0.
						pos = currentPosition;
						a = Double.parseDouble(fields[0]);
						c = Double.parseDouble(fields[1]);
						g = Double.parseDouble(fields[2]);
						t = Double.parseDouble(fields[3]);
					} catch (NumberFormatException e) {
						invalidLinePrematureStop = "Unable to parse numbers in line:<br>" + line;
						return;
					}
					double[] vals = new double[]{a, c, g, t};
					//fix minor negative or >1 values caused by rounding errors, reject others
					for (int i = 0; i < vals.length; i++) {
						// Small overshoots are clamped: -0.01 becomes 0 and 1.015 becomes 1, while
						// -0.03 or 1.03 stops the load.
						if (vals[i] < -0.02 || vals[i] > 1.02) {
							invalidLinePrematureStop = "Value must fall between 0.0 and 1.0 (line: " + line + ")";
							return;
						} else if (vals[i] < 0) {
							//fix minor rounding errors below 0
							vals[i] = 0;
						} else if (vals[i] > 1) {
							//fix minor rounding errors above 1
							vals[i] = 1;
						}
					}
					//if frequency matrix make sure values sum to 1.0
					//if affinity motif, make sure at least one 1.0 at each position
					if (currentType == MotifType.FrequencyMotif) {
						// The sum uses the unclamped parsed values. For example,
						// 0.25+0.25+0.25+0.24 = 0.99 passes, but exactly 0.98 fails because the
						// bounds are exclusive.
						double sum = a + c+ g + t;
						if (sum <= 0.98 || sum >= 1.02) {
							invalidLinePrematureStop = "Sum of frequencies was " + sum + " (required: 0.98-1.02) for line:<br>" + line;
							return;
						}
					} else if (currentType == MotifType.AffinityMotif) {
						boolean foundValOne = false;
						for (int i = 0; i < vals.length; i++) {
							// Checks the clamped values. The row 1.0 0.3 0.2 0.1 passes, as does
							// 0.995 for any base.
							if (Math.abs(vals[i] - 1) < 0.01) {
								foundValOne = true;
							}
						}
						if (!foundValOne) {
							invalidLinePrematureStop = "Affinity matrix must have value of 1.0 for at least one base at each position" + " (line: " + line + ")";
							return;
						}
					}
					// Created lazily, so a non-null map signals that the current motif has data to
					// save.
					if (pos2val == null) {
						pos2val = new HashMap<Integer, double[]>();
					}
					pos2val.put(pos, vals);
					currentPosition++;
				}
			}
			//add last motif if it exists
			if (pos2val != null) {
				//save last motif
				double[][] matrix = getFrequencyMatrixMotif(pos2val);
				// The final motif has no following header to trigger its save, so the same checks
				// and construction as in the loop run here.
				if (names.contains(currentMotifName)) {
					duplicateNames.add(currentMotifName);
				} else if (currentMotifName.isEmpty()) {
					hasMissingNames = true;
				} else if (currentMotifName.length() > StaticSettings.MAX_NAME_SIZE) {
					tooLongNames.add(currentMotifName);
				} else if (mi.getMotif(currentMotifName) != null) {
					preexistingNames.add(currentMotifName);
				} else if (currentType == MotifType.FrequencyMotif) {
					SequenceMotif motif = new SequenceMotif(currentMotifName, matrix, null);
					if (currentCutoff != null || currentPreferredBGFreqs != null || currentSpecies != null || currentDescription != null) {
						SeqMotifAnno anno = new SeqMotifAnno();
						if (currentCutoff != null) anno.setOptionalPreferredCutoff(currentCutoff);
						if (currentPreferredBGFreqs != null) {
							anno.setOptionalPreferredBackgroundFrequencies(currentPreferredBGFreqs);
						}
						if (currentSpecies != null) anno.setSourceSpecies(currentSpecies);
						if (currentDescription != null) anno.setDescription(currentDescription);
						motif.setOptionalAnnotation(anno);
					}
					motifs.add(motif);
				} else {
					AffinityMotif motif = new AffinityMotif(matrix, currentMotifName);
					if (currentCutoff != null || currentSpecies != null || currentDescription != null) {
						AffinityMotifAnno anno = new AffinityMotifAnno();
						if (currentCutoff != null) anno.setOptionalPreferredCutoff(currentCutoff);
						if (currentSpecies != null) anno.setSourceSpecies(currentSpecies);
						if (currentDescription != null) anno.setDescription(currentDescription);
						motif.setOptionalAnnotation(anno);
					}
					affinityMotifs.add(motif);
				}
				names.add(currentMotifName);
			}
		} catch (FileNotFoundException e) {
			// The message goes into the error field instead of being thrown.
			invalidLinePrematureStop = "File not found: " + sourceFile.getName();
			return;
		} catch (IOException e) {
			invalidLinePrematureStop = "Error occurred while reading file: " + sourceFile.getName();
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// A failure to close sets the error even when parsing itself succeeded, so
					// getErrorReportOrNullIfOK will report it.
					invalidLinePrematureStop = "Error occurred while reading file: " + sourceFile.getName();
				}
			}
		}
	}

	/** Return 2-dimensional double array of frequencies or affinity scores where columns are ACGT */
	private static double[][] getFrequencyMatrixMotif(Map<Integer, double[]> pos2vals) {
		// Positions are stored as the consecutive keys 0..n-1, so every get(i) below finds a row;
		// the columns are A, C, G, T.
		double[][] matrix = new double[pos2vals.keySet().size()][4];
		for (int i=0; i < matrix.length; i++) {
			double[] vals = pos2vals.get(i);
			for (int j=0; j < vals.length; j++) {
				matrix[i][j] = vals[j];
			}
		}
		return matrix;
	}
}
