/*
 * Callbacks for items imported into the database, with one method per kind, each given the new
 * object. Unlike the deletion and update listeners, it has no tiled-set method.
 */
package gui.interfaces;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.motifs.ScorableSeq;

public interface DatabaseImportListener {
	
	public void locationSetImported(LocationSet ls);
	public void sequenceSetImported(SequenceSet ss);
	public void dataSetImported(DataSet ds);
	public void sequenceImported(Sequence seq);
	public void projectImported(ProjectAnno proj);
	public void dataTypeImported(DataType type);
	public void motifImported(ScorableSeq motif);

}
