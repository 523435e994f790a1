/*
 * Result panel for one submitted query. It shows a loading label until the first call to
 * getInnerTab, then swaps in an inner tabbed pane with one RocResultPlots per motif, created on
 * demand and cached. The constructor turns the null-for-full-set list into colored series ordered
 * with the query first. It also carries the query, the optional control and the FisherExact
 * instance for the plot builders.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.MotifScoreType;
import annotations.interfaces.Annotated;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.AbstractResultTab;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import belbefen.FisherExact;

import utilities.gui.GuiUtilityMethods;

public class RocResultTab extends AbstractResultTab{
    private final Annotated query;
    /**
     * Caches one plot panel per motif so that repeated lookups reuse the same inner tab.
     */
    private final Map<ScorableSeq, RocResultPlots> motif2tab;
    private final List<Annotated> orderedSeries;
    private final Map<Annotated, Color> anno2color;
    private final JTabbedPane tabPane;
    private final Annotated optionalCtrl;
    private final JLabel loadingLabel;
    /**
     * Becomes true once the loading label has been replaced by tabPane.
     */
    private boolean tabPaneAdded = false;
    private final FisherExact  fisherExactNullIfNoCtrl;
    
    public RocResultTab(final SequenceSet sequenceSet, Annotated query, final Annotated optionalsCtrl, final List<LocationSet> locationSetsNullForSequenceSet, List<Color> lineColors, FisherExact fisherExactNullIfNoCtrl){
        this.query = query;
        this.optionalCtrl = optionalsCtrl;
        this.fisherExactNullIfNoCtrl = fisherExactNullIfNoCtrl;
        
        orderedSeries = new ArrayList<Annotated>();
        anno2color = new HashMap<Annotated, Color>();
        // Starts at -1 and is incremented first, so it stays the index into lineColors matching
        // the current location set. lineColors must be at least as long as the location set list.
        int i = -1;
        for(LocationSet ls : locationSetsNullForSequenceSet){
            i++;
            // A null entry stands for the full sequence set. Example: [null, A] with colors [red,
            // blue] gives series [sequenceSet, A], with sequenceSet mapped to red and A mapped to
            // blue.
            if(ls == null){
                orderedSeries.add(sequenceSet);
                anno2color.put(sequenceSet, lineColors.get(i));
            }else{
                orderedSeries.add(ls);
                anno2color.put(ls, lineColors.get(i));
            }
        }
        
        // The query is matched by identity and sorted first; all other series are ordered by name.
        Collections.sort(orderedSeries, new Comparator<Annotated>() {

            public int compare(Annotated o1, Annotated o2) {
                if(o1 == query){
                    return -1;
                }else if(o2 == query){
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            }
        });
            
        
        motif2tab = new HashMap<ScorableSeq, RocResultPlots>();
        tabPane = new JTabbedPane();
        loadingLabel = GuiUtilityMethods.createLoadingLabel();
        initLayout();
    }

    
    private void initLayout() {
        this.add(loadingLabel, BorderLayout.CENTER);
    }
    
    /**
     * The first call swaps the loading label for the tabbed pane. A motif already in the cache is
     * returned as is, ignoring scoreType, which is used only when a new tab is created.
     */
    public RocResultPlots getInnerTab(ScorableSeq motif, MotifScoreType scoreType){
        if(!tabPaneAdded){
            this.remove(loadingLabel);
            this.add(tabPane, BorderLayout.CENTER);
            tabPaneAdded = true;
            this.revalidate();
        }
        if(motif2tab.containsKey(motif)){
            return motif2tab.get(motif);
        }
        RocResultPlots innerTab = new RocResultPlots(motif, orderedSeries, anno2color, scoreType, query, optionalCtrl);
        motif2tab.put(motif, innerTab);
        tabPane.addTab(motif.getName(), innerTab);
        tabPane.setToolTipTextAt(tabPane.getTabCount()-1, motif.getToolTip());
        return innerTab;
    }

    
    public List<Annotated> getOrderedAnnos() {
        return orderedSeries;
    }
    
    

    public Annotated getOptionalCtrl() {
        return optionalCtrl;
    }

    /**
     * Returns null whenever this tab has no control, even though the menu may pass its shared
     * FisherExact to such tabs.
     */
    public FisherExact getFisherExactNullIfNoCtrl(){
        if(optionalCtrl == null){
            return null;
        }
        return fisherExactNullIfNoCtrl;
    }
}
