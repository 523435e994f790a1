/*
 * Hotspot entity that keeps a reference to the AdjustablePoly it was drawn for, so interaction
 * code can reach that shape from the chart's entity collection.
 */
package plot.track.entitites;

import java.awt.Shape;

import org.jfree.chart.entity.XYAnnotationEntity;

import plot.track.polys.AdjustablePoly;

public class ExtendedXYAnnotationEntity extends XYAnnotationEntity {

	public AdjustablePoly myPoly;
	
	public ExtendedXYAnnotationEntity(AdjustablePoly myPoly, Shape hotspot, int rendererIndex,
			String toolTipText, String urlText) {
		super(hotspot, rendererIndex, toolTipText, urlText);
		this.myPoly = myPoly;
	}
	
	public AdjustablePoly getAdjustablePoly() {
		return this.myPoly;
	}
}
