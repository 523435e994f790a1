/*
 * Callbacks for changes to stored items, with one method per kind of item. Data sets also get
 * dataSetDataUpdated, and location sets get two more methods, for location annotations and gene
 * annotations. Each method receives the changed object.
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

public interface DatabaseUpdateListener {
	
	public void locationSetUpdated(LocationSet ls);
	public void locationSetLocationAnnotationUpdated(LocationSet ls);
	public void sequenceSetUpdated(SequenceSet ss);
	public void sequenceUpdated(Sequence seq);
	public void dataSetUpdated(DataSet ds);
	public void dataSetDataUpdated(DataSet ds);
	public void projectUpdated(ProjectAnno proj);
	public void dataTypeUpdated(DataType type);
	public void motifUpdated(ScorableSeq motif);
	public void geneAnnotationsUpdated(LocationSet ls);
	public void tiledSetUpdated(TiledSet tiled);

}
