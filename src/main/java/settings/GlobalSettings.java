/*
 * Holds the application's user preferences in one shared object backed by a java.util.Properties
 * file at StaticSettings.PROPERTIES_PATH, which is read once when the instance is first built.
 * Most options are stored as string entries and parsed on every read, falling back to
 * DefaultSettings or literal defaults when a key is missing or malformed. The preferred sequence
 * set, the per-sequence-set gene sets, background-frequency sets and URL prefixes, the skin, zoom
 * width and track height live in fields and maps that reach the properties only through
 * updateProperties. Those maps hold annotation objects, so
 * loadRemainingDataNowThatAnnoIndexIsBuilt must rebuild them after AnnoIndex is ready. It also
 * keeps a registry of plot display settings files that are written back to disk when their
 * settings report an update, and as a deletion listener it drops preferences that point at deleted
 * sequence or location sets.
 */
package settings;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.motifs.ScorableSeq;

import gui.interfaces.DatabaseDeletionListener;
import gui.interfaces.UpdateListener;
import gui.main.GUIController;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.skin.SkinInfo;

import plot.browser.data.big.DataBrowserView;
import plot.settings.PlotAestheticSettings;
import plot.settings.PlotDisplaySettings;
import plot.settings.PlotSettingsIO;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Built only through getInstance; of the deletion callbacks, only sequenceSetDeleted and
 * locationSetDeleted change any state, and the others are empty.
 */
public class GlobalSettings implements DatabaseDeletionListener {

    /**
     * @return the skinClass
     */
    public String getSkinClass() {
        // Resolves lazily and caches the result: once skinClass is non-null, neither the SKIN
        // property nor the installed skins are consulted again.
        if (skinClass != null) {
            return skinClass;
        }

        // The saved SKIN value is accepted only if it equals the class name of a skin that
        // Substance reports as installed; a stored name that no installed skin uses leaves
        // skinClass null, so the default below is used.
        if (globalProperties.containsKey("SKIN")) {
            String skinVal = globalProperties.getProperty("SKIN");
            Map<String, SkinInfo> skinMap = SubstanceLookAndFeel.getAllSkins();
            for (String s : skinMap.keySet()) {
                if (skinVal.equals(skinMap.get(s).getClassName())) {
                    skinClass = skinVal;
                }
            }
        }
        if (skinClass == null) {
            skinClass = DefaultSettings.DEFAULT_SKIN_CLASS;
        }
        return skinClass;
    }

    /**
     * @param skinClass the skinClass to set
     */
    public void setSkinClass(String skinClass) {
        // Not checked against the installed skins; updateProperties writes whatever is set here
        // under SKIN.
        this.skinClass = skinClass;
    }
    /**
     * Created by getInstance on its first call and reused by every later call.
     */
    private static GlobalSettings singleton;
    /**
     * Backing store for almost every option; values are kept as strings and written to disk only
     * by updateProperties(true).
     */
    private final Properties globalProperties;
    private File lastSelectedDirectory = null;
    /**
     * Null until set or until getMaxZoomWidth falls back to the default; updateProperties writes
     * MAX_ZOOM only while this is non-null.
     */
    private Integer maxZoomWidth = null;
    /**
     * Null until set or until getTrackHeight falls back to the default; updateProperties writes
     * SEGMENT_TRACK_HEIGHT only while this is non-null.
     */
    private Double trackHeight = null;
    private String skinClass = null;
    /**
     * Resolved lazily from the SEQSET ID by getPreferredSequenceSet and saved back as that ID by
     * updateProperties.
     */
    private SequenceSet preferredSequenceSet;
    /**
     * Keyed by sequence set and serialized under URLPREFIXES as ID and URL pairs by
     * writeSequenceSetURLString.
     */
    private Map<SequenceSet, String> preferredURLPrefixes;
    /**
     * Holds at most one gene location set per sequence set, serialized under GENESETS as ID pairs.
     */
    private Map<SequenceSet, LocationSet> preferredGeneSet;
    private Map<SequenceSet, LocationSet> preferredLocationSetForBGFrequencies;
    /**
     * Maps each registered settings file to its loaded settings. Each single map call is
     * synchronized on the map itself, because the listener from addNewSettingsFile removes entries
     * without holding this object's lock.
     */
    private final Map<File, PlotDisplaySettings> file2settings;
    private PlotDisplaySettings lastDisplaySettings = null; // THIS ISN'T PERSISTENT WITH GLOBALPROPERTIES 
    private File lastSavedOrLoadedSettingsFile = null; // records last saved or loaded settings file

    /**
     * Package-visible flag set to true on every setLastDisplaySettings call, null included;
     * nothing in this class resets it.
     */
    boolean lastDisplaySettingsHaveChangedDuringThisSession = false;
    /**
     * These two hold property key names, not values; the gradient and auto-close getters and
     * setters read and write under them.
     */
    private static String SUPPRESS_GRADIENT = "NO_GRADIENT"; // whether or not gradient paints should be drawn
    private static String AUTO_CLOSE_UTILITY = "AUTO_CLOSE";

    /**
     * Private, so getInstance is the only way to build the object. The saved file is loaded first
     * and the FLANK and GENESEARCH defaults are added only when absent, so saved values win over
     * the defaults.
     */
    private GlobalSettings() {
        this.preferredSequenceSet = null;
        this.preferredGeneSet = new HashMap<SequenceSet, LocationSet>();
        this.preferredLocationSetForBGFrequencies = new HashMap<SequenceSet, LocationSet>();
        this.preferredURLPrefixes = new HashMap<SequenceSet, String>();
        this.globalProperties = loadGlobalProperties();

        // default global properties
        if (!this.globalProperties.containsKey("FLANK")) {
            // Stored as strings because Properties.store throws ClassCastException on any entry
            // whose key or value is not a String.
            this.globalProperties.put("FLANK", DefaultSettings.DEFAULT_CLIPBOARD_FLANK_SIZE.toString());
        }
        if (!this.globalProperties.containsKey("GENESEARCH")) {
            this.globalProperties.put("GENESEARCH", new Integer(DefaultSettings.DEFAULT_GENE_SEARCH_DISTANCE).toString());
        }

        // list of plot display settings
        this.file2settings = Collections.synchronizedMap(new HashMap<File, PlotDisplaySettings>());
    }

    // singleton
    public static GlobalSettings getInstance() {
        // Creates the instance on the first call and returns that same object on every later call.
        if (singleton != null) {
            return singleton;
        }
        singleton = new GlobalSettings();
        return singleton;
    }

