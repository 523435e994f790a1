package utilities.ontology;

import gui.menus.workers.CancelRequester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.FileAndStringUtilities;

/**
 * Parses the contents of an OBO file into Java objects.
 */
public class ParseOBO {
	
	// class variables
	private final Pattern stanzaHeaderPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$");
	private final Pattern tagValuePattern = Pattern.compile("^(\\S*):\\s*(.*)\\s*$");
	private final Pattern goIDPattern = Pattern.compile("^\\s*GO:(\\d+)\\s*$");
	/**
	 * The group is greedy and runs to the last double quote on the line. For "\"text\" [refs]" the
	 * group is text.
	 */
	private final Pattern defPattern = Pattern.compile("^\\s*\\\"(.*)\\\".*$");
	/**
	 * Text after the number is allowed, so "GO:0000001 ! name" yields 1.
	 */
	private final Pattern isaPattern = Pattern.compile("^\\s*GO:(\\d+).*$");
	private final Pattern partofPattern = Pattern.compile("^\\s*part_of GO:(\\d+).*$");
	/**
	 * Matches 'regulates', 'positively_regulates' and 'negatively_regulates'. Relationship types
	 * other than part_of and these are ignored.
	 */
	private final Pattern regulatesPattern = Pattern.compile("^\\s*\\S*regulates GO:(\\d+).*$");
	/**
	 * "name \"Description\"" gives name and Description. A value without a quoted part falls to
	 * the else branch and becomes a subset with an empty description.
	 */
	private final Pattern subsetPattern = Pattern.compile("^\\s*(.*) \\\"(.*)\\\"\\s*$");
	
	private final Map<String, GoSubset> name2gs = new HashMap<String, GoSubset>();
	private final Map<GoAnnotation, List<Integer>> go2isaIds = new HashMap<GoAnnotation, List<Integer>>();
	private final Map<GoAnnotation, List<Integer>> go2partOfIDs = new HashMap<GoAnnotation, List<Integer>>();
	private final Map<GoAnnotation, List<Integer>> go2regIDs = new HashMap<GoAnnotation, List<Integer>>();
	
	private final double minVersion = 1.2;
	
	boolean hasNextTerm = true;
	
	private Map<String, List<String>> headerTag2Values;
	
	private int termStanzasWithoutNamespaces = 0;
	private int termStanzasWithMultipleNamespaces = 0;
		
	
	
	/**
	 * Returns the {@code GoSubset} objects that were potentially present in a parsed
	 * OBO file.  Note that {@code getOBO(File, URL, boolean, CancelRequester)} must be
	 * called before invoking this method, otherwise an empty list will be returned.
	 * @return the subsets defined in the file header
	 */
	public List<GoSubset> getSubsets() {
		return new ArrayList<GoSubset>(name2gs.values());
	}
		
