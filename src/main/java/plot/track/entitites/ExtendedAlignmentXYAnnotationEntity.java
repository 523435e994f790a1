/*
 * Hotspot entity for one painted alignment region. It keeps the aligned block and the track
 * settings it was drawn with, so mouse handlers can recover the block as a plain Location or as an
 * AlignedLocation.
 */
package plot.track.entitites;

import annotations.align.AlignedLocation;
import annotations.enums.EntityType;
import annotations.location.Location;

import java.awt.Shape;

import org.jfree.chart.entity.XYAnnotationEntity;

import plot.settings.CommonSettings;

public class ExtendedAlignmentXYAnnotationEntity extends XYAnnotationEntity implements Locatable, ExtendedEntity {

	public final AlignedLocation loc;
	private final CommonSettings settings;
	
	public ExtendedAlignmentXYAnnotationEntity(AlignedLocation loc, Shape hotspot, int rendererIndex, String toolTipText,
			String urlText, CommonSettings commonSettings) {
		super(hotspot, rendererIndex, toolTipText, urlText);
		this.loc = loc;
		this.settings = commonSettings;
	
	}

	public AlignedLocation getAlignedLocation() {
		return loc;
	}
	
	/**
	 * Returns the same object as getAlignedLocation, seen through the Locatable contract.
	 */
	@Override
	public Location getLocation() {
		return loc;
	}
	
	@Override
	public CommonSettings getCommonSettings() {
		return this.settings;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Alignment;
	}
}
