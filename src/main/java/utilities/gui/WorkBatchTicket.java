/*
 * A WorkTicket that also carries a batch number, a sort and a select request. It keeps its own set
 * of location selection listeners, separate from WorkTicket's completion listeners.
 */
package utilities.gui;

import annotations.enums.Sort;
import annotations.location.Location;

import gui.interfaces.SelectionListener;

import java.util.HashSet;
import java.util.Set;

import plot.browser.data.small.DataSeriesComboRefined;

public class WorkBatchTicket<T> extends WorkTicket<T> {
	private final int batchNum;
	private final Sort sort;
	private final DataSeriesComboRefined.SelectRequest selectRequest;
	/**
	 * Being a set, it keeps one entry when the same listener is added twice; getListeners hands
	 * out this live set, so removeListeners also empties any set a caller already holds.
	 */
	private Set<SelectionListener<Location>> listeners = new HashSet<>();
	
	public WorkBatchTicket(int batchNum, Sort sort, DataSeriesComboRefined.SelectRequest selectReq) {
		super();
		this.batchNum = batchNum;
		this.sort = sort;
		this.selectRequest = selectReq;
	}
	public void addListener(SelectionListener<Location> listener) {
		listeners.add(listener);
	}
	
	public int getBatchNum() { return batchNum; }
	public Sort getSort() {	return sort; }
	
	public void removeListeners() {
		listeners.clear();
	}
	public Set<SelectionListener<Location>> getListeners(){
		return listeners;
	}
	public DataSeriesComboRefined.SelectRequest getSelectRequest() {
		return selectRequest;
	}
}
