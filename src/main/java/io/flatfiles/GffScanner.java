package io.flatfiles;

import gui.menus.workers.CancelRequester;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utilities.FileAndStringUtilities;

/**
 * This can be a slow process scanning for unique types and attributes so a
 * scanner can be used to keep track of the progress.
 */
public class GffScanner implements CancelableScan {
	private final Map<String, Integer> type2childCount; // Counts of lines
														// with a parent
	private final Map<String, Integer> type2count; // Total counts (including
													// children)

	private final Map<String, Integer> type2childDataCount; // Data point
															// counts of lines
															// with a parent
	private final Map<String, Integer> type2dataCount; // Data point total
														// counts (including
														// children)

	private final Map<String, Integer> seqID2count;
	/**
	 * Long is used because summed sequence lengths can exceed the int range.
	 */
	private final Map<String, Long> chrom2count;
	private final Map<String, Map<String, Integer>> type2attribute2count;
	private final Map<String, Map<String, Integer>> type2attribute2childCount;

	private Map<String, String> soID2Name = new HashMap<String, String>();

	private final File gffFile;
	private boolean successfulParse = false;

	public GffScanner(File gffFile) {
		this.gffFile = gffFile;
		this.type2count = new HashMap<String, Integer>();
		this.type2childCount = new HashMap<String, Integer>();
		this.type2dataCount = new HashMap<String, Integer>();
		this.type2childDataCount = new HashMap<String, Integer>();
		this.type2attribute2count = new HashMap<String, Map<String, Integer>>();
		this.type2attribute2childCount = new HashMap<String, Map<String, Integer>>();
		this.seqID2count = new HashMap<String, Integer>();
		this.chrom2count = new HashMap<String, Long>();
	}

	@Override
	public void startScan(CancelRequester optionalCancelRequester)
			throws IOException {
		// A second scan after a successful one is refused, since it would add onto the existing
		// counts.
		if (successfulParse) {
			throw new IOException("File has already been scanned!");
		}
		// The SO id to name map is loaded at the start of each scan and replaces the empty
		// default.
		soID2Name = ParseSeqOBO.getSoID2SoName();
		String currentChrom = null;

		GffLineParseUtility lineParse = null;
		try {
			lineParse = new GffLineParseUtility(gffFile);
			while (lineParse.nextLineSkippingCommentsAndBlanksStoppingAtFASTA()) {
				if (optionalCancelRequester != null
						&& optionalCancelRequester.isCancelRequested()) {
					// A cancelled scan returns without setting successfulParse, and any counts
					// gathered so far stay in the maps.
					return;
				}

				String seqID = lineParse.getSeqID();
				Integer count = this.seqID2count.get(seqID);
				if (count == null) {
					count = 0;
				}
				this.seqID2count.put(seqID, count + 1);

				String type = lineParse.getType();

				count = this.type2count.get(type);
				if (count == null) {
					// The child count and attribute maps are created the first time a type is
					// seen, so the increments below always find an entry.
					this.type2childCount.put(type, 0);
					this.type2attribute2count.put(type,
							new HashMap<String, Integer>());
					this.type2attribute2childCount.put(type,
							new HashMap<String, Integer>());
					count = 0;
				}
				this.type2count.put(type, count + 1);

				boolean hasData = lineParse.hasScore();

				if (hasData) {
					count = this.type2dataCount.get(type);
					if (count == null) {
						count = 0;
					}
					this.type2dataCount.put(type, count + 1);
				}

				Map<String, String> attMap = lineParse
						.getAttributeMapUpperCaseKey();
				// Keys come back upper-cased, so a "Parent" attribute is found whatever its case
				// in the file.
				boolean hasParent = attMap.containsKey("PARENT");

				for (String att : attMap.keySet()) {
					Map<String, Integer> att2count = type2attribute2count
							.get(type);
					Map<String, Integer> att2childCount = type2attribute2childCount
							.get(type);

					if (!att2count.containsKey(att)) {
						att2count.put(att, 0);
					}
					// Both maps get every attribute key together, so the child count can later be
					// subtracted without unboxing a null.
					if (!att2childCount.containsKey(att)) {
						att2childCount.put(att, 0);
					}
					att2count.put(att, att2count.get(att) + 1);

					if (hasParent) {
						att2childCount.put(att, att2childCount.get(att) + 1);
					}
				}

				// Increment type2childCount if there is a parent
				if (hasParent) {
					type2childCount.put(type, type2childCount.get(type) + 1);
					if (hasData) {
						count = this.type2childDataCount.get(type);
						if (count == null) {
							count = 0;
						}
						this.type2childDataCount.put(type, count + 1);
					}
				}
			}
			if (lineParse.isInFASTA()) {
				boolean inFASTA = false;
				String line;
				while ((line = lineParse.getNextFastaLine()) != null) {
					if (optionalCancelRequester != null
							&& optionalCancelRequester.isCancelRequested()) {
						return;
					}

					if (line.startsWith(">")) {
						inFASTA = true;
						String name = GffLineParseUtility
								.removeEscapes(line.replaceFirst(">", "")
										.trim());
						// A repeated header name aborts the scan with the line number, and the
						// scan is not marked successful.
						if (this.chrom2count.containsKey(name)) {
							throw new IOException("[Line#"
									+ lineParse.getLineNumber()
									+ "] Duplicate sequence name in FASTA: "
									+ name);
						}
						this.chrom2count.put(name, 0l);
						currentChrom = name;
					} else {
						// Lines before the first '>' header are ignored, because there is no
						// current sequence to add them to yet.
						if (inFASTA) {
							long count = this.chrom2count.get(currentChrom);
							// Sequence length is the sum of trimmed line lengths. For example,
							// lines "ACGT" and "AC " give 6.
							this.chrom2count.put(currentChrom,
									count + line.trim().length());
						}
					}
				}
			}
		} finally {
			if (lineParse != null) {
				lineParse.close();
			}
		}
		// This is reached only if both loops finish without a cancel or an exception.
		successfulParse = true;
	}

