/*
 * Runs a background SwingWorker that finds a promoter region for each gene and collects its
 * sequence. The genes are those resolved from the submitted names, or every gene in the location
 * set when no names are given. The sequences are either returned as a list or written to a file as
 * FASTA or as tab-separated rows. Lookup outcomes are kept in fields for the getters once a run
 * finishes: names with no hit, names with several hits, genes without a promoter, and the promoter
 * count. When a MarkovChain is supplied, the merged promoter regions' plus-strand sequence is also
 * fed into it. Cancellation, either through SwingWorker cancel or requestCancel, is checked inside
 * each loop and deletes any partial output file.
 */
package gui.menus.util.motifFinder;

import annotations.LocationSet;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.gene.GeneAnno;

import gui.menus.components.commonelements.PromoterCalibrationPanel;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import utilities.FileAndStringUtilities;
import utilities.PromoterExtractor;
import utilities.sequence.MarkovChain;

public class ProcessPromotersTask extends SwingWorker<List<String>, List<String>>{

	private final LocationSet locationSet;
	private final List<String> submittedNames;
	/**
	 * Set only at the end of a run that was not cancelled; during the run a local variable of the
	 * same name does the counting.
	 */
	private int numPromotersFound = 0;
	/**
	 * These lists stay null when no names were submitted, because they are assigned only in that
	 * branch.
	 */
	private List<String> notFoundNames = null;
	private List<String> ambiguousNames = null;
	private List<GeneAnno> offEdgeOrNotPassingGenes=null;
	/**
	 * volatile so that a request made on another thread, such as the event thread, is seen by the
	 * worker loops.
	 */
	private volatile boolean softCancelRequest=false;

	private final MarkovChain optionalMarkovChain;
	/**
	 * When non-null, output goes to this file and doInBackground returns null instead of the
	 * sequences.
	 */
	private final File optionalDestinationFileInsteadOfReturningSequences;
	private final boolean optionalOutFileIsFasta;
	private final PromoterCalibrationPanel.PromoterBoundarySettings promoterBoundarySettings;

	public ProcessPromotersTask(LocationSet locationSet, PromoterCalibrationPanel.PromoterBoundarySettings promoterBoundarySettings,  List<String> submittedNames, MarkovChain optionalMarkovChain, File optionalDestinationFileInsteadOfReturningSequences, boolean optionalOutFileIsFasta){
		this.locationSet = locationSet;
		this.promoterBoundarySettings = promoterBoundarySettings;
		this.submittedNames = submittedNames;
		this.optionalMarkovChain = optionalMarkovChain;
		this.optionalDestinationFileInsteadOfReturningSequences=  optionalDestinationFileInsteadOfReturningSequences;
		this.optionalOutFileIsFasta = optionalOutFileIsFasta;
	}

