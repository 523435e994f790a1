package gui.menus.components.filters;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.FilterCondition;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import data.filters.DataFilter;
import data.filters.DataFilterConfig;

import gui.interfaces.ActivityListener;
import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.util.motifFinder.ProgressRibbon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.math.util.MathUtils;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * A menu that allows users to combine DataFilterConfigs into a DataFilter describing the current
 * selection criteria
 */
@SuppressWarnings({"unchecked", "serial"})
public class BetterDataFilterChooser extends JPanel implements SelectionListener<LocationSet>{

    // Variables holding internal state
    private DataFilter currentFilter = null;
    private LocationSet currentLocationSet = null;
    private final GenericComboBox<ProjectAnno> projCombo;
    private final GenericConditionalComboBox<DataSet,ProjectAnno> dsConditionalCombo;
    private final GenericComboBox<FilterCondition> fcCombo;
    private final BetterFilterTable filterTable;
    private final JButton addButton;
    private final JLabel currentCount = new JLabel();
    private final ProgressRibbon ribbon;
    private final AdaptiveSpinner spinner;
   
    // Objects listening for info about new activity        
    private final List<SelectionListener<DataFilter>> listeners =
                new ArrayList<SelectionListener<DataFilter>>();

    /**
     * Constructor initializes values
     *
     */
    public BetterDataFilterChooser() {
        projCombo = new GenericComboBox(new ArrayList<ProjectAnno>());
        dsConditionalCombo = new GenericConditionalComboBox<DataSet,ProjectAnno>(new ArrayList<DataSet>(),new HashMap<ProjectAnno,Set<DataSet>>());
        fcCombo = new GenericComboBox<FilterCondition>(new ArrayList());
        spinner = new AdaptiveSpinner();
        filterTable = new BetterFilterTable(this);
        addButton = new JButton(StaticSettings.ICON_ADD_SMALL);
        addButton.setToolTipText("Add new filter");
        ribbon = new ProgressRibbon();
        ribbon.showPercentText(false);
        ribbon.setBackground(Color.DARK_GRAY);
        ribbon.setLabelForeground(Color.WHITE);

        initListeners();
        initSettings();
        initLayout();
        // Called with the still-null field, so the panel starts in its "no filter" state: ribbon
        // hint text, "-- No Filters --" label and an empty table. No listeners are registered yet,
        // so nobody is notified.
        setAndStartFilter(currentFilter);
    }

    private void populateCombos(){
        if(currentLocationSet==null){
            projCombo.reinitializeBox(new ArrayList());
            dsConditionalCombo.reinitializeBox(new ArrayList<DataSet>(),new HashMap());
            fcCombo.reinitializeBox(new ArrayList());
            projCombo.setFirstObjectAsSelected();
        } else {
            // Data sets are sorted so the combo order stays the same each time a location set is
            // chosen.
            List<DataSet> dataSets = new ArrayList(AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(currentLocationSet, true));
            Collections.sort(dataSets);
            ProjectAnno projForGlobalDataSet = ProjectAnno.getGlobal(currentLocationSet.getSequenceSet());
            Map<ProjectAnno,Set<DataSet>> proj2dataset = new HashMap<ProjectAnno,Set<DataSet>>();
            for(DataSet ds : dataSets){
                ProjectAnno proj = ds.getProjectAnno();
                // Data sets without a project are grouped under the global project of the location
                // set's sequence set, so every data set can be reached from the project combo.
                if(proj==null) {
                    proj = projForGlobalDataSet;
                }
                if(!proj2dataset.containsKey(proj)) {
                    proj2dataset.put(proj, new HashSet());
                }
                proj2dataset.get(proj).add(ds);
            }
            List<ProjectAnno> sortedProjects = new ArrayList<ProjectAnno>(proj2dataset.keySet());
            Collections.sort(sortedProjects);
            // The data set combo gets its new project map before the project combo is refilled.
            // Selecting the first project then notifies it, and it filters against the new map
            // rather than the old one.
            dsConditionalCombo.reinitializeBox(dataSets, proj2dataset);
            projCombo.reinitializeBox(sortedProjects);
            projCombo.setFirstObjectAsSelected();
            updateAddButtonEnabledStatus();
        }
    }

