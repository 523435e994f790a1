package io.flatfiles;

import annotations.enums.MotifType;
import annotations.enums.Species;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.math.util.MathUtils;

/** Static utility class that exports a set of motifs in a simple tab-delimited format. Each motif starts with a
 * line "/name", followed by one row per position holding the values for A, C, G, T separated by tabs. <br> <br>
<b>Example:</b> <br> 
/MOTIF1  <br>
0.65	0.12	0.13	0.10 <br>
0.22	0.42	0.11	0.25 <br>
0.06	0.78	0.09	0.07	 <br>
 */
public class ExportMotifFrequenciesFlatfile {

	/**
	 * Values are written unrounded as Java's default double text, so 0.00001 appears as 1.0E-5.
	 */
	public static void exportMotifFrequencies(List<SequenceMotif> motifs, File destination) throws IOException{

		BufferedWriter out= null;
		try{

			out= new BufferedWriter(new FileWriter(destination));

			// Motifs are separated by one blank line, with none before the first motif.
			for (int motifIndex=0; motifIndex < motifs.size(); motifIndex++){

				//write a new line if not the first motif
				if (motifIndex !=0) out.newLine();

				//write name
				SequenceMotif motif = motifs.get(motifIndex);
				String name = motif.getName();
				out.write("/"+name);
				out.newLine();

				//one row per position with A,C,G,T (in this order) separated by tabs
				double[][] matrix = motif.getMatrix();
				for (int pos=0; pos< matrix.length; pos++){
					// Only the first four entries of each row are read. A row shorter than four
					// entries throws ArrayIndexOutOfBoundsException.
					for (int base=0; base< 4; base++){

						//set tab
						if (base != 0) out.write("\t");

						out.write(matrix[pos][base]+"");
					}				
					//end line
					out.newLine();
				}
			}
		} finally{
			// Closing flushes the buffered text, and doing it in finally also releases the file
			// when a write fails.
			if (out != null) out.close();
		}
	}


	/** Writes each motif header line as follows:
	 * /NAME=name TYPE=type CUTOFF=# BGFREQ=%A|%C|%G|%T SPECIES=sp DESCRIPTION=text
	 * arguments separated by spaces, the optional ones only when available */
	public static void exportMotifs(List<ScorableSeq> motifs, File destinationFile, String optionalHeader) throws IOException{

		BufferedWriter out = null;
		try{
			out= new BufferedWriter(new FileWriter(destinationFile));

			//write optional header
			if (optionalHeader != null) out.write(optionalHeader);

			int motifCount=0;
			for (ScorableSeq motif: motifs){

				//write a new line if not the first motif
				if (motifCount > 0) out.newLine();
				motifCount++;

				//write name
				
				
				out.write("/");
				out.write("NAME="+motif.getName());
				
				//write type
				out.write(" TYPE="+ motif.getMotifType().getShortText());
				
				//export other key motif specific details such as freq background
				MotifAnnotation anno = motif.getOptionalAnnotation();
				if (anno != null){

					Double cutoff = anno.getOptionalPreferredCutoff();
					if (cutoff != null) out.write(" CUTOFF="+cutoff);

					// The cast to SeqMotifAnno is attempted only for FrequencyMotif, so other
					// motif types never write BGFREQ.
					double[] acgt = (motif.getMotifType() == MotifType.FrequencyMotif) ? ((SeqMotifAnno)anno).getOptionalPreferredBackgroundFrequencies(): null;
					if (acgt != null){
						out.write(" BGFREQ=");
						for (int i=0; i< acgt.length; i++){
							if (i > 0) out.write("|");
							// Entries are joined by '|', e.g. {0.3,0.2,0.2,0.3} becomes
							// "0.3|0.2|0.2|0.3".
							out.write(""+acgt[i]);
						}
					}
					
					//species
					Species sp = anno.getSourceSpecies();
					// Species OTHER counts as unspecified and is omitted.
					if (sp != Species.OTHER) out.write(" SPECIES="+sp.getShortName());
					
					//description
					String desc= anno.getDescription().trim();
					if (desc.isEmpty() == false) out.write(" DESCRIPTION="+desc);
					
				}
				
				
				//end line
				out.newLine();
				
				

				//one row per position with A,C,G,T (in this order) separated by tabs
				double[][] matrix = motif.getMatrix();
				for (int pos=0; pos< matrix.length; pos++){
					for (int base=0; base< 4; base++){

						//set tab
						if (base != 0) out.write("\t");

						// Rounding is half-up to 8 places, e.g. 0.123456789 becomes 0.12345679.
						out.write(MathUtils.round(matrix[pos][base],8)+"");  //rounded to 8 decimal places
					}				
					//end line
					out.newLine();
				}
			}
		} finally{
			if (out != null) out.close();
		}
	}




}
