package io.flatfiles;

import annotations.DataSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.imports.gff.ImportGffMenuAnnotations;
import gui.menus.workers.CancelRequester;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import settings.StaticSettings;

import utilities.FileAndStringUtilities;

/**
 * Converts GFF features into tab-delimited rows of sequence, start, end, strand, tag, description
 * and an optional score. The counters keep accumulating across calls.
 */
public class GffParser{
	
	
	private int numLocations = 0;
	private int numLocationsWithScore = 0;
	private int numWithAnnotations = 0;
	
	/**Returns false if CancelRequest is thrown. If annoTagAttribute or annoDescAttribute is null, no annotation tag
	 * or desc is imported. If it equals the keyword ImportGffMenuAnnotations.TYPE, then the feature type will be used,
	 * e.g. gene, CDS, transcript, etc. The optional dataSet captures the score value from the score column.*/
	public boolean parseGFF(File gffFile, File outFile, SequenceSet sequenceSet, DataSet optionalDataSet, String annoTagAttribute, String annoDescAttribute, Collection<String> featureTypes, Collection<String> seqidsToIgnore, CancelRequester optionalCancelRequester) throws IOException{
		//set up varibles for type checks
		boolean doAnnoTagFromAttribute = annoTagAttribute != null && annoTagAttribute.equals(ImportGffMenuAnnotations.TYPE) == false;
		// Passing the TYPE keyword takes the value from column 3 instead of from an attribute.
		boolean doAnnoDescFromAttribute = annoDescAttribute != null && annoDescAttribute.equals(ImportGffMenuAnnotations.TYPE) == false;
		boolean doAnnoTagFromFeatureType = annoTagAttribute != null && annoTagAttribute.equals(ImportGffMenuAnnotations.TYPE);
		boolean doAnnoDescFromFeatureType = annoDescAttribute != null && annoDescAttribute.equals(ImportGffMenuAnnotations.TYPE);

		//attribute keys are matched uppercased
		if (doAnnoTagFromAttribute) annoTagAttribute = annoTagAttribute.toUpperCase();
		if (doAnnoDescFromAttribute) annoDescAttribute = annoDescAttribute.toUpperCase();

		//set up writers and reader
		BufferedWriter out = null;
		GffLineParseUtility lineParse = null;
		try{
			out = new BufferedWriter (new FileWriter(outFile));

			//parse gff file
			lineParse = new GffLineParseUtility(gffFile);
			String seqid;
			Sequence seq;
			String type;
			Map <String, String> attMap;
			String tag = null;
			String desc = null;
			int start;
			int end;

			//write headers
			out.write(StaticSettings.HEADER_SEQUENCE+"\t"+StaticSettings.HEADER_START+"\t"+StaticSettings.HEADER_END+"\t"+StaticSettings.HEADER_STRAND+"\t"+StaticSettings.HEADER_ANNO_TAG+"\t"+StaticSettings.HEADER_ANNO_DESC);
			if (optionalDataSet != null) out.write("\t"+optionalDataSet.getName());
			out.newLine();
			
			//scan and import
			Map<String, Sequence> name2seq = AnnoIndex.getInstance().sequence_GET_NAME2SEQ_WITH_UPPERCASE_MAP(sequenceSet);

			// Parsing stops at the FASTA section, and lines after it are never read.
			while (lineParse.nextLineSkippingCommentsAndBlanksStoppingAtFASTA()){
				
				//check if to cancel
				if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested()) return false;
				
					seqid = lineParse.getSeqID();
					
					//check to ignore seqid
					if (seqidsToIgnore.contains(seqid)) continue;
					
					seq = name2seq.get(seqid);
					// An unknown seqid aborts the whole import.
					if (seq == null){
						throw new IOException("[Line#"+lineParse.getLineNumber()+"] 'seqid' did not match a Sequence name ("+seqid+"): "+ FileAndStringUtilities.sample(lineParse.reassembleLine(), 50));
					}
					
					//check feature type 
					type = lineParse.getType();
					if (featureTypes.contains(type) == false) continue;
					
					//check for parent field in attributes if so skip to avoid redundancy
					attMap = lineParse.getAttributeMapUpperCaseKey();
					// Features that have a Parent are skipped, so only top-level features are
					// written.
					if (attMap.containsKey("PARENT")) continue;
					
					//grab tag
					if (doAnnoTagFromAttribute) tag = attMap.get(annoTagAttribute);
					else if (doAnnoTagFromFeatureType) tag = type;
					else tag = null;
					
					//grab desc
					if (doAnnoDescFromAttribute) desc = attMap.get(annoDescAttribute);
					else if (doAnnoDescFromFeatureType) desc = type;
					else desc = null;
					
					//shorten?
					if (tag != null && tag.length() > StaticSettings.MAX_ANNO_TAG_SIZE) tag = FileAndStringUtilities.sample(tag, StaticSettings.MAX_ANNO_TAG_SIZE-3);
					// Oversized values are shortened with a limit three below the maximum.
					if (desc != null && desc.length() > StaticSettings.MAX_ANNO_DESC_SIZE) desc = FileAndStringUtilities.sample(desc, StaticSettings.MAX_ANNO_DESC_SIZE-3);
					
					//start and end positions, 1-based as in the file
					start = lineParse.getStart();
					end = lineParse.getEnd();

					//check coor
					lineParse.errorCheckCoordinates(start, end, seq.getLength());

					//grab score?
					Number data;
					if (optionalDataSet == null) data = null;
					else data = lineParse.getScoreIfAvailable(optionalDataSet.getDataType().getValueType());

					//strand
					boolean strand = lineParse.getStrand();
					
					//write it out
					out.write(seq.getName()+"\t"+start+"\t"+end);
					
					// The strand is always written as + or -, so "." becomes +.
					if (strand) out.write("\t+");
					else out.write("\t-");
					
					if (tag != null) out.write("\t"+tag);
					else out.write("\t");
					
					if (desc != null) out.write("\t"+desc);
					else out.write("\t");
					
					// The score column exists only when a dataset is given, and it is blank for
					// ".".
					if (optionalDataSet != null){
						if (data == null) out.write("\t");
						else out.write("\t"+data);
					}
					
					out.newLine();
					
					// Counters are never reset, so reusing the parser adds to the previous totals.
					numLocations++;
					if (data != null) numLocationsWithScore++;
					if (tag != null) numWithAnnotations++;
			}
			
		} finally{
			if (lineParse != null) lineParse.close();
			if (out != null) out.close();
		}
		return true;
	}


	public int getNumLocations() {
		return numLocations;
	}


	public int getNumLocationsWithScore() {
		return numLocationsWithScore;
	}


	public int getNumWithAnnotations() {
		return numWithAnnotations;
	}




	
}
