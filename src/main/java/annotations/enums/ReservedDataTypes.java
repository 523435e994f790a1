/*
 * Holds the reserved data types as shared static DataType objects, with methods that insert them
 * into the database when absent. Each add method looks the type up by name through AnnoIndex. If
 * that lookup finds nothing, the method hands the object to DatabaseUpdater. A type already found
 * by name is not added again.
 */
package annotations.enums;

import annotations.DataType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;

import java.sql.SQLException;

import settings.StaticSettings;

/**
 * Info about all reserved Data Types
 *
 */
public class ReservedDataTypes {
	public static DataType agilentSegment;
	public static DataType agilentPVal = new DataType(-1, StaticSettings.DATATYPE_AGILENT_PVAL_NAME, "P-Value representing likelihood of binding, as calculated by Chip Analytics.", ValueType.Decimal, -1.0,6.0);
	public static DataType agilentPXbar = new DataType(-1, StaticSettings.DATATYPE_AGILENT_XBAR_PVAL_NAME, "P-Value representing likelihood of binding adjusted by neighboring values, as calculated by Chip Analytics.", ValueType.Decimal, -1.0,6.0);
	public static DataType agilentRatio = new DataType(-1, StaticSettings.DATATYPE_AGILENT_NORM_RATIO_NAME, "Log2 value representing normalized ratio of ChIP DNA compared to whole cell extract DNA, as calculated by Chip Analytics.", ValueType.Decimal, -1.0,6.0);
	public static DataType onOff;
	public static DataType[] probeTypes;
	
	static {
		agilentSegment = new DataType(-1, StaticSettings.DATATYPE_AGILENT_SEGMENT_PVAL_NAME, "P-Value representing likelihood of binding in a region, as calculated by Chip Analytics.", ValueType.Decimal, -1.0,12.0);
		onOff = new DataType(-1, StaticSettings.DATATYPE_ON_OFF_DATA_TYPE_NAME, "On (1), off (0), or unscored (null)", ValueType.Boolean, 0.0, 1.0);
		// Static fields with initializers run in textual order before this block, so the three
		// probe types are already built when the array is filled, in the order ratio, p-value,
		// xbar p-value.
		probeTypes = new DataType[] {agilentRatio, agilentPVal, agilentPXbar};
	}
	
	public static void addOnOffTypeToDatabaseIfMissing() throws SQLException {
		final DatabaseUpdater du = DatabaseUpdater.getInstance();
		final AnnoIndex index = AnnoIndex.getInstance();
		// Existence is decided by name alone, so any stored type with the same name counts as
		// present.
		if (index.dataType_GET_BY_NAME(onOff.getName()) == null) {
			du.dataType_ADD(onOff);
		}
	}

	public static void addSegmentTypeToDatabaseIfMissing() throws SQLException {
		final DatabaseUpdater du = DatabaseUpdater.getInstance();
		final AnnoIndex index = AnnoIndex.getInstance();
		if (index.dataType_GET_BY_NAME(agilentSegment.getName()) == null) {
			du.dataType_ADD(agilentSegment);
		}
	}

	public static void addProbeTypesToDatabaseIfMissing() throws SQLException {
		final DatabaseUpdater du = DatabaseUpdater.getInstance();
		final AnnoIndex index = AnnoIndex.getInstance();
		// Each probe type is checked and added on its own, so a partly present set gets only its
		// missing members.
		for (DataType dt : probeTypes) {
			if (index.dataType_GET_BY_NAME(dt.getName()) == null) {
				du.dataType_ADD(dt);
			}
		}
	}
}
