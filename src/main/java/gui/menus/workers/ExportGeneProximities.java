/*
 * Builds a background job that gathers a location set, optionally narrowed by refinement and
 * filters, and finds the genes near each location. Locations are sorted so those on one sequence
 * sit together, and only that sequence's genes are loaded at a time. Each location's proximity
 * results are collected in currentHits, and at every sequence change they are flushed as database
 * annotations and/or tab-separated rows. writeHeader must run before the first writeHits call, and
 * the two must agree on the column layout. On cancel the success field is null, on error it is
 * false, and in both cases an opened output file is deleted.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.Sequence;
import annotations.enums.RelativePosition;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import cancelable.scripts.ErrorReport;
import cancelable.scripts.RefineScript;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.commonelements.GeneProximityPanel.OutputFormat;
import gui.menus.components.commonelements.RefinementPanel.RefinementCriteria;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import settings.StaticSettings;

import utilities.GeneProximityCalculator;
import utilities.GeneProximityCalculator.ProximityResult;
import utilities.GeneProximityConfig;

/**
 * Exports gene proximity data and/or sets annotations for provided locations.
 * Input locations do not need to be sorted in start or position order- the 
 * exporter will sort.
 */
public class ExportGeneProximities extends DatabaseTask{
	
	/**
	 * Only prepares the task; the scan itself runs later in heavyRunnable, using the dialog,
	 * success and errorMessage members inherited from DatabaseTask.
	 */
	public ExportGeneProximities(JComponent owner, 
			/**The configuration (location set, gene set, output format) used to find proximities*/
			final GeneProximityConfig config, 
			/**The file to write the results to, if outputting table*/
			final File destinationFile, 
			/**An optional refinement of the locations*/
			final RefinementCriteria refineCriteria,
			/**An optional data filter for locations based on DataSet values*/
			final DataFilter dataFilter,
			/**An optional filter based on other location/gene overlaps*/
			final OverlapFilter overlapFilter,
			/**Whether or not to set annotations on input locations*/
			final boolean setAnnotations,
			/**DataSets that will be exported (in addition to locations) for each location.*/
			final DataSet[] dataSets){
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;
		heavyRunnable = new Runnable(){
			public void run() {
				// Declared outside the try so the finally block can close it and can tell whether
				// a file was actually created.
				BufferedWriter out = null;
				// Get the locs, doing filtration if applicable
				try{
					dialog.setCurrent("--> Fetching Locations for: "+config.getLocationSet().getName(), 
							null);
					List<Location> locs;
					// The set is fetched directly only when all three filters are null; any
					// non-null one sends the set through RefineScript instead.
					if (refineCriteria==null &&
							overlapFilter == null &&
							dataFilter==null){
						locs = DatabaseFetcher.getInstance().locations_GET(config.getLocationSet());
					} else {
						dialog.setCurrent("    --> Applying filters: "+config.getLocationSet().getName(), 
								null);
						// Forwards the script's cancel checks to this task, so the blocking
						// refinement can stop when the user cancels.
						CancelRequester cancelRequester = new CancelRequester(){
							public boolean isCancelRequested() {
								return ExportGeneProximities.this.isCancelRequested();
							}							
						};
						final RefineScript task = 
							new RefineScript(config.getLocationSet(), 
									refineCriteria,
									overlapFilter, 
									dataFilter);
						task.run(cancelRequester, null); // Blocking
						// Check for canceling
						if (ExportGeneProximities.this.isCancelRequested()){
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						// Errors reported by the script are raised as an exception, so the catch
						// below records them and sets success to false.
						ErrorReport error = task.getErrorReport();
						if (error.getErrorCount()>0){
							throw new Exception(error.getErrorMessageNotHtml());
						}
						locs = task.getResult(); // Result is set if filters used
						// A null result is treated as a cancel, even when the flag above was not
						// set.
						if (locs == null){
							// Canceled
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
					}
					// Check for canceling
					if (ExportGeneProximities.this.isCancelRequested()){
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					// Nothing has been opened yet at this point, so an empty set just ends with
					// success null and no output file.
					if (locs.isEmpty()){
						dialog.setCurrent("    --> No Locations passed!", null);
						success = null;
						return;
					}
					
					// Scan the genome, sequence by sequence
					dialog.setCurrent("--> Determining gene proximity for "+
							NumberFormat.getInstance().format(locs.size())+" Locations...", null);
					// get genes by sequence
					final GeneProximityCalculator calc =
						new GeneProximityCalculator(config);
					// The loop below detects a new sequence by reference whenever it differs from
					// the previous location's sequence, so it relies on this sort keeping each
					// sequence's locations contiguous.
					Collections.sort(locs); // First sort by sequence
					// locs is known to be non-empty here, so get(0) exists and seeds the first
					// gene fetch.
					Sequence currentSeq = locs.get(0).getSequence(); // (just to seed)
					List<GeneAnno> genes = 
						DatabaseFetcher.getInstance().geneAnno_GET_FOR_SEQUENCE(config.getGeneSet(), currentSeq);
					// Genes must be in sorted order, because the GenesAsRows branch of writeHits
					// walks them in list order while consuming hits that are sorted the same way.
					Collections.sort(genes);
					// Check for canceling
					if (ExportGeneProximities.this.isCancelRequested()){
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					// Holds the results for the current sequence only. It is flushed and cleared
					// at each sequence boundary and once more after the loop.
					List<ProximityResult> currentHits = new ArrayList<ProximityResult>();
					long numLocsWithAssignedGene = 0;
					long ttlNumMatches = 0;
					if (destinationFile != null){
						// The file is opened only when a destination is given. With NoExport,
						// writeHeader and writeHits return before they touch the writer.
						out = new BufferedWriter(new FileWriter(destinationFile));
					}
					writeHeader(out, dataSets, config);
					dialog.setCurrent("    --> Scanning locations and genes on: "+
							currentSeq.getName(), 
							null);
					// Records whether annotations have already been committed, so a later cancel
					// can warn that they stay in place.
					boolean haveWrittenAnnos = false;
					for (Location loc : locs){
						// Check for canceling
						if (ExportGeneProximities.this.isCancelRequested()){
							if (haveWrittenAnnos){
								dialog.setCurrent("--> CANCELED (note that some annotations were written and will not be rolled back...)", 
										null);
							} else {
								dialog.setCurrent("--> CANCELED.", null);
							}
							success = null;
							return;
						}
						// Order matters here. The previous sequence's annotations and rows are
						// written before currentHits is cleared and genes is replaced, because
						// writeHits needs that sequence's own gene list.
						if (loc.getSequence() != currentSeq){
							if (setAnnotations){
								// Add results of previous sequence to annos
								boolean wrote = writeAnnos(config, currentHits);
								if (wrote) haveWrittenAnnos = true;
							}
							// Write current hits to disk from the old sequence
							writeHits(currentSeq, out, config, locs, currentHits, genes, dataSets);
							// New sequence- refresh our tracings variables
							currentSeq = loc.getSequence();
							currentHits.clear();
							// Populate list
							genes = 
								DatabaseFetcher.getInstance().geneAnno_GET_FOR_SEQUENCE(config.getGeneSet(), currentSeq);
							Collections.sort(genes);							
							dialog.setCurrent("    --> Scanning locations and genes on: "+
									currentSeq.getName()+"...", 
									null);
						}
						// Score this location and save any hits
						List<ProximityResult> prs = calc.scoreLocation(genes, loc);
						if (!prs.isEmpty()){
							numLocsWithAssignedGene++;
						}
						// Example: three locations with 2, 0 and 1 results give "Assigned genes to
						// 2 of 3" and "Made 3 total gene assignments".
						ttlNumMatches = ttlNumMatches + prs.size();
						currentHits.addAll(prs);
					}
					// The last sequence has no boundary after it inside the loop, so its hits are
					// flushed here.
					if (setAnnotations){
						// Add results of final sequence to annos
						boolean wrote = writeAnnos(config, currentHits);
						if (wrote) haveWrittenAnnos = true;
					}
					// Write results of final seq to disk, wrap it up
					writeHits(currentSeq, out, config, locs, currentHits, genes, dataSets);
					dialog.setCurrent("--> Assigned genes to "+
							NumberFormat.getInstance().format(numLocsWithAssignedGene)+" of "+
							NumberFormat.getInstance().format(locs.size())+" Locations.", null);
					dialog.setCurrent("--> Made "+
							NumberFormat.getInstance().format(ttlNumMatches)+" total gene assignments.", null);
					success = true;
					return;
				} catch(Exception e){
					Logger.getLogger("log").log(Level.SEVERE, "Export Proximity Assignments", e);
					errorMessage.add("Failed to export proximity assignments.");
					errorMessage.add(e.getMessage());
					success = false;
					return;
				} finally {
					try {
						if (out != null) out.close();
					} catch (IOException e) {
						Logger.getLogger("log").log(Level.SEVERE, "Export Proximity Assignments", e);
						errorMessage.add("Failed to export proximity assignments.");
						success = false;
					}
					// The null test must come first, since unboxing a null Boolean in !success
					// would throw. The out check limits deletion to files this run created.
					if((success == null || !success) && destinationFile != null && out != null){
						destinationFile.delete();
					}
					// Runs on every exit path, whether the task succeeded, was canceled or failed.
					cleanupDialog();
				}
			}
		};
	}
	
	/**
	 * Writes location annotations and returns true if any annotations were
	 * written.
	 */
	private boolean writeAnnos(GeneProximityConfig config,
			List<ProximityResult> hitsInLocAndValOrder) throws SQLException{
		// Each batch holds one location's results, and each batch becomes one annotation on that
		// location.
		PRLocBatcher batcher = new PRLocBatcher(hitsInLocAndValOrder);
		boolean wrote = false;
		// Iterate proximate genes, grouping by location
		while (batcher.hasNext()){
			// Set as soon as any batch exists, so the method returns true exactly when the hit
			// list is non-empty.
			wrote = true;
			List<ProximityResult> batch = batcher.nextBatch();
			StringBuilder sbDesc = new StringBuilder();
			sbDesc.append(batch.size()+" proximal gene");
			if (batch.size()>1){
				sbDesc.append("s: ");
			} else {
				sbDesc.append(": ");
			}
			for (int i=0; i<batch.size(); i++){
				if (i>0){
					sbDesc.append("; ");
				}
				sbDesc.append(batch.get(i).getGene().getName());
				// Example: results geneA at 1200 bp and geneB at 50 bp give "2 proximal genes:
				// geneA [1,200bp]; geneB [50bp]", with the grouping taken from the default locale.
				sbDesc.append(" ["+NumberFormat.getInstance().format(batch.get(i).getDistance())+"bp]");
			}			
			// Ensure it isn't too long
			String desc = sbDesc.toString();
			// Cuts the text to MAX_ANNO_DESC_SIZE-3 characters and appends "...", so the result is
			// exactly MAX_ANNO_DESC_SIZE characters long.
			if(desc.length() > StaticSettings.MAX_ANNO_DESC_SIZE){
				desc = desc.substring(0, StaticSettings.MAX_ANNO_DESC_SIZE-3)+"...";
			}
			String tag;
			// A single result uses the gene's name as the tag; several use a count such as "3
			// genes...".
			if (batch.size()==1){
				tag = batch.get(0).getGene().getName();
			} else {
				tag = batch.size()+" genes...";
			}
			if (tag.length()>StaticSettings.MAX_ANNO_TAG_SIZE){
				tag = tag.substring(0, StaticSettings.MAX_ANNO_TAG_SIZE-3)+"...";
			}
			// Write the annotation
			DatabaseUpdater.getInstance().locationAnno_ADD_ANNOTATION(config.getLocationSet(), 
					batch.get(0).getLoc(), 
					tag, 
					desc,
					true);
		}
		return wrote;
	}
	
	/**
	 * Column groups here must match what writeHits emits for each format; NoExport writes nothing.
	 */
	private void writeHeader(BufferedWriter out, 
			DataSet[] dataSets,
			GeneProximityConfig config) throws IOException{
		if (config.getOutput() == OutputFormat.NoExport) return;
		if (config.getOutput() == OutputFormat.LocationsAsRows){
			// Write first few columns (location-wide)
			out.write("SEQ_NAME\tSTART\tEND\tSTRAND");
			for (int i=0; i<dataSets.length; i++){
				out.write("\tDataSet: "+dataSets[i].getName());
			}
			// In this layout there are five columns each for LEFT, RIGHT and CENTER, including
			// strand, matching getConcatLeftRightCenterRowSelections.
			if (config.isDoMaximumOneGenePerSide()){
				out.write("\t# Genes");
				String[] prefixes = new String[]{"LEFT","RIGHT","CENTER"};
				for (int i=0; i<prefixes.length; i++){
					out.write("\t"+prefixes[i]+"_Gene(s)"+" [Feature Name]");
					out.write("\t"+prefixes[i]+"_Gene(s)"+" [Gene Name]");
					out.write("\t"+prefixes[i]+"_Gene(s)"+" [Coordinates]");
					out.write("\t"+prefixes[i]+"_Gene(s)"+" [Strand]");
					out.write("\t"+prefixes[i]+"_Gene(s)"+" [Distance (bp)]");
				}
			} else {
				// Writes single-gene groups 1 to max-1, then one overflow group for the rest.
				// Example: max 3 gives Gene#1, Gene#2 and Gene#3+; max 1 gives only Gene#1+.
				for (int i=1; i<config.getMaxNumberGenes(); i++){
					out.write("\tGene#"+i+" [Feature Name]");
					out.write("\tGene#"+i+" [Gene Name]");
					out.write("\tGene#"+i+" [Coordinates]");
					out.write("\tGene#"+i+" [Distance (bp)]");
				}
				out.write("\tGene#"+config.getMaxNumberGenes()+"+ (concatenated) [Feature Name]");
				out.write("\tGene#"+config.getMaxNumberGenes()+"+ (concatenated) [Gene Name]");
				out.write("\tGene#"+config.getMaxNumberGenes()+"+ (concatenated) [Coordinates]");
				out.write("\tGene#"+config.getMaxNumberGenes()+"+ (concatenated) [Distance (bp)]");
			}
			out.newLine();
		} else if (config.getOutput() == OutputFormat.GenesAsRows){
			// write first few columns (gene-wide)
			out.write("Feature Name\tGene Name\tGene Description\tGene Coordinates");
			// Four single-location column pairs and then one concatenated pair, which matches the
			// literal 5 used in writeHits.
			for (int i=1; i<5; i++){
				out.write("\tLocation#"+i+" [Coordinates]");
				out.write("\tLocation#"+i+" [Distance (bp)");
			}
			out.write("\tLocation#5+ (concatenated) [Coordinates]");
			out.write("\tLocation#5+ (concatenated) [Distance (bp)]");
			out.newLine();
		}
	}
	
	/**
	 * Builds one column group where every column joins the values of all results with "|" in list
	 * order. Example: distances 10 and 250 give "\t10|250". An empty list still yields 4, or 5
	 * with strand, empty columns, which keeps rows aligned.
	 */
	private String getConcatLocRowSection(List<ProximityResult> prs, boolean includeStrandColumn){
		StringBuilder sb = new StringBuilder();
		// write first few columns, concatenated
		sb.append("\t");
		for (int i=0; i<prs.size(); i++){ // Feature name
			if (i>0){
				sb.append("|");
			}
			sb.append(prs.get(i).getGene().getFeatureName());
		}
		sb.append("\t");
		for (int i=0; i<prs.size(); i++){ // Gene name
			if (i>0){
				sb.append("|");
			}
			sb.append(prs.get(i).getGene().getGeneName());
		}
		sb.append("\t");
		for (int i=0; i<prs.size(); i++){ // Coordinates
			if (i>0){
				sb.append("|");
			}
			sb.append(prs.get(i).getGene().toDetailedString());
		}
		// The strand column is included only for the left/right/center layout, whose header has a
		// [Strand] column.
		if (includeStrandColumn){
			sb.append("\t");
			for (int i=0; i<prs.size(); i++){ // Strand
				if (i>0){
					sb.append("|");
				}
				String strand = prs.get(i).getGene().isPlusStrand() ? "+" :
					"-";
				sb.append(strand);
			}
		}
		sb.append("\t");
		for (int i=0; i<prs.size(); i++){ // Distance
			if (i>0){
				sb.append("|");
			}
			sb.append(prs.get(i).getDistance());
		}
		return sb.toString();
	}
	
	/**
	 * Returns Left, Right, Center gene selections (they should be concatenated
	 * with the same selection when writing header)
	 */
	private String getConcatLeftRightCenterRowSelections(List<ProximityResult> prs){
		// Upstream goes to LEFT, Downstream to RIGHT and Overlap to CENTER. A result with any
		// other position is counted in "# Genes" but appears in none of the groups.
		List<ProximityResult> left = new ArrayList<ProximityResult>();
		List<ProximityResult> right = new ArrayList<ProximityResult>();
		List<ProximityResult> center = new ArrayList<ProximityResult>();
		for (ProximityResult pr : prs){
			RelativePosition rp = pr.getRelativePosition();
			if (rp == RelativePosition.Overlap){
				center.add(pr);
			} else if (rp == RelativePosition.Upstream){
				left.add(pr);
			} else if (rp == RelativePosition.Downstream){
				right.add(pr);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getConcatLocRowSection(left, true));
		sb.append(getConcatLocRowSection(right, true));
		sb.append(getConcatLocRowSection(center, true));
		return sb.toString();
	}
	
	private String getLocRowSection(ProximityResult pr){
		// A null result gives four tabs, the same width as a filled group, and is used to pad rows
		// that have fewer hits than the maximum.
		if (pr == null) return "\t\t\t\t";
		StringBuilder sb = new StringBuilder();
		sb.append("\t");
		sb.append(pr.getGene().getFeatureName());
		sb.append("\t");
		sb.append(pr.getGene().getGeneName());
		sb.append("\t");
		sb.append(pr.getGene().toDetailedString());
		sb.append("\t");
		sb.append(pr.getDistance());
		return sb.toString();
	}
	
	/**
	 * Writes rows only for seq. Its callers have already written the header and, when annotating,
	 * have consumed the hit list in location order before this call can re-sort it.
	 */
	private void writeHits(Sequence seq,
			BufferedWriter out,
			GeneProximityConfig config,
			List<Location> locationsInOrder,
			List<ProximityResult> hitsInLocAndValOrderMayGetReSorted, 
			List<GeneAnno> seqGenes,
			DataSet[] dataSets) throws IOException{
		if (config.getOutput() == OutputFormat.NoExport){
			return;
		} else if (config.getOutput()==OutputFormat.LocationsAsRows){
			if (locationsInOrder.isEmpty()) return;
			PRLocBatcher batcher = new PRLocBatcher(hitsInLocAndValOrderMayGetReSorted);
			DatabaseFetcher ldf = DatabaseFetcher.getInstance();
			// Goes through the whole location list for each sequence and skips the others, so the
			// batcher advances in step with this sequence's locations.
			for (Location loc : locationsInOrder){
				// Skip if wrong sequence
				if (loc.getSequence() != seq) continue;
				// Write location coordinates
				out.write(loc.getSequence().getName());
				out.write("\t"+loc.getStart());
				out.write("\t"+loc.getEnd());
				if (loc.isPlusStrand()){
					out.write("\t+");
				} else {
					out.write("\t-");
				}
				// Write the DataSet values
				for (int i=0; i<dataSets.length; i++){
					// Values are fetched one location at a time. A database error becomes an
					// "!ERROR!" cell instead of ending the export, and a missing value (NaN or
					// null) becomes an empty cell.
					try{
						if (dataSets[i].isDecimal()){
							double val = ldf.data_GET_DECIMAL(dataSets[i], 
									new Location[]{loc})[0];
							if (Double.isNaN(val)){
								out.write("\t");
							} else{
								out.write("\t"+val);
							}
						} else {
							Integer val = ldf.data_GET_INTEGER(dataSets[i], 
									new Location[]{loc})[0];
							if (val == null){
								out.write("\t");
							} else{
								out.write("\t"+val);
							}
						}
					}catch(SQLException e){
						out.write("\t!ERROR!");
					}
				}
				int currentGeneNum = 0;
				List<ProximityResult> hits;
				// The next batch belongs to this location only if it is the same object. Because
				// hits were built from locs in this same order, a location with no hits simply
				// gets an empty list.
				if (batcher.getLocForUpcomingBatch() == loc){
					hits = batcher.nextBatch();
				} else {
					hits = new ArrayList<ProximityResult>();
				}
				// Example with max 3: for 5 hits, hits 1 and 2 are written singly, the third pass
				// writes hits 3 to 5 concatenated, and no padding follows. For 1 hit, groups 2 and
				// 3 are padded. For 0 hits, all three groups are padded.
				if (!config.isDoMaximumOneGenePerSide()){
					// Generic gene rows
					for (ProximityResult pr : hits){
						currentGeneNum++;
						if (currentGeneNum == config.getMaxNumberGenes()){
							// Last round, print the subset remaining
							out.write(getConcatLocRowSection(hits.subList(currentGeneNum-1, hits.size()), false));
							break;
						} else {
							out.write(getLocRowSection(pr));
						}
					}
					for (; currentGeneNum<config.getMaxNumberGenes(); currentGeneNum++){
						out.write(getLocRowSection(null));
					}
				} else {
					// Relative position
					out.write("\t"+hits.size());
					out.write(getConcatLeftRightCenterRowSelections(hits));
				}
				out.newLine();
			}
		} else if (config.getOutput()==OutputFormat.GenesAsRows){
			// Writes no rows when the sequence has no genes.
			if (seqGenes.isEmpty()) return;
			// Re-sort hits by gene, then by distance
			Collections.sort(hitsInLocAndValOrderMayGetReSorted, 
					new Comparator<ProximityResult>(){
				public int compare(ProximityResult o1, ProximityResult o2) {
					if (o1.getGene() != o2.getGene()){
						return o1.getGene().compareTo(o2.getGene());
					}
					int d1 = o1.getDistance();
					int d2 = o2.getDistance();
					if (d1<d2){
						return -1;
					} else if (d2<d1){
						return 1;
					}
					return o1.getGene().getName().compareTo(o2.getGene().getName());
				}
			});
			// Batches are matched to seqGenes in order, so both must follow the same gene
			// ordering; genes were sorted when they were loaded.
			PRGeneBatcher batcher = new PRGeneBatcher(hitsInLocAndValOrderMayGetReSorted);
			// Assumes genes in order (sorted before scanning)
			for (GeneAnno gene : seqGenes){
				if (gene.getSequence() != seq) continue;
				out.write(gene.getFeatureName());
				out.write("\t"+gene.getName());
				out.write("\t"+gene.getDescription());
				out.write("\t"+gene.toDetailedString());
				List<ProximityResult> hits;
				if (batcher.getGeneForUpcomingBatch() == gene){
					hits = batcher.nextBatch();
				} else {
					hits = new ArrayList<ProximityResult>();
				}
				// Hits are already in order
				int currentLocNum = 0;
				for (ProximityResult pr : hits){
					currentLocNum++;
					// Example: with 7 hits, locations 1 to 4 get their own column pairs, and the
					// fifth pair holds locations 5 to 7 joined with "|".
					if (currentLocNum==5){
						// Last round, print the subset remaining
						List<ProximityResult> rest = hits.subList(currentLocNum-1, hits.size());
						out.write("\t");
						for (int i=0; i<rest.size(); i++){
							if (i>0) out.write("|");
							out.write(rest.get(i).getLoc().toDetailedString());
						}
						out.write("\t");
						for (int i=0; i<rest.size(); i++){
							if (i>0) out.write("|");
							out.write(""+rest.get(i).getDistance());
						}
						break;
					}
					out.write("\t");
					out.write(pr.getLoc().toDetailedString());
					out.write("\t");
					out.write(""+pr.getDistance());
				}
				// Each missing location adds two empty columns. With 2 hits, three pairs are
				// padded, giving five pairs in all, as the header has.
				for (; currentLocNum<5; currentLocNum++){
					out.write("\t\t");
				}
				out.newLine();
			}
		}
	}
	
	/**
	 * Assumes prs are in order by location
	 */
	private class PRLocBatcher{
		/**
		 * Holds the caller's list and a cursor. Results with the same Location object must be
		 * adjacent, or one location would produce several batches.
		 */
		private final List<ProximityResult> prs;
		private int index = 0;
		public PRLocBatcher(List<ProximityResult> prListInLocOrder){
			prs = prListInLocOrder;
		}
		public boolean hasNext(){
			return index < prs.size();
		}
		/**
		 * Takes the run of consecutive results that share the first one's Location object.
		 * Example: results for A, A, B give a batch of 2 and then a batch of 1. The caller must
		 * check hasNext first, or get(index) throws.
		 */
		public List<ProximityResult> nextBatch(){
			List<ProximityResult> batch = new ArrayList<ProximityResult>();
			Location batchLoc = prs.get(index).getLoc();
			batch.add(prs.get(index));
			// The pre-increment moves past the element just added, leaving index on the first
			// result of the next run when the loop stops.
			while (++index<prs.size() &&
					prs.get(index).getLoc() == batchLoc){
				batch.add(prs.get(index));
			}
			return batch;
		}
		/**
		 * Returns the location the next call to nextBatch will be associated with, or 
		 * null if there is none.
		 */
		public Location getLocForUpcomingBatch(){
			// Looks ahead without moving the cursor, so writeHits can decide whether the current
			// location has any hits.
			if (this.hasNext()){
				return prs.get(index).getLoc();
			}
			return null;
		}
	}
	
	/**
	 * Assumes prs are in order by gene
	 */
	private class PRGeneBatcher{
		/**
		 * Works like PRLocBatcher, but groups by GeneAnno object, so the list must have each
		 * gene's results next to each other.
		 */
		private final List<ProximityResult> prs;
		private int index = 0;
		public PRGeneBatcher(List<ProximityResult> prListInGeneOrder){
			prs = prListInGeneOrder;
		}
		public boolean hasNext(){
			return index < prs.size();
		}
		/**
		 * Takes the run of consecutive results for one gene. In writeHits these are already
		 * ordered by distance, and the caller must check hasNext first.
		 */
		public List<ProximityResult> nextBatch(){
			List<ProximityResult> batch = new ArrayList<ProximityResult>();
			GeneAnno batchGene = prs.get(index).getGene();
			batch.add(prs.get(index));
			while (++index<prs.size() &&
					prs.get(index).getGene() == batchGene){
				batch.add(prs.get(index));
			}
			return batch;
		}
		/**
		 * Returns the gene the next call to nextBatch will be associated with, or 
		 * null if there is none.
		 */
		public GeneAnno getGeneForUpcomingBatch(){
			// Looks ahead without moving the cursor; a gene with no results gets an empty row in
			// writeHits.
			if (this.hasNext()){
				return prs.get(index).getGene();
			}
			return null;
		}
	}
}
