package io.flatfiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Sequence Ontology terms shipped with the program (an OBO file holding the ids and
 * names of the SO terms that GFF3 files commonly use), so that SO ids found in the type column
 * of a GFF3 file can be shown by name.
 */
public class ParseSeqOBO {

	private static final String SO_RESOURCE = "/resource/ontology/SequenceOntology.obo";

	/**
	 * Returns SO id to SO name, e.g. "SO:0000704" to "gene". The id and name are taken from each
	 * [Term] stanza; other stanzas and tags are ignored.
	 */
	public static Map<String, String> getSoID2SoName() throws IOException {
		Map<String, String> soID2name = new HashMap<String, String>();
		InputStream is = ParseSeqOBO.class.getResourceAsStream(SO_RESOURCE);
		if (is == null) {
			throw new IOException("Sequence Ontology resource not found: " + SO_RESOURCE);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			boolean inTerm = false;
			String id = null;
			String name = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[")) {
					// A new stanza ends the previous one.
					if (inTerm && id != null && name != null) {
						soID2name.put(id, name);
					}
					inTerm = line.equals("[Term]");
					id = null;
					name = null;
				} else if (inTerm && line.startsWith("id:")) {
					id = line.substring(3).trim();
				} else if (inTerm && line.startsWith("name:")) {
					name = line.substring(5).trim();
				}
			}
			if (inTerm && id != null && name != null) {
				soID2name.put(id, name);
			}
		} finally {
			in.close();
		}
		return soID2name;
	}
}
