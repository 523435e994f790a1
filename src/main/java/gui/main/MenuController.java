/*
 * Builds the main window's menu bar of File, Import, Export and Utilities menus plus the 'New
 * Plot' and 'Manager' buttons. Most items come from getModalItem, whose MenuFactory builds a fresh
 * menu component on each click and hands it to GUIController.launchInModalFrame. Items that need
 * checks or several steps first, such as the GFF, gene ontology, GO enrichment and compact plot
 * items, have their own listeners. These read AnnoIndex or DatabaseFetcher and report a missing
 * prerequisite through SoundController and BottomDisplay or a dialog. The only state is the bar
 * and the list of Agilent items: getImportMenu fills the list during construction, and
 * updateImportMenuBasedOnPreferences then sets their visibility, so the two must run in that
 * order.
 */
package gui.main;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.manager.ManagerMenu;
import gui.menus.components.commonelements.ScannerProgress;
import gui.menus.database.DatabaseManagerMenu;
import gui.menus.export.ExportAlignmentMenu;
import gui.menus.export.ExportGeneSetMenu;
import gui.menus.export.ExportLocationAndDataMenu;
import gui.menus.export.ExportLocationSetMappingToDifferentSequenceSetMenu;
import gui.menus.export.ExportLocationSetSequenceMenu;
import gui.menus.export.ExportMarkovMenu;
import gui.menus.export.ExportMotifFrequenciesMenu;
import gui.menus.export.ExportMotifLogosMenu;
import gui.menus.export.ExportOrAnnotateGeneProximityMenu;
import gui.menus.export.ExportPromoterFromGeneNamesMenu;
import gui.menus.export.ExportSequenceSetMenu;
import gui.menus.export.ExportTiledSetMenu;
import gui.menus.export.MotifScanAndWriteUtilityMenu;
import gui.menus.imports.ImportAlignmentMenu;
import gui.menus.imports.ImportBatchDataMenu;
import gui.menus.imports.ImportBatchElandTiledSet;
import gui.menus.imports.ImportBatchTiledSet;
import gui.menus.imports.ImportDataSetMenu;
import gui.menus.imports.ImportLocationAndDataSetMenu;
import gui.menus.imports.ImportLocationSetMenu;
import gui.menus.imports.ImportMotifCustomFormatMenu;
import gui.menus.imports.ImportMotifCustomFormatMenu.MotifCustomFormat;
import gui.menus.imports.ImportMotifMenu;
import gui.menus.imports.ImportOntologyMenu;
import gui.menus.imports.ImportSequenceSetMenu;
import gui.menus.imports.ImportTiledMenu;
import gui.menus.imports.UpdateAnnotationMenu;
import gui.menus.imports.UpdateGeneAnnotationMenu;
import gui.menus.imports.gff.ImportGffGeneSetMenu;
import gui.menus.imports.gff.ImportGffMenuAnnotations;
import gui.menus.imports.gff.ImportGffSelectTypesMenu;
import gui.menus.util.AddMotifFromIUPACmenu;
import gui.menus.util.AddSubtractTiledSetMenu;
import gui.menus.util.BuildPromoterSetMenu;
import gui.menus.util.CombineLocationSetsMenu;
import gui.menus.util.CombineLocationSetsMenu.CombineType;
import gui.menus.util.ConvertMotifSetToDataSetMenu;
import gui.menus.util.ExtractDataSetFromTiledSetMenu;
import gui.menus.util.MapDataSetsToLocationSetMenu;
import gui.menus.util.MapMotifSetToLocationSetMenu;
import gui.menus.util.MapTiledSetsToLocationSetMenu;
import gui.menus.util.MergeTiledSetsMenu;
import gui.menus.util.PreferencesMenu;
import gui.menus.util.RefineLocationOrDataSetMenu;
import gui.menus.util.SampleLocationsFromLocationSetMenu;
import gui.menus.util.SeqSetPromptMenu;
import gui.menus.util.SequenceToLocationSetMenu;
import gui.menus.util.TransferBetweenSequenceSetsMenu;
import gui.menus.util.TransferGeneDataBetweenGeneSetsMenu;
import gui.menus.util.compactPlot.PromoterDrawUtilityMenu;
import gui.menus.util.compactXYPlot.menu.CompactXyUtilityMenu;
import gui.menus.util.go.GoEnrichmentByGeneNameMenu;
import gui.menus.util.go.GoEnrichmentByLocationSetMenu;
import gui.menus.util.go.GoEnrichmentByMotifMenu;
import gui.menus.util.lsCompare.SummaryChoicePanel;
import gui.menus.util.motifComparison.MotifComparisonMenu;
import gui.menus.util.motifDistanceProfiler.MotifDistributionMenu;
import gui.menus.util.motifDistanceProfiler.MotifVersusMotifDistributionUtility;
import gui.menus.util.motifFinder.MotifFindingMenu;
import gui.menus.util.motifFinder.MotifFindingUtilityFromPromoters;
import gui.menus.util.motifFinder.MotifFindingUtilityFromSequences;
import gui.menus.util.motifPlotter.MotifScorePlotterMenu;
import gui.menus.util.motifanalysis.MotifAnalysisUtilityMenu;
import gui.menus.util.peaksAndSmoothing.PeakExtractionMenu;
import gui.menus.util.peaksAndSmoothing.SmoothDataSetsToTiledSetMenu;
import gui.menus.util.peaksAndSmoothing.SmoothTiledSetsToTiledSetMenu;
import gui.menus.workers.DatabaseDefragment;
import gui.menus.workers.ImportOntologyForGenes;

