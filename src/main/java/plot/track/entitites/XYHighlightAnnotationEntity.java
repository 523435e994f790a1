/*
 * Subtype of the chart's annotation entity that adds no state, so highlight hotspots can be told
 * apart by their type.
 */
package plot.track.entitites;

import java.awt.Shape;

import org.jfree.chart.entity.XYAnnotationEntity;

public class XYHighlightAnnotationEntity extends XYAnnotationEntity {

	public XYHighlightAnnotationEntity(Shape hotspot, int rendererIndex, String toolTipText, String urlText) {
		super(hotspot, rendererIndex, toolTipText, urlText);
	}
}
