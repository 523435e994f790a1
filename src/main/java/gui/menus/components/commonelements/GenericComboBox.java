package gui.menus.components.commonelements;

import annotations.SequenceSet;
import annotations.interfaces.ToolTipped;

import gui.interfaces.SelectionListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.jvnet.substance.api.combo.WidestComboPopupPrototype;
import org.jvnet.substance.api.renderers.SubstanceDefaultComboBoxRenderer;

import settings.GlobalSettings;

/**
 * GenericComboBox facilitates working with combo-boxes so that elements can be
 * assigned a tool-tip.
 * 
 * 
 * @param <T>
 *            corresponds to the element type of the items of the box.
 * 
 */
public class GenericComboBox<T> implements ActionListener {

	/**
	 * {@link JComboBox} that populates functions of the {@link GenericComboBox}
	 */
	private final JComboBox box;

	/**
	 * list of items to populate the {@link GenericComboBox}
	 */
	private List<T> sortedObjects;

	/**
	 * the current selected object
	 */
	private T currentObject;

	/**
	 * set of listeners that are notified after a change in selection is done
	 * within this {@link GenericComboBox}
	 */
	private final Set<SelectionListener<T>> listeners;

	/**
	 * should the enabled state of the combobox be controlled by whether it
	 * holds any items?
	 */
	private final boolean controlEnabledState;

	/**
	 * Constructor where the combobox is initialized with the items in the input
	 * parameter which is placed already sorted.
	 * 
	 * @param sortedObjects
	 *            sorted list of object used to initialize this combo box.
	 */
	public GenericComboBox(List<T> sortedObjects) {
		// Defaults controlEnabledState to true, so the box is disabled while the list is empty.
		this(sortedObjects, true);
	}