import io.database.DatabaseFetcher;

import io.flatfiles.GffScanner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Builds the main window's menu bar, from which every menu of the program is opened. It is built
 * inside the GUIController constructor, before GUIController.getInstance() can return, so the
 * controller is only looked up when an item is chosen.
 */
public class MenuController {

	/**
	 * Filled once in the constructor; getMenuBar hands out this same instance each time, so
	 * callers share one bar.
	 */
	private final JMenuBar menuBar = new JMenuBar();

	/**
	 * Agilent import items, shown only while GlobalSettings.isShowAgilentImportOptions() holds.
	 */
	private final List<JMenuItem> agilentImportItems = new ArrayList<JMenuItem>();

	/**
	 * The array order is the submenu order, and each entry becomes one item labelled with the
	 * type's toString. None of these is an Agilent type, so nothing here is hidden by the
	 * preference.
	 */
	private static final ImportFileType[] LOCATION_SET_FILE_TYPES = {
		ImportFileType.Normal, ImportFileType.UCSCBed, ImportFileType.Gff};
	/**
	 * AgilentProbe is the one Agilent entry here; getFileTypeItem records its item so the
	 * preference can hide it.
	 */
	private static final ImportFileType[] DATA_SET_FILE_TYPES = {
		ImportFileType.Normal, ImportFileType.LocationByGene, ImportFileType.AgilentProbe};
	/**
	 * AgilentSegment is the one Agilent entry here. Across the three arrays, exactly two items end
	 * up in agilentImportItems.
	 */
	private static final ImportFileType[] LOCATION_AND_DATA_SET_FILE_TYPES = {
		ImportFileType.Normal, ImportFileType.UCSCBed, ImportFileType.Gff, ImportFileType.AgilentSegment};

