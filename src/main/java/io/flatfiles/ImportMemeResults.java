package io.flatfiles;

import annotations.motifs.MotifUtilities;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.FileAndStringUtilities;

/**
 * Reads MEME text output in fixed order: the training sequence table, the "model:" line, then the
 * MOTIF blocks. Inside a block, readLine results are not checked for end of file.
 */
public class ImportMemeResults {
	
	/**
	 * Read a meme results file, returning a list of Meme Motifs
	 */
	public static List<SequenceMotif> getMemeResultsFromFile(File memeFile, boolean addPseudoCount) throws Exception{
		Set<String> trainingSet = new HashSet<String>();
		
		BufferedReader in = null;
		try {
			in = FileAndStringUtilities.getReader(memeFile);
			HashMap<String,Integer> promoterLengths = new HashMap<String,Integer>();
	
	
			//parse training promoter lengths
			//skip to:
			//****************************************************************************
			//Sequence name Strands A C G T
			String line = null;
			while ((line=in.readLine())!= null){
				if (line.startsWith("Sequence name")) break;
			}
	
			//skip a line
			in.readLine();
	
			while ((line=in.readLine())!= null){
				if (line.startsWith("***")) break;
				else{
					//sequence name, strands, A C G T values
					//hsp_0                 --       0.183       0.317       0.337       0.163
					//hsp_1                 --           446   0.183   0.317   0.337   0.163
	
					String[] tokens = line.split(" +");
					promoterLengths.put(tokens[0], Integer.parseInt(tokens[2]));
					if (tokens.length > 5){
						promoterLengths.put(tokens[3], Integer.parseInt(tokens[5]));
					}
				}
			}
			
			for (String seqName: promoterLengths.keySet()){
				trainingSet.add(seqName);
			}
			
			
			//skip to "model"
			//**********************************************************************
			//model:  mod=          zoops    nmotifs=         1    evt=           inf
			while ((line=in.readLine())!= null){
				if (line.startsWith("model: ")) break; //now sitting at motifs
			}
	
			//two ways of getting this number of motifs... count the motif headers and then collecting them or just parse total from here
			if (line == null) throw new IOException("File does not appear to be a valid MEME text file.");
			// "model:  mod= zoops nmotifs= 1" splits into model:, mod=, zoops, nmotifs=, 1, giving
			// 1. A MOTIF number above this overflows motifDescriptions.
			int numberOfMotifs = Integer.parseInt(line.split(" +")[4]);
	
			String[] motifDescriptions = new String[numberOfMotifs];
			List<SequenceMotif> motifMatrices = new ArrayList<SequenceMotif>();
			List<HashMap<String, String>> motifInstances = new ArrayList<HashMap<String, String>>();
	
			int currentMotifIndex = -1;
			
			// Matches forms such as "E-value = 1.2e-005" in any case.
			Pattern eValuePattern = Pattern.compile("(?i)E-value\\s*=\\s*([+\\.\\de-]+)");
			
			
	
			while ((line=in.readLine()) != null){
				if (line.startsWith("MOTIF ")){
					currentMotifIndex = Integer.parseInt(line.split("[ \t]+")[1])-1;
	
					motifDescriptions[currentMotifIndex] = line.substring(line.indexOf("width"))+"\n";
	
					//get the length of the motif
					int motifLength = Integer.parseInt(line.split("[ \t]+")[4]);
					
					//get the evalue
					Matcher m = eValuePattern.matcher(line); 
					Double eValue = null;
					// A missing or unparsable E-value leaves eValue null. A parse failure is only
					// logged.
					if (m.find()){
						try {
							eValue = Double.parseDouble(m.group(1));
						}
						catch (NumberFormatException e){
							Logger.getLogger("log").log(Level.SEVERE, "Import MEME Results", e);
							e.printStackTrace();
						}
					}
	
					//skip ahead to line starting with "("
					while (!(line=in.readLine()).startsWith("(")) {}
	
					motifDescriptions[currentMotifIndex] += line.substring(1,line.indexOf(")"))+"\n";
	
					//skip ahead to line starting with "Multilevel
					while (!(line=in.readLine()).startsWith("Multilevel")) {}
	
					motifDescriptions[currentMotifIndex] += line.split(" +")[1]+"\n";
	
					while ((line=in.readLine()).indexOf("Motif "+(currentMotifIndex+1)+" sites sorted by position p-value")<0) {}
	
					//skip a line
					in.readLine();
					
					// The header decides the layout. With a Strand column, the start is token 2
					// and the site token 5. Without it, they are tokens 1 and 4.
					boolean noStrandColumn = !in.readLine().toUpperCase().contains("STRAND");
					//skip a line
					in.readLine();
	
					//read data - add as many to the motif (should match numberOfoccurrences)
					line = in.readLine();
					//information to assemble matrix
					//get instances:
					HashMap<String,String> instances = new HashMap<String,String>();
					List<String> motifSequences = new ArrayList<String>();
					while (!line.startsWith("-")){
						//Sequence name        Strand   Start   P/Q-value     Site	
						//hsp_0                  --    446   1.42e-06 AACA AACGG ATTTACTACAAGA GCGTT
						//sequence_name TAB strand TAB position_of_hit_start_in_promoter TAB blah blah TAB motif TAB flanking stuff
						//note promoter positions are from 5'->3' NOT necessarily from like -4000 to -1 (generally, i think not)
						//so for instance to figure out distance from ATG we just subtract from promoter length
	
						String[] tokens = line.split(" +");
						if (!noStrandColumn){
							// For example, promoter length 446 and start 446 give 1. Rows with
							// equal keys overwrite in instances but are all kept in
							// motifSequences.
							int motifInstanceDistanceFromEnd = promoterLengths.get(tokens[0]) - Integer.parseInt(tokens[2]) + 1;
							instances.put(">"+ tokens[0]+"_" + tokens[1]+"_"+motifInstanceDistanceFromEnd, tokens[5]);
							if (tokens[5].length() != motifLength) throw new IOException("Motif lengths inconsistent!");
							motifSequences.add(tokens[5]);
						}
						else{
							int motifInstanceDistanceFromEnd = promoterLengths.get(tokens[0]) - Integer.parseInt(tokens[1]) + 1;
							instances.put(">"+ tokens[0]+"_" + motifInstanceDistanceFromEnd, tokens[4]);
							if (tokens[4].length() != motifLength) throw new IOException("Motif lengths inconsistent!");
							motifSequences.add(tokens[4]);
						}
	
						line=in.readLine();
					}
	
					motifInstances.add(instances);
	
					// We have the instances, so build a sequence motif
					double[][] baseCountMatrix = new double[motifLength][4];
	
					for (int pos = 0; pos<baseCountMatrix.length; pos++){
						//read for each position in the matrix
						for (String sequence: motifSequences){
							char c = Character.toUpperCase(sequence.charAt(pos));
							// Skipped N/X characters make that position's counts sum to less than
							// the number of sites.
							if (c=='N' || c=='X') continue; //let's skip any N/X even though these are sequence gaps
							int index;
							try {
								index = MotifUtilities.convertCharacterToMatrixIndex(c);
							}
							catch (Exception e) {
								throw new IOException(e);
							} 
							baseCountMatrix[pos][index]++;
						}
					}
	
					SeqMotifAnno mAnno = new SeqMotifAnno();
					mAnno.setEValue(eValue);
					mAnno.setTrainingSet(trainingSet);
					mAnno.setHitSet(instances.keySet());
					mAnno.setNumSequences(motifSequences.size());
	
					SequenceMotif motif;
					if (addPseudoCount){
						motif = new SequenceMotif("", baseCountMatrix, motifSequences.size(), null);
					}
					else{
						double[][] freqMatrix = SequenceMotif.createFrequencyMatrix(baseCountMatrix, false);
						motif = new SequenceMotif("", baseCountMatrix, freqMatrix, motifSequences.size(), null);
					}
					motif.setOptionalAnnotation(mAnno);
					motifMatrices.add(motif);
				}
			}
			return motifMatrices;
		}
		finally {
			if (in != null) in.close();
		}
	}
}