    // not clonable
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning always fails, so no second instance can be made this way.
        throw new CloneNotSupportedException();
    }

    public Properties getAllProperties() {
        // Refreshes the properties from the in-memory fields and the window state first, without
        // writing to disk. That step reads the main frame's screen location, so the frame must
        // already exist and be showing.
        this.updateProperties(false);
        // Copies each entry into a new Properties, converting each value to a string, so callers
        // can change the result without touching the live settings.
        Properties prop = new Properties();
        for (Object o : this.globalProperties.keySet()) {
            prop.setProperty(o.toString(), this.globalProperties.getProperty(o.toString()).toString());
        }
        return prop;
    }

    /**
     * Returns all properties except the data-specific ones.
     */
    public Properties getGeneralProperties() {
        // Starts from getAllProperties, so it refreshes the entries from the fields and the window
        // before filtering.
        Properties prop = this.getAllProperties();
        // These five keys are the data-specific ones left out of the general set.
        String[] nonGeneral = new String[]{"URLPREFIXES", "GENESETS", "BGFREQS", "LOCKED", "FILEDIRECTORY"};
        for (String s : nonGeneral) {
            prop.remove(s);
        }
        return prop;
    }

    /**
     * Copies the data-specific properties from specific into general, removing those that specific lacks.
     */
    public static void addSpecificPropertiesToGeneral(Properties general, Properties specific) {
        // Must stay in step with the list in getGeneralProperties, so that splitting the keys
        // apart and recombining them gives back the same set.
        String[] nonGeneral = new String[]{"URLPREFIXES", "GENESETS", "BGFREQS", "LOCKED", "FILEDIRECTORY"};
        for (String s : nonGeneral) {
            if (specific.containsKey(s)) {
                general.put(s, specific.getProperty(s).toString());
            } else {
                general.remove(s);
            }
        }
    }

    /**
     * Copies the in-memory fields and the current window geometry into globalProperties, then,
     * when writeToFile is true, stores the whole set at StaticSettings.PROPERTIES_PATH. It is
     * synchronized like the setters of the preference maps, so a map cannot change through them
     * while it is being serialized.
     */
    public synchronized void updateProperties(boolean writeToFile) {

        // record last saved or loaded settings file
        if (this.lastSavedOrLoadedSettingsFile != null && this.lastSavedOrLoadedSettingsFile.exists()) {
            this.globalProperties.put("SETTINGS", PlotSettingsIO.getFileNameFromFile(this.lastSavedOrLoadedSettingsFile));
        } else if (this.globalProperties.containsKey("SETTINGS")) {
            String previousSettingsFileName = this.globalProperties.getProperty("SETTINGS");
            File f = PlotSettingsIO.getFileFromFileName(previousSettingsFileName);
            if (!previousSettingsFileName.isEmpty() && !f.exists()) {
                this.globalProperties.put("SETTINGS", "");
            }
        }

        // put current settings in file
        if (this.preferredSequenceSet != null && this.preferredSequenceSet.getUNIQUE_ID() != -1) {
            this.globalProperties.put("SEQSET", this.preferredSequenceSet.getUNIQUE_ID() + "");
        }
        // Each map is written only when it has entries, so an empty map leaves whatever value its
        // key already holds.
        if (!this.preferredGeneSet.isEmpty()) {
            this.globalProperties.put("GENESETS", writeSequenceSetLocationString(this.preferredGeneSet));
        }
        if (!this.preferredLocationSetForBGFrequencies.isEmpty()) {
            this.globalProperties.put("BGFREQS", writeSequenceSetLocationString(this.preferredLocationSetForBGFrequencies));
        }
        if (!this.preferredURLPrefixes.isEmpty()) {
            this.globalProperties.put("URLPREFIXES", writeSequenceSetURLString(this.preferredURLPrefixes));
        }
        // Only a directory that still exists is saved.
        if (this.lastSelectedDirectory != null && this.lastSelectedDirectory.exists()) {
            this.globalProperties.put("FILEDIRECTORY", this.lastSelectedDirectory.getAbsolutePath());
        }
        // The cached fields are written only after they have been set or resolved to a default;
        // until then the stored strings stay as they were.
        if (this.trackHeight != null) {
            this.globalProperties.put("SEGMENT_TRACK_HEIGHT", this.trackHeight.toString());
        }
        if (this.maxZoomWidth != null) {
            this.globalProperties.put("MAX_ZOOM", this.maxZoomWidth.toString());
        }
        
        if (this.skinClass != null) {
            this.globalProperties.put("SKIN", this.skinClass);
        }

        // write window position and size
        Frame f = GUIController.getInstance().getFrame();
        Dimension d = f.getSize();
        // Only MAXIMIZED_BOTH counts; a frame maximized in one direction only is stored as not
        // maximized.
        boolean maximized = f.getExtendedState() == Frame.MAXIMIZED_BOTH;

        // Stored as 'width,height' and 'x,y', the formats that getPreferredScreenDimensions and
        // getPreferredScreenOffset split on the comma.
        this.globalProperties.put("SCREEN_DIMENSIONS", d.width + "," + d.height);
        this.globalProperties.put("MAXIMIZED", Boolean.toString(maximized));
        this.globalProperties.put("SCREEN_OFFSET", f.getLocationOnScreen().x + "," + f.getLocationOnScreen().y);

        // write to file.
        if (writeToFile) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(StaticSettings.PROPERTIES_PATH);
                // Writes every entry in the standard properties text format; a null comment adds
                // no comment line beyond the timestamp header.
                this.globalProperties.store(fos, null);
            } catch (IOException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
                    e.printStackTrace();
                }
            }
        }
    }

    private static Properties loadGlobalProperties() {
        Properties prop = new Properties();
        // With no file yet, an empty Properties is returned and the constructor then adds its
        // defaults.
        if (!(new File(StaticSettings.PROPERTIES_PATH)).exists()) {
            return prop;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(StaticSettings.PROPERTIES_PATH);
            // On a read error the failure is logged, and any entries loaded before the error
            // remain in the returned Properties.
            prop.load(fis);
        } catch (IOException e) {
            Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
                e.printStackTrace();
            }
        }
        return prop;
    }

    public boolean isLockMode() {
        // Only the presence of LOCKED matters; its value is never read, so even 'false' turns lock
        // mode on.
        return this.globalProperties.containsKey("LOCKED");
    }

    public synchronized PlotDisplaySettings getSettingsFromProperties() throws Exception {
        // Looks the SETTINGS name up among already registered files and never reads the file
        // itself. It therefore returns null before loadRemainingDataNowThatAnnoIndexIsBuilt has
        // registered the files, or when the file is no longer on disk.
        String fileName = this.globalProperties.getProperty("SETTINGS");
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }

        File f = PlotSettingsIO.getFileFromFileName(fileName);
        if (f.exists() && this.file2settings.containsKey(f)) {
            return this.file2settings.get(f);
        }
        return null;
    }

    /**
     * Returns the URL prefix for the specified SequenceSet, or null if none is set.
     */
    public synchronized String getPreferredURLPrefixOrNullIfNone(SequenceSet seqSet) {
        if (this.preferredURLPrefixes.containsKey(seqSet)) {
            return this.preferredURLPrefixes.get(seqSet);
        }
        return null;
    }

    public synchronized LocationSet getPreferredGeneSet(SequenceSet seqSet) {
        if (this.preferredGeneSet.containsKey(seqSet)) {
            return this.preferredGeneSet.get(seqSet);
        }
        return null;
    }

    public synchronized void setPreferredGeneSet(LocationSet geneSet) {
        // A null gene set is ignored. Otherwise it replaces any earlier choice for its own
        // sequence set, so each key matches its value's getSequenceSet.
        if (geneSet != null) {
            this.preferredGeneSet.put(geneSet.getSequenceSet(), geneSet);
        }
    }

    public synchronized void setPreferredURLPrefix(SequenceSet seqSet, String prefix) {
        // A null prefix is stored as given, but writeSequenceSetURLString skips null values, so it
        // is not saved.
        this.preferredURLPrefixes.put(seqSet, prefix);
    }

    public synchronized void setPreferredLocationSetForBGFrequencies(SequenceSet seqSet, LocationSet locationSet) {
        // A null location set is stored as given; getPreferredBGFrequencies then falls through to
        // the sequence set's own frequencies, and saving skips the entry.
        this.preferredLocationSetForBGFrequencies.put(seqSet, locationSet);
    }

    public synchronized LocationSet getPreferredLocationSetForBGFrequencies(SequenceSet seqSet) {
        if (this.preferredLocationSetForBGFrequencies.containsKey(seqSet)) {
            return this.preferredLocationSetForBGFrequencies.get(seqSet);
        }
        return null;
    }

    /**
     * Picks frequencies in priority order: the BG_CONSTANT override, then the location set chosen
     * for this sequence set, then the whole sequence set. A database error is printed and replaced
     * by four equal values of 0.25.
     */
    public synchronized double[] getPreferredBGFrequencies(SequenceSet seqSet) {
        
        // The override applies to every sequence set alike and bypasses the database entirely.
        double[] override = this.getOverrideBackgroundFrequenciesIfEnabled();
        if(override != null) return override;
        
        LocationSet ls = this.preferredLocationSetForBGFrequencies.get(seqSet);
        if (ls != null) {
            try {
                return DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls);
            } catch (SQLException e) {
                e.printStackTrace();
                return new double[]{0.25, 0.25, 0.25, 0.25};
            }
        }
        try {
            return DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(seqSet);
        } catch (SQLException e) {
            e.printStackTrace();
            return new double[]{0.25, 0.25, 0.25, 0.25};
        }
    }

    public synchronized SequenceSet getPreferredSequenceSet() {
        // Resolves lazily from the SEQSET ID through AnnoIndex. A parse or lookup error is logged
        // and ignored, so resolution falls through to the next step.
        if (this.preferredSequenceSet == null) {
            try {
                Object key = this.globalProperties.get("SEQSET");
                if (key != null) {
                    this.preferredSequenceSet = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(Integer.parseInt(key.toString()));
                }
            } catch (Exception e) {
                Logger.getLogger("log").log(Level.SEVERE, "Global Preferences", e);
                e.printStackTrace();
            }
        }
        // Without a saved choice, the first sequence set in AnnoIndex's ordered list becomes the
        // preference; null is returned only when AnnoIndex has none.
        if (this.preferredSequenceSet == null) {
            List<SequenceSet> gas = AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED();
            if (!gas.isEmpty()) {
                this.setPreferredSequenceSet(gas.get(0));
            }
        }
        return this.preferredSequenceSet;
    }

    public synchronized void setPreferredSequenceSet(SequenceSet preferredSeqSet) {
        this.preferredSequenceSet = preferredSeqSet;
    }

    public synchronized void setLengthConstrainedSequenceToClipboardSize(Integer numBases) {
        // Stored as text for getLengthConstrainedSequenceToClipboardSize to parse back; a null
        // argument throws NullPointerException from toString.
        this.globalProperties.put("FLANK", numBases.toString());
    }

    public synchronized int getLengthConstrainedSequenceToClipboardSize() {
        try {
            // The constructor seeds FLANK, so the key is normally present. Text that is not an
            // integer, such as '12.5', logs a warning and returns the default, and the stored text
            // is left unchanged.
            Integer flank = Integer.parseInt(this.globalProperties.get("FLANK").toString());
            return flank.intValue();
        } catch (NumberFormatException e) {
            Logger.getLogger("log").log(Level.WARNING, "Invalid FLANK", e);
            return DefaultSettings.DEFAULT_CLIPBOARD_FLANK_SIZE;
        }
    }

    public synchronized void setGeneSearchDistance(int numBases) {
        this.globalProperties.put("GENESEARCH", new Integer(numBases).toString());
    }

    public synchronized int getGeneSearchDistance() {
        try {
            // An unparsable value logs a warning and returns 500, and the stored text is left
            // unchanged.
            Integer flank = Integer.parseInt(this.globalProperties.get("GENESEARCH").toString());
            return flank.intValue();
        } catch (NumberFormatException e) {
            Logger.getLogger("log").log(Level.WARNING, "Invalid GENESEARCH", e);
            return 500;
        }
    }

    public synchronized PlotDisplaySettings getLastDisplaySettings() {
        return lastDisplaySettings;
    }

    public synchronized void setLastDisplaySettings(PlotDisplaySettings lastDisplaySettings) {
        // Settings not registered with any settings file are unhooked before they are kept;
        // registered ones are kept as they are.
        this.lastDisplaySettingsHaveChangedDuringThisSession = true;
        if (lastDisplaySettings != null && !this.file2settings.containsValue(lastDisplaySettings)) {
            lastDisplaySettings.unhook();
        }

        this.lastDisplaySettings = lastDisplaySettings;
    }

    /**
     * Flattens the map into alternating ID and URL tokens joined by commas, skipping null URLs.
     * Commas inside a URL become '|||' so that splitting on commas keeps the pairs aligned; for
     * example, sequence set 5 with 'a?x=1,2' gives '5,a?x=1|||2'. The order of the pairs follows
     * HashMap iteration and is not fixed.
     */
    private String writeSequenceSetURLString(Map<SequenceSet, String> ss2url) {
        StringBuffer gs = new StringBuffer();
        boolean first = true;
        for (SequenceSet ss : ss2url.keySet()) {
            if (ss2url.get(ss) != null) {
                // The separator goes before every pair except the first one written, so skipped
                // null entries never leave a doubled or leading comma.
                if (!first) {
                    gs.append(",");
                } else {
                    first = false;
                }
                gs.append(ss.getUNIQUE_ID());
                gs.append(",");
                String url = ss2url.get(ss);
                url = url.replaceAll(",", "|||");
                gs.append(url);
            }
        }
        return gs.toString();
    }

    /**
     * Same layout as the URL string, with the location set's ID as the second token; for example,
     * 3 mapped to 7 and 4 mapped to 9 gives '3,7,4,9' or '4,9,3,7'.
     */
    private String writeSequenceSetLocationString(Map<SequenceSet, LocationSet> ss2ls) {
        StringBuffer gs = new StringBuffer();
        boolean first = true;
        for (SequenceSet ss : ss2ls.keySet()) {
            if (ss2ls.get(ss) != null) {
                if (!first) {
                    gs.append(",");
                } else {
                    first = false;
                }
                gs.append(ss.getUNIQUE_ID());
                gs.append(",");
                gs.append(ss2ls.get(ss).getUNIQUE_ID());
            }
        }
        return gs.toString();
    }

    /**
     * Reverses writeSequenceSetURLString. An odd token count rejects the whole string.
     * Trailing empty tokens are kept, so "5," gives an ID with an empty URL. A
     * non-numeric ID throws NumberFormatException out of this method. IDs that AnnoIndex cannot
     * resolve, and empty URLs, are silently dropped.
     */
    private Map<SequenceSet, String> parseSequenceSetURLString(String properties) {
        Map<SequenceSet, String> map = new HashMap<SequenceSet, String>();
        if (properties.isEmpty()) {
            return map;
        }

        String[] vals = properties.split(",", -1);
        if (vals.length % 2 != 0) {
            System.out.println("INVALID SEQUENCE_SET/URL: " + properties);
            return map;
        }

        // Tokens are read in pairs: even indices hold sequence set IDs, and the odd index after
        // each holds its URL.
        for (int i = 0; i < vals.length; i += 2) {
            int ssID = Integer.parseInt(vals[i]);
            String URL = vals[i + 1];

            SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(ssID);

            if (ss != null && !URL.isEmpty()) {
                // Undoes the escaping from writeSequenceSetURLString; for example, 'a?x=1|||2'
                // becomes 'a?x=1,2'.
                URL = URL.replaceAll("\\|\\|\\|", ",");
                map.put(ss, URL);
            }
        }
        return map;
    }

    /**
     * Reverses writeSequenceSetLocationString: '3,7,4,9' maps sequence set 3 to location set 7 and
     * 4 to 9 when both IDs resolve in AnnoIndex. With geneLocSetsOnly, pairs whose location set is
     * not of type Gene are dropped. A non-numeric ID throws NumberFormatException to the caller.
     */
    private Map<SequenceSet, LocationSet> parseSequenceSetLocationString(String properties, boolean geneLocSetsOnly) {
        Map<SequenceSet, LocationSet> map = new HashMap<SequenceSet, LocationSet>();
        if (properties.isEmpty()) {
            return map;
        }

        // Unlike the URL parser, this split drops trailing empty tokens, so '3,7,' reads as one
        // pair, while a lone '3' is an odd count and the whole string is rejected.
        String[] vals = properties.split(",");
        if (vals.length % 2 != 0) {
            System.out.println("INVALID SEQUENCE_SET/LOCATION LINE: " + properties);
            return map;
        }

        for (int i = 0; i < vals.length; i += 2) {
            int ssID = Integer.parseInt(vals[i]);
            int lsID = Integer.parseInt(vals[i + 1]);

            SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(ssID);
            LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_ID(lsID);

            // A pair is dropped when either ID no longer resolves, so preferences for data that
            // AnnoIndex does not know are lost on load.
            if (ss != null && ls != null && (!geneLocSetsOnly || ls.getLocationType() == LocationType.Gene)) {
                map.put(ss, ls);
            }
        }
        return map;
    }

    public synchronized void purgeInvalidSettingsFiles() {
        // Iterates over a copy of the key set so that entries can be removed from the map during
        // the loop.
        Set<File> files = new HashSet<File>(this.file2settings.keySet());
        Set<File> invalids = new HashSet<File>();
        for (File f : files) {
            // A file already gone from disk is only dropped from the map. A file whose settings
            // report themselves invalid is handled later by removeSettingsFile, which also deletes
            // it and clears references to it.
            if (!f.exists()) {
                this.file2settings.remove(f);
            } else {
                PlotDisplaySettings settings = this.file2settings.get(f);
                if (!settings.isStillValid()) {
                    invalids.add(f);
                }
            }
        }
        for (File f : invalids) {
            this.removeSettingsFile(f);
        }
    }

    public synchronized void addNewSettingsFile(File f, PlotDisplaySettings settings) {
        // Registers the settings under the file, then adds a listener so that each later update
        // writes the settings back to that same file.
        this.file2settings.put(f, settings);
        settings.addListener(new UpdateListener() {

            @Override
            public void updated(Object o) {
                try {
                    if (settings.isStillValid()) {
                        PlotSettingsIO.getInstance().writeSettingsToFile(settings, f);
                    } else {
                        f.delete();
                        GlobalSettings.this.file2settings.remove(f);
                    }
                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Saving settings failed", e);
                }
            }
        });
    }

    public synchronized void removeSettingsFile(File fileToRemove) {
        // The file is deleted from disk first. lastDisplaySettings is cleared when it is the very
        // object registered for this file, so no reference to removed settings is kept.
        fileToRemove.delete();
        if (this.file2settings.get(fileToRemove) == this.lastDisplaySettings) {
            this.lastDisplaySettings = null;
        }
        this.file2settings.remove(fileToRemove);
        // Compared by reference, so only the same File object clears the field, not another File
        // with an equal path.
        if (this.lastSavedOrLoadedSettingsFile == fileToRemove) {
            this.lastSavedOrLoadedSettingsFile = null;
        }
    }

    /**
     * Must run after AnnoIndex is built because every saved ID is resolved through it. When its
     * key is present, each map is replaced wholesale, which discards any entries set in memory
     * before this call.
     */
    public synchronized void loadRemainingDataNowThatAnnoIndexIsBuilt() {
        // these items shouldn't be loaded until after AnnoIndex is built

        if (this.globalProperties.containsKey("GENESETS")) {
            this.preferredGeneSet = parseSequenceSetLocationString(this.globalProperties.getProperty("GENESETS"), true);
        }

        // Any sequence set still without a gene set gets the first Gene location set from
        // AnnoIndex's ordered list; a sequence set with no Gene location sets stays unmapped, and
        // getPreferredGeneSet returns null for it.
        for (SequenceSet ss : AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED()) {
            if (!this.preferredGeneSet.containsKey(ss)) {
                List<LocationSet> geneSets = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(ss, LocationType.Gene);
                if (!geneSets.isEmpty()) {
                    this.preferredGeneSet.put(ss, geneSets.get(0));
                }
            }
        }

        if (this.globalProperties.containsKey("BGFREQS")) {
            this.preferredLocationSetForBGFrequencies = parseSequenceSetLocationString(this.globalProperties.getProperty("BGFREQS"), false);
        }

        if (this.globalProperties.containsKey("URLPREFIXES")) {
            this.preferredURLPrefixes = this.parseSequenceSetURLString(this.globalProperties.getProperty("URLPREFIXES"));
        }

        // Each settings file is read and registered in turn. A file that fails to load triggers an
        // error sound and a dialog and is moved into StaticSettings.INVALID_SETTINGS_DIR, and the
        // loop goes on with the next file.
        for (File f : PlotSettingsIO.getInstance().getSettingsFiles()) {
            try {
                PlotDisplaySettings settings = PlotSettingsIO.getInstance().readSettingsFromFile(f, false);
                addNewSettingsFile(f, settings);
            } catch (Exception e) {
                SoundController.getInstance().playError();
                JOptionPane.showMessageDialog(GUIController.getInstance().getFrame(), "Settings file no longer valid: " + f.getName() + "\nIt has been moved to the 'SETTINGS_FILES/INVALID' folder.");
                File dir = StaticSettings.INVALID_SETTINGS_DIR;
                // File.mkdir creates only the last directory level, so the parent of the
                // invalid-settings directory must already exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }
                f.renameTo(new File(dir, f.getName()));
            }
        }
    }

    @Override
    public void projectDeleted(ProjectAnno project) {
        // do nothing
    }

    @Override
    public void dataSetDeleted(DataSet dataSet) {
        // do nothing        
    }

    @Override
    public void sequenceDeleted(Sequence sequence) {
        // do nothing        
    }

    @Override
    public void dataTypeDeleted(DataType dataType) {
        // do nothing        
    }

    @Override
    public void sequenceSetDeleted(SequenceSet seqSet) {
        // drop preferences that refer to the deleted sequence set
        if (this.preferredGeneSet.containsKey(seqSet)) {
            this.preferredGeneSet.remove(seqSet);
        }
        if (this.preferredLocationSetForBGFrequencies.containsKey(seqSet)) {
            this.preferredLocationSetForBGFrequencies.remove(seqSet);
        }
        if (this.preferredURLPrefixes.containsKey(seqSet)) {
            this.preferredURLPrefixes.remove(seqSet);
        }
        // Compared by reference. Clearing the field makes the next getPreferredSequenceSet call
        // resolve a preference again.
        if (this.preferredSequenceSet == seqSet) {
            this.preferredSequenceSet = null;
        }
    }

    @Override
    public void locationSetDeleted(LocationSet locationSet) {
        // Removes a preference only when it points at this exact location set; if another location
        // set is preferred for the same sequence set, nothing changes.
        if (this.preferredGeneSet.containsKey(locationSet.getSequenceSet())) {
            if (this.preferredGeneSet.get(locationSet.getSequenceSet()) == locationSet) {
                this.preferredGeneSet.remove(locationSet.getSequenceSet());
            }
        }
        if (this.preferredLocationSetForBGFrequencies.containsKey(locationSet.getSequenceSet())) {
            if (this.preferredLocationSetForBGFrequencies.get(locationSet.getSequenceSet()) == locationSet) {
                this.preferredLocationSetForBGFrequencies.remove(locationSet.getSequenceSet());
            }
        }
    }

    @Override
    public void motifDeleted(ScorableSeq motif) {
        // do nothing        
    }

    @Override
    public void tiledDeleted(TiledSet tiledAnno) {
        // do nothing
    }

    public File getLastSavedOrLoadedSettingsFile() {
        // Prefers the in-memory file. Otherwise the name saved under SETTINGS is resolved and
        // returned only if that file exists, and any exception during the lookup is printed and
        // gives null.
        if (this.lastSavedOrLoadedSettingsFile != null) {
            return this.lastSavedOrLoadedSettingsFile;
        }

        try {
            String fileName = this.globalProperties.getProperty("SETTINGS");
            if (fileName == null || fileName.isEmpty()) {
                return null;
            }
            File f = PlotSettingsIO.getFileFromFileName(fileName);
            if (f.exists()) {
                return f;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLastSavedOrLoadedSettingsFile(File lastSavedOrLoadedSettingsFile) {
        // Existence is not checked here; updateProperties records the name only while the file
        // exists.
        this.lastSavedOrLoadedSettingsFile = lastSavedOrLoadedSettingsFile;
    }

    public synchronized PlotDisplaySettings getSettingsFromFileName(String fileName) {
        // Looks only at registered files, so a name gives null even when a file of that name is on
        // disk but not registered.
        File f = PlotSettingsIO.getFileFromFileName(fileName);
        if (this.file2settings.containsKey(f)) {
            return this.file2settings.get(f);
        }
        return null;
    }

    public List<String> getSettingsNames() {
        List<String> fileNames = new ArrayList<String>();
        // Sorts a snapshot of the registered files by File's natural ordering, which compares
        // abstract path names, then turns each file into its settings name.
        List<File> files = new ArrayList<File>(this.file2settings.keySet());
        Collections.sort(files);
        for (File f : files) {
            fileNames.add(PlotSettingsIO.getFileNameFromFile(f));
        }
        return fileNames;
    }

    /**
     * @return the lastSelectedDirectory
     */
    public File getLastSelectedDirectory() {
        // A remembered directory is used only while it still exists; otherwise the FILEDIRECTORY
        // path is tried and cached if it exists. If neither exists, the field is returned as it
        // is, which may be null or a directory that no longer exists.
        if (lastSelectedDirectory != null && lastSelectedDirectory.exists()) {
            return lastSelectedDirectory;
        }

        if (this.globalProperties.containsKey("FILEDIRECTORY")) {
            File dir = new File(this.globalProperties.getProperty("FILEDIRECTORY"));
            if (dir.exists()) {
                lastSelectedDirectory = dir;
                return dir;
            }
        }
        return lastSelectedDirectory;
    }

    /**
     * @param lastSelectedDirectory the lastSelectedDirectory to set
     */
    public void setLastSelectedDirectory(File lastSelectedDirectory) {
        this.lastSelectedDirectory = lastSelectedDirectory;
    }

    public boolean isKeepYminAboveTracks() {
        // Booleans are stored as 'true' or 'false'; new Boolean(String) gives true only for 'true'
        // in any letter case, so any other text reads as false. The getter and setter pairs that
        // follow work the same way with their own keys and defaults.
        if (this.globalProperties.containsKey("YMIN_SCALE")) {
            return new Boolean(this.globalProperties.getProperty("YMIN_SCALE"));
        }
        return DefaultSettings.KEEP_YMIN_ABOVE_TRACKS;
    }

    public void setKeepYminAboveTracks(boolean keepYminAboveTracks) {
        this.globalProperties.put("YMIN_SCALE", Boolean.toString(keepYminAboveTracks));
    }

    public boolean isDefaultToSelfGradientTracks() {
        if (this.globalProperties.containsKey("SELF_GRAD")) {
            return new Boolean(this.globalProperties.getProperty("SELF_GRAD"));
        }
        return DefaultSettings.DEFAULT_TO_SELF_GRADIENT_TRACKS;
    }

    public void setDefaultToSelfGradientTracks(boolean defaultToSelfGradientTracks) {
        this.globalProperties.put("SELF_GRAD", Boolean.toString(defaultToSelfGradientTracks));
    }

    public boolean isShowAgilentImportOptions() {
        if (this.globalProperties.containsKey("SHOW_AGILENT")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_AGILENT"));
        }
        return false;
    }

    public void setShowAgilentImportOptions(boolean showAgilentImport) {
        this.globalProperties.put("SHOW_AGILENT", Boolean.toString(showAgilentImport));
        // Besides storing the flag, the import menu is rebuilt at once to reflect the new value.
        GUIController.getInstance().getMenuController().updateImportMenuBasedOnPreferences();
    }

    public boolean isApplyAgilentPatch() {
        if (this.globalProperties.containsKey("AGILENT_PATCH")) {
            return new Boolean(this.globalProperties.getProperty("AGILENT_PATCH"));
        }
        return false;
    }

    public void setApplyAgilentPatch(boolean applyPatch) {
        this.globalProperties.put("AGILENT_PATCH", Boolean.toString(applyPatch));
    }

    public int getMaxZoomWidth() {
        // A cached value is returned first. A parsable MAX_ZOOM is returned without caching and so
        // is parsed again on each call. A missing or unparsable value caches the default, which
        // the next updateProperties writes over MAX_ZOOM.
        if (this.maxZoomWidth != null) {
            return maxZoomWidth;
        }


        if (this.globalProperties.containsKey("MAX_ZOOM")) {
            String valString = this.globalProperties.getProperty("MAX_ZOOM");
            try {
                return Integer.parseInt(valString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        this.maxZoomWidth = DefaultSettings.DEFAULT_MAX_SPAN_LENGTH;
        return this.maxZoomWidth;
    }

    public void setMaxZoomWidth(int maxZoomWidth) {
        this.maxZoomWidth = maxZoomWidth;
    }

    public Double getTrackHeight() {
        if (this.trackHeight != null) {
            return trackHeight;
        }

        // Only values strictly between 0 and 100 are accepted from SEGMENT_TRACK_HEIGHT, and they
        // are returned without caching. For example, '150' or '0' falls through to the default,
        // which is cached and written back by the next updateProperties.
        if (this.globalProperties.containsKey("SEGMENT_TRACK_HEIGHT")) {
            String valString = this.globalProperties.getProperty("SEGMENT_TRACK_HEIGHT");
            try {
                Double val = Double.parseDouble(valString);
                if (val > 0 && val < 100) {
                    return val;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        this.trackHeight = DefaultSettings.DEFAULT_SEGMENT_TRACK_HEIGHT;
        return this.trackHeight;
    }

    public void setTrackHeight(Double trackHeight) {
        this.trackHeight = trackHeight;
    }

    public boolean wasMaximizedWhenLastClosed() {
        // A missing key means not maximized; Boolean.valueOf accepts 'true' in any letter case.
        return this.globalProperties.containsKey("MAXIMIZED") && Boolean.valueOf(this.globalProperties.get("MAXIMIZED").toString());
    }

    public Dimension getPreferredScreenDimensions() {

        // A saved size is used only while remembering the size is on, and it is clamped to 95% of
        // what getMaximumDimension allows. For example, with a limit of 1800x1000 a saved
        // '3000,900' gives 1800x900. A disabled, missing or malformed value gives the 90% size
        // instead.
        if (this.isRememberWindowSize() && this.globalProperties.containsKey("SCREEN_DIMENSIONS")) {

            Dimension d = GuiUtilityMethods.getMaximumDimension(0.95);
            String vals = this.globalProperties.getProperty("SCREEN_DIMENSIONS");
            if (vals != null) {
                String[] wh = vals.split(",");
                if (wh.length == 2) {
                    try {
                        Integer w = Integer.parseInt(wh[0]);
                        Integer h = Integer.parseInt(wh[1]);
                        return new Dimension(Math.min(w, d.width), Math.min(h, d.height));

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return GuiUtilityMethods.getMaximumDimension(0.9);
    }

    public Point getPreferredScreenOffset() {
        // Returns null rather than a default point when the position is not remembered or cannot
        // be parsed, so callers must handle null.
        if (this.isRememberScreenPosition() && this.globalProperties.containsKey("SCREEN_OFFSET")) {
            String vals = this.globalProperties.getProperty("SCREEN_OFFSET");
            if (vals != null) {
                String[] wh = vals.split(",");
                if (wh.length == 2) {
                    try {
                        Integer w = Integer.parseInt(wh[0]);
                        Integer h = Integer.parseInt(wh[1]);
                        return new Point(w, h);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public boolean isRememberWindowSize() {
        // Window size and window position are each remembered unless turned off explicitly.
        if (this.globalProperties.containsKey("REMEMBER_SIZE")) {
            return new Boolean(this.globalProperties.getProperty("REMEMBER_SIZE"));
        }
        return true;
    }

    public void setRememberWindowSize(boolean remember) {
        this.globalProperties.put("REMEMBER_SIZE", Boolean.toString(remember));
    }

    public boolean isRememberScreenPosition() {
        if (this.globalProperties.containsKey("REMEMBER_POSITION")) {
            return new Boolean(this.globalProperties.getProperty("REMEMBER_POSITION"));
        }
        return true;
    }

    public void setRememberScreenPosition(boolean remember) {
        this.globalProperties.put("REMEMBER_POSITION", Boolean.toString(remember));
    }

    /**
     *
     * @return (int) value from 0 to 10
     */
    public int getVolume() {
        // A missing or unparsable VOLUME is replaced in the properties by the default, so later
        // reads find a number. A parsed value is returned as stored, without a range check.
        if (this.globalProperties.containsKey("VOLUME")) {
            try {
                return Integer.parseInt(this.globalProperties.getProperty("VOLUME"));
            } catch (NumberFormatException e) {
                this.setVolume(DefaultSettings.DEFAULT_VOLUME);
                return DefaultSettings.DEFAULT_VOLUME;
            }
        }
        this.setVolume(DefaultSettings.DEFAULT_VOLUME);
        return DefaultSettings.DEFAULT_VOLUME;
    }

    public void setVolume(int num0to10) {
        // The range is 0 to 10 inclusive; 11 or -1 throws IllegalArgumentException and leaves
        // VOLUME unchanged.
        if (num0to10 < 0 || num0to10 > 10) {
            throw new IllegalArgumentException();
        }
        this.globalProperties.put("VOLUME", Integer.toString(num0to10));
    }

    public boolean isLeaveGeneSetSelectedWhenClearingNewPlotSettings() {
        if (this.globalProperties.containsKey("GENE_SET_SELECTED")) {
            return new Boolean(this.globalProperties.getProperty("GENE_SET_SELECTED"));
        }
        return false;
    }

    public void setLeaveGeneSetSelectedWhenClearingNewPlotSettings(boolean leaveGeneSetSelectedWhenClearingNewPlotSettings) {
        this.globalProperties.put("GENE_SET_SELECTED", Boolean.toString(leaveGeneSetSelectedWhenClearingNewPlotSettings));
    }

    public boolean isShowTrackTitlesByDefault() {
        if (this.globalProperties.containsKey("TRACK_TITLES")) {
            return new Boolean(this.globalProperties.getProperty("TRACK_TITLES"));
        }
        return DefaultSettings.SHOW_TRACK_TITLES;
    }

    public void setShowTrackTitlesByDefault(boolean show) {
        this.globalProperties.put("TRACK_TITLES", Boolean.toString(show));
    }

    public boolean isShowGridByDefault() {
        if (this.globalProperties.containsKey("SHOW_GRID")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_GRID"));
        }
        return DefaultSettings.SHOW_GRID;
    }

    public void setShowGridByDefault(boolean show) {
        this.globalProperties.put("SHOW_GRID", Boolean.toString(show));
    }

    public DataBrowserView getPreferredDataBrowserView() {
        if (this.globalProperties.containsKey("DBVIEW")) {
            // This parse is not guarded, so a non-numeric DBVIEW throws NumberFormatException to
            // the caller; the mapping from number to view is left to DataBrowserView.getView.
            Integer val = Integer.parseInt(this.globalProperties.getProperty("DBVIEW"));
            return DataBrowserView.getView(val);
        }
        return DataBrowserView.TopRibbon;
    }

    public void setPreferredDataBrowserView(DataBrowserView dbview) {
        // Stored as the view's numeric value, which getPreferredDataBrowserView turns back into a
        // view through getView.
        this.globalProperties.put("DBVIEW", dbview.getVal() + "");
    }

    public boolean isShowTrackBackgroundByDefault() {
        if (this.globalProperties.containsKey("SHOW_TRACKBG")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_TRACKBG"));
        }
        return DefaultSettings.SHOW_TRACKBG;
    }

    public void setShowTrackBackgroundByDefault(boolean show) {
        this.globalProperties.put("SHOW_TRACKBG", Boolean.toString(show));
    }

    public boolean isShowBothStrandsByDefault() {
        if (this.globalProperties.containsKey("SHOW_BOTHSTRANDS")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_BOTHSTRANDS"));
        }
        return DefaultSettings.SHOW_TRACKBG;
    }

    public void setShowBothStrandsByDefault(boolean show) {
        this.globalProperties.put("SHOW_BOTHSTRANDS", Boolean.toString(show));
    }

    public boolean isDrawGenesFirst() {
        if (this.globalProperties.containsKey("DRAW_GENES_FIRST")) {
            return new Boolean(this.globalProperties.getProperty("DRAW_GENES_FIRST"));
        }
        return DefaultSettings.DRAW_GENES_FIRST;
    }

    public void setDrawGenesFirst(boolean show) {
        this.globalProperties.put("DRAW_GENES_FIRST", Boolean.toString(show));
    }

    public boolean isShowLegendByDefault() {
        if (this.globalProperties.containsKey("SHOW_LEGEND")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_LEGEND"));
        }
        return DefaultSettings.SHOW_LEGEND;
    }

    public void setShowLegendByDefault(boolean show) {
        this.globalProperties.put("SHOW_LEGEND", Boolean.toString(show));
    }

    public boolean isShowLineShapesByDefault() {
        if (this.globalProperties.containsKey("SHOW_SHAPES")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_SHAPES"));
        }
        return DefaultSettings.SHOW_SHAPES;
    }

    public void setShowLineShapesByDefault(boolean show) {
        this.globalProperties.put("SHOW_SHAPES", Boolean.toString(show));
    }

    public boolean isCloseUtilitiesAfterCompletion() {
        // Read under the AUTO_CLOSE_UTILITY key name; utilities close after completion unless the
        // value says otherwise.
        Object val = this.globalProperties.get(AUTO_CLOSE_UTILITY);
        if (val != null) {
            return new Boolean((String) val);
        }
        return true;
    }

    public void setCloseUtilitiesAfterCompletion(boolean close) {
        this.globalProperties.put(AUTO_CLOSE_UTILITY, Boolean.toString(close));
    }

    public boolean isSuppressGradientPaints() {
        Object val = this.globalProperties.get(SUPPRESS_GRADIENT);
        if (val != null) {
            return new Boolean((String) val);
        }
        return false;
    }

    public void setSuppressGradientPaints(boolean suppress) {
        this.globalProperties.put(SUPPRESS_GRADIENT, Boolean.toString(suppress));
    }

    public boolean isShowSplineSmoothingByDefault() {
        if (this.globalProperties.containsKey("SHOW_SPLINE")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_SPLINE"));
        }
        return DefaultSettings.SHOW_SPLINE;
    }

    public void setShowSplineSmoothingByDefault(boolean show) {
        this.globalProperties.put("SHOW_SPLINE", Boolean.toString(show));
    }

    public boolean isDataAndGeneBrowserUsesDefaultWidth() {
        if (this.globalProperties.containsKey("PREF_WIDTH")) {
            return new Boolean(this.globalProperties.getProperty("PREF_WIDTH"));
        }
        return DefaultSettings.DATA_GENE_BROWSER_USE_DEFAULT_WIDTH;
    }

    /**
     * Writes PREF_WIDTH, the key that isDataAndGeneBrowserUsesDefaultWidth reads.
     */
    public void setDataBrowserUsesDefaultWidth(boolean dataBrowserUsesDefaulWidth) {
        this.globalProperties.put("PREF_WIDTH", Boolean.toString(dataBrowserUsesDefaulWidth));
    }

    public void setFilterDataBrowserOnly(boolean filterDataBrowserOnly) {
        this.globalProperties.put("PARTIAL_FILTER", Boolean.toString(filterDataBrowserOnly));
    }

    public boolean isPositionTrackTitlesAbove() {
        if (this.globalProperties.containsKey("TITLES_ABOVE")) {
            return new Boolean(this.globalProperties.getProperty("TITLES_ABOVE"));
        }
        return DefaultSettings.SHOW_TITLES_ABOVE_TRACKS;
    }

    public void setPositionTrackTitlesAbove(boolean positionTrackTitlesAbove) {
        this.globalProperties.put("TITLES_ABOVE", Boolean.toString(positionTrackTitlesAbove));
    }

    public boolean isHideBackgroundCalculationMenu() {
        if (this.globalProperties.containsKey("HIDE_BG")) {
            return new Boolean(this.globalProperties.getProperty("HIDE_BG"));
        }
        return DefaultSettings.HIDE_BG_CALC_MENU;
    }
    
    public boolean isBackgroundCalculationMenuDefaultToSeqSet() {
        if (this.globalProperties.containsKey("BG_SS_DEFAULT")) {
            return new Boolean(this.globalProperties.getProperty("BG_SS_DEFAULT"));
        }
        return false;
    }

    public void setHideBackgroundCalculationMenu(boolean hide) {
        this.globalProperties.put("HIDE_BG", Boolean.toString(hide));
    }
    
    public void setBackgroundCalculationMenuDefault(boolean useSeqSet) {
        this.globalProperties.put("BG_SS_DEFAULT", Boolean.toString(useSeqSet));
    }

    public double[] getOverrideBackgroundFrequenciesIfEnabled() {
        // The override is on only when BG_CONSTANT holds exactly four comma-separated numbers,
        // such as '0.3,0.2,0.2,0.3'. Three values or a non-numeric token returns null, which means
        // the normal frequencies are used. The numbers are not checked to sum to one.
        if (this.globalProperties.containsKey("BG_CONSTANT")) {
            String[] commaDelimited = this.globalProperties.getProperty("BG_CONSTANT").split(",");
            if (commaDelimited.length != 4) {
                return null;
            }
            double[] bg = new double[4];
            for (int i = 0; i < 4; i++) {
                try {
                    bg[i] = Double.parseDouble(commaDelimited[i]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return bg;
        }
        return null;
    }
    
    public void setOverrideBackgroundFrequencies(double[] bg) {
        // A null or wrong-length array removes the override instead of storing it. For example,
        // {0.3, 0.2, 0.2, 0.3} is stored as '0.3,0.2,0.2,0.3' in Double's string form.
        if(bg == null || bg.length != 4) {
            this.globalProperties.remove("BG_CONSTANT");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bg.length; i++) {
            if(i > 0) {
                sb.append(",");
            }
            sb.append(bg[i]);            
        }
        this.globalProperties.put("BG_CONSTANT", sb.toString());
    }

    public boolean isPreCacheLocationSets() {
        if (this.globalProperties.containsKey("PRECACHE")) {
            return new Boolean(this.globalProperties.getProperty("PRECACHE"));
        }
        return DefaultSettings.PRECACHE_LOCATIONSETS;
    }

    public void setPreCacheLocationSets(boolean cache) {
        this.globalProperties.put("PRECACHE", Boolean.toString(cache));
    }

    public boolean isMakeManagerAndNewPlotFillWindow() {
        if (this.globalProperties.containsKey("BIG_MENU")) {
            return new Boolean(this.globalProperties.getProperty("BIG_MENU"));
        }
        return false;
    }

    public void setMakeManagerAndNewPlotFillWindow(boolean fill) {
        this.globalProperties.put("BIG_MENU", Boolean.toString(fill));
    }

    public boolean isShowProjectInTrackTitles() {
        if (this.globalProperties.containsKey("SHOW_PROJ")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_PROJ"));
        }
        return false;
    }

    public void setShowProjectInTrackTitles(boolean show) {
        this.globalProperties.put("SHOW_PROJ", Boolean.toString(show));
    }

    public boolean isShowModeInTrackTitles() {
        if (this.globalProperties.containsKey("SHOW_MODE")) {
            return new Boolean(this.globalProperties.getProperty("SHOW_MODE"));
        }
        return false;
    }

    public void setShowModeInTrackTitles(boolean show) {
        this.globalProperties.put("SHOW_MODE", Boolean.toString(show));
    }

    public Color getPlotXAxisTextColor() {
        if (this.globalProperties.containsKey("PLOTB_FONT_FG")) {
            return stringToColor(this.globalProperties.getProperty("PLOTB_FONT_FG"));
        }
        return DefaultSettings.DEFAULT_PLOT_BORDER_FONT_COLOR;
    }

    public double getTrackNoTitleSpacerHeightScale100() {
        // The text is parsed as a float and then widened, so a stored '0.1' reads back as about
        // 0.10000000149 rather than exactly 0.1; an unparsable value falls back to the
        // StaticSettings spacer height.
        if (this.globalProperties.containsKey("TRACK_NOTITLE_SPACER")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("TRACK_NOTITLE_SPACER"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return StaticSettings.segmentInterTrackSpacerHeight;
    }

    public void setTrackNoTitleSpacerHeightScale100(double size) {
        this.globalProperties.put("TRACK_NOTITLE_SPACER", Double.toString(size));
    }

    public double getTrackTitleSpacerHeightScale100() {
        // Parsed as a float like the spacer above, with the taller StaticSettings spacer that
        // leaves room for titles as its fallback.
        if (this.globalProperties.containsKey("TRACKTITLE_SPACER")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("TRACKTITLE_SPACER"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return StaticSettings.segmentInterTrackSpacerHeightWithRoomForTitles;
    }

    public void setTrackTitleSpacerHeightScale100(double size) {
        this.globalProperties.put("TRACKTITLE_SPACER", Double.toString(size));
    }

    public void setPlotXAxisTextColor(Color c) {
        this.globalProperties.put("PLOTB_FONT_FG", colorToString(c));
    }

    public Color getPlotYPrimaryAxisTextColor() {
        // Without its own key, the primary Y axis reuses the X axis colour, including that
        // getter's default.
        if (this.globalProperties.containsKey("PLOTY_FONT_FG")) {
            return stringToColor(this.globalProperties.getProperty("PLOTY_FONT_FG"));
        }
        return this.getPlotXAxisTextColor();
    }

    public void setPlotYPrimaryAxisTextColor(Color c) {
        this.globalProperties.put("PLOTY_FONT_FG", colorToString(c));
    }

    public Color getPlotYTrackExtAxisTextColor() {
        if (this.globalProperties.containsKey("PLOTTE_FONT_FG")) {
            return stringToColor(this.globalProperties.getProperty("PLOTTE_FONT_FG"));
        }
        return DefaultSettings.DEFAULT_PLOT_TRACK_EXTERNAL_FONT_COLOR;
    }

    public void setPlotYTrackExtAxisTextColor(Color c) {
        this.globalProperties.put("PLOTTE_FONT_FG", colorToString(c));
    }

    public Color getPlotBorderBackgroundColor() {
        if (this.globalProperties.containsKey("PLOTB_BG")) {
            return stringToColor(this.globalProperties.getProperty("PLOTB_BG"));
        }
        return DefaultSettings.DEFAULT_PLOT_BORDER_BG_COLOR;
    }

    public void setPlotBorderBackgroundColor(Color c) {
        this.globalProperties.put("PLOTB_BG", colorToString(c));
    }

    public float getPlotXAxisFontSize() {
        // Font sizes are stored with Float.toString and parsed back the same way; an unparsable
        // value is printed and the default is returned.
        if (this.globalProperties.containsKey("PLOTB_FONT_SIZE")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("PLOTB_FONT_SIZE"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return DefaultSettings.DEFAULT_PLOT_XAXIS_FONT_SIZE;
    }

    public void setPlotXAxisFontSize(float size) {
        this.globalProperties.put("PLOTB_FONT_SIZE", Float.toString(size));
    }

    public float getPlotYPrimaryAxisFontSize() {
        if (this.globalProperties.containsKey("PLOTY_FONT_SIZE")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("PLOTY_FONT_SIZE"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Falls back to the X axis font size, which in turn falls back to its own default.
        return this.getPlotXAxisFontSize();
    }

    public void setPlotYPrimaryAxisFontSize(float size) {
        this.globalProperties.put("PLOTY_FONT_SIZE", Float.toString(size));
    }

    public float getPlotYTrackAxisExtFontSize() {
        if (this.globalProperties.containsKey("PLOTT_FONT_SIZE")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("PLOTT_FONT_SIZE"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return DefaultSettings.DEFAULT_PLOT_YTRACKAXIS_FONT_SIZE;
    }

    public void setPlotYTrackAxisExtFontSize(float size) {
        this.globalProperties.put("PLOTT_FONT_SIZE", Float.toString(size));
    }

    public float getPlotBorderSequenceNameFontSize() {
        if (this.globalProperties.containsKey("PLOTB_SEQ_FONT_SIZE")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("PLOTB_SEQ_FONT_SIZE"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return DefaultSettings.DEFAULT_PLOT_BORDER_SEQUENCE_NAME_FONT_SIZE;
    }

    public void setPlotBorderSequenceNameFontSize(float size) {
        this.globalProperties.put("PLOTB_SEQ_FONT_SIZE", Float.toString(size));
    }

    public boolean isYPrimaryAxisOnLeft() {
        if (this.globalProperties.containsKey("YP_LEFT")) {
            return new Boolean(this.globalProperties.getProperty("YP_LEFT"));
        }
        return true;
    }

    public void setYPrimaryAxisIsLeft(boolean isLeft) {
        this.globalProperties.put("YP_LEFT", Boolean.toString(isLeft));
    }

    public boolean isYTrackAxisIntOnLeft() {
        if (this.globalProperties.containsKey("YTI_LEFT")) {
            return new Boolean(this.globalProperties.getProperty("YTI_LEFT"));
        }
        return false;
    }

    public void setYTrackAxisIntIsLeft(boolean isLeft) {
        this.globalProperties.put("YTI_LEFT", Boolean.toString(isLeft));
    }

    public boolean isYTrackAxisExtOnLeft() {
        if (this.globalProperties.containsKey("YTE_LEFT")) {
            return new Boolean(this.globalProperties.getProperty("YTE_LEFT"));
        }
        return true;
    }

    public void setYTrackAxisExtIsLeft(boolean isLeft) {
        this.globalProperties.put("YTE_LEFT", Boolean.toString(isLeft));
    }

    public boolean isShowPrimaryYAxis() {
        if (this.globalProperties.containsKey("PY_SHOW")) {
            return new Boolean(this.globalProperties.getProperty("PY_SHOW"));
        }
        return true;
    }

    public void setShowPrimaryYAxis(boolean show) {
        this.globalProperties.put("PY_SHOW", Boolean.toString(show));
    }

    public boolean isShowTrackExtYAxis() {
        if (this.globalProperties.containsKey("PTE_SHOW")) {
            return new Boolean(this.globalProperties.getProperty("PTE_SHOW"));
        }
        return true;
    }

    public void setShowTrackExtYAxis(boolean show) {
        this.globalProperties.put("PTE_SHOW", Boolean.toString(show));
    }

    public boolean isTrackExtYAxisWithStandardTicks() {
        if (this.globalProperties.containsKey("PTE_STD_TICKS")) {
            return new Boolean(this.globalProperties.getProperty("PTE_STD_TICKS"));
        }
        return true;
    }

    public void setTrackExtYAxisWithStandardTicks(boolean show) {
        this.globalProperties.put("PTE_STD_TICKS", Boolean.toString(show));
    }

    public boolean isShowTrackIntYAxis() {
        if (this.globalProperties.containsKey("PTI_SHOW")) {
            return new Boolean(this.globalProperties.getProperty("PTI_SHOW"));
        }
        return false;
    }

    public void setShowTrackIntYAxis(boolean show) {
        this.globalProperties.put("PTI_SHOW", Boolean.toString(show));
    }

    public boolean isLimitPrimaryYAxisToAreaAboveTracks() {
        if (this.globalProperties.containsKey("PY_ABOVE")) {
            return new Boolean(this.globalProperties.getProperty("PY_ABOVE"));
        }
        return true;
    }

    public void setLimitPrimaryYAxisToAreaAboveTracks(boolean limit) {
        this.globalProperties.put("PY_ABOVE", Boolean.toString(limit));
    }

    public float getMaxLineStrokeWidth() {
        if (this.globalProperties.containsKey("LINE_MAX_W")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("LINE_MAX_W"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return DefaultSettings.DEFAULT_MAX_LINE_STROKE_WIDTH;
    }

    public void setMaxLineStrokeWidth(float size) {
        this.globalProperties.put("LINE_MAX_W", Float.toString(size));
    }

    public PlotAestheticSettings getPlotAestheticSettings() {
        // Built fresh on each call from the current border colour, X axis text colour, X axis font
        // size and sequence name font size.
        return new PlotAestheticSettings(this.getPlotBorderBackgroundColor(), this.getPlotXAxisTextColor(), this.getPlotXAxisFontSize(), this.getPlotBorderSequenceNameFontSize());
    }

    public boolean isIncludeCreatedDateInManager() {
        // Fixed to true; no property or setter in this class changes it.
        return true;
    }

    public boolean isFillTrackOnlyPlots() {
        if (this.globalProperties.containsKey("FILL_MODE")) {
            return new Boolean(this.globalProperties.getProperty("FILL_MODE"));
        }
        return false;
    }

    public void setFillTrackOnlyPlots(boolean fill) {
        this.globalProperties.put("FILL_MODE", Boolean.toString(fill));
    }

    public boolean isSuppressTrackShapeInnerText() {
        if (this.globalProperties.containsKey("NO_INNER_TEXT")) {
            return new Boolean(this.globalProperties.getProperty("NO_INNER_TEXT"));
        }
        return false;
    }

    public void setUseMaximumDeviationFromZeroForTiledSetZoom(boolean useZeroDev) {
        this.globalProperties.put("ZOOM_VALUES", Boolean.toString(useZeroDev));
    }

    public boolean isUseMaximumDeviationFromZeroForTiledSetZoom() {
        if (this.globalProperties.containsKey("ZOOM_VALUES")) {
            return new Boolean(this.globalProperties.getProperty("ZOOM_VALUES"));
        }
        return true;
    }

    public void setSuppressTrackShapeInnerText(boolean suppress) {
        this.globalProperties.put("NO_INNER_TEXT", Boolean.toString(suppress));
    }

    public boolean isShowExternalYTrackAxisShading() {
        if (this.globalProperties.containsKey("EXT_SHADE")) {
            return new Boolean(this.globalProperties.getProperty("EXT_SHADE"));
        }
        return true;
    }

    public void setShowExternalYTrackAxisShading(boolean show) {
        this.globalProperties.put("EXT_SHADE", Boolean.toString(show));
    }

    public float getPreferredGeneNameFontSize() {
        // Both a missing and an unparsable value give 14.
        if (this.globalProperties.containsKey("GENE_FONT_SIZE")) {
            try {
                return Float.parseFloat(this.globalProperties.getProperty("GENE_FONT_SIZE"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 14f;
            }
        }
        return 14f;
    }

    public void setPreferredGeneNameFontSize(float size) {
        this.globalProperties.put("GENE_FONT_SIZE", Float.toString(size));
    }

    private static Color stringToColor(String s) {
        // Expects 'r,g,b,a' as written by colorToString; a different token count or a non-integer
        // token gives red. Integers outside 0 to 255 reach the Color constructor, which throws
        // IllegalArgumentException, and that exception is not caught here.
        String[] tokens = s.split(",");
        if (tokens.length != 4) {
            return Color.red;
        }
        try {
            return new Color(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return Color.red;
        }
    }

    private static String colorToString(Color c) {
        // Alpha is kept as the fourth token; for example, an opaque Color(10, 20, 30) becomes
        // '10,20,30,255'.
        return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
    }
}
