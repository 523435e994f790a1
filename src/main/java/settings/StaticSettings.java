/*
 * Builds the program's file paths, database locations, column header names, bundled icons, plot
 * layout indices and size limits as public static fields, evaluated once in declaration order when
 * the class first loads. Most paths begin with BASE_PATH, while JAVA_DBS and the database
 * directories built from it stay relative to the working directory. Derived fields capture earlier
 * values at load time, so reassigning BASE_PATH later does not move SETTINGS_PATH or any of the
 * File objects. Every icon is read from the classpath during that same initialization.
 */
package settings;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * This class serves global settings to ChipView. Be sure to update PROPERTIES_FILENAME to your properties file.
 */
public class StaticSettings {
	
	/**
	 * Paths are formed by plain concatenation, so a mochi.dir value must end with a file
	 * separator: /opt/app/ gives /opt/app/SETTINGS_FILES/, while /opt/app would give
	 * /opt/appSETTINGS_FILES/. When the property is unset, the empty string leaves the
	 * BASE_PATH-based paths relative to the working directory.
	 */
	public static String BASE_PATH = (System.getProperty("mochi.dir") != null) ? System.getProperty("mochi.dir") : "";
	/**
	 * Not prefixed with BASE_PATH, so the database paths below resolve against the working
	 * directory even when mochi.dir is set.
	 */
	public static String JAVA_DBS = "JAVA_DBS"+File.separator;
	
	public static boolean USE_HEAP_PANEL = false;
	public static String TABBED_SAVE_BUTTON_PROPERTY = "TABBED_SAVE_BUTTON";
	
	
	public static String DB_NAME = "ChipViewDatabase";
	/**
	 * On a Unix-style system this is JAVA_DBS/.javaDBdatabases/, the same directory that
	 * DATABASE_SYSTEM_DIRECTORY names.
	 */
	public static String DB_PREFIX = JAVA_DBS+".javaDBdatabases"+File.separator;
	public static File DATABASE_SYSTEM_DIRECTORY = new File(JAVA_DBS+".javaDBdatabases");
	/**
	 * Concatenating a File uses its path text, giving JAVA_DBS/.javaDBdatabases/ChipViewDatabase.
	 */
	public static File ACTIVE_DATABASE_DIRECTORY = new File(DATABASE_SYSTEM_DIRECTORY+File.separator+DB_NAME);
	public static String ARCHIVED_DB_PATH = BASE_PATH + "ARCHIVED_DATABASES" + File.separator;
	/**
	 * ARCHIVED_DB_PATH already ends with a separator, so this text holds a doubled one, which
	 * java.io.File collapses when it normalizes the path.
	 */
	public static File DATABASE_ARCHIVE_PROP_NAMES_FILE = new File(ARCHIVED_DB_PATH + File.separator + "names.prop");
	public static String FLAT_FILE_PATH = BASE_PATH + "FLAT_FILES" + File.separator;
	
	
	public static String SETTINGS_FOLDER_NAME = "SETTINGS_FILES";
	/**
	 * Relative to BASE_PATH; DATABASE_ACTIVE_PROP_FILE adds that prefix, placing the file in the
	 * same folder as SETTINGS_PATH.
	 */
	public static String DB_PROPERTIES_FILENAME = SETTINGS_FOLDER_NAME+File.separator+"cvdb.props";
	public static String SETTINGS_PATH = BASE_PATH + SETTINGS_FOLDER_NAME + File.separator;
	public static File DATABASE_ACTIVE_PROP_FILE = new File(BASE_PATH + DB_PROPERTIES_FILENAME);
	public static String SETTINGS_TEMP_PATH = BASE_PATH  + SETTINGS_FOLDER_NAME + File.separator + "TEMP" + File.separator;
	
	public static String MOTIF_PATH = BASE_PATH + "MOTIF_FILES" + File.separator;
	public static String TEMP_PATH = BASE_PATH + "TEMP_FILES" + File.separator;
	
	/**
	 * Ends with a separator so that file names can be appended directly; TEMP_LOGO_DIR wraps the
	 * same text as a File.
	 */
	public static String TEMP_LOGO_PATH = TEMP_PATH + "LOGOS" + File.separator;
	public static File TEMP_LOGO_DIR = new File(TEMP_LOGO_PATH);
	
	public static File LOG_FILE = new File(SETTINGS_PATH + "ErrorLog.txt");
	public static File INVALID_SETTINGS_DIR = new File(SETTINGS_PATH + "INVALID" + File.separator);
	