	/**
	 * Menus appear on the bar in the order they are added, left to right, so moving these calls
	 * reorders the bar.
	 */
	public MenuController() {
		menuBar.add(getFileMenu());
		menuBar.add(getImportMenu());
		menuBar.add(getExportMenu());
		menuBar.add(getUtilitiesMenu());
		// In lock mode the 'New Plot' menu is never offered, as in the plot pop-up menus.
		if (!GlobalSettings.getInstance().isLockMode()) {
			menuBar.add(getIconButton("New Plot", StaticSettings.NEWPLOT_ICON, StaticSettings.NEWPLOT_ICON2, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					GUIController.getInstance().openNewPlotMenu(null);
				}
			}));
		}
		// Unlike 'New Plot', the Manager button is added whether or not lock mode is on.
		menuBar.add(getIconButton("Manager", StaticSettings.MANAGER_ICON, StaticSettings.MANAGER_ICON2, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openManager();
			}
		}));
		// This must come after getImportMenu, because only then does agilentImportItems hold the
		// Agilent items. Called earlier, it would loop over an empty list and leave those items
		// visible whatever the preference says.
		updateImportMenuBasedOnPreferences();
	}

	public JMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * Shows or hides the Agilent import items to match the current preference.
	 */
	public void updateImportMenuBasedOnPreferences() {
		// The preference is read again on each call, so calling this after the setting changes
		// updates the menu. Items are only hidden, never removed, so they keep their place in
		// their submenus.
		boolean show = GlobalSettings.getInstance().isShowAgilentImportOptions();
		for (JMenuItem item : agilentImportItems) {
			item.setVisible(show);
		}
	}

	/**
	 * A titled separator for menus: the title in bold above a thin line.
	 */
	public static JComponent getMenuSeparator(String title) {
		JLabel label = new JLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		// The matte border draws a 1-pixel gray line along the bottom edge only (insets 0,0,1,0).
		// The empty border inside it pads the title by 3 on top, 4 on the left and right, and 2
		// below.
		label.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY), new EmptyBorder(3, 4, 2, 4)));
		return label;
	}

	private JMenu getFileMenu() {
		JMenu menu = new JMenu("File");
		// Each getModalItem call passes its dimension and title through to launchInModalFrame when
		// the item is chosen. Nothing is built until then.
		menu.add(getModalItem("Database Manager...", new Dimension(700, 500), "Database Manager", new MenuFactory() {
			public Component create() { return new DatabaseManagerMenu(); }
		}));
		menu.add(getItem("Defragment Database...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new DatabaseDefragment is made on each click, so a second run never reuses a
				// finished task object.
				new DatabaseDefragment(GUIController.getInstance().getTabPane()).runTaskWithModalProgressDisplay();
			}
		}));
		menu.add(getModalItem("Preferences...", new Dimension(800, 700), "Preferences", new MenuFactory() {
			public Component create() { return new PreferencesMenu(); }
		}));
		menu.addSeparator();
		menu.add(getItem("About", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GUIController.getInstance().about();
			}
		}));
		menu.add(getItem("Quit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Takes the same path as closing the main window, which saves and disconnects first.
				JFrame frame = GUIController.getInstance().getFrame();
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		}));
		return menu;
	}

	private JMenu getImportMenu() {
		JMenu menu = new JMenu("Import");
		menu.add(getModalItem("Sequence Set...", new Dimension(600, 600), "Import Sequence Set", new MenuFactory() {
			public Component create() { return new ImportSequenceSetMenu(); }
		}));

		JMenu lsMenu = new JMenu("Location Set");
		// fileType is final so that each anonymous factory captures its own loop value. Each item
		// therefore opens the import menu for the type it is labelled with.
		for (final ImportFileType fileType : LOCATION_SET_FILE_TYPES) {
			lsMenu.add(getFileTypeItem(fileType, "Import Location Set (" + fileType + ")", new MenuFactory() {
				public Component create() { return new ImportLocationSetMenu(fileType); }
			}));
		}
		menu.add(lsMenu);

		JMenu dsMenu = new JMenu("Data Set");
		for (final ImportFileType fileType : DATA_SET_FILE_TYPES) {
			// The same loop pattern as the Location Set submenu; here the AgilentProbe item is the
			// one that getFileTypeItem records.
			dsMenu.add(getFileTypeItem(fileType, "Import Data Set (" + fileType + ")", new MenuFactory() {
				public Component create() { return new ImportDataSetMenu(fileType); }
			}));
		}
		menu.add(dsMenu);

		JMenu ldsMenu = new JMenu("Location Set and Data Set");
		for (final ImportFileType fileType : LOCATION_AND_DATA_SET_FILE_TYPES) {
			// The AgilentSegment item made in this loop is the second one that
			// updateImportMenuBasedOnPreferences toggles.
			ldsMenu.add(getFileTypeItem(fileType, "Import Location Set and Data Set (" + fileType + ")", new MenuFactory() {
				public Component create() { return new ImportLocationAndDataSetMenu(fileType); }
			}));
		}
		menu.add(ldsMenu);

		menu.add(getModalItem("Batch Data...", new Dimension(600, 250), "Import Batch Data", new MenuFactory() {
			public Component create() { return new ImportBatchDataMenu(); }
		}));

		menu.addSeparator();
		menu.add(getModalItem("Tiled Set...", new Dimension(700, 700), "Import Tiled Set", new MenuFactory() {
			public Component create() { return new ImportTiledMenu(); }
		}));
		// The batch tiled imports run their own static flow rather than a modal menu, so no
		// dimension or title is given here.
		menu.add(getItem("Batch Tiled Sets...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ImportBatchTiledSet.attemptImport();
			}
		}));
		menu.add(getItem("Batch Tiled Sets (Eland)...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ImportBatchElandTiledSet.attemptImport();
			}
		}));

		menu.addSeparator();
		JMenu alignMenu = new JMenu("Alignment");
		alignMenu.add(getModalItem("Standard format...", new Dimension(600, 500), "Import Alignment", new MenuFactory() {
			// One ImportAlignmentMenu class serves both items; false gives the standard-format
			// item and true the Mauve-format item.
			public Component create() { return new ImportAlignmentMenu(false); }
		}));
		alignMenu.add(getModalItem("Mauve format...", new Dimension(600, 500), "Import Alignment (Mauve format)", new MenuFactory() {
			public Component create() { return new ImportAlignmentMenu(true); }
		}));
		menu.add(alignMenu);

		JMenu motifMenu = new JMenu("Motifs");
		// false gives the standard-format motif import and true the XMS-format import.
		motifMenu.add(getModalItem("Standard format...", new Dimension(600, 400), "Import Motifs", new MenuFactory() {
			public Component create() { return new ImportMotifMenu(false); }
		}));
		motifMenu.add(getModalItem("XMS format...", new Dimension(600, 400), "Import Motifs (XMS format)", new MenuFactory() {
			public Component create() { return new ImportMotifMenu(true); }
		}));
		// Each MotifCustomFormat constant gives one item, so adding a constant adds a menu entry
		// with no change here. The label uses name(), so it shows the constant's identifier rather
		// than any toString text.
		for (final MotifCustomFormat format : MotifCustomFormat.values()) {
			motifMenu.add(getModalItem(format.name() + " results...", new Dimension(900, 700), "Import Motifs (" + format.name() + ")", new MenuFactory() {
				public Component create() { return new ImportMotifCustomFormatMenu(format); }
			}));
		}
		menu.add(motifMenu);

		menu.add(getModalItem("Gene Ontology...", new Dimension(500, 250), "Import Gene Ontology", new MenuFactory() {
			public Component create() { return new ImportOntologyMenu(); }
		}));
		menu.add(getItem("Gene Ontology Annotations of a Gene Set...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This does not go through getModalItem, because a gene set and a file must be
				// chosen before any task runs.
				importOntologyForGenes();
			}
		}));

		JMenu gffMenu = new JMenu("GFF");
		gffMenu.add(getModalItem("Gene Set...", new Dimension(600, 700), "Import Gene Set (GFF)", new MenuFactory() {
			public Component create() { return new ImportGffGeneSetMenu(); }
		}));
		gffMenu.add(getItem("Annotations...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// false imports annotations only; the item below passes true to import a Data Set
				// with them.
				importGffAnnotations(false);
			}
		}));
		gffMenu.add(getItem("Annotations with Data...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importGffAnnotations(true);
			}
		}));
		menu.add(gffMenu);

		menu.addSeparator();
		// Both update menus share one size and follow the same factory pattern as the other modal
		// items.
		menu.add(getModalItem("Update Location Annotations...", new Dimension(500, 250), "Update Location Annotations", new MenuFactory() {
			public Component create() { return new UpdateAnnotationMenu(); }
		}));
		menu.add(getModalItem("Update Gene Annotations...", new Dimension(500, 250), "Update Gene Annotations", new MenuFactory() {
			public Component create() { return new UpdateGeneAnnotationMenu(); }
		}));
		return menu;
	}

	private JMenu getExportMenu() {
		JMenu menu = new JMenu("Export");
		menu.add(getModalItem("Sequence Set...", new Dimension(400, 150), "Export Sequence Set", new MenuFactory() {
			public Component create() { return new ExportSequenceSetMenu(); }
		}));
		menu.add(getModalItem("Location Set Sequences...", new Dimension(700, 600), "Export Location Set Sequences", new MenuFactory() {
			public Component create() { return new ExportLocationSetSequenceMenu(); }
		}));
		menu.add(getModalItem("Location Set...", new Dimension(800, 700), "Export Location Set", new MenuFactory() {
			// One ExportLocationAndDataMenu class serves both items; false is the Location Set
			// item and true the Location Set and Data item.
			public Component create() { return new ExportLocationAndDataMenu(false); }
		}));
		menu.add(getModalItem("Location Set and Data...", new Dimension(800, 700), "Export Location Set and Data", new MenuFactory() {
			public Component create() { return new ExportLocationAndDataMenu(true); }
		}));
		menu.add(getModalItem("Location Set Mapped to Another Sequence Set...", new Dimension(600, 450), "Export Location Set Mapping", new MenuFactory() {
			public Component create() { return new ExportLocationSetMappingToDifferentSequenceSetMenu(); }
		}));
		menu.add(getModalItem("Tiled Set...", new Dimension(400, 200), "Export Tiled Set", new MenuFactory() {
			public Component create() { return new ExportTiledSetMenu(); }
		}));
		menu.add(getModalItem("Alignment...", new Dimension(400, 150), "Export Alignment", new MenuFactory() {
			public Component create() { return new ExportAlignmentMenu(); }
		}));

		menu.addSeparator();
		menu.add(getModalItem("Gene Set...", new Dimension(400, 200), "Export Gene Set", new MenuFactory() {
			public Component create() { return new ExportGeneSetMenu(); }
		}));
		menu.add(getModalItem("Gene Proximity...", new Dimension(700, 650), "Export Gene Proximity", new MenuFactory() {
			// false opens the export form, and the next item passes true for the form that
			// annotates locations.
			public Component create() { return new ExportOrAnnotateGeneProximityMenu(false); }
		}));
		menu.add(getModalItem("Annotate Locations with Gene Proximity...", new Dimension(700, 650), "Annotate Gene Proximity", new MenuFactory() {
			public Component create() { return new ExportOrAnnotateGeneProximityMenu(true); }
		}));
		menu.add(getModalItem("Promoter Sequences (FASTA)...", new Dimension(600, 600), "Export Promoter Sequences (FASTA)", new MenuFactory() {
			// true is the FASTA item and false the tab-delimited item below.
			public Component create() { return new ExportPromoterFromGeneNamesMenu(true); }
		}));
		menu.add(getModalItem("Promoter Sequences (tab-delimited)...", new Dimension(600, 600), "Export Promoter Sequences", new MenuFactory() {
			public Component create() { return new ExportPromoterFromGeneNamesMenu(false); }
		}));

		menu.addSeparator();
		menu.add(getModalItem("Motifs...", new Dimension(600, 500), "Export Motifs", new MenuFactory() {
			// false is the standard motif export and true the XMS-format one.
			public Component create() { return new ExportMotifFrequenciesMenu(false); }
		}));
		menu.add(getModalItem("Motifs (XMS format)...", new Dimension(600, 500), "Export Motifs (XMS format)", new MenuFactory() {
			public Component create() { return new ExportMotifFrequenciesMenu(true); }
		}));
		menu.add(getModalItem("Motif Logos...", new Dimension(600, 600), "Export Motif Logos", new MenuFactory() {
			public Component create() { return new ExportMotifLogosMenu(); }
		}));
		menu.add(getModalItem("Motif Scan Results...", new Dimension(800, 700), "Scan and Export Motif Hits", new MenuFactory() {
			public Component create() { return new MotifScanAndWriteUtilityMenu(); }
		}));
		menu.add(getModalItem("Markov Model...", new Dimension(400, 200), "Export Markov Model", new MenuFactory() {
			public Component create() { return new ExportMarkovMenu(); }
		}));
		return menu;
	}

	private JMenu getUtilitiesMenu() {
		JMenu menu = new JMenu("Utilities");

		JMenu lsMenu = new JMenu("Location Sets");
		// These separators are JLabels added to the menu, so they cannot be chosen and only head
		// the item groups beneath them.
		lsMenu.add(getMenuSeparator("Create"));
		lsMenu.add(getModalItem("Build Promoter Set...", new Dimension(600, 650), "Build Promoter Set", new MenuFactory() {
			public Component create() { return new BuildPromoterSetMenu(); }
		}));
		lsMenu.add(getModalItem("Sequence Matches to Location Set...", new Dimension(800, 700), "Sequence Matches to Location Set", new MenuFactory() {
			public Component create() { return new SequenceToLocationSetMenu(); }
		}));
		lsMenu.add(getModalItem("Sample Locations...", new Dimension(600, 600), "Sample Locations from Location Set", new MenuFactory() {
			public Component create() { return new SampleLocationsFromLocationSetMenu(); }
		}));
		lsMenu.add(getModalItem("Refine Location Set or Data Set...", new Dimension(700, 650), "Refine Location Set or Data Set", new MenuFactory() {
			public Component create() { return new RefineLocationOrDataSetMenu(); }
		}));
		lsMenu.add(getMenuSeparator("Combine"));
		// One item per CombineType constant. The label is the constant's toString plus "...", and
		// the frame title prefixes it with "Location Set ".
		for (final CombineType combineType : CombineType.values()) {
			lsMenu.add(getModalItem(combineType + "...", new Dimension(600, 650), "Location Set " + combineType, new MenuFactory() {
				public Component create() { return new CombineLocationSetsMenu(combineType); }
			}));
		}
		lsMenu.add(getMenuSeparator("Compare and Transfer"));
		lsMenu.add(getModalItem("Compare Location Sets...", new Dimension(900, 700), "Compare Location Sets", new MenuFactory() {
			public Component create() { return new SummaryChoicePanel(); }
		}));
		lsMenu.add(getModalItem("Transfer to Another Sequence Set...", new Dimension(700, 600), "Transfer Between Sequence Sets", new MenuFactory() {
			public Component create() { return new TransferBetweenSequenceSetsMenu(); }
		}));
		lsMenu.add(getModalItem("Transfer Gene Data to Another Gene Set...", new Dimension(700, 600), "Transfer Gene Data Between Gene Sets", new MenuFactory() {
			public Component create() { return new TransferGeneDataBetweenGeneSetsMenu(); }
		}));
		menu.add(lsMenu);

		JMenu dataMenu = new JMenu("Data Sets and Tiled Sets");
		dataMenu.add(getMenuSeparator("Data Sets"));
		dataMenu.add(getModalItem("Map Data Sets to Location Set...", new Dimension(800, 700), "Map Data Sets to Location Set", new MenuFactory() {
			public Component create() { return new MapDataSetsToLocationSetMenu(); }
		}));
		dataMenu.add(getModalItem("Map Tiled Sets to Location Set...", new Dimension(800, 700), "Map Tiled Sets to Location Set", new MenuFactory() {
			public Component create() { return new MapTiledSetsToLocationSetMenu(); }
		}));
		dataMenu.add(getModalItem("Extract Data Set from Tiled Sets...", new Dimension(800, 700), "Extract Data Set from Tiled Sets", new MenuFactory() {
			public Component create() { return new ExtractDataSetFromTiledSetMenu(); }
		}));
		dataMenu.add(getModalItem("Peak Extraction...", new Dimension(800, 700), "Peak Extraction", new MenuFactory() {
			public Component create() { return new PeakExtractionMenu(); }
		}));
		dataMenu.add(getMenuSeparator("Tiled Sets"));
		dataMenu.add(getModalItem("Merge Tiled Sets...", new Dimension(700, 650), "Merge Tiled Sets", new MenuFactory() {
			public Component create() { return new MergeTiledSetsMenu(); }
		}));
		dataMenu.add(getModalItem("Add/Subtract Tiled Sets...", new Dimension(800, 700), "Add/Subtract Tiled Sets", new MenuFactory() {
			public Component create() { return new AddSubtractTiledSetMenu(); }
		}));
		dataMenu.add(getModalItem("Smooth Data Sets to Tiled Set...", new Dimension(700, 650), "Smooth Data Sets to Tiled Set", new MenuFactory() {
			public Component create() { return new SmoothDataSetsToTiledSetMenu(); }
		}));
		dataMenu.add(getModalItem("Smooth Tiled Sets to Tiled Set...", new Dimension(700, 650), "Smooth Tiled Sets to Tiled Set", new MenuFactory() {
			public Component create() { return new SmoothTiledSetsToTiledSetMenu(); }
		}));
		menu.add(dataMenu);

		JMenu motifMenu = new JMenu("Motifs");
		motifMenu.add(getMenuSeparator("Create"));
		motifMenu.add(getModalItem("Add Motif from IUPAC...", new Dimension(600, 600), "Add Motif from IUPAC", new MenuFactory() {
			public Component create() { return new AddMotifFromIUPACmenu(); }
		}));
		motifMenu.add(getModalItem("Motif Finding...", new Dimension(900, 700), "Motif Finding", new MenuFactory() {
			public Component create() { return new MotifFindingMenu(); }
		}));
		motifMenu.add(getModalItem("Motif Finding from Promoters...", new Dimension(900, 700), "Motif Finding from Promoters", new MenuFactory() {
			public Component create() { return new MotifFindingUtilityFromPromoters(); }
		}));
		motifMenu.add(getModalItem("Motif Finding from Sequences...", new Dimension(900, 700), "Motif Finding from Sequences", new MenuFactory() {
			public Component create() { return new MotifFindingUtilityFromSequences(); }
		}));
		motifMenu.add(getMenuSeparator("Analyze"));
		motifMenu.add(getModalItem("Motif Comparison...", new Dimension(900, 700), "Motif Comparison", new MenuFactory() {
			public Component create() { return new MotifComparisonMenu(null); }
		}));
		motifMenu.add(getModalItem("Motif Analysis...", new Dimension(900, 700), "Motif Analysis", new MenuFactory() {
			public Component create() { return new MotifAnalysisUtilityMenu(); }
		}));
		motifMenu.add(getModalItem("Motif Score Plotter...", new Dimension(900, 700), "Motif Score Plotter", new MenuFactory() {
			public Component create() { return new MotifScorePlotterMenu(); }
		}));
		motifMenu.add(getModalItem("Motif Distribution...", new Dimension(900, 700), "Motif Distribution", new MenuFactory() {
			public Component create() { return new MotifDistributionMenu(); }
		}));
		motifMenu.add(getModalItem("Motif versus Motif Distribution...", new Dimension(900, 700), "Motif versus Motif Distribution", new MenuFactory() {
			public Component create() { return new MotifVersusMotifDistributionUtility(); }
		}));
		motifMenu.add(getMenuSeparator("Convert"));
		motifMenu.add(getModalItem("Map Motif to Location Set...", new Dimension(700, 650), "Map Motif to Location Set", new MenuFactory() {
			public Component create() { return new MapMotifSetToLocationSetMenu(); }
		}));
		motifMenu.add(getModalItem("Convert Motif Hits to Data Set...", new Dimension(700, 650), "Convert Motif Hits to Data Set", new MenuFactory() {
			public Component create() { return new ConvertMotifSetToDataSetMenu(); }
		}));
		menu.add(motifMenu);

		JMenu goMenu = new JMenu("Gene Ontology");
		goMenu.add(getItem("Enrichment by Gene Names...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The GO items check for annotated gene sets before building their menus; a null
				// list means the message has already been shown, so no frame opens.
				List<LocationSet> geneSets = getGeneSetsWithOntologyOrSaySo();
				if (geneSets != null) {
					GUIController.getInstance().launchInModalFrame(new GoEnrichmentByGeneNameMenu(geneSets), new Dimension(900, 700), "GO Enrichment by Gene Names");
				}
			}
		}));
		goMenu.add(getItem("Enrichment by Location Set...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The same check as the item above, with the gene set list passed to the
				// location-set form.
				List<LocationSet> geneSets = getGeneSetsWithOntologyOrSaySo();
				if (geneSets != null) {
					GUIController.getInstance().launchInModalFrame(new GoEnrichmentByLocationSetMenu(geneSets), new Dimension(900, 700), "GO Enrichment by Location Set");
				}
			}
		}));
		goMenu.add(getItem("Enrichment by Motif...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The same check again, this time feeding the motif form.
				List<LocationSet> geneSets = getGeneSetsWithOntologyOrSaySo();
				if (geneSets != null) {
					GUIController.getInstance().launchInModalFrame(new GoEnrichmentByMotifMenu(geneSets), new Dimension(900, 700), "GO Enrichment by Motif");
				}
			}
		}));
		menu.add(goMenu);

		JMenu plotMenu = new JMenu("Compact Plots");
		plotMenu.add(getItem("Promoter Drawing...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result covers both an empty database and a closed prompt; in either case
				// no drawing menu is built.
				SequenceSet ss = promptForSequenceSet();
				if (ss != null) {
					GUIController.getInstance().launchInModalFrame(new PromoterDrawUtilityMenu(ss), new Dimension(1000, 750), "Promoter Drawing");
				}
			}
		}));
		plotMenu.add(getItem("Compact XY Plot...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The same prompt as Promoter Drawing, with the chosen set passed to
				// CompactXyUtilityMenu.
				SequenceSet ss = promptForSequenceSet();
				if (ss != null) {
					GUIController.getInstance().launchInModalFrame(new CompactXyUtilityMenu(ss), new Dimension(1000, 750), "Compact XY Plot");
				}
			}
		}));
		menu.add(plotMenu);
		return menu;
	}

	/**
	 * The manager takes the same size as the 'New Plot' menu: 90% of the screen when the
	 * preference asks for it, otherwise 80% of the main window but at least 1000x700.
	 */
	private void openManager() {
		GUIController gc = GUIController.getInstance();
		if (GlobalSettings.getInstance().isMakeManagerAndNewPlotFillWindow()) {
			// The two extra booleans are passed only on this path; the other branch uses the
			// shorter launchInModalFrame form.
			gc.launchInModalFrame(new ManagerMenu(), GuiUtilityMethods.getMaximumDimension(0.9), "Manager", true, false);
		} else {
			Dimension d = gc.getCurrentFrameDimension();
			// For example, a 1400x800 main window gives w = max(1000, 1120) = 1120 and h =
			// max(700, 640) = 700. The int cast truncates, so 0.8 of 1001 gives 800.
			int w = Math.max(1000, (int) (d.getWidth() * 0.8));
			int h = Math.max(700, (int) (d.getHeight() * 0.8));
			gc.launchInModalFrame(new ManagerMenu(), new Dimension(w, h), "Manager");
		}
	}

	/**
	 * Asks for a Sequence Set through a SeqSetPromptMenu. Returns null if there is none to choose
	 * from (saying so) or the prompt was not submitted.
	 */
	private SequenceSet promptForSequenceSet() {
		// The list comes back ordered from the index, so the prompt shows the sets in that order.
		List<SequenceSet> seqSets = AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED();
		if (seqSets.isEmpty()) {
			// An empty list gets an error sound and a status message, and no prompt opens.
			SoundController.getInstance().playError();
			BottomDisplay.getInstance().setText("No existing Sequence Sets available...", 2000);
			return null;
		}
		SeqSetPromptMenu prompt = new SeqSetPromptMenu(seqSets);
		GUIController.getInstance().launchInModalFrame(prompt, new Dimension(400, 150), "Select Sequence Set");
		// The submitted set is read as soon as launchInModalFrame returns, so this relies on that
		// call not returning until the prompt is closed. The prompt's getter gives null when
		// nothing was submitted.
		return prompt.getSubmittedSequenceSet();
	}

	/**
	 * Returns the gene sets that hold gene ontology annotations, or null (saying so) if there are
	 * none.
	 */
	private List<LocationSet> getGeneSetsWithOntologyOrSaySo() {
		// Only gene sets that carry ontology annotations are returned; plain gene sets are left
		// out here.
		List<LocationSet> geneSets = AnnoIndex.getInstance().locationSet_GET_GENE_SETS_WITH_ONTOLOGY();
		if (geneSets.isEmpty()) {
			SoundController.getInstance().playError();
			BottomDisplay.getInstance().setText("No existing Location Sets of type 'Gene' with gene ontology annotations available...", 2000);
			return null;
		}
		return geneSets;
	}

	/**
	 * Gene-to-ontology import: needs the ontology and a gene set; asks for the gene set, then the
	 * annotation file.
	 */
	private void importOntologyForGenes() {
		GUIController gc = GUIController.getInstance();
		// Gene sets are fetched before the database check, because the test below needs both the
		// ontology table and at least one gene set.
		List<LocationSet> geneSets = AnnoIndex.getInstance().locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.Gene);
		try {
			// The ontology table is queried first, and if it is absent the gene set list is not
			// looked at. Either missing prerequisite gives the same message.
			if (!DatabaseFetcher.getInstance().goOntologyTableExists() || geneSets.isEmpty()) {
				SoundController.getInstance().playError();
				BottomDisplay.getInstance().setText("A gene ontology and a Location Set of type 'Gene' must be imported first...", 2000);
				return;
			}
		} catch (SQLException e) {
			// A failed query is reported in a dialog and ends the import; the exception is not
			// passed on.
			JOptionPane.showMessageDialog(gc.getFrame(), "Database connection failed", "Error!", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Giving an options array makes showInputDialog offer a choice among the gene sets, with
		// the first one preselected. The list is non-empty at this point, so get(0) is safe. The
		// dialog returns one of those LocationSets, or null on cancel.
		LocationSet geneSet = (LocationSet) JOptionPane.showInputDialog(gc.getFrame(), "Gene set:", "Import Gene Ontology Annotations",
				JOptionPane.QUESTION_MESSAGE, null, geneSets.toArray(), geneSets.get(0));
		if (geneSet == null) {
			return;
		}
		// The file is asked for only after a gene set is chosen; cancelling this prompt ends the
		// flow without starting a task.
		File file = GuiUtilityMethods.promptUserForOpenFile(gc.getTabPane(), "Open gene association file");
		if (file != null) {
			new ImportOntologyForGenes(gc.getTabPane(), geneSet, file).runTaskWithModalProgressDisplay();
		}
	}

	/**
	 * GFF annotation import: the chosen file is scanned first, then its feature types are chosen,
	 * then the annotation menu opens. A file that carries FASTA sequences may instead give a new
	 * Sequence Set, in which case choosing no feature type imports only the Sequence Set.
	 *
	 * @param withData Whether only feature types with scores are offered and a Data Set is made.
	 */
	private void importGffAnnotations(boolean withData) {
		GUIController gc = GUIController.getInstance();
		File gffFile = GuiUtilityMethods.promptUserForOpenFile(gc.getTabPane(), "Open GFF file");
		if (gffFile == null) {
			return;
		}

		GffScanner scanner = new GffScanner(gffFile);
		// The scan runs under a ScannerProgress in a modal frame, and its result is read right
		// after this call returns.
		gc.launchInModalFrame(new ScannerProgress("Scanning GFF file...", scanner), new Dimension(300, 100), "", false);
		// Cancelled or failed scans end here; ScannerProgress has already shown any error.
		if (!scanner.isSuccessfulParse()) {
			return;
		}
		// For a with-data import the scanner must report at least one type from getTypes(false,
		// true); an empty list ends the import with a dialog before any menu opens.
		if (withData && scanner.getTypes(false, true).isEmpty()) {
			SoundController.getInstance().playError();
			JOptionPane.showMessageDialog(gc.getFrame(), "No scores found in GFF file.");
			return;
		}

		// Stays true for files with no FASTA, which never show the question and always use an
		// existing Sequence Set.
		boolean useExistingSequenceSet = true;
		if (scanner.containsFasta()) {
			Object[] options = { "Yes", "No" };
			int n = JOptionPane.showOptionDialog(gc.getFrame(),
					"The GFF file contains FASTA sequences.  Create a new Sequence Set from them?",
					"",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0]);
			// Closing the dialog cancels the whole import. "Yes" sets useExistingSequenceSet to
			// false, and "No" keeps it true.
			if (n == JOptionPane.CLOSED_OPTION) {
				return;
			}
			useExistingSequenceSet = n != JOptionPane.YES_OPTION;
		}

		// The negation passes whether a new Sequence Set will be made, which is the opposite of
		// the flag held here.
		ImportGffSelectTypesMenu typesMenu = new ImportGffSelectTypesMenu(scanner, !useExistingSequenceSet, withData);
		gc.launchInModalFrame(typesMenu, new Dimension(600, 500), "Import GFF: select feature types");
		List<String> selectedTypes = typesMenu.getSelectedTypes();
		// null means the types menu closed without a submission. An empty but non-null list is not
		// stopped here and goes on to the annotation menu.
		if (selectedTypes == null) {
			return;
		}

		// The scanner is passed on as is, so the annotation menu works from this scan's results
		// rather than reading the file again.
		gc.launchInModalFrame(new ImportGffMenuAnnotations(scanner, selectedTypes, withData, useExistingSequenceSet),
				new Dimension(600, 500), "Import GFF: annotation");
	}

	/**
	 * Builds the Import item for one file type; Agilent types are kept for
	 * updateImportMenuBasedOnPreferences.
	 */
	private JMenuItem getFileTypeItem(ImportFileType fileType, String title, MenuFactory factory) {
		// Every file-type item gets the same size, with the type plus "..." as its label and the
		// caller's title for the frame.
		JMenuItem item = getModalItem(fileType + "...", new Dimension(700, 650), title, factory);
		// Only these two types are tracked, and each appears once in the arrays, so
		// agilentImportItems ends up with two items.
		if (fileType == ImportFileType.AgilentProbe || fileType == ImportFileType.AgilentSegment) {
			agilentImportItems.add(item);
		}
		return item;
	}

	/**
	 * An item that builds its menu when chosen, so the menu reflects the database at that moment,
	 * and launches it in a modal frame.
	 */
	private static JMenuItem getModalItem(String text, final Dimension dimension, final String title, final MenuFactory factory) {
		// factory.create() runs inside the listener on every click, so each choice builds a new
		// component and none is reused between openings.
		return getItem(text, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GUIController.getInstance().launchInModalFrame(factory.create(), dimension, title);
			}
		});
	}

	private static JMenuItem getItem(String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		return item;
	}

	/**
	 * A menu bar button drawn with the given icon, switching to the second icon under the mouse.
	 */
	private static JButton getIconButton(String text, Icon icon, Icon rolloverIcon, ActionListener listener) {
		JButton button = new JButton(text, icon);
		button.setRolloverIcon(rolloverIcon);
		button.setToolTipText(text);
		// Not focusable, so clicking the button does not take keyboard focus from the window's
		// content.
		button.setFocusable(false);
		button.addActionListener(listener);
		return button;
	}

	/**
	 * Defers building a menu until its item is chosen; each getModalItem caller supplies one of
	 * these as an anonymous class.
	 */
	private interface MenuFactory {
		Component create();
	}
}
