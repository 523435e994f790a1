package utilities.ontology;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;

import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belbefen.ProgressDialog;

import utilities.FileAndStringUtilities;

public class ParseGoAnnotationFile {

	private final Pattern goIDPattern = Pattern.compile("^\\s*GO:(\\d+)\\s*$");
	private final Map<GoAnnotation, Set<GoAssignment>> go2assignments = new HashMap<GoAnnotation, Set<GoAssignment>>();
	/**
	 * This cache is keyed by whichever symbol, ID or alias found the gene, so one gene can sit
	 * under several keys.
	 */
	private final Map<String, GeneAnno> name2ga = new HashMap<String, GeneAnno>();
	private final Map<Integer, GoAnnotation> id2go;
	private final LocationSet geneSet;
	private int numSkippedWithInvalidGoId = 0;
	private final Set<Integer> invalidGoIds = new HashSet<Integer>();
	private final  Map<String, String> missingGeneId2symbol = new HashMap<String, String>();
	private int numValidLines = 0;
	
	public ParseGoAnnotationFile(Map<Integer,GoAnnotation> id2go, LocationSet geneSet) {
		this.id2go = id2go;
		this.geneSet = geneSet;
	}
	
	/**
	 * Parses the annotation file; lines whose gene or GO term cannot be found are skipped.
	 * @return the assignments per GO term, or null if cancelled
	 */
	public Map<GoAnnotation, Set<GoAssignment>> parseFile(File f, boolean verbose, CancelRequester optionalCancelRequester, ProgressDialog optionalProgressDialog) throws Exception {
		BufferedReader in = null;
		try {
			in = FileAndStringUtilities.getReader(f);
			String line;
			int numLines = 0;
			while ((line = in.readLine()) != null) {
				if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) {
					// The finally block still closes the reader here. Whatever was parsed so far
					// stays in this object's maps.
					return null;
				}
				// Blank lines and "!" lines are skipped before counting, so progress reports count
				// data lines only.
				if (line.isEmpty() || line.startsWith("!")) {
					continue;
				}
				numLines++;
				parseLine(line);
				if (numLines % 1000 == 0) {
					if (verbose) {
						System.out.println(numLines);
					}
					if (optionalProgressDialog != null) {
						optionalProgressDialog.setCurrent("    --> Line " + NumberFormat.getInstance().format(numLines) + "...", null);						
					}
				}
			}
		}
		finally {
			if (in != null) {
				in.close();
			}			
		}

		if (verbose) {
			// summarize
			System.out.println(name2ga.keySet().size() + " genes were assigned to " + go2assignments.keySet().size() + " go terms.");
			System.out.println(numSkippedWithInvalidGoId + " go term(s) were not found.");
			System.out.println(missingGeneId2symbol.keySet().size() + " gene names were not found.");
			for (String s : missingGeneId2symbol.keySet()) {
				System.out.println(s);
			}			
		}
		