	/**
	 * Fixed names under TEMP_PATH, so every use of one of these fields points at the same file.
	 */
	public static File TEMP_ELANDLOC_FILE = new File(TEMP_PATH + "temp_eloc_file.txt");
	public static File TEMP_ELANDDATA_FILE = new File(TEMP_PATH + "temp_edta_file.txt");
	public static File TEMP_GFF_CONVERSION_FILE = new File(TEMP_PATH + "temp_gff_file.txt");
	
	
	public static String HEADER_ANNO_TAG = "ANNO_TAG";
	public static String HEADER_ANNO_DESC = "ANNO_DESC";
	public static String HEADER_SEQUENCE = "SEQ_NAME";
	public static String HEADER_START = "START";
	public static String HEADER_END = "END";
	
	public static String HEADER_STRAND = "STRAND";
	public static String HEADER_GENE_FEAT_NAME = "FEATURE_NAME";
		public static String HEADER_GENE = "GENE";
		public static String HEADER_GROUP = "GROUP";
	
	/**
	 * Sequence, start and end lead every header array in that order; the two annotation arrays add
	 * strand, feature name and transcript and exon columns, ten entries for genes and twelve for
	 * isoforms, which also carry CDS_START and CDS_END.
	 */
	public static String[] locationHeaders = new String[]{HEADER_SEQUENCE, HEADER_START, HEADER_END};
	public static String[] geneAnnotationHeaders = new String[]{HEADER_SEQUENCE, HEADER_START, HEADER_END, HEADER_STRAND, HEADER_GENE_FEAT_NAME, "TXN_START", "TXN_END", "EXON_COUNT", "EXON_STARTS", "EXON_ENDS"};
	public static String[] isoformAnnotationHeaders = new String[]{HEADER_SEQUENCE, HEADER_START, HEADER_END, HEADER_STRAND, HEADER_GENE_FEAT_NAME, "TXN_START", "TXN_END", "CDS_START", "CDS_END", "EXON COUNT", "EXON_STARTS", "EXON_ENDS"};
	
	
	
