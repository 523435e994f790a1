package gui.menus.components.commonelements;

import annotations.interfaces.ToolTipped;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.jvnet.substance.api.combo.WidestComboPopupPrototype;
import org.jvnet.substance.api.renderers.SubstanceDefaultComboBoxRenderer;

/**
 * GenericConditionComboBox facilitates working with combo-boxes so that
 * elements can be assigned a tool-tip if interested.
 * 
 * 
 * @param <T>
 *            corresponds to element type of combo box.
 * @param <V>
 *            corresponds to the conditional which dictates which elements of T
 *            will be viewed in the combo box.
 */
public class GenericConditionalComboBox<T, V> implements ActionListener,
		SelectionListener<V> {

	/**
	 * {@link JComboBox} object which facilitates the handle of the
	 * {@link GenericConditionalComboBox}
	 */
	private final JComboBox box;

	/**
	 * Sorted list of objects which populate the {@link GenericConditionalComboBox} instance
	 */
	private List<T> sortedObjects;

	/**
	 * The selected object of this instance 
	 */
	private T currentObject;

	/**
	 * Currently selected condition 
	 */
	private V currentCondition;

	/**
	 * {@link SelectionListener} that gets updated and notified when user
	 * selects and alters an item in the combo box.
	 */
	private final Set<SelectionListener<T>> listeners;

	/**
	 * This is a set of listeners that are notified when user alters the state
	 * of the combo box (editing conditional types etc)
	 */
	private final Set<UpdateListener> updateListeners;

	/**
	 * Maps conditional with corresponding set of objects, where objects are of
	 * type <T>
	 */
	private Map<V, Set<T>> conditional2objects;

	/**
	 * Map conditional to the last selected object for this instance
	 */
	private Map<V, T> conditional2lastSelected;

	/**
	 * Make control enabled based on when combo-box when empty or not
	 */
	private boolean controlEnableState = true;

	/**
	 * Are tool tips suppressed for this {@link GenericConditionalComboBox}
	 */
	private boolean suppressTooltips = false;

	/**
	 * Should button be made disabled (keep disable) in all cases
	 */
	private boolean keepDisabled = false;

	/**
	 * Constructor of {@link GenericConditionalComboBox}
	 * 
	 * @param sortedObjects
	 *            objects to add and use to populate this
	 *            {@link GenericConditionalComboBox} instance.
	 * @param conditional2objects
	 *            conditions which dictate what objects appear in this
	 *            {@link GenericConditionalComboBox}
	 * @param controlEnableState
	 *            should button be control based on the state of this combo box
	 *            (disable on some occasions e.g. when the combobox is empty)
	 */
	public GenericConditionalComboBox(List<T> sortedObjects,
			Map<V, Set<T>> conditional2objects, boolean controlEnableState) {

		this.controlEnableState = controlEnableState;
		currentObject = null;
		currentCondition = null;
		this.sortedObjects = sortedObjects;
		listeners = new HashSet<SelectionListener<T>>();
		this.conditional2objects = conditional2objects;
		conditional2lastSelected = new HashMap<V, T>();
		updateListeners = new HashSet<UpdateListener>();
		box = new JComboBox();

		// check to see if any tool tips should be displayed with combo
		box.setRenderer(new MyComboBoxRenderer(box));

		// Registered before update, so filling the box fires actionPerformed and listeners are
		// notified of the initial selection.
		box.addActionListener(this);
		box.setEditable(false);
		box.setFocusable(false);
		box.setMaximumRowCount(10);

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

		// currentCondition is still null here, so the box starts empty.
		update();
	}

	/**
	 * Constructor of {@link GenericConditionalComboBox}
	 * 
	 * @param sortedObjects
	 *            objects to add and use to populate this
	 *            {@link GenericConditionalComboBox} instance.
	 * @param conditional2objects
	 *            conditions which dictate what objects appear in this
	 *            {@link GenericConditionalComboBox}
	 */
	public GenericConditionalComboBox(List<T> sortedObjects,
			Map<V, Set<T>> conditional2objects) {
		this(sortedObjects, conditional2objects, true);
	}

	/**
	 * Make the popup of the combo box as wide as its widest item.
	 */
	private void updateDisplayPolicy() {
		box.putClientProperty("substancelaf.comboPopupPrototype",
				new WidestComboPopupPrototype());
	}

	/**
	 * Populate GUI elmenets of this {@link GenericConditionalComboBox}
	 * 
	 * @param sortedObjects
	 *            sorted list of objects to add to the combo box.
	 * @param conditional2objects
	 *            Mapping of conditional to corresponding set of objects.
	 */
	public void reinitializeBox(List<T> sortedObjects,
			Map<V, Set<T>> conditional2objects) {

		// Cleared before update, so the old selection is not recorded into the new last-selected
		// map.
		currentObject = null;
		this.sortedObjects = sortedObjects;
		this.conditional2objects = conditional2objects;
		if (this.currentCondition != null
				&& !conditional2objects.containsKey(currentCondition)) {
			this.currentCondition = null;
		}
		this.conditional2lastSelected = new HashMap<V, T>();
		this.update();
	}

	/**
	 * Update the items in this combobox
	 */
	private void update() {
		// Remembers the current object under every conditional whose set contains it. Switching
		// back to one of those conditionals reselects it.
		if (currentObject != null) {
			for (V objV : conditional2objects.keySet()) {
				if (conditional2objects.get(objV).contains(currentObject)) {
					conditional2lastSelected.put(objV, currentObject);
				}
			}
		}

		currentObject = null;
		box.removeAllItems();
		for (T objT : sortedObjects) {

			// currentCondition is always null or a key of conditional2objects, as guaranteed by
			// updateCondition and reinitializeBox.
			if (currentCondition != null
					&& conditional2objects.get(currentCondition).contains(objT)) {
				// Adding the first item to the emptied box makes Swing select it and fire
				// actionPerformed. currentObject then already holds the first visible item.
				box.addItem(objT);
				if (conditional2lastSelected.containsKey(currentCondition)) {
					// Identity comparison, as in setObjectAsSelected.
					if (conditional2lastSelected.get(currentCondition) == objT) {
						box.setSelectedItem(objT);
						this.currentObject = objT;
					}
				}
			}

			// set first object as selected if no previously selected object was
			// found in this conditional modality.
			if (this.getCurrentSelectedObject() == null) {
				this.setFirstObjectAsSelected();
			}
		}

		// disable buttons associated with this combo box when list is empty for
		// some contexts
		if (this.controlEnableState) {
			// When controlEnableState is false, the enabled state is left as it is.
			box.setEnabled(!keepDisabled && box.getItemCount() > 0);
		}

		updateDisplayPolicy();

		// update listeners listening for status of this combo box
		for (UpdateListener ul : updateListeners) {
			ul.updated(this);
		}
	}

	/**
	 * Does the {@link GenericConditionalComboBox} has an object when adding a
	 * given condition.
	 * 
	 * @return if there are no items viewable based on the current conditions of
	 *         the combo box.
	 */
	public boolean isCurrentlyEmpty() {
		// Reports whether the conditional's set is empty, not whether the box holds items. Set
		// members absent from sortedObjects still count.
		return (currentCondition == null || conditional2objects.get(
				currentCondition).isEmpty());
	}

	/**
	 * Get the selected object of the {@link GenericConditionalComboBox}
	 * instance
	 * 
	 * @return current selected object of this combo box.
	 */
	public T getCurrentSelectedObject() {
		return currentObject;
	}

	/**
	 * Get currently selected condition of this {@link GenericConditionalComboBox}
	 * 
	 * @return the current selected condition of this combo box.
	 */
	public V getCurrentCondition() {
		return currentCondition;
	}

	/**
	 * @return set of objects in this
	 *         {@link GenericConditionalComboBox} instance independent of
	 *         whether visible of conditions on instance.
	 */
	public Set<T> getCurrentObjectsInCombo() {
		// Returns a copy, including objects hidden by the current condition. The sort order is
		// lost.
		return new HashSet<T>(sortedObjects);
	}

	/**
	 * @return sorted list of current combobox objects that are visible, based
	 *         on the current conditional.
	 */
	public List<T> getCurrentVisibileObjectsInComboSorted() {
		List<T> sorted = new ArrayList<T>();

		if (currentCondition == null) {
			return sorted;
		}

		// Order comes from sortedObjects, not from the set.
		Set<T> visible = conditional2objects.get(currentCondition);
		for (T obj : sortedObjects) {
			if (visible.contains(obj)) {
				sorted.add(obj);
			}
		}
		return sorted;
	}

	/**
	 * Set the currently selected object of this
	 * {@link GenericConditionalComboBox}
	 * 
	 * @param object
	 *            object to use as the selected object
	 * @return whether the object could be found within this combo box
	 */
	public boolean setObjectAsSelected(T object) {

		for (int i = 0; i < box.getItemCount(); i++) {
			Object item = box.getItemAt(i);

			// use identity comparison not Object.equals(). This is needed as
			// allow for objects which are treated as equal based on the class
			// equals method, but are treated as different based on identity.
			if (object == item) {

				// setSelectedItem fires an action event, so actionPerformed updates currentObject
				// and notifies listeners.
				box.setSelectedItem(item);
				return true;

			}
		}

		// object was not found in the current visible box objects,
		// so check the other objectsets for the combo box to see if it
		// is suppose to be in the list.
		for (V objV : conditional2objects.keySet()) {
			// Recorded only for the first matching conditional in keySet order. Returns true
			// although the visible selection does not change until that conditional is shown.
			if (conditional2objects.get(objV).contains(object)) {
				conditional2lastSelected.put(objV, object);
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the first element in the combo box list as selected.
	 * 
	 * @return whether the combo box had an item to select.
	 */
	public boolean setFirstObjectAsSelected() {
		if (box.getItemCount() > 0) {
			// Fires an action event that sets currentObject. Returns true even if item 0 was
			// already selected.
			box.setSelectedIndex(0);
			return true;
		} else
			return false;
	}

	/**
	 * Remove an object from the {@link GenericConditionalComboBox}
	 * 
	 * @param object
	 *            The object to remove.
	 */
	public void removeObject(T object) {
		if (currentObject == object) {
			// Cleared first so the following update does not remember the removed object as a last
			// selection.
			currentObject = null;
		}
		sortedObjects.remove(object);
		for (V conditional : conditional2objects.keySet()) {
			// These sets belong to the map passed in by the caller, so the caller's sets change as
			// well.
			conditional2objects.get(conditional).remove(object);
		}

		for (V conditional : conditional2lastSelected.keySet()) {
			if (conditional2lastSelected.get(conditional) == object) {
				// The key is kept with a null value, which never matches a box item in update.
				conditional2lastSelected.put(conditional, null);
			}
		}
		update();
	}

	/**
	 * Does the {@link GenericConditionalComboBox} has an input object
	 * 
	 * @return whether this combo box contains input object.
	 */
	public boolean containsObject(T object) {
		return sortedObjects.contains(object);
	}

	/**
	 * Update conditional for this {@link GenericConditionalComboBox}
	 * 
	 * @param newCondition
	 *            new conditional to replace the {@link GenericConditionalComboBox#currentCondition}
	 */
	public void updateCondition(V newCondition) {
		// A condition unknown to the map, including null, empties the box.
		if (conditional2objects.containsKey(newCondition)) {
			this.currentCondition = newCondition;
		} else {
			this.currentCondition = null;
		}
		update();
	}

	/**
	 * Action performed by the combo box
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		JComboBox b = (JComboBox) ev.getSource();
		Object item = b.getSelectedItem();

		for (T object : sortedObjects) {
			// Lookup by identity. If nothing matches, for example a null selection while the box
			// is emptied, currentObject keeps its old value and listeners are still notified.
			if (object == item) {
				currentObject = object;
				break;
			}
		}
		notifyListeners();
	}

	/**
	 * Notify listeners of the combo box.
	 */
	public void notifyListeners() {

		// Iterates the live set, so listeners must not add or remove listeners from within
		// newSelection.
		for (SelectionListener<T> sl : listeners) {
			sl.newSelection(currentObject);
		}
	}

	/**
	 * @return {@link JComboBox} view of this component for building menu
	 *         interfaces
	 */
	public JComboBox getJComboBox() {
		return box;
	}

	/**
	 * Set the active {@link JComponent} to off
	 * 
	 * @param keepDisabled
	 *            should object be kept off or toggled on corresponding to the
	 *            model of this {@link GenericConditionalComboBox} instance.
	 */
	public void setEnabledToOff(boolean keepDisabled) {
		this.keepDisabled = keepDisabled;
		// When controlEnableState is false, passing false does not re-enable the box.
		if (controlEnableState) {
			box.setEnabled(!keepDisabled && box.getItemCount() > 0);
		} else if (keepDisabled) {
			box.setEnabled(false);
		}
	}

	/**
	 * Add input {@link SelectionListener} as a listener. The listener will be
	 * notified of when a selection occurs within this
	 * {@link GenericConditionalComboBox} instance.
	 * 
	 * @param sl
	 *            listener to add to this {@link GenericConditionalComboBox}
	 */
	public void addListener(SelectionListener<T> sl) {
		listeners.add(sl);
	}

	/**
	 * Remove all listeners from this combo box.
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Remove current listener from this combo box.
	 * 
	 * @param sl
	 *            listener to remove from combobox
	 */
	public void removeListener(SelectionListener<T> sl) {
		listeners.remove(sl);
	}

	/**
	 * Add update listener to list of guis
	 * 
	 * @param ul
	 *            Update listeners that will get notified when something changes
	 *            within the current combo box.
	 */
	public void addUpdateListener(UpdateListener ul) {
		updateListeners.add(ul);
	}

	/**
	 * Remove update listener from list
	 * 
	 * @param ul
	 *            update listeners that will no longer be informed when something
	 *            changes with the combobox.
	 */
	public void removeUpdateListener(UpdateListener ul) {
		updateListeners.remove(ul);
	}

	/**
	 * A new selection should be done given the selection listener object passed
	 * as an input parameter.
	 */
	public void newSelection(V conditional) {
		this.updateCondition(conditional);
	}

	/**
	 * @return <code>true</code> if the GUI components of this
	 *         {@link GenericConditionalComboBox} should be controlled based on
	 *         the user interaction cues with this component, else
	 *         <code>false</code>.
	 */
	public boolean isControlEnableState() {
		return controlEnableState;
	}

	/**
	 * @param controlEnableState
	 *            should the GUI components of this
	 *            {@link GenericConditionalComboBox} be controlled based on user
	 *            interaction cues or not.
	 */
	public void setControlEnableState(boolean controlEnableState) {
		// Changes no enabled state now. It takes effect at the next update or setEnabledToOff.
		this.controlEnableState = controlEnableState;
	}

	/**
	 * Personalized combo-box renderer so that tool-tips can be displayed when
	 * using the combo-box.
	 * 
	 * 
	 */
	class MyComboBoxRenderer extends SubstanceDefaultComboBoxRenderer {

		/**
		 * Construct a {@link MyComboBoxRenderer} object of the input
		 * {@link JComboBox} parameter.
		 * 
		 * @param comboBox
		 *            source combo box to render elements with specific tool
		 *            tips.
		 */
		public MyComboBoxRenderer(JComboBox comboBox) {
			super(comboBox);
		}

		/**
		 * Populate {@link JList} with the elements of this
		 * {@link GenericConditionalComboBox}
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			// make changes so that it works with tooltips:
			if (!suppressTooltips && isSelected && value instanceof ToolTipped) {
				list.setToolTipText(((ToolTipped) value).getToolTip());
			} else if (isSelected) {
				list.setToolTipText(null);
			}
			return c;
		}
	}

	/**
	 * Suppress tool tips from appearing (only directly beneath it). If not set
	 * to true, then by default will be set to false.
	 * 
	 * @param suppressTooltips
	 *            should tool-tips be suppressed.
	 */
	public void setSuppressTooltips(boolean suppressTooltips) {
		this.suppressTooltips = suppressTooltips;
	}
}
