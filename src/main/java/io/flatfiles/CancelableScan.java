package io.flatfiles;

import gui.menus.workers.CancelRequester;

import java.io.IOException;

/** A scan that can be stopped through the given cancel requester. */
public interface CancelableScan {

	/**
	 * Read and write failures surface to the caller as IOException.
	 */
	public void startScan(CancelRequester optionalCancelRequest) throws IOException;
	
}
