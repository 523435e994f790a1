package io.flatfiles;

import annotations.enums.Species;
import annotations.indices.MotifIndex;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * Reads frequency motifs from XMS files, the format ExportMotifFrequenciesAsXMS writes: a
 * &lt;motifset&gt; of &lt;motif&gt; entries, each with a &lt;name&gt;, a &lt;weightmatrix&gt; of
 * one &lt;column&gt; per position holding a &lt;weight&gt; per base, and optional
 * &lt;prop&gt; key/value pairs. The motif entries of all files are first gathered into one temp
 * document, which is then parsed and deleted.
 */
public class XmsMotifImporter {
	private final List<File> files;
	private final File tempXmsFile;
	
	public XmsMotifImporter(List<File> files, File tempXmsFile) {
		this.files = files;
		this.tempXmsFile = tempXmsFile;
	}
	
	/**
	 * A "species" property sets the motif's source species; every other property goes into the
	 * description as "key=value;key=value". Each column is scaled to sum to 1, so counts are
	 * accepted as well as frequencies.
	 * @return the motifs in file order; empty if the files hold none
	 * @throws Exception if a file is not well-formed, or a motif lacks a name or a matrix, or its
	 * name is too long, repeated or already in the database
	 */
	public List<SequenceMotif> attemptToParse() throws Exception {
		List<SequenceMotif> motifs = new ArrayList<SequenceMotif>();
		try {
			writeTempFile();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tempXmsFile);
			Set<String> names = new HashSet<String>();
			NodeList motifNodes = doc.getElementsByTagName("motif");
			for (int i = 0; i < motifNodes.getLength(); i++) {
				Element motifElement = (Element) motifNodes.item(i);
				String name = getChildText(motifElement, "name");
				if (name == null || name.isEmpty()) throw new IOException("File contained motifs without names");
				if (name.length() > StaticSettings.MAX_NAME_SIZE) throw new IOException("Motif name exceeds " + StaticSettings.MAX_NAME_SIZE + " character limit: " + name);
				if (names.contains(name)) throw new IOException("File contained duplicate motif name: " + name);
				if (MotifIndex.getInstance().getMotif(name) != null) throw new IOException("Motif with name already in database: " + name);
				names.add(name);
				
				SequenceMotif motif = new SequenceMotif(name, getFrequencyMatrix(motifElement, name), null);
				
				SeqMotifAnno anno = new SeqMotifAnno();
				StringBuilder desc = new StringBuilder();
				for (Element prop : getChildren(motifElement, "prop")) {
					String key = getChildText(prop, "key");
					String value = getChildText(prop, "value");
					if (key == null || value == null) continue;
					if (key.equalsIgnoreCase("species")) {
						anno.setSourceSpecies(Species.getSpecies(value));
					} else {
						if (desc.length() > 0) desc.append(";");
						desc.append(key).append("=").append(value);
					}
				}
				String description = desc.toString();
				if (description.length() > StaticSettings.MAX_DESC_SIZE) {
					description = description.substring(0, StaticSettings.MAX_DESC_SIZE - 3) + "...";
				}
				anno.setDescription(description);
				motif.setOptionalAnnotation(anno);
				motifs.add(motif);
			}
		} finally {
			if (tempXmsFile.exists()) tempXmsFile.delete();
		}
		return motifs;
	}
	
	/**
	 * Writes the content of every file into one &lt;motifset&gt;, leaving out each file's XML
	 * declaration, doctype and own &lt;motifset&gt; tags.
	 */
	private void writeTempFile() throws IOException {
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempXmsFile), StandardCharsets.UTF_8));
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.newLine();
			out.write("<motifset>");
			out.newLine();
			for (File file : files) {
				StringBuilder sb = new StringBuilder();
				BufferedReader in = FileAndStringUtilities.getReader(file);
				try {
					String line;
					while ((line = in.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					in.close();
				}
				String content = sb.toString()
						.replaceAll("<\\?xml[^>]*\\?>", "")
						.replaceAll("<!DOCTYPE[^>]*>", "")
						.replaceAll("</?motifset[^>]*>", "");
				out.write(content);
			}
			out.write("</motifset>");
			out.newLine();
		} finally {
			out.close();
		}
	}
	
	/**
	 * Rows are the matrix columns in file order; the four values are A, C, G, T, taken from the
	 * first letter of each weight's symbol ("adenine" or "A", and so on).
	 */
	private static double[][] getFrequencyMatrix(Element motifElement, String name) throws IOException {
		List<Element> matrices = getChildren(motifElement, "weightmatrix");
		if (matrices.isEmpty()) throw new IOException("Motif has no weightmatrix: " + name);
		List<Element> columns = getChildren(matrices.get(0), "column");
		if (columns.isEmpty()) throw new IOException("Motif has no columns: " + name);
		double[][] matrix = new double[columns.size()][4];
		for (int pos = 0; pos < columns.size(); pos++) {
			double sum = 0;
			for (Element weight : getChildren(columns.get(pos), "weight")) {
				int base = "ACGT".indexOf(Character.toUpperCase(weight.getAttribute("symbol").trim().charAt(0)));
				if (base < 0) throw new IOException("Unknown weight symbol '" + weight.getAttribute("symbol") + "' in motif: " + name);
				try {
					matrix[pos][base] = Double.parseDouble(weight.getTextContent().trim());
				} catch (NumberFormatException e) {
					throw new IOException("Invalid weight '" + weight.getTextContent().trim() + "' in motif: " + name);
				}
				sum += matrix[pos][base];
			}
			if (sum <= 0) throw new IOException("Column " + pos + " has no weights in motif: " + name);
			for (int base = 0; base < 4; base++) {
				matrix[pos][base] /= sum;
			}
		}
		return matrix;
	}
	
	private static List<Element> getChildren(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag)) {
				children.add((Element) node);
			}
		}
		return children;
	}
	
	/**
	 * Trimmed text of the first child with this tag, or null if there is none.
	 */
	private static String getChildText(Element parent, String tag) {
		List<Element> children = getChildren(parent, tag);
		if (children.isEmpty()) return null;
		return children.get(0).getTextContent().trim();
	}
}
