/*
 * Holds the settings for building a tiled data set and turns them into annotation objects. The
 * constructor takes the three values that have no default, and the other fields start at the
 * defaults shown until a setter changes them. getLocationSet and getDataSet read the current
 * fields each time they are called, so any setters must run before them to take effect. Each call
 * builds new objects, and getDataSet() with no argument also builds its own new location set.
 */
package gui.menus.components.commonelements;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;

import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.TiledSign;

import java.io.File;

public class TiledSetConfiguration {
	
	/**
	 * Only compression, sequence set and data type are set here; project stays null and name and
	 * description stay empty until their setters are called.
	 */
	public TiledSetConfiguration(TiledCompression compression, SequenceSet sequenceSet, DataType dataType) {
		this.compression = compression;
		this.sequenceSet = sequenceSet;
		this.dataType = dataType;
	}

	private TiledCompression compression; // required to set
	private SequenceSet sequenceSet; // required to set
	private DataType dataType; // required to set
	private boolean omitZerosFromFinalTiledSet = false; // default
	private boolean useLargestDeviationFromZeroForZoom = true; // default
	private boolean doLog2 = false; // default
	private Double optionalMultiplier = null; // optional
	private ProjectAnno project = null; // optional
	private TiledSign tiledSign = TiledSign.DoNotAdjust; // default
	/**
	 * The name and description are passed into both the LocationSet and the DataSet, so leaving
	 * them unset gives both objects empty strings.
	 */
	private String name = ""; // optional. recommended
	private String desc = ""; // optional. recommended
	/**
	 * Has no default and is not used by the builder methods; it stays null until setWigFile is
	 * called.
	 */
	private File wigFile = null;
	
	public TiledCompression getCompression() {
		return compression;
	}
	public SequenceSet getSequenceSet() {
		return sequenceSet;
	}
	public DataType getDataType() {
		return dataType;
	}
	public boolean isOmitZerosFromFinalTiledSet() {
		return omitZerosFromFinalTiledSet;
	}
	public boolean isUseLargestDeviationFromZeroForZoom() {
		return useLargestDeviationFromZeroForZoom;
	}
	public boolean isDoLog2() {
		return doLog2;
	}
	public Double getOptionalMultiplier() {
		return optionalMultiplier;
	}
	public ProjectAnno getProject() {
		return project;
	}
	public TiledSign getTiledSign() {
		return tiledSign;
	}
	public String getName() {
		return name;
	}
	public String getDesc() {
		return desc;
	}
	/**
	 * Always uses LocationType.Tiled, and passes the project as it stands, which is null if
	 * setProject was never called.
	 */
	public LocationSet getLocationSet() {
		return new LocationSet(name, desc, LocationType.Tiled, project, sequenceSet);
	}
	/**
	 * Takes the caller's location set, so several data sets built from the same configuration can
	 * share one LocationSet instance.
	 */
	public DataSet getDataSet(LocationSet locationSet) {
		return new DataSet(project, locationSet, dataType, name, desc);
	}
	/**
	 * Calls getLocationSet() each time, so two calls give data sets with two separate LocationSet
	 * objects even when no field has changed.
	 */
	public DataSet getDataSet() {
		return new DataSet(project, getLocationSet(), dataType, name, desc);
	}
	
	public void setOmitZerosFromFinalTiledSet(boolean omitZerosFromFinalTiledSet) {
		this.omitZerosFromFinalTiledSet = omitZerosFromFinalTiledSet;
	}
	public void setCompression(TiledCompression compression) {
		this.compression = compression;
	}
	public void setSequenceSet(SequenceSet sequenceSet) {
		this.sequenceSet = sequenceSet;
	}
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	public void setUseLargestDeviationFromZeroForZoom(boolean useLargestDeviationFromZeroForZoom) {
		this.useLargestDeviationFromZeroForZoom = useLargestDeviationFromZeroForZoom;
	}
	public void setDoLog2(boolean doLog2) {
		this.doLog2 = doLog2;
	}
	public void setOptionalMultiplier(Double optionalMultiplier) {
		this.optionalMultiplier = optionalMultiplier;
	}
	public void setProject(ProjectAnno project) {
		this.project = project;
	}
	public void setTiledSign(TiledSign tiledSign) {
		this.tiledSign = tiledSign;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public File getWigFile() {
		return wigFile;
	}
	
	public void setWigFile(File wigFile) {
		this.wigFile = wigFile;
	}
	
}
