/*
 * Keeps a list of groups of Orderables, where each group shares one order number equal to its
 * position plus one. Mutating methods mostly detach items with removeWithoutUpdatingList, edit the
 * groups, then call updateOrders. That call drops emptied groups, renumbers the rest from 1,
 * writes the numbers into each item and notifies every listener. Linking merges compatible items
 * into one group and unlinking splits items into following groups. Listeners are handed the live
 * outer list itself.
 */
package gui.newplot.tables.ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class OrderTracker {

	/**
	 * After updateOrders, group index i holds the items with order i + 1; many methods index with
	 * order - 1, so they depend on orders being current.
	 */
	List<List<Orderable>> orderables;
	/**
	 * A HashSet, so each listener is held once and notification order is not defined.
	 */
	Set<OrderUpdateListener> listeners = new HashSet<OrderUpdateListener>();

	public OrderTracker() {
		this(new ArrayList<Orderable>());
	}

	public OrderTracker(List<Orderable> startingOrderables) {
		// Copied so that sorting leaves the caller's list untouched.
		startingOrderables = new ArrayList<Orderable>(startingOrderables);
		sort(startingOrderables);
		orderables = new ArrayList<List<Orderable>>();
		Integer lastOrder = null;
		int index = -1;
		// After sorting, each run of equal orders becomes one group; orders 3, 3, 7 give two
		// groups, renumbered to 1 and 2.
		for (Orderable o : startingOrderables) {
			if (lastOrder == null || !lastOrder.equals(o.getOrder())) {
				index++;
				orderables.add(newList(o));
				lastOrder = o.getOrder();
			} else {
				orderables.get(index).add(o);
			}
		}
		updateOrders();
	}

	/**
	 * Numbers groups densely from 1 and deletes empty ones, so groups [a], [], [b, c] end as a=1
	 * and b, c=2, then notifies listeners.
	 */
	private void updateOrders() {
		int order = 0;
		Iterator<List<Orderable>> iter = orderables.iterator();
		while (iter.hasNext()) {
			List<Orderable> list = iter.next();
			if (list.isEmpty()) {
				// Iterator removal avoids a ConcurrentModificationException while walking the
				// list.
				iter.remove();
			} else {
				order++;
				for (Orderable o : list) {
					o.setOrder(order);
				}
			}
		}
		notifyListeners();
	}

	private List<Orderable> newList(Orderable o) {
		List<Orderable> newList = new ArrayList<Orderable>();
		newList.add(o);
		return newList;
	}

	public boolean contains(Orderable o) {
		for (List<Orderable> list : orderables) {
			if (list.contains(o)) {
				return true;
			}
		}
		return false;
	}

	public void insertAtFront(Orderable o) {
		if (contains(o)) {
			removeWithoutUpdatingList(o);
		}
		orderables.add(0, newList(o));
		updateOrders();
	}

	public void insertAtEnd(List<Orderable> list) {
		for (Orderable o : list) {
			if (contains(o)) {
				removeWithoutUpdatingList(o);
			}
		}
		// All passed items form one new last group and so share an order.
		orderables.add(new ArrayList<Orderable>(list));
		updateOrders();
	}

	public void insertAtEnd(Orderable o) {
		if (contains(o)) {
			removeWithoutUpdatingList(o);
		}
		orderables.add(newList(o));
		updateOrders();
	}

	public void insertOrMoveToOrderNumber(Orderable o, int order) {
		insertOrMoveToOrderNumber(newList(o), order);
	}

	public void insertOrMoveToOrderNumberPreservingLinkageState(
			List<Orderable> list, Integer order) {
		// Empty input returns without any renumbering or notification.
		if (list.isEmpty()) {
			return;
		}

		List<Orderable> newList = new ArrayList<Orderable>(list);
		List<Integer> prevOrders = new ArrayList<Integer>(newList.size());

		// Sorting by previous order keeps items that shared an order next to each other so they
		// can be regrouped.
		sort(newList);
		for (Orderable o : newList) {
			// Read before removal, since removal sets the order to null.
			prevOrders.add(o.getOrder());
			removeWithoutUpdatingList(o);
		}

		List<Orderable> currentSet = new ArrayList<Orderable>();
		Integer currentOrder = newList.get(0).getOrder();
		// Emptied groups stay in place until updateOrders, so order - 1 still points at the group
		// that held that number before the move; null means after every group.
		int insertIndex = order != null ? order - 1 : orderables.size();

		int listIndex = -1;
		for (Orderable o : newList) {
			listIndex++;
			Integer prevOrder = prevOrders.get(listIndex);
			// Consecutive items with the same previous order share a group; on a change the
			// finished group is inserted at insertIndex and the next goes right after, so previous
			// orders 2, 2, 5 yield [x, y] then [z].
			if (Objects.equals(prevOrder, currentOrder)) {
				currentSet.add(o);
			} else {
				orderables.add(insertIndex, currentSet);
				insertIndex++;
				currentSet = new ArrayList<Orderable>();
				currentOrder = prevOrder;
				currentSet.add(o);
			}
		}
		// The group being built is only inserted here after the loop.
		if (!currentSet.isEmpty()) {
			orderables.add(insertIndex, currentSet);
		}

		updateOrders();
	}

	public void insertOrMoveToOrderNumber(List<Orderable> list, int order) {
		for (Orderable o : list) {
			removeWithoutUpdatingList(o);
		}

		// Clamped to the group count, emptied groups included, so such an order inserts at index
		// size - 1.
		if (order > orderables.size())
			order = orderables.size();
		orderables.add(order - 1, new ArrayList<Orderable>(list));
		updateOrders();
	}

	public void addAtOrder(Orderable o, int order) {
		if (contains(o)) {
			removeWithoutUpdatingList(o);
		}

		// An order past the group count falls back to a new last group instead of joining one.
		if (order > orderables.size())
			insertAtEnd(o);
		else {
			orderables.get(order - 1).add(o);
			updateOrders();
		}
	}

	/**
	 * Adds to the first order whose first item can combine with the passed
	 * item, or creates a new order at the bottom if not found
	 */
	public void addToFirstCompatibleOrder(Orderable o) {
		if (contains(o)) {
			removeWithoutUpdatingList(o);
		}

		// Only each group's first member is tested; compatIndex ends at the matching group and
		// becomes a 1-based order for addAtOrder.
		int compatIndex = -1;
		boolean found = false;
		for (List<Orderable> list : orderables) {
			compatIndex++;
			if (!list.isEmpty() && list.get(0).combinesWith(o)) {
				found = true;
				break;
			}
		}
		if (!found) {
			insertAtEnd(o);
		} else {
			addAtOrder(o, compatIndex + 1);
		}
	}

	/**
	 * Tests each pair once with the earlier item as receiver; zero or one item always counts as
	 * combinable.
	 */
	public boolean canCombine(Orderable[] list) {
		for (int i = 0; i < list.length - 1; i++) {
			for (int j = i + 1; j < list.length; j++) {
				if (!list[i].combinesWith(list[j]))
					return false;
			}
		}
		return true;
	}

	/**
	 * Alters the orders of the passed orderables to match if they are able to
	 * be combined, moving them to the lowest of their orders
	 * 
	 * @return True if the orderables have been altered, false if they were
	 *         unable to be altered or were already correctly placed
	 */
	public boolean linkOrderables(Orderable[] list) {
		if (!canCombine(list))
			return false;

		Integer lowestOrder = null;
		for (int i = 0; i < list.length; i++) {
			if (lowestOrder == null || list[i].getOrder() < lowestOrder) {
				lowestOrder = list[i].getOrder();
			}
		}

		boolean atLeastOneOfDifferentOrder = false;
		for (int i = 0; i < list.length; i++) {
			if (list[i].getOrder() > lowestOrder) {
				atLeastOneOfDifferentOrder = true;
				// Each move renumbers, but a moved item's old group lies after the lowest one, so
				// emptying it never shifts lowestOrder, and later orders are read fresh.
				moveToNewOrder(list[i], lowestOrder,
						list[i].getOrder());
			}
		}
		return atLeastOneOfDifferentOrder;
	}
	
	/**
	 * Alters the orders of the two passed orderables to match if they are able
	 * to be combined, moving the one with the lower order to the other's order
	 * 
	 * @return True if an orderable has been moved
	 */
	public boolean linkOrderables(Orderable o1, Orderable o2) {
		if (!o1.combinesWith(o2))
			return false;
		
		// Found by identity; -1 marks an item the tracker does not hold.
		int order1 = -1;
		int order2 = -1;
		for (List<Orderable> list : orderables) {
			for (Orderable o : list) {
				if (o == o1)
					order1 = o.getOrder();
				if (o == o2)
					order2 = o.getOrder();
			}
		}
		
		// With o1 at order 2 and o2 at 5, o1 is moved into group 5.
		if (order1 != -1 && order2 != -1 && order1 != order2) {
			if (order1 < order2)
				moveToNewOrder(o1, order2, order1);
			else
				moveToNewOrder(o2, order1, order2);
			return true;
		}
		return false;
	}

	/**
	 * Separates the passed orderables if they all share one order, moving each
	 * except the first in tracker order out to a following order
	 * 
	 * @return False if fewer than two orderables were passed or they do not
	 *         share an order
	 */
	public boolean unlinkOrderables(Orderable[] list) {
		if (list.length < 2)
			return false;

		Integer order = null;
		for (int i = 0; i < list.length; i++) {
			if (order == null)
				order = list[i].getOrder();
			else if (!order.equals(list[i].getOrder()))
				return false;
		}

		// Records the passed items' array positions in the group's own sequence, so
		// orderIndices[0] is the group's first member among them.
		int[] orderIndices = new int[list.length];
		int index = 0;
		for (Orderable o : orderables.get(order - 1)) {
			for (int i = 0; i < list.length; i++) {
				if (o == list[i]) {
					orderIndices[index] = i;
					index++;
					break;
				}
			}
		}

		// When the group is not last, each split item goes in right after it, so working from last
		// to first leaves them in the group's sequence.
		for (int i = orderIndices.length - 1; i > 0; i--) {
			unlinkOrderables(list[orderIndices[0]], list[orderIndices[i]]);
		}
		return true;
	}

	public boolean unlinkOrderables(Orderable o1, Orderable o2) {
		int order1 = -1;
		int order2 = -1;
		for (List<Orderable> list : orderables) {
			for (Orderable o : list) {
				if (o == o1)
					order1 = o.getOrder();
				if (o == o2)
					order2 = o.getOrder();
			}
		}
		
		if (order1 != -1 && order2 != -1 && order1 == order2) {
			Orderable secondO;
			// The member later in the group is the one moved out.
			if (orderables.get(order1 - 1).indexOf(o1) < orderables.get(order1 - 1).indexOf(o2))
				secondO = o2;
			else
				secondO = o1;
			
			// If the shared group is last, the split item is appended as a new final group;
			// otherwise it is inserted at the next order.
			if (order1 == orderables.get(orderables.size() - 1).get(0).getOrder()) {
				insertAtEnd(secondO);
			} else {
				insertOrMoveToOrderNumber(secondO, order1 + 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Both indexes use order - 1, so orders must be current; the following updateOrders removes
	 * the old group if it emptied.
	 */
	private void moveToNewOrder(Orderable o, int newOrder, int oldOrder) {
		orderables.get(oldOrder - 1).remove(o);
		orderables.get(newOrder - 1).add(o);
		updateOrders();
	}

	/**
	 * Leaves an emptied group in place so indexes from old orders stay valid until the caller runs
	 * updateOrders.
	 */
	private void removeWithoutUpdatingList(Orderable oRemove) {
		oRemove.setOrder(null);

		for (List<Orderable> list : orderables) {
			if (list.contains(oRemove)) {
				list.remove(oRemove);
				break;
			}
		}
	}

	/**
	 * The order is cleared even when the item is not tracked; listeners are notified only when it
	 * was found.
	 */
	public boolean remove(Orderable oRemove) {
		oRemove.setOrder(null);

		int index = -1;
		boolean found = false;
		for (List<Orderable> list : orderables) {
			index++;
			if (list.contains(oRemove)) {
				found = true;
				list.remove(oRemove);
				break;
			}
		}

		if (found)
			updateOrders();
		return found;
	}

	/**
	 * Members keep their last order values; only the groups are dropped.
	 */
	public void removeAll() {
		orderables.clear();
		notifyListeners();
	}

	public void addListener(OrderUpdateListener oul) {
		listeners.add(oul);
		// A new listener receives the current groups at once.
		oul.orderUpdated(orderables);
	}

	public void removeListener(OrderUpdateListener oul) {
		listeners.remove(oul);
	}

	private void notifyListeners() {
		for (OrderUpdateListener oul : listeners) {
			oul.orderUpdated(orderables);
		}
	}

	/**
	 * Null items sort last, others by ascending order.
	 */
	private void sort(List<Orderable> orderables) {
		Collections.sort(orderables, new Comparator<Orderable>() {
			@Override
			public int compare(Orderable o1, Orderable o2) {
				if (o1 == null && o2 != null)
					return 1;
				else if (o1 == null && o2 == null)
					return 0;
				else if (o1 != null && o2 == null)
					return -1;
				else
					return o1.getOrder().compareTo(o2.getOrder());
			}
		});
	}
}
