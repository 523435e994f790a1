/*
 * Writes a small GFF3 file whose type column holds Sequence Ontology ids plus one free-text type,
 * scans it with GffScanner, and checks both the list of types and the map from SO id to name,
 * querying results only after the scan has run.
 */
package io.flatfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GffScannerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void soIdsInTheTypeColumnAreNamed() throws Exception {
		File gff = tmp.newFile("so.gff3");
		FileWriter w = new FileWriter(gff);
		w.write("##gff-version 3\n"
				+ "chr1\ttest\tSO:0000704\t100\t900\t.\t+\t.\tID=g1\n"
				+ "chr1\ttest\tSO:0000234\t100\t900\t.\t+\t.\tID=m1;Parent=g1\n"
				+ "chr1\ttest\tSO:0000147\t100\t300\t.\t+\t.\tParent=m1\n"
				+ "chr1\ttest\tSO:0000316\t150\t300\t.\t+\t0\tParent=m1\n"
				+ "chr1\ttest\tSO:0000204\t100\t149\t.\t+\t.\tParent=m1\n"
				+ "chr1\ttest\tmy_feature\t950\t990\t.\t+\t.\tID=x1\n");
		w.close();

		GffScanner scanner = new GffScanner(gff);
		scanner.startScan(null);
		assertTrue(scanner.isSuccessfulParse());
		// Only the types of the two lines with no Parent attribute, the gene g1 and the free-text
		// x1, make up this list, in file order.
		assertEquals(Arrays.asList("SO:0000704", "my_feature"), scanner.getTypes(false, false));

		// The map still names every SO id met in the file, including the mRNA, exon, CDS and UTR
		// types left out of the list above.
		Map<String, String> so = scanner.getSoID2Name();
		assertEquals("gene", so.get("SO:0000704"));
		assertEquals("mRNA", so.get("SO:0000234"));
		assertEquals("exon", so.get("SO:0000147"));
		assertEquals("CDS", so.get("SO:0000316"));
		assertEquals("five_prime_UTR", so.get("SO:0000204"));
		// A type that is not an SO id keeps its own text in the type menu.
		assertFalse(so.containsKey("my_feature"));
	}
}
