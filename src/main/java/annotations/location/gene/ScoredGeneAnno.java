/*
 * Copies an existing gene and adds a motif score and a promoter length in bases, which are shown
 * beneath the inherited tooltip.
 */
package annotations.location.gene;

import java.text.NumberFormat;

/**
 * A motif-hit GeneAnno, which has a sequence and a score and a promoter length.
 * 
 *
 */
public class ScoredGeneAnno extends GeneAnno {

	private final double score;
	private final int promLength;
	
	public ScoredGeneAnno(GeneAnno gene, double score, int promLength) {
		super(gene.getLocationSet(), gene.getUNIQUE_ID(), gene.getFeatureName(), gene.getGeneName(), gene.getAliases(), 
				gene.getDescription(), gene, gene.getNumIsoforms());		
		this.score = score;
		this.promLength = promLength;	
	}
	
	public String getToolTip() {
		String tt = super.getToolTip();
		StringBuilder sb = new StringBuilder();
		sb.append("<br><b><i>Motif score: </b></i>");
		// Both numbers use the default locale's NumberFormat, so grouping and decimal marks follow
		// the system locale.
		sb.append(NumberFormat.getInstance().format(score));
		sb.append("<br><b><i>Promoter size: </b></i>");
		sb.append(NumberFormat.getInstance().format(promLength)+"bp");		
		return tt+sb.toString();
	}
	
	public double getScore() {
		return score;
	}
	
	public int getPromLength() {
		return promLength;
	}
	
}