	/**
	 * Constructor where the combobox is initialized with the items in the input
	 * parameter which is placed already sorted.
	 * 
	 * @param sortedObjects
	 *            sorted list of object used to initialize this combo box.
	 * @param controlEnabledState
	 *            should events be controlled to prevent GUI components from
	 *            being enabled when emtpy and disabled when not empty.
	 */
	public GenericComboBox(List<T> sortedObjects, boolean controlEnabledState) {

		this.controlEnabledState = controlEnabledState;
		currentObject = null;
		// The caller's list is kept by reference. addObjectToEndOfList and removeObject change it,
		// so the caller sees those changes.
		this.sortedObjects = sortedObjects;
		listeners = new HashSet<SelectionListener<T>>();
		// The box uses its default model, which selects the first item added to an empty box and
		// fires an action event for it.
		box = new JComboBox();

		// check to see if any tool tips should be displayed with combo
		box.setRenderer(new MyComboBoxRenderer(box));

		// allow more items in the combo-box for spacing issues.
		box.setMaximumRowCount(15);

		// check to see if any tool-tips should be displayed for the chosen item
		// in the combo-box.
		box.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent event) {

				Object o = box.getSelectedItem();
				if (o != null && o instanceof ToolTipped) {
					box.setToolTipText(((ToolTipped) o).getToolTip());
				} else {
					box.setToolTipText(null);
				}
			}
		});
		// The preferred-sequence-set listener is registered only after initBox. Filling the box at
		// construction therefore does not change GlobalSettings, but every later selection of a
		// SequenceSet does, including programmatic ones.
		initBox();

		/**
		 * If getting something from sequence set combo box, then cause change
		 * in the global settings for the default sequence set.
		 */
		box.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent event) {

				Object o = box.getSelectedItem();
				if (o instanceof SequenceSet) {
					SequenceSet ss = (SequenceSet) o;
					// Item events also fire for selections made in code, such as reinitializeBox
					// or setObjectAsSelected.
					GlobalSettings.getInstance().setPreferredSequenceSet(ss);
				}
			}
		});
	}

	/**
	 * @return whether this combobox has no items.
	 */
	public boolean isEmpty() {
		return sortedObjects.isEmpty();
	}

	/**
	 * Make the popup of the combo box as wide as its widest item.
	 */
	private void updateDisplayPolicy() {
		// Substance reads this client property to size the popup. It is set again after every
		// change to the items.
		box.putClientProperty("substancelaf.comboPopupPrototype",
				new WidestComboPopupPrototype());
	}

	/**
	 * Initialize this combobox with the elements contained in this
	 * {@link GenericComboBox} instance, add listeners, and set the first item
	 * in the list as the selected item.
	 */
	private void initBox() {
		for (T object : sortedObjects) {
			box.addItem(object);
		}
		// Registered after the items are added, so the automatic selection of the first item does
		// not reach actionPerformed. currentObject stays null after construction until something
		// is selected.
		box.addActionListener(this);
		box.setEditable(false);
		box.setFocusable(false);

		// disable buttons associated with this combo box when list is empty for
		// all contexts

		if (controlEnabledState) {
			box.setEnabled(!sortedObjects.isEmpty());
		}

		updateDisplayPolicy();
	}

	/**
	 * Populate this {@link GenericComboBox} with the input parameters and set
	 * the current selected object to be the first element. Then notify
	 * listeners.
	 * 
	 * @param sortedObjects
	 *            list of objects to populate the combo box with.
	 */
	public void reinitializeBox(List<T> sortedObjects) {

		currentObject = null;
		// Assigned before the box is refilled. The action events fired by removeAllItems and
		// addItem run actionPerformed, which looks items up in this new list. The first addItem
		// sets currentObject to the first element.
		this.sortedObjects = sortedObjects;
		box.removeAllItems();
		for (T object : sortedObjects) {
			box.addItem(object);
		}

		// disable buttons associated with this combo box when list is empty for
		// all contexts
		if (controlEnabledState) {
			box.setEnabled(!sortedObjects.isEmpty());
		}
		updateDisplayPolicy();

		// Listeners may already have been notified from actionPerformed during the refill. This
		// call notifies them again with the final selection, or with null for an empty list.
		notifyListeners();
	}

	/**
	 * Get the selected object of this {@link GenericComboBox}
	 * 
	 * @return the selected object of this combo box.
	 */
	public T getCurrentSelectedObject() {
		return currentObject;
	}

	/**
	 * Append an element to the end of the combo box and update currently
	 * viewed.
	 * 
	 * @param object
	 *            object to add to the combo box
	 */
	public void addObjectToEndOfList(T object) {
		// Added to sortedObjects before the box. If the box was empty, addItem selects the new
		// item, and actionPerformed must find it here to make it current.
		sortedObjects.add(object);
		// enable buttons associated with this combo box now that the list is
		// not empty
		if (controlEnabledState) {
			box.setEnabled(!sortedObjects.isEmpty());
		}
		box.addItem(object);
		updateDisplayPolicy();
	}

	/**
	 * Set the input object as the selected item of this combo box if included.
	 * If the input object is null, select the first object in the combo box.
	 * 
	 * @param object
	 *            The object to set as the selected item
	 * @return whether the selection state changed.
	 */
	public boolean setObjectAsSelected(T object) {

		// A null argument selects the first item but always returns false, even when the selection
		// moved.
		if (object == null) {
			setFirstObjectAsSelected();
			return false;
		}
		for (int i = 0; i < box.getItemCount(); i++) {
			Object item = box.getItemAt(i);

			// Matches by equals, then compares with currentObject by identity. An equal but
			// distinct object still triggers a new selection of the box's own instance.
			if (object.equals(item)) {
				if (object == currentObject) {
					return false;
				}
				// setSelectedItem always fires an action event, so actionPerformed updates
				// currentObject and notifies listeners.
				box.setSelectedItem(item);
				box.repaint();
				return true;

			}

		}
		return false;
	}

	/**
	 * Set the first element in the combo box list as selected.
	 * 
	 * @return flag of if switched selected object (true) or it was already the
	 *         selected object.
	 */
	public boolean setFirstObjectAsSelected() {
		if (sortedObjects.size() > 0) {
			// Identity comparison. After construction currentObject is null, so the first call
			// selects item 0 and returns true even though the box already shows it.
			if (currentObject == sortedObjects.get(0)) {
				return false;
			} else {
				currentObject = sortedObjects.get(0);
				box.setSelectedItem(currentObject);
				box.repaint();
				return true;
			}
		} else
			return false;
	}

	/**
	 * Take the item chosen in the combo box as the current object and notify
	 * listeners.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		JComboBox b = (JComboBox) ev.getSource();
		Object item = b.getSelectedItem();
		for (T object : sortedObjects) {
			// Lookup by identity. If the selected item is not in sortedObjects, for example null
			// after the box is emptied, currentObject keeps its old value and listeners are still
			// notified.
			if (object == item) {
				currentObject = object;
				break;
			}
		}
		notifyListeners();
	}

	/**
	 * Used to notify all listeners
	 */
	public void notifyListeners() {
		// Listeners are iterated over a copy, so one of them may add or remove listeners during
		// newSelection without breaking the loop.
		List<SelectionListener<T>> copy = new ArrayList<SelectionListener<T>>(
				listeners);
		for (SelectionListener<T> sl : copy) {
			sl.newSelection(currentObject);
		}
	}

	/**
	 * Remove input object
	 * 
	 * @param object
	 *            object to remove.
	 */
	public void removeObject(T object) {
		// If the removed item was selected, the default model first moves the selection to a
		// neighbour, and actionPerformed makes that neighbour current. The null branch below is
		// then reached when no item is left to select.
		box.removeItem(object);
		// Removes only the first element equal to object.
		sortedObjects.remove(object);
		if (currentObject == object) {
			currentObject = null;
			notifyListeners();
		}

		updateDisplayPolicy();
	}

	/**
	 * Remove all items and update currently viewed.
	 */
	public void removeAll() {
		box.removeAllItems();
		sortedObjects.clear();
		// disable buttons associated with this combo box when list is empty for
		// all contexts
		if (controlEnabledState) {
			box.setEnabled(!sortedObjects.isEmpty());
		}
		currentObject = null;
		notifyListeners();

		updateDisplayPolicy();
	}

	/**
	 * @param object
	 *            Query object to check if in this {@link GenericComboBox}
	 * @return true if the input object parameter is within this
	 *         {@link GenericComboBox}.
	 */
	public boolean containsObject(T object) {
		return sortedObjects.contains(object);
	}

	/**
	 * @return the {@link JComboBox} of this {@link GenericComboBox}.
	 */
	public JComboBox getJComboBox() {
		return box;
	}

	/**
	 * Add object as listener for this {@link GenericComboBox}
	 * 
	 * @param sl
	 *            listener to add.
	 */
	public void addListener(SelectionListener<T> sl) {
		listeners.add(sl);
	}

	/**
	 * Remove input listener from this {@link GenericComboBox}
	 * 
	 * @param sl
	 *            the listener to remove from this {@link GenericComboBox}
	 */
	public void removeListener(SelectionListener<T> sl) {
		listeners.remove(sl);
	}

	/**
	 * Remove all listeners from this {@link GenericComboBox}
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Personalized combo-box renderer so that tool-tips can be displayed when
	 * using the combo-box.
	 * 
	 * 
	 */
	class MyComboBoxRenderer extends SubstanceDefaultComboBoxRenderer {

		/**
		 * Constructor of the {@link MyComboBoxRenderer}
		 * 
		 * @param comboBox
		 *            {@link JComboBox} that uses this combo box renderer.
		 */
		public MyComboBoxRenderer(JComboBox comboBox) {
			super(comboBox);
		}

		/**
		 * Render the cell and show the tool-tip of the selected item.
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			// make changes so that it works with tooltips:
			if (isSelected && value instanceof ToolTipped) {
				// The tool-tip is set on the shared popup list while the highlighted row is
				// rendered. Rows that are not ToolTipped clear it.
				list.setToolTipText(((ToolTipped) value).getToolTip());
			} else if (isSelected) {
				list.setToolTipText(null);
			}
			return c;
		}
	}

	/**
	 * Get a List of sorted objects for this combobox
	 * 
	 * @return list of sorted objects that are in this combobox
	 */
	public List<T> getSortedObjects() {
		// Returns a copy, so callers cannot change the internal list through it.
		return new ArrayList<T>(sortedObjects);
	}
}