	/**
	 * Retrieves an OBO ontology in the form of a {@code Map} of {@code GoAnnotation} 
	 * objects, with keys being the {@code GoAnnotation}'s 'id' values
	 * @param oboFile
	 * @param url
	 * @param verbose
	 * @param optionalCanceler
	 * @return a {@code Map<Integer, GoAnnotation>}
	 * @throws IOException
	 */
	public synchronized Map<Integer, GoAnnotation> getOBO(File oboFile, URL url, boolean verbose, 
			CancelRequester optionalCanceler) throws IOException {
		BufferedReader in = null;
		InputStream is = null;
		Map<Integer, GoAnnotation> id2go = new HashMap<Integer, GoAnnotation>();
		hasNextTerm = true;
		go2isaIds.clear();
		go2partOfIDs.clear();
		go2regIDs.clear();
		try {
			// When a file is given, it takes precedence over the URL.
			if (oboFile != null) {
				try {
					in = FileAndStringUtilities.getReader(oboFile);
				} catch (FileNotFoundException e) {
					throw new IOException(e);
				}
			} else {
				try {
					is = url.openStream();
					in = new BufferedReader(new InputStreamReader(is));
				} catch (MalformedURLException mue) {
					throw new IOException("Could not download file.  Maybe it no longer exists?");
				} catch (IOException ioe) {
					throw new IOException("Could not download file.  Maybe it no longer exists?");
				}
			}
			
			// process header stanza
			headerTag2Values = getTag2ValueAdvanceToNextTerm(in);
			
			if (!headerTag2Values.containsKey("format-version")) {
				throw new IOException("Could not find version number ('format-version' tag in OBO file header).");
			}
			List<String> versions = headerTag2Values.get("format-version");
			if (versions.size() > 1) {
				throw new IOException("OBO file header has more than one version number entry.");
			}
			try {
				Double ver = Double.parseDouble(versions.get(0));
				if (ver < minVersion) {
					throw new IOException("OBO version "
							+ ver
							+ " is not supported.  The minimum version is "
							+ minVersion + ".");
				}
			} catch (NumberFormatException e) {
				throw new IOException("Could not parse version number: " + versions.get(0));
			}
			
			// check for subsets
			List<String> nameDescs = headerTag2Values.get("subsetdef");
			if (nameDescs != null) {
				for (String nameDesc : nameDescs) {
					Matcher m = subsetPattern.matcher(nameDesc);
					if (m.find()) {
						GoSubset gs = new GoSubset(m.group(1), m.group(2));
						// When a subset name is defined twice in the header, the first definition
						// is kept.
						if (!name2gs.containsKey(gs.getName()))
							name2gs.put(gs.getName(), gs);
					} else {
						String name = nameDesc.trim();
						System.out.println("NOT FOUND: " + nameDesc);
						if (!name2gs.containsKey(name))
							name2gs.put(name, new GoSubset(name, ""));
					}
				}
			}
						
			// process [Term] stanzas
			while (hasNextTerm) {
				// Cancelling returns null rather than a partial map. The finally block still
				// closes the reader.
				if (optionalCanceler != null && optionalCanceler.isCancelRequested()) return null;
				GoAnnotation go = processTermStanzaAndAdvanceToNextTerm(in);
				// A repeated primary ID replaces the earlier term in the map, although links
				// recorded for the earlier term remain.
				if (go != null) id2go.put(go.getId(), go);
			}
		} finally {
			if (in != null) in.close();
			if (is != null) is.close();
		}
		
		// process is_a links
		for (GoAnnotation child : go2isaIds.keySet()) {
			Set<GoAnnotation> parents = new HashSet<GoAnnotation>();
			for (int id : go2isaIds.get(child)) {
				if (!id2go.containsKey(id))
					throw new IOException("ID referred to in 'is_a' was not a primary ID: " + id);
				parents.add(id2go.get(id));
				id2go.get(id).addToIsaChildSet(child);
			}
			child.setIsaParentSet(parents);
		}
		
		// process part_of links
		for (GoAnnotation goa : go2partOfIDs.keySet()) {
			Set<GoAnnotation> partOfs = new HashSet<GoAnnotation>();
			for (int id : go2partOfIDs.get(goa)) {
				if (!id2go.containsKey(id))
					throw new IOException("ID referred to in 'part_of' was not a primary ID: " + id);
				partOfs.add(id2go.get(id));
				id2go.get(id).addToPartOfChildSet(goa);
			}
			goa.setPartOfParentSet(partOfs);
		}
		
		// process regulates links
		for (GoAnnotation goa : go2regIDs.keySet()) {
			Set<GoAnnotation> regs = new HashSet<GoAnnotation>();
			for (int id : go2regIDs.get(goa)) {
				if (!id2go.containsKey(id))
					throw new IOException("ID referred to in 'regulates' was not a primary ID: " + id);
				regs.add(id2go.get(id));
				id2go.get(id).addToRegulatesChildSet(goa);
			}
			goa.setRegulatesParentSet(regs);
		}
		
		return id2go;
	}
	
	
	
