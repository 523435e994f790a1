/*
 * A TrackPoly whose location is a GeneAnno, keeping the gene in its own field so getGene returns
 * it as that type.
 */
package plot.track.polys;

import annotations.location.gene.GeneAnno;

import java.awt.Paint;

public class GenePoly extends TrackPoly {
  private GeneAnno gene;
  public GenePoly(GeneAnno gene, String text, Paint fillPaint, Paint borderPaint) {
    super(gene, text, fillPaint, borderPaint);
    this.gene = gene;
  }

  public GeneAnno getGene() {
    return gene;
  }
}
