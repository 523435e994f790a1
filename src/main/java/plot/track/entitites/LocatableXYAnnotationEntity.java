/*
 * Hotspot entity holding a Location, so any hit region can be mapped back to its coordinates
 * through Locatable without knowing the concrete class.
 */
package plot.track.entitites;

import annotations.location.Location;

import java.awt.Shape;

import org.jfree.chart.entity.XYAnnotationEntity;

public class LocatableXYAnnotationEntity extends XYAnnotationEntity implements Locatable {

	public Location loc;
	
	public LocatableXYAnnotationEntity(Location loc, Shape hotspot, int rendererIndex, String toolTipText,
			String urlText) {
		super(hotspot, rendererIndex, toolTipText, urlText);
		this.loc = loc;
	}

	@Override
	public Location getLocation() {
		return this.loc;
	}
}