	@Override
	protected List<String> doInBackground() throws Exception {

		DatabaseFetcher ldf = DatabaseFetcher.getInstance();

		boolean writeToFile = optionalDestinationFileInsteadOfReturningSequences!=null;

		BufferedWriter out=null;
		boolean finishedSuccessfully = false;

		try{
			if (writeToFile){
				out = new BufferedWriter(new FileWriter(optionalDestinationFileInsteadOfReturningSequences));
				
				//write headers
				if (!optionalOutFileIsFasta){
					// The SUBMITTED_NAME column appears only when names were submitted, which
					// matches the extra leading field written for each row below.
					if (!submittedNames.isEmpty()) out.write("SUBMITTED_NAME"+"\t");
					out.write("FEATURE_NAME"+"\t"+"GENE_NAME"+"\t"+"DESCRIPTION"+"\t"+"START"+"\t"+"END"+"\t"+"STRAND"+"\t"+"SEQUENCE");
					out.newLine();
				}
			}

			// This local shadows the field and is copied to it only after the loops finish without
			// cancellation.
			int numPromotersFound = 0;

			// Identify all genes (submitted genes are looked up below if any names were given)
			List<GeneAnno> allGenes = ldf.geneAnno_GET_ALL(locationSet);

			Map<GeneAnno, String> gene2SubmittedName = new HashMap<GeneAnno, String>();

			List<GeneAnno> submittedGenes;
			// Each name is classified by its hit count: exactly one hit becomes a submitted gene
			// mapped back to its name, zero hits goes to notFoundNames, and two or more goes to
			// ambiguousNames.
			if (!submittedNames.isEmpty()){

				submittedGenes = new ArrayList<GeneAnno>();
				List<String> notFoundNames = new ArrayList<String>();
				List<String> ambiguousNames = new ArrayList<String>();

				//get submitted genes
				for (String s : submittedNames){
					// On cancellation the partial file is deleted and null is returned; the
					// finally block still closes the writer.
					if (softCancelRequest || isCancelled() ){
						if (writeToFile) optionalDestinationFileInsteadOfReturningSequences.delete();
						return null;
					}
					List<GeneAnno> hits = ldf.geneAnno_GET_HITS(locationSet, s);

					if (hits.size()==1){
						submittedGenes.add(hits.get(0));
						gene2SubmittedName.put(hits.get(0), s);
					}else if (hits.isEmpty())notFoundNames.add(s);
					else ambiguousNames.add(s);
				}

				// The lists are published only after the loop completes, so a cancelled run leaves
				// the previous values in place.
				this.notFoundNames=notFoundNames;
				this.ambiguousNames = ambiguousNames;
			
			}else submittedGenes = allGenes;
			

			//extract promoters
			Map<GeneAnno, Location> gene2promoter = PromoterExtractor.extractPromoters(allGenes, promoterBoundarySettings, submittedGenes, null);
			
			
			// Collects the submitted genes for which extractPromoters returned no promoter.
			List<GeneAnno> offEdgeOrNotPassingGenes = new ArrayList<GeneAnno>();
			
			//prep sequences
			List<String> sequences = new ArrayList<String>();
			for (GeneAnno gene : submittedGenes){

				if (softCancelRequest || isCancelled() ){
					if (writeToFile) optionalDestinationFileInsteadOfReturningSequences.delete();
					return null;
				}

				// Genes missing from the promoter map are recorded and skipped, so they add
				// nothing to the output or the count.
				if (!gene2promoter.containsKey(gene)){
					offEdgeOrNotPassingGenes.add(gene);
					continue;
				}
				
				// The sequence is read in the direction that SequenceDirection derives from the
				// gene's own location.
				String seq = gene2promoter.get(gene).attemptToFetchSequence(SequenceDirection.getFromLocation(gene));
				numPromotersFound++;
				if (writeToFile){
					if (optionalOutFileIsFasta){
						// Writes a FASTA header such as ">name [350bp promoter]", followed by the
						// sequence on a single line.
						out.write(">"+gene.getCompoundName()+" ["+seq.length()+"bp promoter]");
						out.newLine();
						out.write(seq);
					}else{
						Location promoter = gene2promoter.get(gene);
						if (!submittedNames.isEmpty()) out.write(gene2SubmittedName.get(gene)+"\t");
						out.write(gene.getFeatureName()+"\t"+gene.getName()+"\t"+gene.getDescription()+"\t"+promoter.getMin()+"\t"+promoter.getMax()+"\t"+promoter.getStrand()+"\t"+seq);
					}
					// Ends either the FASTA sequence line or the tab-separated row.
					out.newLine();
				}else sequences.add(seq);

			}

			this.offEdgeOrNotPassingGenes = offEdgeOrNotPassingGenes;
			
			//build latent background distribution for markov chain
			if (optionalMarkovChain!=null){
				// The promoter regions are merged first, so bases shared by overlapping promoters
				// are added to the chain once, always read from the plus strand.
				NonContinuousLocation ncl = new NonContinuousLocation();
				ncl.addLocations(gene2promoter.values());
				List<Location> merged = ncl.getOrderedUnidirectionalLocations();
				for (Location m : merged){
					if (softCancelRequest || isCancelled() ){
						if (writeToFile) optionalDestinationFileInsteadOfReturningSequences.delete();
						return null;
					}
					optionalMarkovChain.addString(m.attemptToFetchSequence(SequenceDirection.plusStrand));
				}
				
			}
			
			this.numPromotersFound = numPromotersFound;

			// A run counts as successful only if at least one promoter was found; otherwise the
			// finally block deletes the output file.
			finishedSuccessfully = numPromotersFound>0;
			if (writeToFile){
				if (numPromotersFound == 0) optionalDestinationFileInsteadOfReturningSequences.delete();
				return null;
			}
			else return sequences;
		}finally{
			// The writer is closed before any delete, so the file is released before removal is
			// attempted.
			if (out!=null) out.close();
			// Also covers early returns on cancellation and thrown exceptions, because
			// finishedSuccessfully is still false in those cases.
			if (writeToFile && !finishedSuccessfully) optionalDestinationFileInsteadOfReturningSequences.delete();
		}
	}
	

	/**
	 * Returns null unless a run with submitted names has completed its lookup loop.
	 */
	public List<String> getNotFoundNames(){
		return notFoundNames;
	}

	public String getAmbiguousSample(){
		return FileAndStringUtilities.getSample(ambiguousNames, 50, true);
	}
	public String getNotFoundSample(){
		return FileAndStringUtilities.getSample(notFoundNames, 50, true);

	}

	public List<String> getAmbiguousNames(){
		return ambiguousNames;
	}

	public List<String> getSubmittedNames(){
		return submittedNames;
	}

	public List<GeneAnno> getOffEdgeOrNotPassingGenes() {
		return offEdgeOrNotPassingGenes;
	}

	public int getNumPromotersFound() {
		return numPromotersFound;
	}
	
	/**
	 * This is a soft cancel: it only takes effect at the next loop check and does not interrupt a
	 * database call that is already running.
	 */
	public void requestCancel(){
		this.softCancelRequest=true;
	}
	

}