	/**
	 * Process the next [Term] stanza in an OBO file
	 * @param in
	 * @return the parsed term, or null if the term is obsolete
	 * @throws IOException
	 */
	private GoAnnotation processTermStanzaAndAdvanceToNextTerm(BufferedReader in) throws IOException {
		Map<String, List<String>> tag2val = getTag2ValueAdvanceToNextTerm(in);
		
		// obsolete terms are skipped
		List<String> obsolete = tag2val.get("is_obsolete");
		// Only the first is_obsolete value is checked. Obsolete terms return null, are left out of
		// the map, and register no links.
		if (obsolete != null && obsolete.get(0).equalsIgnoreCase("true")) return null;
		
		// verify ID tags
		List<String> ids = tag2val.get("id");
		List<String> names = tag2val.get("name");
		if (ids == null) {
			throw new IOException("[Term] stanza missing 'id' tag");
		} else if (ids.size() > 1) {
			throw new IOException("[Term] stanza has more than one 'id' tag");
		} else if (names == null) {
			throw new IOException("[Term] stanza missing 'name' tag");
		} else if (names.size() > 1) {
			throw new IOException("[Term] stanza has more than one 'name' tag");
		}
		// verify integer format for the ID tag
		String idString = ids.get(0);
		Matcher mID = goIDPattern.matcher(idString);
		if (mID.find()) {
			// good
		} else {
			throw new IOException("Unexpected 'id' format: " + idString + " (expected 'GO:######')");
		}
		String idValString = mID.group(1);
		int id;
		try {
			// An ID too large for an int fails here and is reported as a format error.
			id = Integer.parseInt(idValString);
		} catch (NumberFormatException e) {
			throw new IOException("Unexpected 'id' format: " + idString + " (expected 'GO:######')");
		}
		
		// extract name/ID
		String name = names.get(0);
		
		// extract namespace
		List<String> namespaces = tag2val.get("namespace");
		GoAspect namespace;
		if (namespaces == null) {
			termStanzasWithoutNamespaces++;
			namespace = GoAspect.Other;
		} else if (namespaces.size() > 1) {
			namespace = GoAspect.Other;
			termStanzasWithMultipleNamespaces++;
			// Takes the first namespace that maps to a known aspect, and stays Other if none does.
			for (String ns : namespaces) {
				namespace = GoAspect.getNamespace(ns);
				if (namespace != GoAspect.Other) break;
			}
		} else {
			namespace = GoAspect.getNamespace(namespaces.get(0));
		}
		
		// extract definition
		List<String> defs = tag2val.get("def");
		String def;
		if (defs == null) {
			def = "";
		} else if (defs.size() > 1) {
			throw new IOException("[Term] stanza has more than one 'def' tag");
		} else {
			// extract in quotes
			Matcher mDef = defPattern.matcher(defs.get(0));
			if (mDef.find()) def = mDef.group(1);
			else def = defs.get(0);  // not quoted.  return it anyway.
		}
		
		// extract is_a links
		List<String> isaVals = tag2val.get("is_a");
		List<Integer> isaIDs;
		if (isaVals == null) {
			isaIDs = new ArrayList<Integer>(0);
		} else {
			isaIDs = new ArrayList<Integer>(isaVals.size());
			for (String isaIDstring : isaVals) {
				Matcher m = isaPattern.matcher(isaIDstring);
				if (m.find()) {
					String isaIDval = m.group(1);
					Integer isaID;
					try {
						isaID = Integer.parseInt(isaIDval);
					} catch (NumberFormatException e) {
						throw new IOException("Unexpected 'is_a' format: " + isaIDstring + " (expected 'GO:######')");
					}
					isaIDs.add(isaID);
				} else {
					throw new IOException("Unexpected 'is_a' format: " + isaIDstring + " (expected 'GO:######')");
				}
			}
		}
		
		// extract part_of links
		List<String> partofVals = tag2val.get("relationship");
		List<Integer> partofIDs;
		if (partofVals == null) {
			partofIDs = new ArrayList<Integer>(0);
		} else {
			partofIDs = new ArrayList<Integer>();
			for (String partofIDstring : partofVals) {
				// Non-part_of relationships are left for the regulates pass, which reads the same
				// list.
				if (!partofIDstring.toLowerCase().startsWith("part_of")) continue;
				Matcher m = partofPattern.matcher(partofIDstring);
				if (!m.find()) {
					throw new IOException("Unexpected 'relationship: part_of' format: " + partofIDstring + " (expected 'GO:######')");
				}
				String partofIDval = m.group(1);
				Integer partofID;
				try {
					partofID = Integer.parseInt(partofIDval);
				} catch (NumberFormatException e) {
					throw new IOException("Unexpected 'relationship: part_of' format: " + partofIDstring + " (expected 'GO:######')");
				}
				partofIDs.add(partofID);
			}
		}
		
		// extract regulates links
		List<String> regVals = tag2val.get("relationship");
		List<Integer> regIDs;
		if (regVals == null) {
			regIDs = new ArrayList<Integer>(0);
		} else {
			regIDs = new ArrayList<Integer>();
			for (String regIDstring : regVals) {
				Matcher m = regulatesPattern.matcher(regIDstring);
				if (!m.find()) continue;
				String regIDval = m.group(1);
				Integer regID;
				try {
					regID = Integer.parseInt(regIDval);
				} catch (NumberFormatException e) {
					throw new IOException("Unexpected 'relationship: ...regulates' format: " + regIDval + " (expected 'GO:######')");
				}
				regIDs.add(regID);
			}
		}
		
		// extract alt IDs
		List<String> altIdVals = tag2val.get("alt_id");
		List<Integer> altIDs;
		if (altIdVals == null) {
			altIDs = new ArrayList<Integer>(0);
		} else {
			altIDs = new ArrayList<Integer>();
			for (String altIDstring : altIdVals) {
				Matcher m = goIDPattern.matcher(altIDstring);
				// Unlike id and is_a, an alt_id that does not match the pattern or overflows an
				// int is skipped silently.
				if (!m.find()) continue;
				String altIDval = m.group(1);
				Integer altID;
				try {
					altID = Integer.parseInt(altIDval);
				} catch (NumberFormatException e) {
					continue;
				}
				altIDs.add(altID);
			}
		}
		
		// extract subsets
		List<String> subsetNames = tag2val.get("subset");
		List<GoSubset> goSubsets;
		if (subsetNames == null) {
			goSubsets = new ArrayList<GoSubset>(0);
		} else {
			goSubsets = new ArrayList<GoSubset>(subsetNames.size());
			for (String nm : subsetNames) {
				// Subset names must match a header subsetdef name exactly, otherwise the parse
				// fails.
				GoSubset gs = name2gs.get(nm);
				if (gs == null)
					throw new IOException("[Term] stanza contains 'subset' that is not referenced in the file header: " + nm);
				goSubsets.add(gs);
			}
		}
		
		
		GoAnnotation anno = new GoAnnotation(
				id, name, def, namespace, altIDs, goSubsets
				);
		
		// Only terms with at least one link are entered, so terms without parents never get their
		// parent-set setters called.
		if (!isaIDs.isEmpty()) go2isaIds.put(anno, isaIDs);
		if (!partofIDs.isEmpty()) go2partOfIDs.put(anno, partofIDs);
		if (!regIDs.isEmpty()) go2regIDs.put(anno, regIDs);
		
		return anno;
	}
	
