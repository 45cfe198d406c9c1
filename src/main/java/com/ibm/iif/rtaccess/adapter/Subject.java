package com.ibm.iif.rtaccess.adapter;

/**
 * Lets one observer be told when a session is destroyed; only the last one registered is kept.
 */
public interface Subject {

	/**
	 * This API will be invoked when the RTAccessSession is registered for listening for destroy activity
	 * @param observer
	 */
	void addObserver(Observer observer);
}
