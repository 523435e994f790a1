package gui.menus.components.commonelements;

import gui.interfaces.SelectionListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Creates a group of radio buttons using the utilities of the {@link ButtonGroup} class.
 * 
 * @param <T> the basic data type to use for radio buttons
 * 
 * 
 */
public class GenericRadioBox<T> implements ActionListener {

	/**
	 * Button group which contains the input {@link JRadioButton} instances.
	 */
	ButtonGroup buttons;
	
	/**
	 * Sorted items used to initialize the radio box (as {@link JRadioButton} instances).
	 */
	List<T> orderedItems;
	
	/**
	 * map item T to the corresponding {@link JRadioButton} instance.
	 */
	Map<T, JRadioButton> item2button;
	
	/**
	 * Map of String instance to corresponding T object.
	 */
	Map<String, T> text2item;

	/**
	 * Current item selected
	 */
	T currentItem;

	/**
	 * List of listeners associated with this {@link GenericRadioBox}
	 */
	private final Set<SelectionListener<T>> listeners;

	/**
	 * Build-up {@link GenericRadioBox} of the input map of items.
	 * 
	 * @param orderedItems
	 *            sorted list of items to populate this {@link GenericRadioBox}
	 */
	public GenericRadioBox(List<T> orderedItems) {

		this.orderedItems = orderedItems;
		this.listeners = new HashSet<SelectionListener<T>>();
		currentItem = null;
		buttons = new ButtonGroup();
		text2item = new HashMap<String, T>();
		item2button = new HashMap<T, JRadioButton>();

		initButtons();
	}

	/**
	 * Populate various map objects used by this {@link GenericRadioBox}
	 * instance.
	 */
	private void initButtons() {
		// The first item starts selected without notifying listeners. An empty list leaves
		// currentItem null.
		int count = 1;
		for (T item : orderedItems) {
			JRadioButton jrb = new JRadioButton(item.toString());
			// Keyed by toString. Items with the same text map to the last of them, so either
			// button selects that one.
			text2item.put(item.toString(), item);
			item2button.put(item, jrb);
			// The action command is the same text, so actionPerformed can map a click back through
			// text2item.
			jrb.setActionCommand(item.toString());
			jrb.addActionListener(this);

			if (count == 1) {
				jrb.setSelected(true);
				currentItem = item;
			}

			// The ButtonGroup keeps at most one button selected at a time.
			buttons.add(jrb);
			count++;
		}
	}

	/**
	 * @return the {@link ButtonGroup} which is the container of this
	 *         {@link GenericRadioBox} instance.
	 */
	public ButtonGroup getButtonGroup() {
		return buttons;
	}

	/**
	 * Get {@link GenericRadioBox#currentItem}
	 * 
	 * @return current selected item of this {@link GenericRadioBox} instance.
	 */
	public T getSelectedItem() {
		return currentItem;
	}

	/**
	 * Set {@link GenericRadioBox#currentItem}
	 * 
	 * @param item
	 *            the {@link GenericRadioBox#currentItem}
	 */
	public void setSelectedItem(T item) {
		// Items not in orderedItems are ignored, including null from an unknown action command.
		if (orderedItems.contains(item)) {
			this.currentItem = item;
			item2button.get(item).setSelected(true);
		}
	}

	/**
	 * Add T listener as a {@link SelectionListener}
	 * 
	 * @param sl
	 *            {@link SelectionListener} to add.
	 */
	public void addListener(SelectionListener<T> sl) {
		listeners.add(sl);
	}

	/**
	 * event call back when a {@link JRadioButton} changes. The listeners hear the selected item.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		setSelectedItem(text2item.get(ev.getActionCommand()));
		for (SelectionListener<T> sl : listeners) {
			sl.newSelection(currentItem);
		}
	}

}
