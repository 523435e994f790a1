package utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers for reading, copying and deleting files and for shortening, joining and
 * reformatting text.
 */
public class FileAndStringUtilities {

	/** Characters that Windows, Mac or Unix refuse in a file name. */
	private static final String ILLEGAL_FILE_NAME_CHARACTERS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	/**
	 * Opens the file for reading line by line. A file with suffix "gz" (any case) is read through
	 * gzip decompression, so gzipped GFF, wiggle and eland files read like plain text.
	 */
	public static BufferedReader getReader(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		if (getFileSuffix(f).equalsIgnoreCase("gz")) {
			try {
				in = new GZIPInputStream(in);
			} catch (IOException e) {
				in.close();
				throw e;
			}
		}
		return new BufferedReader(new InputStreamReader(in));
	}

	/**
	 * The text after the last '.' of the file name, or "" when the name has no '.'. For example
	 * "genes.gff.gz" gives "gz" and "README" gives "".
	 */
	public static String getFileSuffix(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) return "";
		return name.substring(dot + 1);
	}

	/**
	 * Appends "." and the suffix unless the file name already has that suffix (ignoring case).
	 * "plot" with "png" gives "plot.png"; "plot.PNG" stays as it is; "plot.txt" gives
	 * "plot.txt.png". A null file (a cancelled save dialog) gives null.
	 */
	public static File addSuffixIfNonePresent(File f, String suffix) {
		if (f == null || getFileSuffix(f).equalsIgnoreCase(suffix)) return f;
		return new File(f.getPath() + "." + suffix);
	}

	/**
	 * Replaces every character not allowed in a file name (\ / : * ? " < > | and control
	 * characters) with the replacement.
	 */
	public static String removeIllegalFileNameCharacters(String txt, String replacement) {
		return txt.replaceAll(ILLEGAL_FILE_NAME_CHARACTERS, Matcher.quoteReplacement(replacement));
	}

	/**
	 * Elapsed time between two System.currentTimeMillis() readings as text, e.g. "4.2 sec",
	 * "3 min 5 sec" or "2 hr 0 min 7 sec".
	 */
	public static String getTime(long start, long stop) {
		long ms = Math.max(0, stop - start);
		if (ms < 60000) {
			return String.format("%.1f sec", ms / 1000.0);
		}
		long totalSeconds = Math.round(ms / 1000.0);
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return hours + " hr " + minutes + " min " + seconds + " sec";
		}
		return minutes + " min " + seconds + " sec";
	}

	/**
	 * Estimates how long count items take at unitsPerSecond items a second. Returns null when the
	 * estimate is under minSeconds, so short jobs get no estimate; otherwise the time as getTime
	 * writes it.
	 */
	public static String getEstimateOrNullIfBelowThreshold(long unitsPerSecond, long count, int minSeconds) {
		double seconds = (double) count / unitsPerSecond;
		if (seconds < minSeconds) return null;
		return getTime(0, Math.round(seconds * 1000));
	}

	/**
	 * The text cut to its first maxLength characters with "..." added, or the text unchanged when
	 * it is no longer than maxLength.
	 */
	public static String sample(String txt, int maxLength) {
		if (txt.length() <= maxLength) return txt;
		return txt.substring(0, maxLength) + "...";
	}

	/**
	 * The items' texts joined with ", ", stopping before the item that would make the text longer
	 * than maxLength (the first item is always shown). When items were left out and
	 * markIncomplete is set, the text reads "e.g. A, B, etc." ("e.g. A" for a single item shown).
	 */
	public static String getSample(Collection<?> items, int maxLength, boolean markIncomplete) {
		StringBuilder sb = new StringBuilder();
		int num = 0;
		for (Object item : items) {
			String txt = String.valueOf(item);
			if (num > 0 && sb.length() + 2 + txt.length() > maxLength) break;
			if (num > 0) sb.append(", ");
			sb.append(txt);
			num++;
		}
		if (num == items.size() || !markIncomplete) return sb.toString();
		if (num > 1) return "e.g. " + sb.toString() + ", etc.";
		return "e.g. " + sb.toString();
	}

	/** The strings joined with the delimiter between them: {"100", "250"} and "|" give "100|250". */
	public static String concatenate(String[] strings, String delimiter) {
		return concatenate(Arrays.asList(strings), delimiter);
	}

	/** The strings joined with the delimiter between them: ["a", "b"] and ", " give "a, b". */
	public static String concatenate(Collection<String> strings, String delimiter) {
		return String.join(delimiter, strings);
	}

	/**
	 * Leading whitespace is skipped and the rest is cut at its first whitespace: " chr1 human"
	 * gives "chr1".
	 */
	public static String getSubstringBeforeFirstWhitespaceIgnoreLeadingWhitespace(String txt) {
		String stripped = txt.replaceFirst("^\\s+", "");
		return stripped.split("\\s", 2)[0];
	}

	/**
	 * Escapes the five characters XML reserves (&amp; &lt; &gt; &quot; &apos;), enough for
	 * element text and attribute values.
	 */
	public static String formatCrudelyForXML(String txt) {
		return txt.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Turns a user's search text into a regex for Pattern.matches. The text is trimmed; each '*'
	 * matches any run of characters and every other character matches itself. Unless
	 * caseSensitive, letters match in either case. Blank text gives "".
	 */
	public static String reformatQueryToRegex(boolean caseSensitive, String query) {
		String trimmed = query.trim();
		if (trimmed.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		if (!caseSensitive) sb.append("(?i)");
		int from = 0;
		int star;
		while ((star = trimmed.indexOf('*', from)) >= 0) {
			if (star > from) sb.append(Pattern.quote(trimmed.substring(from, star)));
			sb.append(".*");
			from = star + 1;
		}
		if (from < trimmed.length()) sb.append(Pattern.quote(trimmed.substring(from)));
		return sb.toString();
	}

	/** Copies the file's bytes to the destination, replacing a file already there. */
	public static void copyFile(File source, File destination) throws IOException {
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the file, or the folder with everything in it. Returns false if anything could not
	 * be deleted (or the file did not exist).
	 */
	public static boolean recursiveDelete(File f) {
		boolean success = true;
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				success &= recursiveDelete(child);
			}
		}
		return f.delete() && success;
	}

	/** Deletes the files directly in the folder; subfolders and their contents are kept. */
	public static void clearNonFolderContentsOfDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File child : children) {
			if (!child.isDirectory()) child.delete();
		}
	}

	/**
	 * Every file under the folder, at any depth. Folders themselves are listed too only with
	 * includeDirectories. The folder itself is not listed.
	 */
	public static List<File> recursiveDirectorySearch(File dir, boolean includeDirectories) {
		List<File> found = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children == null) return found;
		for (File child : children) {
			if (child.isDirectory()) {
				if (includeDirectories) found.add(child);
				found.addAll(recursiveDirectorySearch(child, includeDirectories));
			} else {
				found.add(child);
			}
		}
		return found;
	}

	/**
	 * Adds the byte length of every file under f (or of f itself if it is a file) to
	 * lengthSoFar and returns the sum.
	 */
	public static long recursiveLength(File f, long lengthSoFar) {
		File[] children = f.listFiles();
		if (children == null) return lengthSoFar + f.length();
		for (File child : children) {
			lengthSoFar = recursiveLength(child, lengthSoFar);
		}
		return lengthSoFar;
	}
}
