package io.flatfiles;

import annotations.Sequence;
import annotations.SequenceSet;

import gui.menus.workers.CancelRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import belbefen.ProgressDialog;

import utilities.FileAndStringUtilities;

public class ImportSequenceAnno {
	
	public static List<Sequence> getSequenceAnnosFromFastaOrGff3File(File sourceFile, SequenceSet seqSet, boolean truncateHeaderAtFirstSpace, Map<File, List<String>> optionalHeaderOverride, boolean verbose, CancelRequester task, ProgressDialog dialog) throws IOException {
		List<File> sourceFiles = new ArrayList<File>();
		sourceFiles.add(sourceFile);
		return getSequenceAnnosFromFastaOrGff3File(sourceFiles, seqSet, truncateHeaderAtFirstSpace, optionalHeaderOverride, verbose, task, dialog);
	}

	/**
	 * Takes sequences in either FASTA or GFF3 format and makes Sequence objects for them.
	 * @param sourceFiles - input files (must be FASTA or GFF3)
	 * @param seqSet - model being loaded into
	 * @param truncateHeaderAtFirstSpace - if true, sequence names are cut at the first whitespace of the header;
	 * 		otherwise the whole trimmed header is used.
	 * @param optionalHeaderOverride - per file, sequence names to use in place of the headers, in header order
	 * @param verbose - whether to print each sequence found
	 * @param task - for checking whether or not a cancel is requested
	 * @param dialog - for setting the dialog status of the task
	 * @return List of valid Sequence objects, or null if cancelled
	 * @throws IOException if files are invalid
	 */
	public static List<Sequence> getSequenceAnnosFromFastaOrGff3File(List<File> sourceFiles, SequenceSet seqSet, boolean truncateHeaderAtFirstSpace, Map<File, List<String>> optionalHeaderOverride, boolean verbose, CancelRequester task, ProgressDialog dialog) throws IOException {
		// Allows IUPAC codes only; U is not accepted. An empty line also matches and adds no
		// length.
		Pattern basePattern = Pattern.compile("^[AGCTNMRWSYKVHDB]*$");
		List<Sequence> list = new ArrayList<Sequence>();
		// Names are shared across all files, so they must be unique across files. The returned
		// order follows this HashMap, not file order.
		Map<String, Integer> chr2length = new HashMap<String, Integer>();
		Set<String> ucNames = new HashSet<String>();
		boolean headerOverride = optionalHeaderOverride != null;
		for (File sourceFile : sourceFiles) {
			boolean foundFirstEntry = false;
			if (sourceFiles.size() > 1) {
				dialog.setCurrent("    --> Validating file: '" + sourceFile.getName() + "'...", null);
			}
			BufferedReader in = null;
			try {
				in = FileAndStringUtilities.getReader(sourceFile);
				String line;
				String currentChr = "";
				int headerCount = 0;
				while ((line = in.readLine()) != null) {
					// A cancel discards everything and returns null.
					if (task.isCancelRequested()) return null;
					if (line.startsWith(">")) {
						headerCount++;
						// Lines before the first '>' in each file are skipped. That includes the
						// GFF3 feature lines ahead of the FASTA section.
						foundFirstEntry = true;
						String newChr;
						if (headerOverride) {
							if (!optionalHeaderOverride.containsKey(sourceFile))  throw new IOException("FASTA header override failed.");
							List<String> headers = optionalHeaderOverride.get(sourceFile);
							// Override names are matched to headers by position within this file.
							// Fewer names than headers is an error; extra names are ignored.
							if (headers.size() < headerCount) throw new IOException("FASTA header override failed.");
							newChr = headers.get(headerCount - 1);
						} else {
							if (line.length() == 1) throw new IOException("Invalid FASTA header: " + line);
							if (truncateHeaderAtFirstSpace) {
								newChr = FileAndStringUtilities.getSubstringBeforeFirstWhitespaceIgnoreLeadingWhitespace(line.substring(1, line.length()));
							} else {
								newChr = line.substring(1, line.length()).trim();
							}
						}
						if (newChr.isEmpty()) throw new IOException("Invalid FASTA header: " + line);
						currentChr = newChr;
						if (chr2length.containsKey(currentChr)) {
							throw new IOException("Duplicate Sequence name: " + currentChr);
						} else if (ucNames.contains(currentChr.toUpperCase())) {
							throw new IOException("Duplicate Sequence name (case is ignored): " + currentChr);
						}
						chr2length.put(currentChr, 0);
						ucNames.add(currentChr.toUpperCase());
					} else if (foundFirstEntry && !line.startsWith("#")) {
						// '#' lines inside a sequence are skipped. Bases are accepted in any case.
						line = line.trim().toUpperCase();
						if (!basePattern.matcher(line).find()) {
							throw new IOException("Sequence (" + currentChr + ") contains invalid character ('AGCTNMRWSYKVHDB' allowed): \n\n" + FileAndStringUtilities.sample(line, 75));
						}
						chr2length.put(currentChr, chr2length.get(currentChr) + line.length());
					}
				}
			} finally {
				if (in!= null) in.close();
			}
		}
		for (String chr: chr2length.keySet()) {
			Integer count = chr2length.get(chr);
			// Checked only after all files are read. A header with no bases fails here.
			if (count < 1) throw new IOException("No sequence found for: " + chr);
			list.add(new Sequence(-1, chr, seqSet, count));	
			if (verbose) System.out.println("\t--> " + chr + " (" + count + "bp)");
		}
		return list;
	}
}
