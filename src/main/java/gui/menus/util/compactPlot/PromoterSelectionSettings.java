/*
 * Holds the gene names, promoter boundary settings and gene set chosen for promoter mode in final
 * fields. attemptToLaunch reads the gene set and minimum and maximum lengths from it to check the
 * input, then passes it to promoter extraction.
 */
package gui.menus.util.compactPlot;

import annotations.LocationSet;

import gui.menus.components.commonelements.PromoterCalibrationPanel;

import java.util.List;

public class PromoterSelectionSettings {
    private final List<String> geneNames;
    private final PromoterCalibrationPanel.PromoterBoundarySettings promSettings;
    private final LocationSet geneSet;
    
    /**
     * The constructor is protected, so only this package or subclasses can create one; it stores
     * the given references as they are.
     */
    protected PromoterSelectionSettings(List<String> geneNames, PromoterCalibrationPanel.PromoterBoundarySettings promSettings, LocationSet geneSet) {
        this.geneNames = geneNames;
        this.promSettings = promSettings;
        this.geneSet = geneSet;
    }
    
    public List<String> getGeneNames() {
        return geneNames;
    }
    
    public PromoterCalibrationPanel.PromoterBoundarySettings getPromSettings() {
        return promSettings;
    }

    public LocationSet getGeneSet() {
        return geneSet;
    }
}
