/*
 * Offers a single-selection list of objects, and picking any entry closes the surrounding window
 * straight away. Callers then read entrySubmitted and getSelectedObject to learn what was chosen.
 * The cancel button clears the selection before closing, so entrySubmitted stays false. A custom
 * renderer gives each row its own tooltip when the object supplies one, and two static helpers
 * build the wrapped HTML tooltips used for the autofill lists.
 */
package gui.menus.components.commonelements;

import annotations.interfaces.ToolTipped;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class NameOptionsBox extends JPanel {

	/**
	 * List of selectable objects
	 */
	private final JList list;

	private final JButton cancelButton;

	/**
	 * This flag is set only by a real selection in the list listener and is never reset, so a
	 * panel reports a submission once for its whole life.
	 */
	private boolean entrySubmitted = false;

	private DefaultListModel listModel;

	private final String tooltip;

	public NameOptionsBox(List<? extends Object> sortedObjects, String tooltip) {
		// The list overload copies the objects into an array, keeping their order, and passes it
		// to the array constructor.
		this(sortedObjects.toArray(new Object[sortedObjects.size()]), tooltip);
	}

	public NameOptionsBox(Object[] sortedObjects, String tooltip) {
		this.tooltip = tooltip;
		list = new JList();
		listModel = new DefaultListModel();

		for (int i = 0; i < sortedObjects.length; i++) {
			listModel.addElement(sortedObjects[i]);
		}

		list.setModel(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new TooltippedRenderer());
		cancelButton = new JButton(StaticSettings.ICON_NO);
		cancelButton.setToolTipText("Close without selecting");
		initListeners();
		initLayout();
	}

	public boolean entrySubmitted() {
		return entrySubmitted;
	}

	/**
	 * Returns null after a cancel, because the cancel action clears the list selection.
	 */
	public Object getSelectedObject() {
		return list.getSelectedValue();
	}

	private void initListeners() {
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clearing the selection fires the selection listener with index -1, which the
				// guard there ignores, so a cancel never counts as a submission.
				list.clearSelection();
				GuiUtilityMethods.closeFrame(NameOptionsBox.this);
			}
		});

		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int i = list.getSelectedIndex();
				// An index of -1 means nothing is selected, as happens after clearSelection.
				if (i == -1) { return; }
				entrySubmitted = true;
				GuiUtilityMethods.closeFrame(NameOptionsBox.this);

			}
		});
	}

	private void initLayout() {

		setLayout(new BorderLayout());
		JScrollPane listScroll = new JScrollPane(list);
		listScroll.setBorder(new LineBorder(Color.DARK_GRAY));
		listScroll.setToolTipText(tooltip);
		add(listScroll, BorderLayout.CENTER);
		add(cancelButton, BorderLayout.SOUTH);

	}

	/**
	 * The text is wrapped at 100 characters with HTML line breaks so that a long tooltip renders
	 * as several lines.
	 */
	public static String getTooltipNameOnly(String type) {
		return GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Choose an existing <b>" + type + "</b> to autofill the name text field." +
						"  Note that you must still alter the name so that it is unique (e.g. change 'MyStuff' to 'MyStuff2')."
				, 100, "<br>");


	}

	public static String getTooltipNameDesc(String type) {
		return GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Choose an existing <b>" + type + "</b> to autofill the name and description text fields." +
						"  Note that you must still alter the name so that it is unique (e.g. change 'MyStuff' to 'MyStuff2')."
				, 100, "<br>");

	}

	/*
	Requests the focus to the JList
	 */
	@Override
	public void requestFocus() {
		// Focus is passed to the list so that keyboard navigation works right away.
		list.requestFocus();
	}

	/*
	Renders the list to use the individual tooltips
	 */

	private class TooltippedRenderer extends SubstanceDefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// A row gets its own tooltip only if its value implements ToolTipped. Other rows keep
			// whatever the default renderer set.
			if (value instanceof ToolTipped && c instanceof JComponent) {
				((JComponent) c).setToolTipText(((ToolTipped) value).getToolTip());
			}

			return c;
		}
	}

}
