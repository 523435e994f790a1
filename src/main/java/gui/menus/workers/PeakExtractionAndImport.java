/*
 * Finds peaks in the source data sets (with optional control data sets) on a worker thread and
 * imports them as a new location set plus a one-column data set. The constructor only builds
 * heavyRunnable. A PeakExtractor returns the peaks, each peak is written as a tab-separated row to
 * a temp file, and that file is then scanned and imported through ClearingHouseForImport in a
 * fixed order: location set, locations, data set, data. success ends as null for user-facing stops
 * (cancel, too many or no peaks, an oversize value), true after import, and false on an exception,
 * after which sets carrying the new names are removed.
 */
package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.menus.util.peaksAndSmoothing.AnnotatedPeak;
import gui.menus.util.peaksAndSmoothing.PeakFilterSettings;
import gui.menus.util.peaksAndSmoothing.SmoothingSettings;

import io.database.DatabaseUpdater;
import io.flatfiles.ScanFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

import utilities.peak.PeakExtractor;

public class PeakExtractionAndImport extends DatabaseTask {

	public PeakExtractionAndImport(final JComponent owner, final SmoothingSettings smoothSettings, final PeakFilterSettings peakFilterSettings, final List<DataSet> sourceDataSets, final List<DataSet> ctrlDataSets,
									final LocationSet newLocationSetPreImport, final DataSet newDataSetPreImport, final double[] optionalBGfrequencies, final LocationSet optionalTiledLocationSet, final DataSet optionalTiledDataSet) {
		this.owner = owner;
		// The total work is unknown up front, so the progress bar is indeterminate; cancellation
		// is honoured only once extraction returns.
		indeterminate = true;
        cancelSupported = true;
		heavyRunnable = new Runnable() {
			public void run() {
				DatabaseUpdater du = DatabaseUpdater.getInstance();
				BufferedWriter out = null;
				try {
					dialog.setCurrent("--> Extracting peaks (takes very roughly 1min/200,000 Locations)...", null);
					// The 500000 cap passed here must match the limit tested below. The task and
					// dialog are handed in; going by its name, the method returns null when the
					// cap is exceeded or the run is canceled.
					PeakExtractor peakExtractor = new PeakExtractor(500000, smoothSettings, peakFilterSettings, PeakExtractionAndImport.this, dialog);
					List<AnnotatedPeak> peaks = peakExtractor.extractPeaksNullIfExceedsMaxCountOrCanceled(sourceDataSets, ctrlDataSets);
                    // Cancellation is checked before the null test, so a canceled run ends quietly
                    // instead of reporting too many peaks.
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED.", null);
                        success = null;
                        return;
                    }

					// A null result is treated as exceeding the cap; the size test also covers an
					// over-limit list.
					if (peaks == null || peaks.size() > 500000) {
						dialog.setCurrent("--> CANCELED.", null);
						// invokeAndWait shows the message on the Swing event thread and blocks
						// this worker until the dialog is dismissed, so cleanupDialog in finally
						// runs afterward.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "Too many peaks were identified (max = " + NumberFormat.getInstance().format(500000L) + ")");
							}
						});
						success = null;
						return;
					} else if (peaks.isEmpty()) {
						dialog.setCurrent("--> CANCELED.", null);
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(dialog, "No peaks were found (try relaxing your settings).");
							}
						});
						success = null;
						return;
					} else {
						dialog.setCurrent("   --> Found " + NumberFormat.getInstance().format(peaks.size()) + " peak(s)", null);

						File sourceFile = new File(StaticSettings.TEMP_PATH + "Temp_Peaks.txt");
						out = new BufferedWriter(new FileWriter(sourceFile));
						// Header order must match each row: location columns, then tag and
						// description columns only when sampling, then the data set name as the
						// value column's header.
						out.write(Location.getHeaderForFileEntry());
						out.write("\t");

						if (peakFilterSettings.doSampling()) {
							out.write(StaticSettings.HEADER_ANNO_TAG + "\t" + StaticSettings.HEADER_ANNO_DESC + "\t");
						}

						out.write(newDataSetPreImport.getName());
						out.newLine();
						for (AnnotatedPeak peak : peaks) {
							// Each peak becomes a Location of the configured peak width, and its
							// coordinates form the row's leading columns.
							Location sample = peak.getLocation(peakFilterSettings.getPeakWidth());
							StringBuffer sb = new StringBuffer();
							sb.append(Location.getSeqNameMinMaxStrandForFileEntry(sample));

							if (peakFilterSettings.doSampling()) {
                                NumberFormat f = NumberFormat.getInstance();
                                String annoTag = "";
                                String annoDesc = "";

                                if (peakFilterSettings.doExperimentSampling()) {
                                    annoTag = "P: ";
                                    // Math.max(1, ...) keeps p above zero so -log10 stays finite;
                                    // the ">" marks the result as a lower bound. Example: 0 of
                                    // 1000 passing gives p = 1/1000 and the tag "P: >3.0", while
                                    // 25 of 1000 gives p = 0.025 and "P: 1.6".
                                    double p = ((double) Math.max(1,peak.getNumSamplesPassing()))/peakFilterSettings.getNumSamplesToTest();
                                    if (peak.getNumSamplesPassing() == 0) {
                                        annoTag += ">";
                                    }
                                    annoTag += MathUtils.round(-Math.log10(p), 2);

                                    annoDesc += "EXPERIMENTAL: "+f.format(peak.getNumSamplesPassing()) + " of " + f.format(peakFilterSettings.getNumSamplesToTest()) + " [P-val (-log10) = ";
                                    if (peak.getNumSamplesPassing() == 0) {
                                        annoDesc += ">";
                                    }
                                    annoDesc += MathUtils.round(-Math.log10(p),2)+"]";
                                }

                                // Control results fill the tag only when experiment sampling is
                                // off. Otherwise the tag keeps the experimental p-value, and the
                                // control details are appended to the description after "; ".
                                if (peakFilterSettings.doCtrlSampling()) {
                                    double p = ((double) Math.max(1,peak.getNumCtrlSamplesPassing())) /peakFilterSettings.getNumCtrlSamplesToTest();
                                    if (!peakFilterSettings.doExperimentSampling()) {
                                        annoTag = "CTRL-P: ";
                                        if (peak.getNumCtrlSamplesPassing() == 0) {
                                            annoTag += ">";
                                        }
                                        annoTag += MathUtils.round(-Math.log10(p), 2);
                                    } else {
                                        annoDesc += ";  ";
                                    }

                                    // A missing control value is written as the text "NaN" rather
                                    // than a rounded number.
                                    String val = Double.isNaN(peak.getCtrlValue())?"NaN": ""+MathUtils.round(peak.getCtrlValue(),3);
                                    annoDesc += "CONTROL: "+f.format(peak.getNumCtrlSamplesPassing()) + " of " + f.format(peakFilterSettings.getNumCtrlSamplesToTest()) + " [P-val (-log10) = ";
                                    if (peak.getNumCtrlSamplesPassing() == 0) {
                                        annoDesc += ">";
                                    }
                                    annoDesc += MathUtils.round(-Math.log10(p),2)+"; Peak value = "+val+"]";
                                }

                                //trim down if needed
                                if (annoTag.length() > StaticSettings.MAX_ANNO_TAG_SIZE) {
                                    // Tag and description are cut to the maximum stored sizes so
                                    // over-long text cannot fail the import.
                                    annoTag = annoTag.substring(0, StaticSettings.MAX_ANNO_TAG_SIZE);
                                }
                                if (annoDesc.length() > StaticSettings.MAX_ANNO_DESC_SIZE) {
                                    annoDesc = annoDesc.substring(0, StaticSettings.MAX_ANNO_DESC_SIZE);
                                }

								sb.append("\t");
								sb.append(annoTag);
								sb.append("\t");
								sb.append(annoDesc);
							}
							final double val = peak.getValue();
							// One out-of-range value aborts the whole run before anything reaches
							// the database. The temp file is deleted, and the still-open writer is
							// closed in finally.
							if (Math.abs(val) > StaticSettings.MAX_DOUBLE_FOR_DB) {
								sourceFile.delete();
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										JOptionPane.showMessageDialog(dialog, "Peak value exceeded maximum allowed |Decimal| value: " + val);
									}
								});
								success = null;
								return;
							}
							sb.append("\t" + val);
							out.write(sb.toString());
							out.newLine();
						}
						// Closing flushes the rows so the scanner below reads the complete file.
						out.close();

						//location set and locations
						LocationSet newLocationSet = ClearingHouseForImport.importLocationSet(dialog, newLocationSetPreImport);
						ScanFile scanner = new ScanFile(ImportFileType.Normal, sourceFile, 0);
						scanner.scanFile(true, newLocationSet);
						// The count of non-empty data lines from the scan is passed to both the
						// location import and the data import.
						int numValidLinesNotIncludingHeader = scanner.getNumNonEmptyLinesNotIncludingHeader();
						ClearingHouseForImport.importLocations(sourceFile, ImportFileType.Normal, numValidLinesNotIncludingHeader, dialog, newLocationSet, optionalBGfrequencies);

						//import data set
						DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(newDataSetPreImport.getProjectAnno(), newLocationSet, newDataSetPreImport.getDataType(), newDataSetPreImport.getName(), newDataSetPreImport.getDescription()));

						//import data
						Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
						// The header mapped here must equal the value column header written above,
						// which is the data set name.
						dataSet2header.put(newDataSet, newDataSet.getName());
						ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, newLocationSet, sourceFile, ImportFileType.Normal, dataSet2header, true);

						success = true;
					}

				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Peak Extraction", e);
					//try to delete any data set or location set created if problems encountered at any stage
					DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(newDataSetPreImport.getName(), newDataSetPreImport.getProjectAnno(), true);
					if (newDataSet != null) {
						try {
							du.dataSet_REMOVE(newDataSet);
						} catch (SQLException e1) {
							Logger.getLogger("log").log(Level.SEVERE, "Peak Extraction", e1);
						}
					}
					LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(newLocationSetPreImport.getName());
					if (newLocationSet != null) {
						try {
							du.locationSet_REMOVE(newLocationSet);
						} catch (SQLException e1) {
							Logger.getLogger("log").log(Level.SEVERE, "Import Data Set and Location", e1);
						}
					}
					errorMessage.add("Failed to extract peaks.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					// On the normal path the writer was already closed; closing a closed
					// BufferedWriter has no effect.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							errorMessage.add("Failed to extract peaks.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					// Runs on every exit path, including the early returns with success = null.
					cleanupDialog();
				}
			}
		};
	}
}