	/**
	 * The leading slash makes Class.getResource search from the classpath root instead of the
	 * settings package folder.
	 */
	public static String ICON_PATH = "/resource/icons/";
	/**
	 * ImageIcon(URL) dereferences its argument, so a resource missing from the classpath makes
	 * getResource return null and class initialization fail, leaving every field of this class
	 * unavailable.
	 */
	public static ImageIcon PLOT_TAB_ICON = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"PlotTabIcon.png"));
	public static ImageIcon NEWPLOT_ICON = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"NewPlotButton.png"));
	public static ImageIcon MANAGER_ICON = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ManagerButton.png"));
	
	public static ImageIcon NEWPLOT_ICON2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"NewPlotButton2.png"));
	public static ImageIcon MANAGER_ICON2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ManagerButton2.png"));
	
	public static ImageIcon ICON_SEQ = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_SEQ.png"));
	public static ImageIcon ICON_SEARCH = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_SEARCH.png"));
	public static ImageIcon ICON_LOC = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LOC.png"));
	public static ImageIcon ICON_GENE = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_GENE.png"));
	public static ImageIcon ICON_DATA = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_DATA.png"));
	
	public static ImageIcon ICON_SEQ2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_SEQ2.png"));
	public static ImageIcon ICON_LOC2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LOC2.png"));
	public static ImageIcon ICON_GENE2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_GENE2.png"));
	public static ImageIcon ICON_DATA2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_DATA2.png"));
	
	public static ImageIcon ICON_PAGE_L = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_PAGE_L.png"));
	public static ImageIcon ICON_PAGE_LL = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_PAGE_LL.png"));
	public static ImageIcon ICON_PAGE_R = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_PAGE_R.png"));
	public static ImageIcon ICON_PAGE_RR = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_PAGE_RR.png"));
	
	public static ImageIcon ICON_GO = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_GO.png"));
	public static ImageIcon ICON_YES = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_YES.png"));
	public static ImageIcon ICON_NO = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_NO.png"));
	public static ImageIcon ICON_UP = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_UP.png"));
	public static ImageIcon ICON_DN = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_DN.png"));
	public static ImageIcon ICON_ADD = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_ADD.png"));
	/**
	 * Must follow ICON_ADD, whose image it scales to 16 by 16 pixels with area averaging.
	 */
	public static ImageIcon ICON_ADD_SMALL = new ImageIcon(ICON_ADD.getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
	public static ImageIcon ICON_LOADING = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"LOADING.gif"));
	public static ImageIcon ICON_SAVE = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_SAVE.png"));
	
	public static ImageIcon ICON_LINK = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LINK.png"));
	public static ImageIcon ICON_UNLINK = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_UNLINK.png"));
	public static ImageIcon ICON_SUMMARY = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_SUMMARY.png"));
	public static ImageIcon ICON_TRASH = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_TRASH.png"));
	public static ImageIcon ICON_REFRESH = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_REFRESH.png"));
	
	public static ImageIcon ICON_LOAD1 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LoadAnimation.gif"));
	public static ImageIcon ICON_LOAD2 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LoadAnimation2.gif"));
	public static ImageIcon ICON_LOAD3 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LoadAnimation3.gif"));
	public static ImageIcon ICON_LOAD4 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LoadAnimation4.gif"));
	public static ImageIcon ICON_LOAD5 = new ImageIcon(StaticSettings.class.getResource(ICON_PATH+"ICON_LoadAnimation5.gif"));
	
	
	
	
	public static String RESERVED_TEXT_INFILE_DELIMITER = "!";
	public static String PROPERTIES_FILENAME = "GlobalSettings.properties";
	/**
	 * Lives in the settings folder, unlike MV_PROPERTIES_PATH below, which sits directly under
	 * BASE_PATH and is the file AppSettings reads and rewrites.
	 */
	public static String PROPERTIES_PATH = SETTINGS_PATH + PROPERTIES_FILENAME;
	/**
	 * Only a file name; no path is built for it here.
	 */
	public static String STATE_PROPERTIES_FILENAME = "state.properties";
	public static String MV_PROPERTIES_FILENAME = "mv.props";
	
	public static String MV_PROPERTIES_PATH = BASE_PATH + MV_PROPERTIES_FILENAME;
	
	/* Size of the settings menu box */
	public static Dimension SETTINGS_MENU_SIZE = new Dimension(475,550);
	
	/**
	 * The five index values 0 to 4 are distinct, and BAR_TRACK_INDEX at 50 is set well apart from
	 * them.
	 */
	public static int PRIMARY_AXIS_LINE_INDEX = 0;
	public static int PRIMARY_AXIS_BAR_INDEX = 1;

	public static int STABLE_LEGEND_LINES_INDEX = 2;
	public static int STABLE_TRACK_AXIS_INDEX = 3;
	public static int STABLE_ZERO_AXIS_INDEX = 4;
	
	public static int BAR_TRACK_INDEX = 50;
	
	public static double segmentBelowTracksSpacerHeight = 1;
	public static double segmentInterTrackSpacerHeight = 0.5;
	/**
	 * A larger alternative (2.4 against 0.5) to the inter-track spacer, for layouts that leave
	 * room for track titles.
	 */
	public static double segmentInterTrackSpacerHeightWithRoomForTitles = 2.4;
	
	public static double maxAxisTrackHeight = 100;
	public static double axisTextSpace = 5;
	
	public static String DATATYPE_LOD_SCORE = "LOD Score";
	public static String DATATYPE_PSAM_SCORE = "PSAM Score";
	
	public static String DATATYPE_AGILENT_PVAL_NAME = "Agilent pVal [-LOG_10]";
	public static String DATATYPE_AGILENT_XBAR_PVAL_NAME = "Agilent pVal_Xbar [-LOG_10]";
	public static String DATATYPE_AGILENT_NORM_RATIO_NAME = "Agilent Normalized Enrichment [LOG_2]";
	public static String DATATYPE_AGILENT_SEGMENT_PVAL_NAME = "Agilent Segment pVal [-LOG_10]";
	
	public static String DATATYPE_ON_OFF_DATA_TYPE_NAME = "Edit Mode";
	/**
	 * Holds all seven DATATYPE names declared above; the strings are copied in at load time, so
	 * reassigning one of those fields later does not change this array.
	 */
	public static String[] reservedDataTypeNames = new String[] {DATATYPE_AGILENT_PVAL_NAME, DATATYPE_AGILENT_XBAR_PVAL_NAME,
		DATATYPE_AGILENT_NORM_RATIO_NAME, DATATYPE_AGILENT_SEGMENT_PVAL_NAME, DATATYPE_ON_OFF_DATA_TYPE_NAME,
		DATATYPE_LOD_SCORE, DATATYPE_PSAM_SCORE};
	
	public static double MAX_DOUBLE_FOR_DB = 99999.999;
	public static int MAX_NAME_SIZE = 50;
	public static int MAX_DESC_SIZE = 500;
	public static int MAX_ANNO_TAG_SIZE = 15;
	public static int MAX_ANNO_DESC_SIZE = 150;
	
	/* Maximum number of items */
	public static long MAX_NUMBER_OF_ITEMS_IN_PLOT = 3000000;
	public static int NUM_TOP_HITS_STORED_IN_SORT_TABLE = 405;
	
	public static int ALIGNMENT_SCORING_WINDOW_SIZE = 100;
	
	public static int MAX_NUMBER_OF_LOCS_TO_PRECACHE = 1500000;
	
	/* Tiled Set Metrics */
	/*1. Partition the blocks at each magnitude */
	public static int[] TILED_SET_GRIDS = new int[] {10, 100, 1000};
	/*2. Maximum number of hits in each tile */
	public static int TILED_SET_MAX_COUNT_PER_LOC = 20000;
}
