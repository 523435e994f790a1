/*
 * Keeps one process-wide, in-memory list of scorable motifs, plus two flags recording whether any
 * affinity or frequency motifs are present. Motifs enter through motif_ADD, either directly or via
 * motifImported when a database import is reported, which also writes a temp logo file for
 * sequence motifs. motifDeleted removes a motif, deletes its logo and recomputes the flag for that
 * motif's type. Lookups scan the list linearly, and ordered views sort copies so the stored order
 * never changes. The flags drive the recommended cutoff and short-circuit the preferred-cutoff
 * checks.
 */
package annotations.indices;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.MotifType;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.interfaces.DatabaseDeletionListener;
import gui.interfaces.DatabaseImportListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import settings.DefaultSettings;

public class MotifIndex implements DatabaseDeletionListener, DatabaseImportListener{

	private static MotifIndex singleton;
	private final List<ScorableSeq> motifs;
	
	private boolean containsAffinityMotifs=false;
	private boolean containsFrequencyMotifs=false;
	
	private Double currentGlobalScoreCutoff=null;
	
	public void motifs_ADD(Collection<ScorableSeq> motifs){
		for(ScorableSeq motif : motifs){
			motif_ADD(motif);
		}
	}
	
	/**
	 * Appends without a duplicate check and always returns true; flags are only ever raised here,
	 * never cleared, so clearing is left to motifDeleted.
	 */
	public boolean motif_ADD(ScorableSeq motif){
		motifs.add(motif);
		
		if(!containsAffinityMotifs && motif.getMotifType() == MotifType.AffinityMotif){
			containsAffinityMotifs = true;
		}
		
		if(!containsFrequencyMotifs && motif.getMotifType() == MotifType.FrequencyMotif){
			containsFrequencyMotifs = true;
		}
		
		return true;
	}
	
