package gui.menus.components.commonelements;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import settings.DefaultSettings;

/**
 * A {@link GenericConditionalChecklist} is a conditional list of
 * {@link JCheckBox} objects that are grouped under a conditional and
 * sorted objects within the {@link JCheckBox} object group. Since this is a
 * conditional checklist, based on the current conditional selected
 * then the list of {@link JCheckBox} objects dynamically changes.
 * 
 * <T> is the type of object that corresponds to the list of objects under a
 * conditional group.
 * 
 * <V> is the conditional group for which {@link JCheckBox} objects in the list
 * can be toggled off or visible
 * 
 * 
 *
 */
public class GenericConditionalChecklist<T, V> implements ItemListener,
		SelectionListener<V> {

	/**
	 * {@link JPanel} that holds the {@link JCheckBox} objects
	 */
	private final JPanel boxPanel;

	/**
	 * map of all object and associative checkbox state (object -X-> check box
	 * selection state)
	 */
	private final Map<T, Boolean> item2checked;

	/**
	 * Map that connects object to {@link JCheckBox} (object -1-> checkbox)
	 * corresponding to the current conditional
	 */
	private Map<T, JCheckBox> item2box;

	/**
	 * Reverse hashmap of {@link GenericConditionalChecklist#item2box}
	 */
	private Map<JCheckBox, T> box2item;

	/**
	 * {@link UpdateListener} to update this {@link GenericConditionalChecklist}
	 */
	private final Set<UpdateListener> updateListeners;

	/**
	 * The current conditional group which is applicable to this
	 * {@link GenericConditionalChecklist}
	 */
	private V currentConditional;

	/**
	 * sorted list of {@link JCheckBox} object
	 */
	private final List<T> sortedItems;

	/**
	 * map of conditional group to correspond object
	 * (conditionalGroup-1->objects)
	 */
	private Map<V, Set<T>> conditional2items;

	/**
	 * Tool-tips connected with the tool all the {@link JCheckBox} objects
	 */
	private Map<T, String> item2tooltip;

	/**
	 * Constructor of the {@link GenericConditionalChecklist} class
	 * 
	 * @param sortedItems
	 *            items which are part of the checklist and are sorted.
	 * @param conditional2items
	 *            map of conditional group to corresponding items (objects) to
	 *            populate the {@link JCheckBox} component.
	 */
	public GenericConditionalChecklist(List<T> sortedItems,
			Map<V, Set<T>> conditional2items) {
		// Kept by reference. The maps below are keyed by the items in this list.
		this.sortedItems = sortedItems;
		this.item2checked = new HashMap<T, Boolean>();
		this.updateListeners = new HashSet<UpdateListener>();
		this.conditional2items = conditional2items;

		for (T item : this.sortedItems) {
			// Every item starts unchecked. getSelectedItems unboxes item2checked.get for each item
			// in sortedItems, so each item must have an entry here.
			item2checked.put(item, false);
		}

		boxPanel = new JPanel();
		currentConditional = null;
		box2item = new HashMap<JCheckBox, T>();
		item2box = new HashMap<T, JCheckBox>();
		// With no conditional yet, no check boxes are built and the panel holds only the glue.
		update();
	}

	/**
	 * Assign tool-tips for the objects which populate the {@link JCheckBox}
	 * 
	 * @param item2tooltip
	 *            map of object to corresponding tool-tip string.
	 */
	public void setToolTips(Map<T, String> item2tooltip) {
		this.item2tooltip = item2tooltip;
		update();
	}

	/**
	 * Get select checked items.
	 * 
	 * @param currentlyVisibleOnly
	 *            only display items within this list which are both checked and
	 *            currently visible (state of {@link JCheckBox} component is on
	 *            or off)
	 * @return list of objects corresponding to (checked) {@link JCheckBox}
	 *         components of the {@link GenericConditionalChecklist} instance.
	 */
	public List<T> getSelectedItems(boolean currentlyVisibleOnly) {
		List<T> items = new ArrayList<T>();
		for (T item : sortedItems) {
			boolean checked = item2checked.get(item).booleanValue();

			// Items without a visible box count only when currentlyVisibleOnly is false.
			if (item2box.containsKey(item) || !currentlyVisibleOnly) {
				if (checked) {
					items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * @return panel object which holds the {@link JCheckBox} object for this
	 *         {@link GenericConditionalChecklist} object.
	 */
	public JPanel getBoxPanel() {
		return boxPanel;
	}

	/**
	 * Check or uncheck an object corresponding to a {@link JCheckBox} component
	 * of this {@link GenericConditionalChecklist}
	 * 
	 * @param item
	 *            object corresponding to a {@link JCheckBox} object.
	 * @param selected
	 *            check or unchecked {@link JCheckBox} object
	 * @param onlyIfVisible
	 *            should this check box state be applied to only if visible or
	 *            can be set if not applicable to the currently viewed
	 *            conditional (where the conditional is corresponding to
	 *            a {@link JCheckBox} component of this instance).
	 * @return whether the check was applied or not.
	 */
	public boolean setSelectionState(T item, boolean selected,
			boolean onlyIfVisible) {
		if (item2box.containsKey(item)) {
			// setSelected fires itemStateChanged only when the state actually changes, and that
			// writes item2checked, so the map stays in step. Returns true even when nothing
			// changed.
			item2box.get(item).setSelected(selected);
			return true;
		} else if (!onlyIfVisible && item2checked.containsKey(item)) {
			item2checked.put(item, selected);
			return true;
		}

		return false;
	}

	/**
	 * Check and only check the {@link JCheckBox} components which correspond
	 * with the input collection of items.
	 * 
	 * @param items
	 *            set of item which toggle the check state of the corresponding
	 *            {@link JCheckBox} item of this list.
	 */
	public void setItemsAsOnlySelected(Collection<T> items) {
		// Iterates sortedItems, so entries of items that are not in the checklist are ignored.
		for (T item : sortedItems) {
			boolean select = false;
			if (items.contains(item)) {
				select = true;
			}
			setSelectionState(item, select, false);
		}
	}

	/**
	 * Set all the {@link JCheckBox} components of this instance as selected.
	 */
	public void setAllSelected() {
		for (T item : sortedItems) {
			setSelectionState(item, true, false);
		}
	}

	/**
	 * Set the conditional group which is currently being viewing (thereby
	 * dynamically changing the visible components of this instance).
	 * 
	 * @param conditional
	 *            conditional group to view (where the conditional group has
	 *            corresponding set of objects to convert to a check box element
	 *            within this component.).
	 */
	public void setActiveConditional(V conditional) {
		currentConditional = conditional;
		update();
	}

	/**
	 * Update panel and map views within this component.
	 */
	private void update() {
		configureBoxMap();
		updateBoxPanel();
	}

	/**
	 * Configure box map from objects to the corresponding {@link JCheckBox}
	 * component of this {@link GenericConditionalChecklist}
	 */
	private void configureBoxMap() {
		item2box.clear();
		box2item.clear();

		if (currentConditional == null) {
			return;
		}

		// currentConditional must be a key of conditional2items, otherwise the loop gets a null
		// set.
		Set<T> itemSet = conditional2items.get(currentConditional);
		for (T item : itemSet) {
			// Items of the conditional that are not in sortedItems get no check box.
			if (!sortedItems.contains(item)) {
				continue;
			}
			JCheckBox box = new JCheckBox(item.toString());
			// The stored state is restored before the listener is added, so checks survive
			// switching conditionals and this call does not fire itemStateChanged.
			box.setSelected(item2checked.get(item));

			if (item2tooltip != null && item2tooltip.containsKey(item)) {
				box.setToolTipText(item2tooltip.get(item));
			}

			box.addItemListener(this);
			item2box.put(item, box);
			box2item.put(box, item);
		}
	}

	/**
	 * Update the display of the {@link JPanel} within this
	 * {@link GenericConditionalChecklist} instance.
	 */
	private void updateBoxPanel() {
		boxPanel.removeAll();
		boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 1;
		constraints.weightx = 1;
		constraints.insets = new Insets(1, 1, 1, 1);
		// Iterates sortedItems rather than the conditional's set, so rows appear in sortedItems
		// order.
		for (T item : sortedItems) {
			JPanel checkBoxPanel = new JPanel(new GridBagLayout());
			if (item2box.containsKey(item)) {
				item2box.get(item).setAlignmentX(Component.LEFT_ALIGNMENT);
				checkBoxPanel.add(item2box.get(item), constraints);
				checkBoxPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

				// fix for spaceing issues
				checkBoxPanel
						.setMaximumSize(new Dimension(
								DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 30));
				boxPanel.add(checkBoxPanel);
				constraints.gridy++;
			}
		}

		// The glue takes the leftover vertical space, so the rows stay at the top.
		boxPanel.add(Box.createVerticalGlue());
		boxPanel.revalidate();
		boxPanel.repaint();

		// Update listeners are told about every rebuild, including those caused by setToolTips and
		// by a conditional change.
		for (UpdateListener ul : updateListeners) {
			ul.updated(this);
		}
	}

	/**
	 * Items state is being changed by the user
	 */
	public void itemStateChanged(ItemEvent ev) {
		Object source = ev.getItemSelectable();
		if (source instanceof JCheckBox) {
			JCheckBox box = (JCheckBox) source;
			// box2item holds only boxes from the latest rebuild.
			item2checked.put(box2item.get(box), box.isSelected());
		}
	}

	/**
	 * Add listener for current {@link GenericConditionalChecklist}
	 * 
	 * @param ul
	 *            {@link UpdateListener} to add
	 */
	public void addUpdateListener(UpdateListener ul) {
		this.updateListeners.add(ul);
	}

	/**
	 * Remove an {@link UpdateListener} to the current
	 * {@link GenericConditionalChecklist}
	 * 
	 * @param ul
	 *            {@link UpdateListener} to remove
	 */
	public void removeUpdateListener(UpdateListener ul) {
		this.updateListeners.remove(ul);
	}

	/**
	 * Update the conditional as a new selection; this method satisfies the
	 * contract of {@link SelectionListener}.
	 */
	@Override
	public void newSelection(V conditional) {
		// As a SelectionListener of V, the checklist can follow the selection of a combo box of
		// conditionals.
		this.setActiveConditional(conditional);
	}
}
