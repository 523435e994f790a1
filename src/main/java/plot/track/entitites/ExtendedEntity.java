/*
 * Common contract for hotspots that report their entity kind and settings.
 */
package plot.track.entitites;

import annotations.enums.EntityType;

import plot.settings.CommonSettings;

public interface ExtendedEntity {

	public EntityType getEntityType();
	public CommonSettings getCommonSettings();
}
