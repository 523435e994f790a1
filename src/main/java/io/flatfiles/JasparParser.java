/*
 * Builds motif flat files from JASPAR data by joining three text inputs: the count matrices, the
 * matrix list with its comment fields, and a taxon-ID-to-species table. convertFiles drives the
 * whole path. getNameToBaseCount supplies per-matrix counts, getSpeciesInfo maps taxon IDs to
 * names, and getNameToJasparEntry parses each list line into a JasparEntry keyed by identifier.
 * Each matrix found in the list becomes a SequenceMotif carrying one species and a description.
 * The motifs are sorted by species and then by name, and written once as a whole and once per
 * species that has at least 10 motifs, each file with a generated header. Finally, for every cited
 * medline ID, the abstract is fetched from the PubMed efetch service and written under the names
 * of the motifs that cite it.
 */
package io.flatfiles;

import annotations.enums.Species;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.StaticSettings;

/**
 * Converts JASPAR motif data to FFs, preserving species, PubMed ID and extracting reference information
 */
public class JasparParser {

	/**
	 * Each line is one tab-separated entry that JasparEntry parses.
	 */
	private static File jFileList = new File("C:\\Users\\sampleuser\\Desktop\\JASPAR\\JASPAR_matrix_list.txt");
	/**
	 * Holds header lines starting with ">", each followed by four count rows in the order A, C, G,
	 * T.
	 */
	private static File jFileMatrix = new File("C:\\Users\\sampleuser\\Desktop\\JASPAR\\JASPAR_matrix_only.txt");
	/**
	 * Lines that fail the pattern in getSpeciesInfo are ignored.
	 */
	private static File spFile = new File("C:\\Users\\sampleuser\\Desktop\\JASPAR\\UNIPROT_species.txt");
	/**
	 * File names are appended directly to this string, so it must end with a path separator.
	 */
	private static String outFileDir = "C:\\Users\\sampleuser\\Desktop\\JASPAR\\";
	
	
	/**
	 * Any thrown exception aborts the run: a multi-species group with neither human nor mouse, an
	 * overlong name, a malformed input, or a failed download. A matrix whose identifier has no
	 * list entry is skipped with a printed message.
	 */
	public static void convertFiles() throws Exception {
		// Passing true adds one to every count before frequencies are derived, which the header
		// text states.
		Map <String, double[][]> name2count = getNameToBaseCount(true); // parse files and get base counts
		Map <Integer, String[]> id2data = getSpeciesInfo(); // parse files and get species info
		Map <String, JasparEntry> name2entry = getNameToJasparEntry(); // parse files and get JASPAR information
		
		// create real motifs
		List <ScorableSeq> motifs = new ArrayList<ScorableSeq>();
		// Maps each medline ID to a set of citing motif names, so each ID is fetched once and
		// repeated names collapse.
		Map <Integer, Set<String>> medlineID2names = new HashMap<Integer, Set<String>>();
		
		int multiSpecies = 0;
		Map <Species, Integer> sp2count = new HashMap<Species, Integer>();
		for (String name: name2count.keySet()) {
			// A header such as "X1 ABC" yields the lookup key "X1"; the full text is kept for the
			// motif name.
			String nameID = name.split("\\s+")[0]; // identifier name from name, get name up to spaces
			double[][] baseCounts = name2count.get(name); // base counts in the matrix
			
			JasparEntry entry = name2entry.get(nameID); // get corresponding Jaspar entry
			if (entry == null) {
				System.out.println("NOT FOUND: " + nameID);
				continue;
			}

			// The motif name is the full header text with a prefix, and its length is checked
			// against MAX_NAME_SIZE below.
			String dbName = "[JP] " + name;
			
			// remember medline IDs (if available), ensuring no repeated IDs
			int[] mIDs = entry.getMedlineIDIfAvailable();
			for (int i = 0; i < mIDs.length; i++) {
				if (!medlineID2names.containsKey(mIDs[i])) medlineID2names.put(mIDs[i], new HashSet<String>());
				medlineID2names.get(mIDs[i]).add(dbName);
			}
			
			// get species if available and translate ID to name
			int[] speciesIDs = entry.getSpeciesIDIfAvailable();
			// A taxon ID missing from the species map is recorded as "Other" and a message is
			// printed.
			String[] allSpecies = new String[speciesIDs.length];
			if (speciesIDs.length != 0) {
				for (int i = 0; i < speciesIDs.length; i++) {
					if (id2data.containsKey(speciesIDs[i])) {
						// Index 2 holds the name captured after "N=" in getSpeciesInfo.
						String species = id2data.get(speciesIDs[i])[2];
						allSpecies[i] = species;
					}
					else {
						System.out.println("TAXON ID NOT FOUND: " + speciesIDs[i]);
						allSpecies[i] = "Other";
					}
				}
			}
			
			String finalSpecies = null;
			String descPrefix = "";
			// With no IDs the species is "Other", and with one it is that name. With several, all
			// names are joined into descPrefix, and Homo sapiens is preferred over Mus musculus.
			// For example, "Mus musculus" with "Rattus norvegicus" picks Mus musculus and gives
			// the prefix "Mus musculus, Rattus norvegicus".
			if (allSpecies.length == 0) finalSpecies = "Other"; // no species
			else if (allSpecies.length == 1) finalSpecies = allSpecies[0]; // one species
			else { // multiple species
				boolean hasHomoSapiens = false;
				boolean hasMusMusculus = false;
				for (int i = 0; i < allSpecies.length; i++) {
					String s = allSpecies[i].trim();
					if (i > 0) descPrefix = descPrefix + ", ";
					descPrefix = descPrefix + s;
					if (s.equalsIgnoreCase("Homo sapiens")) hasHomoSapiens = true;
					if (s.equalsIgnoreCase("Mus musculus")) hasMusMusculus = true;
				}
				// precedence: Homo sapiens, then Mus musculus
				if (hasHomoSapiens) {
					finalSpecies = "Homo sapiens";
				} else if (hasMusMusculus) {
					finalSpecies = "Mus musculus";
				} else {
					// Export happens only after this loop, so throwing here leaves no motif file
					// written.
					throw new Exception ("Invalid multi-species group (need to add code)");
				}
			}
			
			Species sp = Species.getSpecies(finalSpecies);
			// A real name that resolves to OTHER is printed for inspection, but the motif is still
			// kept under OTHER.
			if (sp == Species.OTHER && !finalSpecies.equals("Other")) {
				System.out.println(finalSpecies + "\t" + sp.getFullName());
			}
			
			// adjust lengths if necessary
			if (dbName.length() > StaticSettings.MAX_NAME_SIZE) throw new Exception("NAME TOO LONG: " + dbName);
			
			// The outer class can read this private field of the inner class directly.
			String description = "JASPAR database comment line: " + entry.commentLine;
			
			if (allSpecies.length > 1) {
				multiSpecies++; 
				description = "Motif entry was assigned to more than one species: " + descPrefix + ". (Only one is kept in MochiView.) " + description;
			}
			
			// With a limit of 100, the first 97 characters are kept and "..." is added, giving
			// exactly 100.
			if (description.length() > StaticSettings.MAX_DESC_SIZE) {
				System.out.println("TOO LONG: " + description);
				description = description.substring(0, StaticSettings.MAX_DESC_SIZE - 3) + "...";
			}
			
			// create final motif
			double[][] freqMatrix = SequenceMotif.createFrequencyMatrix(baseCounts, false);
			SequenceMotif motif = new SequenceMotif(dbName, freqMatrix, null);
			SeqMotifAnno anno = new SeqMotifAnno();
			anno.setSourceSpecies(sp);
			anno.setDescription(description);
			motif.setOptionalAnnotation(anno);
			
			motifs.add(motif);
			
			// These per-species counts feed the header lines and decide which per-species files
			// are written.
			if (!sp2count.containsKey(sp)) sp2count.put(sp, 1);
			else sp2count.put(sp, sp2count.get(sp) + 1);
		}
		
		// Species are ordered by complete name and, within one species, motifs by name. Every
		// motif has an annotation, set before it was added.
		Collections.sort(motifs, new Comparator<ScorableSeq>() {
			@Override
			public int compare(ScorableSeq o1, ScorableSeq o2) {
				Species s1 = o1.getOptionalAnnotation().getSourceSpecies();
				Species s2 = o2.getOptionalAnnotation().getSourceSpecies();
				
				if (s1 != s2) return s1.getCompleteName().compareTo(s2.getCompleteName());
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		// export motifs
		File outFile = new File(outFileDir + "JASPAR_motifs.txt");
		// The combined header counts every motif in the list.
		ExportMotifFrequenciesFlatfile.exportMotifs(motifs, outFile, getHeader(multiSpecies, motifs, sp2count, null));
		
		// collate motifs by species
		for (Species sp: sp2count.keySet()) {
			// Species with fewer than 10 motifs get no separate file, though every header still
			// lists them.
			if (sp2count.get(sp) < 10) continue;
			File outSpFile = new File(outFileDir + "JASPAR_motifs_" + sp.getUnderscoredName() + ".txt");
			ExportMotifFrequenciesFlatfile.exportMotifs(getMotifs(motifs, sp), outSpFile, getHeader(multiSpecies, motifs, sp2count, sp));
		}

		// export refs
		int num = 0;
		// Each medline ID gets a block naming its sorted motifs, followed by the abstract text.
		File outReferences = new File(outFileDir + "JASPAR_extracted_references.txt");
		BufferedWriter out = new BufferedWriter(new FileWriter(outReferences));
		try {
		for (Integer m: medlineID2names.keySet()) {
			List <String> names = new ArrayList<String>(medlineID2names.get(m));
			Collections.sort(names);
			// num only serves to put a blank line between blocks after the first.
			if (num > 0) out.newLine();
			out.write("----------------------------------------------\n");
			out.write("# MEDLINE ID: " + m + "\n");
			for (String name: names) out.write("#    MOTIF: " + name + "\n");
			out.write("----------------------------------------------\n");
			num++;

			System.out.println("Extracting reference for medline ID: " + m);
			// One sequential request per distinct ID; retmode=text with rettype=abstract asks for
			// the plain-text abstract.
			URL url = new URL("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&id=" + m + "&retmode=text&rettype=abstract");
			BufferedReader in = null;
			InputStream is = null;
			try {
				is = url.openStream();
				in = new BufferedReader(new InputStreamReader(is));
			} catch (MalformedURLException mue) {
				// Both failures rethrow as IOException; the outer finally still closes the writer,
				// so the references file keeps the blocks already written.
				throw new IOException("Could not download file.  Maybe it no longer exists?");
			} catch (IOException ioe) {
				throw new IOException("Could not download file.  Maybe it no longer exists?");
			}
			
			try {
			String line;
			boolean foundNonEmptyLine = false;
	        while ((line = in.readLine()) != null) {
	        	// Leading blank lines are dropped, and the first non-empty line loses a leading
	        	// "1: ". All later lines, blank ones included, are copied as they are.
	        	if (!foundNonEmptyLine && line.isEmpty()) continue;
	        	if (!foundNonEmptyLine) {
	        		line = line.replaceAll("^1: ", "");
	        		foundNonEmptyLine = true;
	        	}
	            out.write(line);
	            out.newLine();
	        }
	        
	        } finally {
	        in.close();
	        is.close();
	        }
		}
		} finally {
		out.close();
		}
	}
	
	
	/**
	 * An outer instance is needed because JasparEntry is a non-static inner class. A repeated
	 * identifier in the list file throws.
	 */
	public static Map<String, JasparEntry> getNameToJasparEntry() throws Exception {
		Map <String, JasparEntry> name2entry = new HashMap<String, JasparEntry>();
		
		JasparParser jp = new JasparParser();
		
		BufferedReader in = new BufferedReader(new FileReader(jFileList));
		String line;
		while ((line = in.readLine()) != null) {
			JasparEntry entry = jp.new JasparEntry(line);
			if (name2entry.containsKey(entry.name)) throw new Exception("Duplicate name: " + entry.name);
			name2entry.put(entry.name, entry);
		}
		
		in.close();
		return name2entry;
	}
	
	public static Map<Integer, String[]> getSpeciesInfo() throws Exception {
		Map <Integer, String[]> id2data = new HashMap<Integer, String[]>();
		// Groups capture a word, a single word character, a number, and the text after "N=". For
		// example, "MOUSE E 10090: N=Mus musculus" maps 10090 to {"MOUSE","E","Mus musculus"}; a
		// later line with the same ID overwrites the earlier one.
		Pattern p = Pattern.compile("^(\\w+)\\s+(\\w)\\s+(\\d+): N=(.*)$");
		
		BufferedReader in = new BufferedReader(new FileReader(spFile));
		String line;
		while ((line = in.readLine()) != null) {
			Matcher m = p.matcher(line);
			if (!m.find()) continue;
			
			String[] data = new String[] { m.group(1), m.group(2), m.group(4) };
			int id = Integer.parseInt(m.group(3));
			id2data.put(id, data);
		}
		
		in.close();
		return id2data;
	}
	
	/**
	 * After a ">" line, the next four lines are consumed as the A, C, G and T rows. The resulting
	 * 4-row matrix is passed through MotifUtilities.transposeMatrix before it is stored under the
	 * header text.
	 */
	public static Map<String, double[][]> getNameToBaseCount(boolean addPseudo) throws Exception {
		Map <String, double[][]> name2count = new HashMap<String, double[][]>();
		
		BufferedReader in = new BufferedReader(new FileReader(jFileMatrix));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith(">")) {
				double[] a = parseCountLine(in.readLine(), "A", addPseudo);
				double[] c = parseCountLine(in.readLine(), "C", addPseudo);
				double[] g = parseCountLine(in.readLine(), "G", addPseudo);
				double[] t = parseCountLine(in.readLine(), "T", addPseudo);
				
				// All four rows must have the same number of positions.
				if (a.length != c.length || g.length != t.length || a.length != g.length) throw new Exception("Invalid matrix lengths..." + line);
				String name = line.substring(1);
				if (name2count.containsKey(name)) throw new Exception("Name already exists: " + name);
				
				double[][] m = new double[][] { a, c, g, t };
				double[][] transposed = MotifUtilities.transposeMatrix(m);
				name2count.put(name, transposed);
			}
		}
		
		in.close();
		return name2count;
	}
	
	private static double[] parseCountLine(String line, String expectedBaseLetter, boolean addPseudo) throws Exception {
		// Brackets are removed before splitting, so "A  [ 0  3 ]" becomes tokens "A", "0", "3"
		// and, with the pseudocount, the counts {1, 4}. The line is not trimmed, so leading
		// whitespace gives an empty first token and fails the letter check.
		line = line.replaceAll("[\\[\\]]", "");
		String[] t = line.split("\\s+");
		if (!t[0].equals(expectedBaseLetter)) throw new Exception("INVALID LINE: " + line);
		double[] counts = new double[t.length - 1];
		for (int i = 1; i < t.length; i++) {
			double count = Double.parseDouble(t[i]);
			if (addPseudo) count++;
			counts[i - 1] = count;
		}
		return counts;
	}
	
	/**
	 * Filters by species identity and keeps the sorted order of the input.
	 */
	private static List <ScorableSeq> getMotifs(List<ScorableSeq> motifs, Species sp) {
		List <ScorableSeq> culled = new ArrayList<ScorableSeq>();
		for (ScorableSeq motif: motifs) {
			if (motif.getOptionalAnnotation().getSourceSpecies() == sp) culled.add(motif);
		}
		return culled;
	}
	
	private static String getHeader(int multiSpecies, List <ScorableSeq> motifs, Map <Species, Integer> sp2count, Species optionalSpecies) {
		// The combined file uses the list size; a per-species file uses that species' count from
		// sp2count.
		int numMotifs = (optionalSpecies == null) ? motifs.size() : sp2count.get(optionalSpecies);
		
		StringBuilder sb = new StringBuilder();
		// NumberFormat uses the default locale, so 1234 prints as "1,234" under a US locale.
		sb.append("# " + NumberFormat.getInstance().format(numMotifs) + " motifs\n");
		sb.append("#\n");
		sb.append("# This library was provided courtesy of Boris Lenhard and the JASPAR database (http://jaspar.cgb.ki.se/) on October 15, 2009.\n");
		sb.append("#\n");
		sb.append("# The motifs were parsed from the files available on the JASPAR ftp server:\n");
		sb.append("#    [1] http://jaspar.genereg.net/html/DOWNLOAD/all_data/matrix_only/matrix_only.txt\n");
		sb.append("#    [2] http://jaspar.genereg.net/html/DOWNLOAD/all_data/FlatFileDir/matrix_list.txt\n");
		sb.append("# A pseudocount was added to each count in the base count matrix prior to conversion to a frequency matrix.\n");
		
		// This note appears only when at least one motif had more than one species ID.
		if (multiSpecies > 0) {
			sb.append("# Note that JASPAR allows multiple species to be assigned to a motif, whereas MochiView does not.\n");
			sb.append("# In the " + NumberFormat.getInstance().format(multiSpecies) + " cases where this occurred, the species list is provided in the description and precedence\n");
			sb.append("# was given to Homo sapiens and then Mus musculus (this covered all cases).\n");
		}
		sb.append("#\n");
		if (optionalSpecies != null) {
			// The species list below covers every species even in a per-species file; only the
			// count sentence mentions the filter.
			sb.append("# " + NumberFormat.getInstance().format(sp2count.keySet().size()) + " species are represented in the JASPAR library");
			sb.append(" (this file only includes entries assigned to " + optionalSpecies.getCompleteName() + "):\n");
		}
		else sb.append("# " + NumberFormat.getInstance().format(sp2count.keySet().size()) + " species are represented in the JASPAR library:\n");
		
		List <Species> spSort = new ArrayList<Species>(sp2count.keySet());
		Species.sortByName(spSort);
		for (Species sp: spSort) {
			sb.append("#    " + sp.getCompleteName() + ": " + NumberFormat.getInstance().format(sp2count.get(sp)) + " motif(s)\n");
		}
		sb.append("#\n");
		sb.append("# JASPAR: an open-access database for eukaryotic transcription factor binding profiles\n");
		sb.append("#    Nucleic Acids Res. 2004 Jan 1; 32(Database issue):D91-4\n");
		sb.append("#    Sandelin A, Alkema W, Engstrom P, Wasserman WW, Lenhard B.\n");
		sb.append("# JASPAR, the open access database of transcription factor-binding profiles: new content and tools in the 2008 update\n");
		sb.append("#    Bryne JC, Valen E, Tang MH, Marstrand T, Winther O, da Piedade I, Krogh A, Lenhard B, Sandelin A.\n");
		sb.append("#    Nucleic Acids Res. 2008 Jan;36(Database issue):D102-6. Epub 2007 Nov 15.\n");
		sb.append("#\n");
		sb.append("# Medline IDs for individual motifs can be found in the description lines of each motif. Full abstracts\n");
		sb.append("#  and references for these IDs (matched to motif name) are available on the MochiView website.\n");
		sb.append("#\n");
		sb.append("\n");
		return sb.toString();
	}

	
	/**
	 * Parses one list line of exactly five tab fields, where field 0 is the identifier and field 4
	 * holds key "value" pairs separated by " ; ". For example, ‘; species "10090" ; medline
	 * "12,34"’ maps species to 10090 and medline to 12,34. A value that is empty or "-" is
	 * dropped, so the getters then return empty arrays.
	 */
	public class JasparEntry {
		
		private final String name;
		
		private final String commentLine;
		private final Map <String, String> commentMap;
		
		public JasparEntry(String line) throws Exception {
			String[] t = line.split("\\t");
			if (t.length != 5 ) throw new Exception("Invalid line: " + line);
		
			this.name = t[0].trim();
			// The leading semicolon is removed so the stored text begins with the first pair.
			commentLine = t[4].trim().replaceAll("^\\s*;\\s*", ""); // save raw comment line
			
			String[] comments = commentLine.split(" ; ");
			commentMap = new HashMap<String, String>(); // key -> value of each non-empty comment entry
			
			// Quoted values match non-greedily, and find() ignores any text after the closing
			// quote.
			Pattern p = Pattern.compile("\\s*(\\w+)\\s+\"(.*?)\"\\s*");
			for (int i = 0; i < comments.length; i++) {
				if (comments[i].trim().isEmpty()) continue;
				
				Matcher m = p.matcher(comments[i]);
				if (!m.find()) throw new Exception("Invalid comment entry: " + comments[i]);
				
				if (!m.group(2).trim().isEmpty() && !m.group(2).trim().equals("-")) {
					// If a key repeats, the later value replaces the earlier one.
					commentMap.put(m.group(1).trim(), m.group(2).trim());
				}
			}
		}
		
		public int[] getMedlineIDIfAvailable() {
			if (commentMap.containsKey("medline")) {
				// The IDs must be comma-separated with no inner spaces; any non-digit text makes
				// parseInt throw.
				String[] txt = commentMap.get("medline").split(",");
				int[] ids = new int[txt.length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = Integer.parseInt(txt[i]);
				}
				return ids;
			}
			return new int[0];
		}
		
		public int[] getSpeciesIDIfAvailable() {
			if (commentMap.containsKey("species")) {
				// Parsed the same way as the medline IDs; each ID is later looked up in the taxon
				// map.
				String[] txt = commentMap.get("species").split(",");
				int[] ids = new int[txt.length];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = Integer.parseInt(txt[i]);
				}
				return ids;
			}
			return new int[0];
		}
	}
	
	/**
	 * Runs the conversion; any failure is only printed as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			convertFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
