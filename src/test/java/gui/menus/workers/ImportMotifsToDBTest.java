/*
 * Checks that ImportMotifsToDB stores one frequency motif and one affinity motif, each a
 * two-position matrix of four values, and that MotifIndex then returns each of them by name as its
 * own class.
 */
package gui.menus.workers;

import static org.junit.Assert.assertTrue;

import annotations.indices.MotifIndex;
import annotations.motifs.AffinityMotif;
import annotations.motifs.SequenceMotif;

import java.util.Collections;

import org.junit.Test;

import testutil.TestDatabase;

public class ImportMotifsToDBTest {

	@Test
	public void addsFrequencyAndAffinityMotifs() {
		// Opens the test database first, since this class has no setup method.
		TestDatabase.init();
		String freqName = WorkerTestSupport.uniqueName("PSFM");
		String affName = WorkerTestSupport.uniqueName("PSAM");
		SequenceMotif freq = new SequenceMotif(freqName, new double[][] {{0.7, 0.1, 0.1, 0.1}, {0.1, 0.1, 0.1, 0.7}}, null);
		AffinityMotif aff = new AffinityMotif(new double[][] {{1, 0.5, 0.5, 0.2}, {0.1, 1, 0.3, 0.3}}, affName);

		assertTrue(WorkerTestSupport.run(new ImportMotifsToDB(null, Collections.singletonList(freq), Collections.singletonList(aff))));

		// The instanceof checks show that each list was stored as its own kind of motif.
		assertTrue(MotifIndex.getInstance().getMotif(freqName) instanceof SequenceMotif);
		assertTrue(MotifIndex.getInstance().getMotif(affName) instanceof AffinityMotif);
	}
}