	/**
	 * Indicates whether or not the scan parsed successfully.
	 * 
	 * @return
	 */
	public boolean isSuccessfulParse() {
		return this.successfulParse;
	}

	/**
	 * Returns sorted listing of the types associated with the given attribute.
	 * 
	 * @param attribute
	 * @param includeTypesWithChildrenOnly
	 * @return
	 */
	public List<String> getTypesWithAttribute(String attribute,
			boolean includeTypesWithChildrenOnly) {
		List<String> sorted = new ArrayList<String>(this.type2count.keySet());
		Iterator<String> iter = sorted.iterator();
		while (iter.hasNext()) {
			String type = iter.next();
			// The flag is passed on as includeChildren, so children are counted only when it is
			// set.
			if (!getAttributesForType(type, includeTypesWithChildrenOnly)
					.contains(attribute)) {
				iter.remove();
			}
		}
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * Get all sorted types, optionally dropping types that only occur as
	 * children and types without data.
	 * 
	 * @param includeTypesWithChildrenOnly
	 * @param requireData
	 * @return
	 */
	public List<String> getTypes(boolean includeTypesWithChildrenOnly, boolean requireData) {
		List<String> sorted = new ArrayList<String>(this.type2count.keySet());

		if (!includeTypesWithChildrenOnly) {
			Iterator<String> iter = sorted.iterator();
			while (iter.hasNext()) {
				String type = iter.next();
				// A count of 0 here means every line of this type had a Parent.
				int count = this.getCount(type, false);
				if (count == 0) {
					iter.remove();
				}
			}
		}
		
		if (requireData) {
			Iterator<String> iter = sorted.iterator();
			while (iter.hasNext()) {
				String type = iter.next();
				// A data count of 0 means no parentless line of this type had a score.
				int count = this.getDataCount(type, false);
				if (count == 0) {
					iter.remove();
				}
			}
		}

		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * Returns the count of the given type, excluding children unless
	 * includeChildren is set.
	 * 
	 * @param type
	 * @param includeChildren
	 * @return
	 */
	public Integer getCount(String type, boolean includeChildren) {
		if (!this.type2count.containsKey(type)) {
			return 0;
		}
		
		if (includeChildren || this.type2childCount.get(type) == null) {
			return this.type2count.get(type);
		}

		// Count without children. For example, 10 lines of a type with 3 carrying a Parent gives
		// 7.
		return this.type2count.get(type)
				- this.type2childCount.get(type);
	}

	/**
	 * Returns the count of the lines of the given type with data.
	 * @param type
	 * @param includeChildren
	 * @return
	 */
	public Integer getDataCount(String type, boolean includeChildren) {
		if (!this.type2dataCount.containsKey(type)) {
			return 0;
		}
		
		if (includeChildren || this.type2childDataCount.get(type) == null) {
			return this.type2dataCount.get(type);
		}

		return this.type2dataCount.get(type)
				- this.type2childDataCount.get(type);
	}

	/**
	 * Returns the count of an attribute for a given type.
	 * 
	 * @param type
	 * @param att
	 * @param includeChildren
	 * @return
	 */
	public Integer getAttributeCount(String type, String att,
			boolean includeChildren) {
		Map<String, Integer> att2count = type2attribute2count.get(type);
		Map<String, Integer> att2childCount = type2attribute2childCount
				.get(type);
		// An unknown type or attribute gives 0 rather than null.
		if (att2count == null || !att2count.containsKey(att)) {
			return 0;
		}
		int count = att2count.get(att);
		if (includeChildren) {
			return count;
		}
		int childCount = att2childCount.get(att);
		return count - childCount;
	}

	/**
	 * Returns a list of all the types with their counts.
	 * 
	 * @return
	 */
	public List<String> getTypesWithCounts() {
		List<String> sorted = new ArrayList<String>();
		for (String type : this.type2count.keySet()) {
			// The count is grouped by the default locale, for example 12345 becomes "12,345" in an
			// English locale. Sorting these strings orders by type name first.
			sorted.add(type + " ("
					+ NumberFormat.getInstance().format(this.type2count.get(type))
					+ ")");
		}
		Collections.sort(sorted);
		return sorted;
	}

	/**
	 * Returns sorted list of all chromosome names from FASTA.
	 * 
	 * @return
	 */
	public List<String> getChromNames() {
		ArrayList<String> sort = new ArrayList<String>(
				this.chrom2count.keySet());
		Collections.sort(sort);
		return sort;
	}

	/**
	 * Returns sorted list of all seqids from the GFF lines.
	 * 
	 * @return
	 */
	public List<String> getSeqIDs() {
		ArrayList<String> sort = new ArrayList<String>(
				this.seqID2count.keySet());
		Collections.sort(sort);
		return sort;
	}

	/**
	 * Returns list of all attributes relating to the given type.
	 * 
	 * @return
	 */
	public List<String> getAttributesForType(String type,
			boolean includeChildren) {
		List<String> list = new ArrayList<String>();
		list.add(type);
		return getAttributesForTypes(list, includeChildren);
	}
	
	/**
	 * Returns list of all attributes relating to the given types.
	 * 
	 * @return
	 */
	public List<String> getAttributesForTypes(List<String> types,
			boolean includeChildren) {
		Set<String> set = new HashSet<String>();

		for (String type : types) {
			if (!this.type2attribute2count.containsKey(type)) {
				continue;
			}
			Map<String, Integer> att2count = type2attribute2count.get(type);
			Map<String, Integer> att2childCount = type2attribute2childCount
					.get(type);
			for (String att : att2count.keySet()) {
				int count = att2count.get(att);

				if (includeChildren) {
					if (count > 0) {
						set.add(att);
					}
				} else {
					// A value above 0 means the attribute appears on at least one line without a
					// Parent.
					int childCount = att2childCount.get(att);
					if ((count - childCount) > 0) {
						set.add(att);
					}
				}
			}
		}

		List<String> sort = new ArrayList<String>(set);
		Collections.sort(sort);
		return sort;
	}

	/**
	 * Indicates whether or not the scanned file contained FASTA sequences or
	 * not.
	 * 
	 * @return
	 */
	public boolean containsFasta() {
		// This is true only if at least one '>' header was read after the GFF lines.
		return !this.chrom2count.isEmpty();
	}

	public boolean containsData(Collection<String> types, boolean includeChildren) {
		// An empty collection gives false.
		for (String type : types) {
			if (getDataCount(type, includeChildren) > 0) {
				return true;
			}
		}
		return false;
	}

	public void reportResults() {
		System.out.println("--> " + this.chrom2count.keySet().size()
				+ " sequences in FASTA format: ");
		for (String chrom : this.chrom2count.keySet()) {
			System.out.println("\t--> " + chrom + "\t" + this.chrom2count.get(chrom));
		}
		System.out.println("--> " + this.seqID2count.keySet().size() + " seqids in GFF format: ");
		for (String seqid : this.seqID2count.keySet()) {
			System.out.println("\t--> " + seqid + "\t" + this.seqID2count.get(seqid));
		}
		System.out.println("--> " + this.type2count.keySet().size()
				+ " types: ");
		for (String type : this.type2count.keySet()) {
			System.out.println("\t--> " + type + "\t" + this.type2count.get(type));
		}
	}

	public File getGffFile() {
		return this.gffFile;
	}

	public Map<String, String> getSoID2Name() {
		return this.soID2Name;
	}
	
	/**
	 * This can be used to approximate how long a GFF file will take to scan.
	 * The returned estimate is not exact; a simple scan is estimated at half
	 * the time of a deep scan.
	 * 
	 * Note: The deep scan rate assumed is 460 MB per time unit. The simple
	 * scan is 2x that.
	 * 
	 * @param gffFile
	 * @param deepScan Indicates whether or not a deep scan is done.
	 * @return
	 */
	public static double approximateScanTime(File gffFile, boolean deepScan) {
		// The file length is converted to MiB. For example, a 920 MiB gzip file on a deep scan
		// gives 920 * 5 / 460 = 10, and a simple scan gives 5.
		double mb = (double) gffFile.length() / 1048576.0;
		boolean isGzip = FileAndStringUtilities.getFileSuffix(gffFile)
				.equalsIgnoreCase("gz");
		
		// Gzipped files are weighted 5x
		if (isGzip) {
			mb *= 5;
		}

		// Adjust for simple scan
		if (!deepScan) {
			mb /= 2.0;
		}
		
		return mb / 460.0;
	}

}
