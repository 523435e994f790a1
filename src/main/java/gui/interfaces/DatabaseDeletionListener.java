/*
 * Callbacks for removals from the database, with one method per kind of item: location sets,
 * sequence sets, data sets, sequences, projects, data types, motifs and tiled sets. Each method
 * receives the deleted object.
 */
package gui.interfaces;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.motifs.ScorableSeq;

public interface DatabaseDeletionListener {
	
	public void locationSetDeleted(LocationSet ls);
	public void sequenceSetDeleted(SequenceSet ss);
	public void dataSetDeleted(DataSet ds);
	public void sequenceDeleted(Sequence seq);
	public void projectDeleted(ProjectAnno proj);
	public void dataTypeDeleted(DataType type);
	public void motifDeleted(ScorableSeq motif);
	public void tiledDeleted(TiledSet tiled);

}