	/**
	 * Extract the tag-value pairs until we see a new stanza name.  This is used
	 * to process the 'header' stanza and each '[Term]' stanza.  When the end of 
	 * the file is reached, the 'hasNextTerm' variable is set to false.
	 * @param in an open BufferedReader object
	 * @return a Map containing all tag-value pairs in the stanza
	 * @throws IOException
	 */
	private Map<String, List<String>> getTag2ValueAdvanceToNextTerm(BufferedReader in) throws IOException {
		Map<String, List<String>> tag2values = new HashMap<String, List<String>>();
		String line;
		// Each stanza header line is consumed here, so the next call starts at the first tag of
		// the following [Term]. A non-Term stanza, such as [Typedef], is skipped whole before
		// returning.
		while ((line = in.readLine()) != null) {
			line = line.trim();
			
			// ignore empty lines
			if (line.isEmpty()) continue;
						
			// if we find a new stanza, we're done.
			Matcher m1 = stanzaHeaderPattern.matcher(line);
			if (m1.find()) {
				String stanzaName = m1.group(1);
				// The returned map still belongs to the stanza that ended at this header. If
				// advanceToNextTerm reaches end of file, that last [Term] is still processed.
				if (!stanzaName.equalsIgnoreCase("Term")) advanceToNextTerm(in);
				return tag2values;
			}
			
			// if this isn't a new stanza, then get the tag-value pair and store it
			Matcher m2 = tagValuePattern.matcher(line);
			if (m2.find()) {
				// Tags are lowercased, so lookups elsewhere use lowercase keys. Values of a
				// repeated tag are kept in file order.
				String tag = m2.group(1).toLowerCase();
				String value = m2.group(2);
				if (!tag2values.containsKey(tag)) tag2values.put(tag, new ArrayList<String>(1));
				tag2values.get(tag).add(value);
			} else {
				// Any non-blank line with no colon, outside a stanza header, aborts the whole
				// parse.
				throw new IOException("Invalid header tag-value pair: " + line);
			}
		}
		
		// if we get here (readline) returns null, we're at the end of the file
		hasNextTerm = false;
		return tag2values;
	}
	
	private void advanceToNextTerm(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			// if we find a new [Term] stanza, we're done.
			Matcher m1 = stanzaHeaderPattern.matcher(line);
			if (m1.find() && m1.group(1).equalsIgnoreCase("Term")) return;
		}
		hasNextTerm = false;
	}

}
