/*
 * Chart hotspot entity that links a hit region back to the BackgroundTrack that drew it, and
 * reports itself as a background-track entity.
 */
package plot.track.entitites;

import annotations.enums.EntityType;

import java.awt.Shape;

import org.jfree.chart.entity.XYAnnotationEntity;

import plot.settings.CommonSettings;
import plot.track.worker.BackgroundTrack;

public class BackgroundTrackAnnotationEntity extends XYAnnotationEntity implements ExtendedEntity {

	public BackgroundTrack bgTrack;
	
	public BackgroundTrackAnnotationEntity(BackgroundTrack bgTrack, Shape hotspot, int rendererIndex,
			String toolTipText, String urlText) {
		super(hotspot, rendererIndex, toolTipText, urlText);
		this.bgTrack = bgTrack;
	}

	public BackgroundTrack getBackgroundTrack() {
		return this.bgTrack;
	}
	
	@Override
	public CommonSettings getCommonSettings() {
		// Background-track entities carry no settings, so code that reads settings through
		// ExtendedEntity must expect null here.
		return null;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.BackgroundTrack;
	}
}