	/**
	 * Projects are compared by reference, and motifs without an optional annotation are skipped.
	 */
	public List<ScorableSeq> motifs_GET_BY_PROJECT(ProjectAnno project){
		
		List<ScorableSeq> list = new ArrayList<ScorableSeq>();
		for(ScorableSeq motif : motifs){
			if(motif.getOptionalAnnotation() != null && motif.getOptionalAnnotation().getProjectAnno() == project){
				list.add(motif);
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the first motif whose annotation carries the id, or null when none matches.
	 */
	public ScorableSeq motif_GET_BY_UNIQUE_ID(int UNIQUE_ID){
		for(ScorableSeq motif : motifs){
			if(motif.getOptionalAnnotation() != null && motif.getOptionalAnnotation().getUNIQUE_ID() == UNIQUE_ID){
				return motif;
			}
		}
		return null;
	}
	
	/**
	 * Swaps in newMotif at the position of the stored motif sharing its unique id; newMotif's
	 * annotation is read on every comparison against an annotated motif, so it must not be null.
	 */
	public boolean motif_HAS_UPDATED_FREQUENCIES(ScorableSeq newMotif){
		
		int index = -1;
		
		for(int i=0; i<motifs.size(); i++){
			ScorableSeq motif = motifs.get(i);
			if(motif.getOptionalAnnotation() != null && motif.getOptionalAnnotation().getUNIQUE_ID() == newMotif.getOptionalAnnotation().getUNIQUE_ID()){
				index = i;
				break;
			}
		}
		// With no match nothing is replaced and no logo is written.
		if(index == -1){ return false; }
		
		// A logo write failure is only logged, so the replacement below still happens.
		if(newMotif instanceof SequenceMotif){
			File tempFile = MotifUtilities.getTempLogoFile((SequenceMotif)newMotif);
			try{
				MotifUtilities.createTempLogoFile(tempFile, (SequenceMotif)newMotif);
				
			}catch(IOException e){
				Logger.getLogger("log").log(Level.SEVERE, "Failed to create temp logo for updated motif", e);
			}
		}
		
		motifs.set(index, newMotif);
		
		return true;
	}
	
	/**
	 * Only an index holding affinity motifs and no frequency motifs gets the PSAM cutoff; e.g.
	 * mixed types or an empty index both fall through to the PSFM cutoff.
	 */
	public double getRecommendedScoreCutoff(){
		if(!containsPSFM() && containsPSAM()){
			return DefaultSettings.DEFAULT_PSAM_CUTOFF;
		}else{
			return DefaultSettings.DEFAULT_PSFM_CUTOFF;
		}
	}
	
	public int getMotifCount(){
		return motifs.size();
	}
	
	public boolean containsPSAM(){
		return containsAffinityMotifs;
	}
	
	public boolean containsPSFM(){
		return containsFrequencyMotifs;
	}
	
	public boolean doAnyMotifHaveAPreferredCutoff(){
		for(ScorableSeq motif : motifs){
			if(motif.getOptionalAnnotation() != null && motif.getOptionalAnnotation().getOptionalPreferredCutoff() != null){
				return true;
			}
		}
		return false;
	}
	
	public boolean doAnyMotifHaveAPreferredCutoff(MotifType type){
		// The flags let a type with no motifs return false without scanning the list.
		if(type == MotifType.FrequencyMotif && !containsFrequencyMotifs){ return false; }
		if(type == MotifType.AffinityMotif && !containsAffinityMotifs){ return false; }
		
		for(ScorableSeq motif : motifs){
			if(motif.getMotifType() == type &&
					motif.getOptionalAnnotation() != null && 
					motif.getOptionalAnnotation().getOptionalPreferredCutoff() != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts null and changes only through the setter below.
	 */
	public Double getCurrentGlobalScoreCutoff() {
		return currentGlobalScoreCutoff;
	}

	public void setCurrentGlobalScoreCutoff(Double currentGlobalScoreCutoff) {
		this.currentGlobalScoreCutoff = currentGlobalScoreCutoff;
	}
	
	public ScorableSeq getMotif(String name){
		for(ScorableSeq m : motifs){
			// Exact, case-sensitive match on the first motif found; every stored motif must have a
			// non-null name.
			if(m.getName().equals(name)){ return m; }
		}
		return null;
	}
	
	/**
	 * Sorts a copy, leaving the stored list order as insertion order.
	 */
	public List<ScorableSeq> getMotifsOrderedByBitScore(){
		List<ScorableSeq> ordered = new ArrayList<ScorableSeq>(motifs);
		MotifUtilities.sortByBitScoreOrNameIfAffinity(ordered);
		return ordered;
	}
	
	public List<ScorableSeq> getMotifsOrderedByName(){
		List<ScorableSeq> ordered = new ArrayList<ScorableSeq>(motifs);
		MotifUtilities.sortByName(ordered);
		return ordered;
	}
	
	public List<ScorableSeq> getMotifsOrderedByName(MotifType type){
		List<ScorableSeq> ordered = new ArrayList<ScorableSeq>();
		for(ScorableSeq ss : motifs){
			if(ss.getMotifType() == type){
				ordered.add(ss);
			}
		}
		MotifUtilities.sortByName(ordered);
		return ordered;
	}
	
	/**
	 * Private so that getInstance is the only way to build the index; building it also assigns the
	 * static global project, which stays null until then.
	 */
	private MotifIndex(){
		
		// set Global and non Project object
        globalNonProject = new ProjectAnno("--GLOBAL--", "Motif not associated with any Project", null);
        globalNonProject.setSuppressTooltip(true);
        
        motifs = new ArrayList<ScorableSeq>();
    }
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static MotifIndex getInstance(){
		if(singleton != null){ return singleton; }
		singleton = new MotifIndex();
		return singleton;
	}
	
	public Set<ScorableSeq> getAllMotifs(){
		// Copying into a set merges entries that ScorableSeq's equals treats as equal.
		return new HashSet<ScorableSeq>(motifs);
	}
	
	

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing to clone keeps the instance single.
        throw new CloneNotSupportedException();
    }


	// the 'Global' project object
    public static ProjectAnno globalNonProject;

	/**
	 * Deletions of other annotation kinds need no action here.
	 */
	@Override
	public void sequenceDeleted(Sequence sequence) {}
	@Override
	public void dataSetDeleted(DataSet dataSet) {}
	@Override
	public void dataTypeDeleted(DataType dataTypes) {}
	@Override
	public void projectDeleted(ProjectAnno project) {}
	@Override
	public void sequenceSetDeleted(SequenceSet ss) {}
	@Override
	public void locationSetDeleted(LocationSet locationSet) {}

	@Override
	public void motifDeleted(ScorableSeq motif) {
		
		// List.remove drops only the first equal entry; the logo below is deleted even when
		// nothing was removed.
		boolean removed = motifs.remove(motif);
		
		if(motif instanceof SequenceMotif){
			MotifUtilities.deleteTempLogoFile((SequenceMotif)motif);
		}
		
		// Check if index contains another instances of type
		if(removed){
			// Any type other than frequency is treated as affinity; the flag is cleared, then
			// restored and the method exits as soon as a remaining motif of the same type turns
			// up.
			if(motif.getMotifType() == MotifType.FrequencyMotif){
				containsFrequencyMotifs=false;
				for(ScorableSeq ss : motifs){
					if(ss.getMotifType() == MotifType.FrequencyMotif){
						containsFrequencyMotifs=true;
						return;
					}
				}
			}else{
				containsAffinityMotifs=false;
				for(ScorableSeq ss : motifs){
					if(ss.getMotifType() == MotifType.AffinityMotif){
						containsAffinityMotifs=true;
						return;
					}
				}
			}
		}
	}
	@Override
	public void tiledDeleted(TiledSet tiledAnno) {}
	
	
	///// DATABASE IMPORTERS
	@Override
	public void dataSetImported(DataSet dataSet) {}
	@Override
	public void dataTypeImported(DataType dataTypes) {}
	@Override
	public void locationSetImported(LocationSet locationSet) {}
	@Override
	public void motifImported(ScorableSeq motif) {
		// The motif stays added even if its logo cannot be written, since that failure is only
		// logged.
		motif_ADD(motif);
		if(motif instanceof SequenceMotif){
			SequenceMotif sm = (SequenceMotif)motif;
			try{
				MotifUtilities.createTempLogoFile(
						MotifUtilities.getTempLogoFile(sm), 
						sm);
			}catch(IOException e){
				Logger.getLogger("log").log(Level.SEVERE, "Failed to create temp logo for motif", e);
			}
		}
	}
	@Override
	public void projectImported(ProjectAnno project) {}
	@Override
	public void sequenceImported(Sequence sequence) {}
	@Override
	public void sequenceSetImported(SequenceSet sequenceSet) {}

	
}