		return go2assignments;
	}

	public void parseLine(String line) throws Exception {
		// String.split drops trailing empty strings. A line whose last columns are empty therefore
		// yields fewer than 15 tokens and is rejected, and that exception aborts the whole parse.
		final String[] tokens = line.split("\\t");
		if (tokens.length != 15) {
			throw new IOException("Invalid line (all should have 15 fields): " + line);
		}

		// check that the line is a gene or gene product line and not something else (like complex)
		if (!tokens[11].equalsIgnoreCase("gene") && !tokens[11].equalsIgnoreCase("gene_product")) {
			return;
		}
		// A qualifier that is NOT, in any case, or a combined qualifier containing NOT, skips the line.
		for (String qualifier : tokens[3].split("\\|")) {
			if (qualifier.trim().equalsIgnoreCase("NOT")) {
				return;
			}
		}
		
		// This count is taken before the GO term and gene lookups, so it includes lines skipped
		// later for an unknown term or gene.
		numValidLines++;
		
		// gather GO id and confirm our set contains it
		int goID;
		try {
			// The whole field must be GO: followed by digits. For example, "GO:0008150" gives
			// 8150, so id2go keys carry no leading zeros. A digit run too large for int throws
			// NumberFormatException.
			Matcher m = goIDPattern.matcher(tokens[4]);
			if (m.find()) {
				goID = Integer.parseInt(m.group(1));
			}
			else {
				throw new IOException("Invalid GO id (" + tokens[4] + ") in line: " + line);
			}
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid GO id (" + tokens[4] + ") in line: " + line);
		}

		// get the GoAnnotation
		GoAnnotation anno = id2go.get(goID);
		if (anno == null) {
			// look through the list of alternates
			List<GoAnnotation> alts = new ArrayList<GoAnnotation>();
			// Every term is scanned for each unknown ID, and the same unknown ID on a later line
			// repeats the scan.
			for (GoAnnotation goa : id2go.values()) {
				if (goa.containsId(goID)) {
					alts.add(goa);
				}
			}
			// if there is only one alternate then map to that
			if (alts.size() == 1) { // if more than 1 then we have a problem (= ambiguous)
				anno = alts.get(0); // if 0, then we still don't know what this is
			}
		}
		if (anno == null) {
			// The set holds each unknown ID once, while the counter counts every skipped line.
			invalidGoIds.add(goID);
			numSkippedWithInvalidGoId++;
			return;
		}

		GeneAnno gene = null;
		
		// try to get the gene by symbol
		String geneSymbol = tokens[2];
		gene = name2ga.get(geneSymbol);
		if (gene == null) {
			gene = DatabaseFetcher.getInstance().geneAnno_GET_IF_SINGLE(geneSet, geneSymbol);
			// Only hits are cached, so a name that found nothing is looked up again on every later
			// line.
			if (gene != null) {
				name2ga.put(geneSymbol, gene);
			}
		}
		
		// try by id
		if (gene == null) {
			String geneID = tokens[1];
			if (name2ga.containsKey(geneID)) {
				gene = name2ga.get(geneID);
			}
			else {
				gene = DatabaseFetcher.getInstance().geneAnno_GET_IF_SINGLE(geneSet, geneID);
				if (gene != null) {
					name2ga.put(geneID, gene);
				}
			}
		}
		
		// try with synonyms
		if (gene == null) {
			String[] aliases = tokens[10].split("\\|");
			gene:
			for (String alias : aliases) {
				if (name2ga.containsKey(alias)) {
					gene = name2ga.get(alias);
					break gene;
				}
				else {
					gene = DatabaseFetcher.getInstance().geneAnno_GET_IF_SINGLE(geneSet, alias);
					if (gene != null) {
						name2ga.put(alias, gene);
						break gene;
					}					
				}
			}
		}
		
		if (gene == null) {
			// Only the first ID seen for a missing symbol is kept.
			if (!missingGeneId2symbol.containsKey(geneSymbol)) {
				missingGeneId2symbol.put(geneSymbol, tokens[1]);
			}
			return;
		}
		
		EvidenceCode evidenceCode = EvidenceCode.getEvidenceCode(tokens[6]);
		
		// map to GO
		if (!go2assignments.containsKey(anno)) {
			go2assignments.put(anno, new HashSet<GoAssignment>());			
		}
		else {
			for (GoAssignment goa : go2assignments.get(anno)) {
				// Genes are compared by identity. A repeated term and gene pair merges its
				// evidence code into the existing assignment instead of adding a second one.
				if (goa.getGene() == gene) {
					// we have some sort of duplicate
					goa.addEvidenceCode(evidenceCode);
					return;
				}
			}
		}
		go2assignments.get(anno).add(new GoAssignment(gene, evidenceCode));
	}

	public int getNumSkippedWithInvalidGoId() {
		return numSkippedWithInvalidGoId;
	}

	public Set<Integer> getInvalidGoIds() {
		return invalidGoIds;
	}

	public Map<String, String> getMissingGeneId2symbol() {
		return missingGeneId2symbol;
	}
	
	public int getNumberGenesAssignedToAtLeastOneAnnotation() {
		// This counts distinct genes among the cached values, so a gene under several keys counts once.
		return new HashSet<GeneAnno>(name2ga.values()).size();
	}
	
	public int getNumberOfValidLines() {
		return numValidLines;
	}
}
