/*
 * Pins down the FileAndStringUtilities helpers by running each on small, hand-checked inputs
 * covering file reading, file naming, text formatting, search queries and folder trees. Each test
 * gets a fresh temporary folder from the rule, so files written in one test are not seen by
 * another.
 */
package utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAndStringUtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readerDecompressesGzFilesAndReadsOthersAsText() throws IOException {
		// The suffix is upper case, and the assertions below still require the content to come
		// back decompressed.
		File gz = tmp.newFile("genes.gff.GZ");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("##gff-version 3\nchr1\n".getBytes(StandardCharsets.US_ASCII));
		}
		File plain = tmp.newFile("genes.gff");
		Files.write(plain.toPath(), "##gff-version 3\n".getBytes(StandardCharsets.US_ASCII));

		try (BufferedReader in = FileAndStringUtilities.getReader(gz)) {
			assertEquals("##gff-version 3", in.readLine());
			assertEquals("chr1", in.readLine());
			// Null shows the decompressed stream ends right after the two written lines.
			assertNull(in.readLine());
		}
		try (BufferedReader in = FileAndStringUtilities.getReader(plain)) {
			assertEquals("##gff-version 3", in.readLine());
		}
	}

	@Test
	public void suffixIsAddedOnlyWhenTheNameLacksIt() {
		assertEquals("plot.png", FileAndStringUtilities.addSuffixIfNonePresent(new File("plot"), "png").getName());
		// An existing suffix is matched without regard to case, so plot.PNG is kept as is, while a
		// different suffix such as .txt is extended rather than replaced.
		assertEquals("plot.PNG", FileAndStringUtilities.addSuffixIfNonePresent(new File("plot.PNG"), "png").getName());
		assertEquals("plot.txt.pdf", FileAndStringUtilities.addSuffixIfNonePresent(new File("plot.txt"), "pdf").getName());
		// A cancelled save dialog gives null, which the callers test for afterwards.
		assertNull(FileAndStringUtilities.addSuffixIfNonePresent(null, "txt"));
		assertEquals("a_b_c_d", FileAndStringUtilities.removeIllegalFileNameCharacters("a/b:c*d", "_"));
	}

	@Test
	public void longTextIsCutWithEllipsisAndListsAreSampledToTheirLength() {
		// A string exactly as long as the limit comes back whole; abcd with limit 2 keeps two
		// characters and gains an ellipsis.
		assertEquals("abc", FileAndStringUtilities.sample("abc", 3));
		assertEquals("ab...", FileAndStringUtilities.sample("abcd", 2));

		List<String> names = Arrays.asList("GAL4", "GAL80", "PHO4");
		assertEquals("GAL4, GAL80, PHO4", FileAndStringUtilities.getSample(names, 100, true));
		// GAL4, GAL80 is 11 characters and adding PHO4 would pass 12, so the sample is cut there
		// and framed as an example with etc.
		assertEquals("e.g. GAL4, GAL80, etc.", FileAndStringUtilities.getSample(names, 12, true));
		// Even when no name fits the limit, the first name is still given.
		assertEquals("e.g. GAL4", FileAndStringUtilities.getSample(names, 2, true));
		// With the third argument false, the same cut sample carries no e.g. or etc.
		assertEquals("GAL4, GAL80", FileAndStringUtilities.getSample(names, 12, false));
	}

	@Test
	public void estimateIsGivenOnlyFromTheThresholdOn() {
		// Raising the second argument from 9999 to 10000 with the others fixed crosses the
		// threshold.
		assertNull(FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(1000, 9999, 10));
		// The expected text is built with String.format in the default locale, so its decimal
		// separator is not hard-coded.
		assertEquals(String.format("%.1f sec", 10.0), FileAndStringUtilities.getEstimateOrNullIfBelowThreshold(1000, 10000, 10));
		// 125000 ms is 125 seconds, shown as 2 min 5 sec.
		assertEquals("2 min 5 sec", FileAndStringUtilities.getTime(0, 125000));
	}

	@Test
	public void headerNameIsTheFirstWordAfterLeadingWhitespace() {
		assertEquals("chr1", FileAndStringUtilities.getSubstringBeforeFirstWhitespaceIgnoreLeadingWhitespace("  chr1\tHomo sapiens"));
		assertEquals("chr2", FileAndStringUtilities.getSubstringBeforeFirstWhitespaceIgnoreLeadingWhitespace("chr2"));
	}

	@Test
	public void queryAsteriskIsTheOnlyWildcardAndCaseIsIgnored() {
		// Surrounding spaces are dropped and case is ignored, so gal* matches GAL4 and bare gal;
		// Pattern.matches needs the whole name to match, so XGAL4 fails.
		String regex = FileAndStringUtilities.reformatQueryToRegex(false, " gal* ");
		assertTrue(Pattern.matches(regex, "GAL4"));
		assertTrue(Pattern.matches(regex, "gal"));
		assertFalse(Pattern.matches(regex, "XGAL4"));
		// Regex characters in the query match only themselves.
		String dotted = FileAndStringUtilities.reformatQueryToRegex(false, "a.b(1)");
		assertTrue(Pattern.matches(dotted, "A.B(1)"));
		assertFalse(Pattern.matches(dotted, "axb(1)"));
		// A query of only spaces gives an empty regex.
		assertEquals("", FileAndStringUtilities.reformatQueryToRegex(false, "  "));
	}

	@Test
	public void xmlEscapingDoesNotEscapeItsOwnEntities() {
		// The ampersand appears once in the output, so the entities added for the other characters
		// are not escaped again.
		assertEquals("a&lt;b&amp;c&gt;&quot;", FileAndStringUtilities.formatCrudelyForXML("a<b&c>\""));
	}

	@Test
	public void folderHelpersWalkTheWholeTree() throws IOException {
		File root = tmp.newFolder("db");
		File sub = new File(root, "seg0");
		assertTrue(sub.mkdir());
		File top = new File(root, "top.dat");
		File deep = new File(sub, "deep.dat");
		Files.write(top.toPath(), new byte[3]);
		Files.write(deep.toPath(), new byte[5]);

		assertEquals(new HashSet<File>(Arrays.asList(top, deep)),
				new HashSet<File>(FileAndStringUtilities.recursiveDirectorySearch(root, false)));
		// With true the search also returns the seg0 folder itself, hence three entries.
		assertEquals(3, FileAndStringUtilities.recursiveDirectorySearch(root, true).size());
		// The 3 bytes of top.dat plus the 5 of deep.dat give 8.
		assertEquals(8, FileAndStringUtilities.recursiveLength(root, 0));

		// Only files directly inside root are removed; deep.dat in the subfolder survives.
		FileAndStringUtilities.clearNonFolderContentsOfDirectory(root);
		assertFalse(top.exists());
		assertTrue(deep.exists());

		assertTrue(FileAndStringUtilities.recursiveDelete(root));
		assertFalse(root.exists());
	}
}
