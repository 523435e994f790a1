/*
 * Exports a chosen set of locations as a tab-separated file, run as a cancellable background task.
 * The task picks the locations from the overlap filter or the location set, narrows them by the
 * data filter, and sorts them. In promoter mode it swaps them for genes paired with their
 * promoters. It then writes a header and one row per location: annotations, sequence, data values
 * fetched in batches, and per-motif scores with optional p-values. Cancelling or failing at any
 * stage leaves success null or false, and the finally block then deletes the partial file.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.SequenceDirection;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.location.ValuedLocation;
import annotations.location.gene.GeneAnno;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifSamplerSetup;
import annotations.motifs.MotifUtilities;
import annotations.motifs.MotifWScorer;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.commonelements.PromoterCalibrationPanel;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

import utilities.BinnedWeightedDistribution;
import utilities.PromoterExtractor;

/**
 * The constructor only sets task flags and builds heavyRunnable, which captures every argument. No
 * data is read or written until that runnable runs.
 */
public class ExportLocationsAndData extends DatabaseTask{

	//if overlapFilter is != null, use instead of LocationSet
	//same for dataFilter
	public ExportLocationsAndData(final JComponent owner,
								 final OverlapFilter overlapFilter,
								 final DataFilter dataFilter,
								 final LocationSet locationSet,
								 final List<DataSet> selectedDataSets,
								 final SequenceDirection selectedDirection,
								 final boolean includeAnnotationsIfAvailable,
								 final boolean includeGeneAnnotationIfAppropriate,
								 final PromoterCalibrationPanel.PromoterBoundarySettings promSettings,
								 final List<ScorableSeq> motifsToScan,
								 final MotifLocationScoringSettings scoreSettings,
								 final double[] bgFreqs,
								 final File destinationFile
								 ) {
		this.owner=owner;
		cancelSupported = true;
		// Progress starts as indeterminate while locations and distributions load. It switches to
		// a percentage just before the row loop.
		indeterminate = true;
		
		heavyRunnable = new Runnable() {
			
			public void run() {
				
				BufferedWriter out=null;
				
				try{
					
					// The header and every row test these three flags. When motifsToScan is not
					// empty, scoreSettings is read for each motif without a null check, so motifs
					// require score settings.
					boolean includeWScore=false;
					boolean includePValue=false;
					boolean includeCumulative=false;
					
					if (scoreSettings!=null){
						if (scoreSettings.isDoWScore()){
							includeWScore=true;
						}
						if (scoreSettings.isDoCumulative()){
							includeCumulative=true;
						}
						if (scoreSettings.isDoPValue()){
							includePValue=true;
						}
					}
					
					DatabaseFetcher ldf = DatabaseFetcher.getInstance();
					
					// The file is opened before any fetching. Every later early return relies on
					// the finally block to delete it.
					out = new BufferedWriter(new FileWriter(destinationFile));
								
					dialog.setCurrent("--> Fetching Locations...", 0);
					
					List<Location> locations=null;
					if (overlapFilter !=null){
						if (!overlapFilter.isDone()){
							dialog.setCurrent("  --> Waiting for overlap filter to complete...", 0);
						}
						// The waiting message is shown first because the passing locations may
						// only be available after the filter finishes.
						locations = overlapFilter.getPassingLocations(true);	
					}else{
						locations = ldf.locations_GET(locationSet);
					}
					
					if (isCancelRequested()){
						dialog.setCurrent("--> CANCELED",null);
						// A null success means cancelled or nothing to write. The finally block
						// deletes the file in that case too.
						success=null;
						return;
					}
					
					// When both filters are given, only the overlap filter's result is used and
					// the data filter is ignored.
					boolean useDataFilter=(dataFilter!=null && overlapFilter==null); //overlap filter has priority over data filter
					
					if (useDataFilter){
						if (!dataFilter.isDone()){
							dialog.setCurrent("  --> Waiting for data filter to complete...", 0);
						}
						// This local success hides the task's success field. It waits at most 60
						// seconds, and a timeout becomes an exception that the catch turns into a
						// failed export.
						boolean success = dataFilter.startIfNeededAndBlockUntilDone(60, TimeUnit.SECONDS);
						if (!success){
							throw new Exception("Sorry, the filter timed out before completing");
						}
						// Filtering by unique ID keeps the original order of the fetched
						// locations.
						List<Location> newLocations = new ArrayList<Location>(dataFilter.getNumPassingIfDone());
						for (Location l : locations){
							if (dataFilter.passes(l.getUNIQUE_ID())){
								newLocations.add(l);
							}
						}
						locations.clear();
						locations=newLocations;
					}
					
					if (isCancelRequested()){
						dialog.setCurrent("--> CANCELED",null);
						success=null;
						return;
					}
					
					
					//sort these so that they're in sequential and numerical order
					Collections.sort(locations);
					
					// This check comes before the header, so an empty result deletes the file
					// instead of leaving a header-only export.
					if (locations.isEmpty()){
						dialog.setCurrent("    --> No Locations passed filter!",null);
						success = null;
						return;
					}
			
					List<Location> promoters=null;
					if (promSettings!=null){
						promoters= new ArrayList<Location>();
						
						dialog.setCurrent("--> Fetching genes and promoters...", 0);
												
						Set<Integer> passedFilterOrNullIfNoFilter=null;
						
						// The IDs are collected only when some filter was applied. A null set
						// makes every gene pass below.
						if (dataFilter!=null || overlapFilter!=null){
							passedFilterOrNullIfNoFilter = new HashSet<Integer>();
							for (Location loc : locations){
								passedFilterOrNullIfNoFilter.add(loc.getUNIQUE_ID());
							}
						}
							
						//fetch all genes, because we'll want them all to choose promoters wisely
						locations.clear();
						
						// All genes of the set are passed to the extractor so promoter boundaries
						// can account for neighbouring genes, not only the genes that passed.
						List<GeneAnno> genes = DatabaseFetcher.getInstance().geneAnno_GET_ALL(locationSet);
						Collections.sort(genes); //ensure sorted so that we'll iterate over promoters in coordinate order
						
						Map<GeneAnno,Location> gene2promoter = PromoterExtractor.extractPromoters(genes, promSettings, genes, ExportLocationsAndData.this);
						
						if (isCancelRequested()){
							dialog.setCurrent("--> CANCELED",null);
							success=null;
							return;
						}
						
						// Genes are matched to passing locations by unique ID. This keeps
						// locations and promoters as parallel lists in sorted gene order, and the
						// row loop relies on that by reading promoters.get(locCount). A gene
						// without a promoter adds null.
						for (GeneAnno ga : genes){
							if (passedFilterOrNullIfNoFilter==null || passedFilterOrNullIfNoFilter.contains(ga.getUNIQUE_ID())){
								locations.add(ga);
								promoters.add(gene2promoter.get(ga));
							}
						}	
					}
					
					Map<ScorableSeq, BinnedWeightedDistribution>  motif2dist=null;
					// The score distributions are needed only for p-values. motif2dist stays null
					// otherwise and is read only when includePValue is set.
					if (scoreSettings !=null && includePValue){
						MotifSamplerSetup sampler= new MotifSamplerSetup(scoreSettings, motifsToScan, dialog, ExportLocationsAndData.this);
						sampler.calculateMarkov();
						
						if (isCancelRequested()){
							dialog.setCurrent("--> CANCELED.", null);
							success=null;
							return;
						}
						
						
						motif2dist = sampler.loadDistributions();
						
						if (isCancelRequested()){
							dialog.setCurrent("--> CANCELED.", null);
							success=null;
							return;
						}
					}
					
					dialog.setCurrent("--> Writing data to: "+destinationFile.getName(), 0);
					
					int locCount=0;
					
					//write header:
					StringBuffer header = new StringBuffer();
					header.append(Location.getHeaderForFileEntry());
					
					if (includeAnnotationsIfAvailable){
						header.append("\t");
						header.append(StaticSettings.HEADER_ANNO_TAG);
						header.append("\t");
						header.append(StaticSettings.HEADER_ANNO_DESC);
					}
					
					if (includeGeneAnnotationIfAppropriate){
						header.append("\t");
						header.append(StaticSettings.HEADER_GENE_FEAT_NAME);
						header.append("\t");
						header.append("GENE_NAME");
						header.append("\t");
						header.append("DESCRIPTION");
					}
					
					if (selectedDirection!=null){
						header.append("\tSEQ ("+selectedDirection.getText()+")");
					}
					
					// One column per data set, named by the data set. The rows later write the
					// values in the same order.
					for (DataSet ds : selectedDataSets){
						if (ds.getProjectAnno()!=null){
							header.append("\t"+ds.getName());
						}else{
							header.append("\t"+ds.getName());
						}
					}
					
					if (promSettings!=null){
						header.append("\tPROMOTER");
					}
					
					// For each motif the header repeats score, optional p-value and optional
					// location once per requested hit, then adds W-score and cumulative columns
					// once. For example, two hits with p-values and no location give [HIT#1
					// Score], [HIT#1 -log10 P-Value], [HIT#2 Score], [HIT#2 -log10 P-Value]. The
					// row code must write cells in exactly this order.
					for (ScorableSeq m : motifsToScan){
						
						for (int i=0; i<scoreSettings.getFindTopXHits();i++){
							
							String pfx;
							
							if (scoreSettings.getFindTopXHits()==1){
								header.append("\t[Max. Score] "+m.getName());
								pfx="";
							}else{
								pfx="HIT#"+(i+1)+" ";
								header.append("\t["+pfx+"Score] "+m.getName());
							}
							
							if (includePValue){
								String txt= scoreSettings.isApplyLengthCorrection() ? " w/ length correction" : "";
								header.append("\t["+pfx+"-log10 P-Value"+txt+"]"+m.getName());
							}
							
							if (scoreSettings.isIncludeLocationInformation()){
								header.append("\t["+pfx+"Location]"+m.getName());
							}
						}
						
						if (includeWScore){
							header.append("\t[W-Score] "+m.getName());
						}
						if (includeCumulative){
							header.append("\t[Cumulative] "+m.getName());
						}
						
					}
					
					out.write(header.toString());
					out.newLine();
					
					dialog.setCurrent("--> Processing "+NumberFormat.getInstance().format(locations.size())+" entries...",0);
					
					//data is fetched in batches of locations to keep each database request small
					if (!selectedDataSets.isEmpty()){
						dialog.setCurrent("--> Fetching data for " + selectedDataSets.size() + " Data Sets...",0);
					}
					
					//roughly 1M data points per batch, split across the selected data sets
					int numDataSets = selectedDataSets.size();
					int dataBatchSize;
					if (numDataSets==0){
						dataBatchSize=-1;
					}else{
						// The batch holds about one million values shared across the data sets,
						// capped at the number of locations. For example, 4 data sets give
						// 250000+4 = 250004, and with 1000 locations a single batch of 1000 is
						// used. With no data sets the size is -1: the first row still enters the
						// refresh block, but it has nothing to fetch, and the index then climbs
						// past -1 and never matches again.
						dataBatchSize= Math.min(locations.size(), Math.max(1, (1000000/numDataSets) + numDataSets));
					}
					
					Map<DataSet,double[]> ds2vals = new HashMap<DataSet, double[]>();
					Map<DataSet,Integer[]> ds2Ivals = new HashMap<DataSet, Integer[]>();
					
					//Note: NaNs and nulls are ok in the Data Sets... these are written as blank cells in our export
										
					int locCount_batchIndex=dataBatchSize; //we actually want to start by populating our cache so trigger that with batchIndex = batchSize trick
					int batchNum=0;
					indeterminate=false;
					dialog.setCurrent("--> Writing data to file. This may take a while...",0);
					// Progress is pushed about every one percent of rows. For example, 250
					// locations give an increment of 0.4, so it updates every ceil(2.5) = 3 rows,
					// capped at 99 until completion.
					double progressIncrement= 100d/locations.size();
					int progressEveryXLocs = (int)Math.ceil(1d/progressIncrement);	
					int noPromoterCount=0;
					for (Location loc : locations){
						
						if (isCancelRequested()){
							dialog.setCurrent("--> CANCELED",null);
							success=null;
							return;
						}
						
						// A refresh fetches values for the next dataBatchSize locations, starting
						// at locCount. It fills arrays that are indexed by locCount_batchIndex,
						// which resets to 0 here.
						if (locCount_batchIndex==dataBatchSize){//do we need to get the next batch?													
							locCount_batchIndex=0;
							batchNum++;
							
							//NOTE: This won't make multi-threading possible here...just FYI
							
							ds2vals.clear();
							ds2Ivals.clear();
							
							for (DataSet ds : selectedDataSets){
								if (isCancelRequested()){
									dialog.setCurrent("--> CANCELED",null);
									success=null;
									return;
								}

								//fetch the data...
								List<Location> batchLocs = locations.subList(locCount, Math.min(locations.size(), locCount+dataBatchSize));
								
								// Decimal and integer data go to separate maps. The write step
								// must repeat this value-type test to read from the right map.
								if (ds.getDataType().getValueType() == ValueType.Decimal){
									ds2vals.put(ds, ldf.data_GET_DECIMAL(ds, batchLocs));
								}else{
									ds2Ivals.put(ds, ldf.data_GET_INTEGER(ds, batchLocs));
								}
							}
						}
						
						if (locCount%progressEveryXLocs==0){
							dialog.setCurrent(null , (int)Math.min(99, progressIncrement*locCount));
						}
						
						//======================= WRITE BEGINS HERE ===============================================================
						
						out.write(Location.getSeqNameMinMaxStrandForFileEntry(loc));
												
						if (includeAnnotationsIfAvailable){
							// The annotation has a tag and a description. A missing annotation
							// still writes two empty cells so the columns stay aligned.
							String[] anno = ldf.locationAnno_GET(locationSet, loc);
							if (anno==null){
								out.write("\t\t");
							}
							else{
								out.write("\t");
								out.write(anno[0]);
								out.write("\t");
								out.write(anno[1]);
							}
						}
						
						if (includeGeneAnnotationIfAppropriate){
							GeneAnno ga;
							
							// In promoter mode every location is already a GeneAnno, so no lookup
							// is needed. Otherwise the gene is looked up by the location's unique
							// ID.
							if (loc instanceof GeneAnno){
								ga = (GeneAnno)loc;
							}else{
								ga = ldf.geneAnno_GET_FROM_ID(locationSet, loc.getUNIQUE_ID());
							}

							if (ga==null){
								// Three empty cells match the three gene header columns.
								out.write("\t\t\t");
							}else{
								out.write("\t");
								out.write(ga.getFeatureName());
								out.write("\t");
								out.write(ga.getName());
								out.write("\t");	
								out.write(ga.getDescription());
							}
							
						}
						
						// The sequence is fetched only when a sequence column or a motif scan will
						// use it.
						String seq=selectedDirection==null&&motifsToScan.isEmpty() ? null : loc.attemptToFetchSequence(selectedDirection);
						
						//write sequence
						if (selectedDirection!=null){
							out.write("\t");
							out.write(loc.attemptToFetchSequence(selectedDirection));
						}
						
						for (DataSet ds : selectedDataSets){
							out.write("\t");
							if (ds.getDataType().getValueType() == ValueType.Decimal){
								// NaN decimals and null integers are written as blank cells after
								// the tab.
								double val = ds2vals.get(ds)[locCount_batchIndex];
								if (!Double.isNaN(val)){
									out.write(val+"");
								}
							}else{
								Integer val = ds2Ivals.get(ds)[locCount_batchIndex];
								if (val!=null){
									out.write(val+"");
								}
							}
						}
						
						// In promoter mode the promoter column is written here, and the motifs are
						// scanned on the promoter's plus-strand sequence instead of the location's
						// sequence.
						if (!motifsToScan.isEmpty() || promSettings!=null){
							
							String seqToScan;
							Location scannedLoc;
							
							if (promSettings==null){
								seqToScan=seq;
								scannedLoc=loc;
							}else{
								Location prom = promoters.get(locCount);
								scannedLoc=prom;
								
								if (prom==null){
									// No promoter also means no sequence, so every motif column
									// for this row becomes N/A.
									out.write("\tN/A");
									noPromoterCount++;
								}else{
									out.write("\t"+prom.toDetailedString());
								}
								seqToScan= prom!=null ? prom.attemptToFetchSequence(SequenceDirection.plusStrand) : null;
							}
							
							// The sequence is converted once per row. The result is shared by the
							// max, W-score and cumulative scoring of every motif.
							int[] charToInt = seqToScan==null ? null : MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seqToScan);//once per loc for efficiency...
														
							for (ScorableSeq m : motifsToScan){
								
								if (isCancelRequested()){
									destinationFile.delete();
									dialog.setCurrent("--> CANCELED",null);
									success=null;
									return;
								}
								
								// Without a sequence, the code writes one N/A for every header
								// column of this motif, keeping the row width equal to the header.
								if (seqToScan==null){
									
									for (int i=0;i<scoreSettings.getFindTopXHits();i++){
										out.write("\tN/A");
										if (includePValue) out.write("\tN/A");
										if (scoreSettings.isIncludeLocationInformation()) out.write("\tN/A");
									}
									
									if (includeWScore) out.write("\tN/A");
									if (includeCumulative) out.write("\tN/A");
									
								}else{
									
									List<ValuedLocation> locs=null; 									
									double maxScore;
									
									
									// The ranked hit list is needed only for several hits or for
									// hit positions. It is called with a cutoff of -5 and its
									// first entry is taken as the maximum. Otherwise only the
									// single best score over both strands is computed, and locs
									// stays null.
									if (scoreSettings.getFindTopXHits() > 1 || scoreSettings.isIncludeLocationInformation()){

										
										locs = m.getTopXHitsAboveCutoff(ExportLocationsAndData.this, scoreSettings.getFindTopXHits(), loc.getSequence(), scannedLoc.getMin(), seqToScan.toUpperCase(), -5d, true);

										maxScore = locs.isEmpty() ? Double.NEGATIVE_INFINITY : locs.get(0).getValue();
										
									}else{
										maxScore= m.scoreSequenceGetMaxCheckBothStrands(charToInt);
									}
									
									for (int i=0;i<scoreSettings.getFindTopXHits();i++){
										
										//note: NEGATIVE_INFINITY is written as "NaN"
										final double score;
										
										final ValuedLocation vLoc;
										if (locs==null){
											score = maxScore;
											vLoc = null;
										}else{
											// When fewer hits exist than requested, the missing
											// ones get negative infinity, which is written as NaN
											// with a blank location.
											if (locs.size()>=i+1){
												vLoc = locs.get(i);
												score = vLoc.getValue();
											}else{
												vLoc = null;
												score = Double.NEGATIVE_INFINITY;
											}
										}
										
										
										if (score == Double.NEGATIVE_INFINITY){
											out.write("\tNaN");
										}else{
											out.write("\t"+score);
										}
										
										if (includePValue){
											double pScore;
											
											// If the best score is negative infinity, every hit's
											// p-value column gets 0.
											if (maxScore==Double.NEGATIVE_INFINITY){
												pScore = 0;
											}else{
												double p = motif2dist.get(m).getFrequencyOfEqualOrHigher(score);
												
												// A zero frequency is replaced by the lowest
												// non-zero frequency so that -log10 stays finite.
												if (p<=0){
													p = motif2dist.get(m).getLowestNonZeroFrequencyEqualOrHigher();
												}
												
												
												if (scoreSettings.isApplyLengthCorrection()){
													// Length correction multiplies by twice the sequence
													// length to count both strands, capped at 1. For
													// example, p = 0.0001 on a 500-base sequence gives
													// 0.1, which is written as 1.0.
													p = Math.min(1,p*(seqToScan.length()*2));
												}
												
												pScore = -Math.log10(p); 
											}
											
											// The -log10 p-value is rounded to three decimals.
											out.write("\t"+MathUtils.round(pScore,3));
										}
										
										if (scoreSettings.isIncludeLocationInformation()){
											if (vLoc==null){
												out.write("\t");
											}else{
												out.write("\t"+vLoc.toNoSeqNoLengthWithStrandString());
											}
										}
									}
									
									if (includeWScore){
										
										final double wScore;
										
										//motif length <= seq length?
										if (seqToScan.length()>=m.getLength()){
												MotifWScorer ws = new MotifWScorer(m.getFrequencyMatrix(), charToInt, 0, bgFreqs, 1d/seqToScan.length(), true);
												wScore = ws.getWScore();
										}else{
											wScore = Double.NEGATIVE_INFINITY;
										}
										
										//note: NEGATIVE_INFINITY is written as "NaN"
										if (wScore == Double.NEGATIVE_INFINITY){
											out.write("\tNaN");
										}else{
											out.write("\t"+wScore);
										}
									}
									
									if (includeCumulative){
										// The cumulative score covers both strands, and negative
										// infinity is written as NaN like the other scores.
										double cumScore = m.scoreSequenceGetCumulativeCheckBothStrands(charToInt);
										
										if (cumScore == Double.NEGATIVE_INFINITY){
											out.write("\tNaN");
										}else{
											out.write("\t"+cumScore);
										}
									}
									
								}
							}
						}
							
						out.newLine();
						
						//======================= WRITE ENDS HERE ===============================================================
						locCount++;
						locCount_batchIndex++;
					}
					
					// The final message replaces the progress text when some genes had no valid
					// promoter. The export still counts as a success.
					if (promSettings!=null && noPromoterCount>0){
						dialog.setCurrent("--> Finished.  "+noPromoterCount+" gene(s) did not have a valid promoter.", 0);
					}
					
					success = true;
					
				}catch(Exception e){
					Logger.getLogger("log").log(Level.SEVERE, "Export Locations as Matrix", e);
					errorMessage.add("Failed to export data.");
					errorMessage.add(e.getMessage());
					success = false;
				}finally{
					if (out!=null){
						try {
							// A failure to close, such as a final flush error, also marks the
							// export as failed, even after the rows were written.
							out.close();
						} catch (IOException e) {
							Logger.getLogger("log").log(Level.SEVERE, "Export Locations as Matrix", e);
							errorMessage.add("Failed to export data.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					
					// The file is kept only when success is true. A cancelled run, an empty result
					// and an error all remove it.
					if (success==null || !success){
						destinationFile.delete();
					}
					
					// The dialog is cleaned up on every exit path, including cancellation.
					cleanupDialog();
				}
			}
		};
	}
}
