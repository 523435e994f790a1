/*
 * A JTable over LocationSetMotifPlotterSelectorTableModel, wrapped in a TableSorter built with
 * this table's header. Swing selection is switched off because clicks are handled by the model's
 * isCellEditable. Custom renderers draw the radio-button cells centred and the color cell as a
 * filled swatch, chosen by the column classes the model reports. hookUpButtonPanel must be called
 * after construction to wire a search-and-select button and select-all and select-none buttons to
 * the same model.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.table.rendererseditors.IntegerFormattedRenderer;
import gui.table.rendererseditors.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableColumn;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

/**
 * Table for selecting location sets for the motif plotter.
 */
public class LocationSetMotifPlotterSelectorTable extends JTable
{
    /**
     * The unsorted model, kept apart from the sorter installed on the table so that button
     * handlers and callers work on the data directly.
     */
    private final LocationSetMotifPlotterSelectorTableModel model;

    /**
     * Constructor for the JTable
     *
     */
    public LocationSetMotifPlotterSelectorTable(LocationSet[] locationSets)
    {
        model = new LocationSetMotifPlotterSelectorTableModel(locationSets);
        TableSorter sorterModel = new TableSorter(model, this.getTableHeader());
        this.setModel(sorterModel);

        // Every kind of selection is turned off, so no row or cell highlighting appears when the
        // model reacts to clicks.
        this.getTableHeader().setReorderingAllowed(false);
        this.setColumnSelectionAllowed(false);
        this.setCellSelectionEnabled(false);
        this.setRowSelectionAllowed(false);

        // Renderers are matched by column class, which the model takes from the values in visible
        // row 0. That covers the Ctrl and Query buttons, the location count as Integer or Long,
        // and the color swatch.
        this.setDefaultRenderer(JRadioButton.class, new RadioRenderer());
        this.setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
        this.setDefaultRenderer(Long.class, new IntegerFormattedRenderer());
        this.setDefaultRenderer(Color.class, new ColorLabelRenderer());

        //get column being rendered
        TableColumn column = null;

        //loop thru all columns
        for (int i = 0; i < this.getModel().getColumnCount(); i++)
        {
            //get current column
            column = this.getColumnModel().getColumn(i);

            //set width according to i
            switch (i)
            {
                // Widths follow the model's column order: checkbox 25, color 25, Ctrl 50, Query
                // 50, name 300, description 400, count 50, and any further column 350.
                case 0:
                    column.setPreferredWidth(25);
                    break;
                case 1:
                    column.setPreferredWidth(25);
                    break;
                case 2:
                    column.setPreferredWidth(50);
                    break;
                case 3:
                    column.setPreferredWidth(50);
                    break;
                case 4:
                    column.setPreferredWidth(300);
                    break;
                case 5:
                    column.setPreferredWidth(400);
                    break;
                case 6:
                    column.setPreferredWidth(50);
                    break;
                default:
                    column.setPreferredWidth(350);
            }
        }
    }

    /**
     * Gives access to the internal model so you can access the tables contents
     */
    public LocationSetMotifPlotterSelectorTableModel getCoreModel()
    {
        return model;
    }

    /**
     * Hooks up the SelectAndSearchButtonPanel
     */
    public void hookUpButtonPanel(final SelectAndSearchButtonPanel buttonPanel)
    {
        // The search covers every location set in the model, not only the visible ones, and each
        // chosen set is marked selected through selectLocationSet. That also gives it a color and
        // enables its radio buttons.
        buttonPanel.getSearchAndSelectButton().addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                SearchBox<LocationSet> searchBox =
                        new SearchBox<LocationSet>(model.getLocationSets(), 2);

                GUIController.getInstance().launchInModalFrame(searchBox,
                        new Dimension(400, 400), "Location Set Search");

                // The selection is read right after launchInModalFrame returns; an empty list
                // changes nothing.
                List<LocationSet> selected = searchBox.getSelectedItems();

                for (LocationSet ls : selected)
                    model.selectLocationSet(ls);
            }
        });

        buttonPanel.getSelectAllButton().addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Affects only rows of the sequence set currently shown. When no sequence set is
                // shown, nothing happens.
                model.setCurrentlyVisibleSelectionState(true);
            }
        });

        buttonPanel.getSelectNoneButton().addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                model.setCurrentlyVisibleSelectionState(false);
            }
        });
    }


    /**
     * Renders the JRadioButtons in the Ctrl and Query columns
     */
    protected class RadioRenderer extends SubstanceDefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            // A null value yields no component, and any value that is not a JRadioButton is drawn
            // as a "?" label.
            if (value == null)
                return null;

            // If not the right data type then just return a generic component.
            if (!(value instanceof JRadioButton))
                return new JLabel("?");

            // RENDER THE OBJECT
            JRadioButton button = (JRadioButton) value;

            // The model's own button instance is centred between two glues. Panel and button are
            // made non-opaque so the row background shows through.
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            p.add(Box.createHorizontalGlue());
            p.add(button);
            p.add(Box.createHorizontalGlue());

            p.setOpaque(false);
            button.setOpaque(false);

            return p;
        }
    }

    /**
     * Draws a Color value as a solid cell. The parent renderer is asked for an empty-text
     * component, then its background and a 3-pixel matte border are set to that color. An
     * unselected row gets the model's fully transparent color, so its cell shows no swatch.
     */
    protected class ColorLabelRenderer extends SubstanceDefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            if (value == null)
                return null;

            // If not the right data type then just return a generic component.
            if (!(value instanceof Color))
                return new JLabel("?");

            // An empty string is passed so no text, such as the Color's string form, is drawn over
            // the swatch.
            Component c = super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);

            c.setBackground((Color) value);
            if (c instanceof JLabel)
                ((JLabel) c).setBorder(new MatteBorder(3, 3, 3, 3, (Color) value));

            return c;
        }
    }
}
