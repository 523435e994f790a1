/*
 * Tracks one piece of work that ends either completed or cancelled, and tells its completion
 * listeners when that happens.
 */
package utilities.gui;

import gui.interfaces.TicketCompletionListener;

import java.util.HashSet;
import java.util.Set;

public class WorkTicket<T> {
	boolean cancelRequest = false, isCanceled = false, isCompleted = false;
	Set<TicketCompletionListener<T>> listeners = new HashSet<>();
	
	
	public boolean isResolved() { return isCompleted || isCanceled; }
	public boolean isCompleted() { return isCompleted;}
	public boolean isCanceled() { return isCanceled;}
	public boolean isCancelRequested() { return cancelRequest;}
	
	/**
	 * Only records the request; isCanceled stays false until ticketCancelled is called.
	 */
	public void attemptToCancelTicket() { cancelRequest = true; }
	
	public synchronized boolean addTicketCompletionListener(TicketCompletionListener<T> listener ) {
		// A resolved ticket refuses new listeners and returns false, so a late caller learns that
		// no notice will come.
		if (isResolved()) return false;
		listeners.add(listener);
		return true;
	}
	public synchronized void ticketCompleted(T object) {
		isCompleted = true;
		for (TicketCompletionListener<T> listener : listeners)
			listener.ticketCompleted(object, this);
		// Listeners are cleared after notifying, so each one hears an outcome once.
		listeners.clear();
		
	}
	public synchronized void ticketCancelled() {
		isCanceled = true;
		for (TicketCompletionListener<T> listener : listeners)
			listener.ticketCancelled(this);
		listeners.clear();
	}
	
}