    private void updateAddButtonEnabledStatus(){
        this.addButton.setEnabled(dsConditionalCombo.getCurrentSelectedObject()!=null);
    }

    private void initListeners() {
        // basic project/dataset selection listeners
        projCombo.addListener(dsConditionalCombo);
        dsConditionalCombo.addListener(new SelectionListener<DataSet>(){
            public void newSelection(DataSet object) {
                // The value spinner is usable only while the data set combo has entries.
                spinner.setEnabled(!dsConditionalCombo.isCurrentlyEmpty());
                updateAddButtonEnabledStatus();
                // A null selection returns here, so the spinner keeps the model of the last
                // non-null data set.
                if(object==null) {
                    return;
                }
                spinner.setCurrentValueType(object.getDataType().getValueType());
            }
        });
        // this one deals with the FilterCondition combo box
        dsConditionalCombo.addListener(new SelectionListener<DataSet>(){
            public void newSelection(DataSet object) {
                // Boolean data sets get an empty, disabled operator combo. The add button then
                // builds their config with a null condition.
                if(object!=null && object.getDataType().getValueType() != ValueType.Boolean){
                    // Boolean data sets have no selectable filter condition
                    // But the other DataSets do
                    if(fcCombo.isEmpty()){
                        fcCombo.reinitializeBox(Arrays.asList(FilterCondition.values()));
                        fcCombo.setFirstObjectAsSelected();
                        fcCombo.getJComboBox().setEnabled(true);
                    }
                } else if (fcCombo.containsObject(FilterCondition.Equals)){
                    fcCombo.reinitializeBox(new ArrayList<FilterCondition>());
                    fcCombo.getJComboBox().setEnabled(false);
                }
            }
        });

        // "add filter" button's listener
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DataSet ds = dsConditionalCombo.getCurrentSelectedObject();
                FilterCondition fc = fcCombo.getCurrentSelectedObject();
                Object value = spinner.getValue();
                // Rounded to one decimal to match the 0.1 spinner step. Stepping by 0.1 in a
                // double drifts, e.g. three steps give 0.30000000000000004, which becomes 0.3.
                if(value instanceof Double){
                    value = MathUtils.round((Double)value, 1);
                }

                if(ds==null) {
                    return;
                }

                // addFilter may refuse the config as a duplicate or as a sixth filter, in which
                // case nothing changes.
                addFilter( new DataFilterConfig(ds, fc, value) );
            }
        });
    }

    public void initSettings() {
        projCombo.setFirstObjectAsSelected();
    }

    private void initLayout() {
        // basic layout & border
        JScrollPane tableScroll = new JScrollPane(filterTable);
        
        // Build "add new filter" panel
        JPanel selectionSubpanel = new JPanel();
        selectionSubpanel.setLayout(new BoxLayout(selectionSubpanel, BoxLayout.Y_AXIS));
        selectionSubpanel.setBackground(new Color(255, 250, 190));
        selectionSubpanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        selectionSubpanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        selectionSubpanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>This menu allows filtering based on <b>Data Set</b>s "
                        + "associated with the currently selected "
                        + "<b>Location Set</b> (in the main settings).  The panel is greyed out "
                        + "if no <b>Location Set</b> is selected or the <b>Location Set</b> "
                        + "has no associated <b>Data Set</b>s.", 100, "<br>"
        ));

        // Project selection Panel
        JPanel projPanel = new JPanel();
        projPanel.setOpaque(false);
        projPanel.add(getLabel("Project"));
        projPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        projCombo.getJComboBox().setPreferredSize(new Dimension(350, 22));
        projCombo.getJComboBox().setMaximumSize(new Dimension(350, 22));
        projPanel.add(projCombo.getJComboBox());
        selectionSubpanel.add(projPanel);

        // DataSet selection panel
        JPanel dsPanel = new JPanel();
        dsPanel.setOpaque(false);
        dsPanel.add(getLabel("Data Set"));
        dsPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        dsConditionalCombo.getJComboBox().setPreferredSize(new Dimension(350, 22));
        dsConditionalCombo.getJComboBox().setMaximumSize( new Dimension(350, 22));
        dsPanel.add(dsConditionalCombo.getJComboBox());
        selectionSubpanel.add(dsPanel);


        // FilterCondition (">","<", etc) panel
        JPanel fcPanel = new JPanel();
        fcPanel.setOpaque(false);
        fcPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        fcPanel.add(getLabel("Operator"));
        fcCombo.getJComboBox().setPreferredSize(new Dimension(350, 22));
        fcCombo.getJComboBox().setMaximumSize( new Dimension(350, 22));
        fcPanel.add(fcCombo.getJComboBox());
        selectionSubpanel.add(fcPanel);


        // Spinner panel
        JPanel spinPanel = new JPanel();
        spinPanel.setOpaque(false);
        spinPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        spinPanel.add(getLabel("Value"));
        spinner.setPreferredSize(new Dimension(350, 22));
        spinner.setMaximumSize( new Dimension(350, 22));
        spinPanel.add(spinner);
        selectionSubpanel.add(spinPanel);


        // add button Panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        buttonPanel.setBackground(new Color(0, 25, 0));
        buttonPanel.add(addButton);


        // main panel for the selection and button sub-panels
        JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new BorderLayout());
        selectionPanel.setBackground(new Color(255, 250, 190));
        selectionPanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new LineBorder(Color.BLACK)));
        selectionPanel.add(selectionSubpanel, BorderLayout.CENTER);
        selectionPanel.add(buttonPanel, BorderLayout.SOUTH);


        // label at the top with the count
        currentCount.putClientProperty("substancelaf.colorizationFactor", 1.0D);
        currentCount.setBackground(Color.DARK_GRAY);
        currentCount.setForeground(Color.WHITE);
        currentCount.setOpaque(true);
        currentCount.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        currentCount.setHorizontalTextPosition(SwingConstants.CENTER);
        currentCount.setHorizontalAlignment(SwingConstants.CENTER);
        currentCount.setToolTipText("Once a filter is in place, this label shows the number of "
                + "Locations that pass the filter (or '???' while calculating).");
        
        // put all subpanels together and do final formatting
        setLayout(new BorderLayout());
        add(selectionPanel, BorderLayout.NORTH);
        
        JPanel center = new JPanel();
        center.setLayout(new BorderLayout());
        center.add(currentCount, BorderLayout.NORTH);
        center.add(tableScroll, BorderLayout.CENTER);
        
        add(center, BorderLayout.CENTER);
        add(ribbon, BorderLayout.SOUTH);
    }
    
    /**
     * Resets the filter menu (clears the filter)
     */
    public void cancelFilters(){
        setAndStartFilter(null);
    }

    /**
     * Explicitly sets the current DataFilter.  A null value clears the filter; a cancelled
     * filter is rejected.
     *
     * @param filter value to set
     */
    public void setFilter(DataFilter filter){
        // Null clears the filter. A cancelled filter is rejected with IllegalArgumentException
        // before any state changes.
        if(filter==null){
            setAndStartFilter(null);
            return;
        }
        if(filter.isCancelled()) {
            throw new IllegalArgumentException("Cannot initialize filter menu with a cancelled filter.");
        }
        // Compared by reference. A different location set refills the combos; the old filter is
        // cancelled afterwards in setAndStartFilter.
        if(filter.getLocationSet() != currentLocationSet){
            currentLocationSet = filter.getLocationSet();
            populateCombos();
        }
        setAndStartFilter(filter);
    }

    /**
     * Adds a filter to the current value by combining the existing data filter (if one is in
     * place), with the new passed value.
     * @param config new filter requirement to add
     */
    public void addFilter(DataFilterConfig config){
        List<DataFilterConfig> configs = new ArrayList<DataFilterConfig>();

        // Start from the configs of the current filter (if one is in place)
        if(currentFilter!=null) {
            configs.addAll(currentFilter.getConfigs());
        }
        // test for the new element being same as currently existing
        for(DataFilterConfig c : configs){
            if(c.sameAs(config)){
                JOptionPane.showMessageDialog(this,"Filter already in place", "",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        
        // otherwise insert the new element and set.
        configs.add(config);

        // The limit is checked after the new config is appended. With 5 filters in place the list
        // reaches 6, the request is refused and the current 5 stay.
        if (configs.size() > 5){
            JOptionPane.showMessageDialog(this,"No more than 5 filters are allowed", "",
                        JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Each change builds a new DataFilter; setAndStartFilter cancels the previous one.
        setAndStartFilter(new DataFilter(configs));
    }

    /**
     * Removes the filter corresponding to the passed config.  It is an error to pass a value that
     * is not among the current configs.
     * @param config DataFilterConfig to remove.
     */
    public void removeFilter(DataFilterConfig config){
        // The table only offers configs of the current filter, so any other config is treated as a
        // programming error.
        if(currentFilter==null || ! currentFilter.getConfigs().contains(config)){
            throw new IllegalArgumentException("Config removal request should never occur when " +
                    "filter does not contain config");
        }
        List<DataFilterConfig> configs = currentFilter.getConfigs();
        // The list returned by getConfigs is modified and passed to the new filter. Removing the
        // last config clears the filter instead of building an empty one.
        configs.remove(config);
        if(configs.isEmpty()) {
            setAndStartFilter(null);
        }
        else {
            setAndStartFilter(new DataFilter(configs));
        }
    }

    /**
     * Sets the current filter, cancels the old one, and starts the current one
     *
     * @param filter Filter to record as current & start; may be null
     */
    private void setAndStartFilter(DataFilter filter){
        // Cancel & set new filter
        if(currentFilter!=null){
            // The old filter is cancelled before it is replaced, so it stops working and its
            // completion updates nothing.
            currentFilter.cancel();
        }
        if(filter==null) {
            ribbon.setText(" No current data filters.  Use the '+' button to add a filter.");
        }
        else {
            ribbon.setText(" "+filter.toString());
        }
        // The count label shows the no-filter text until the completion listener fills in the
        // counts for the new filter.
        setPassingLabelText(null);
        currentFilter = filter;
        filterTable.setDataFilter(currentFilter);

        // Inform caring listeners about new filter
        for(SelectionListener<DataFilter> listener : listeners){
            // Listeners are told about every change, including null when filters are cleared. This
            // happens before the new filter is started.
            listener.newSelection(currentFilter);
        }
        
        // Start operations on the table
        ribbon.setIndeterminate(true);
        ribbon.setProgress(0);
        // An indeterminate ribbon runs only while a filter exists. It switches to 100% when that
        // filter completes.
        ribbon.setProgressEnabled(currentFilter!=null);
        if(currentFilter==null) {
            return;
        }
        // This is attached before startFilter is called.
        currentFilter.addCompletionListener(new ActivityListener<DataFilter>(){
            public void newActivity(DataFilter filter) {
                // A completion from a filter that has since been replaced is ignored, so the label
                // and ribbon show only the current filter.
                if(currentFilter==filter){
                    setPassingLabelText(filter);
                    ribbon.setIndeterminate(false);
                    ribbon.setProgress(100);
                }
            }
        });
        currentFilter.startFilter();
    }

    /**
     * Sets the lock of the current filter against cancel requests (returns null if there is no
     * filter or it is cancelled).
     * @param lockAgainstCancelRequests true... shows that the DATA_FILTER is nominally done and
     *                                      any cancel requests should be ignored.  false ... it
     *                                      should be cancelled
     * @return The currently configured DATA_FILTER
     */
    public DataFilter getFilter(boolean lockAgainstCancelRequests){
        // Null is returned both when no filter exists and when the current one was cancelled; no
        // lock is set in either case.
        if(currentFilter==null || currentFilter.isCancelled()) {
            return null;
        }
        // True marks the filter as done and makes it ignore later cancel requests. False leaves it
        // open to cancellation.
        currentFilter.setLock(lockAgainstCancelRequests);
        return currentFilter;
    }

    /**
     * Updates the label for the current count of the passed DATA_FILTER
     * @param filter Data Filter whose count is desired (null shows that no filter is in place)
     */
    private void setPassingLabelText(DataFilter filter){
        if(filter==null){
            currentCount.setText("-- No Filters --");
        } else if(!filter.isCancelled()){
            Integer pass = filter.getNumPassingIfDone();
            Integer ttl = filter.getNumNotNullIfDone();
            // Counts still unknown show as "???". Known counts use the default locale's grouping,
            // e.g. 12345 is shown as "12,345" where commas group digits.
            String passString = pass==null ? "???" : NumberFormat.getInstance().format(pass);
            String ttlString = ttl==null ? "???" : NumberFormat.getInstance().format(ttl);
            currentCount.setText( getCountText(passString, ttlString) );
        }
    }

    /**
     * Actual text displayed for the count
     */
    private String getCountText(String passString, String ttlString){
        // Produces e.g. "COMBINED: 1,200 of 3,400", the passing locations out of the non-null
        // ones.
        return "<html><b>COMBINED:</b> "
                        +passString+" of "+ttlString;
    }

    /**
     * Adjustable spinner whose type and increment value adjusts based on the currently selected
     * DATA_SET
     */
    private class AdaptiveSpinner extends JToolTippedSpinner {
        List<Boolean> boolOptions;
        ValueType currentValueType = null;
        public AdaptiveSpinner(){
            super();
            boolOptions = new ArrayList<Boolean>();
            boolOptions.add(true);
            boolOptions.add(false);
        }
        public void setCurrentValueType(ValueType valueType){
            if(valueType==currentValueType) {
                return;
            }
            // Each switch installs a new model, which resets the value to 0, 0.0 or true. Number
            // models allow -10,000,000 to 10,000,000.
            switch(valueType){
                case Decimal:
                    setModel(new SpinnerNumberModel(0.0,-10000000,10000000,.1));
                    break;
                case Boolean:
                    setModel(new SpinnerListModel(boolOptions));
                    break;
                case Integer:
                    setModel(new SpinnerNumberModel(0,-10000000,10000000,1));
                    break;
                // Unhandled value types keep the previous model and skip the tooltip update.
                default: return;
            }
            updateToolTip();
        }
    }

    /**
     * Convenience method creates a JLabel object for the "Add New Filter" panel
     */
    private JLabel getLabel(String text){
        JLabel lbl = new JLabel(text+": ");
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setOpaque(false);
        lbl.setHorizontalAlignment(SwingConstants.RIGHT);
        lbl.setMaximumSize(new Dimension(100, 22));
        lbl.setPreferredSize(new Dimension(100, 22));
        return lbl;
    }

    /**
     * Reacts to a newly selected Location Set
     */
    public void newSelection(LocationSet locationSet) {
        // Reselecting the same location set keeps the filter in place.
        if(locationSet == currentLocationSet) {
            return;
        }
        this.currentLocationSet = locationSet;
        // The filter is cleared before the combos are refilled, because its configs refer to data
        // sets of the previous location set.
        setAndStartFilter( null );
        populateCombos();
    }

    public void addListener(SelectionListener<DataFilter> listener){
        listeners.add(listener);
    }
}
