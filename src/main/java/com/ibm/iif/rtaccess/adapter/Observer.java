package com.ibm.iif.rtaccess.adapter;

/**
 * Implemented by the owner of the session cache, so that a destroyed session can be dropped from
 * it.
 */
public interface Observer {

	/**
	 * This API will be invoked when the session is destroyed from SessionManager cache 
	 * @param sessionHandle
	 */
	void sessionDestroyed(long sessionHandle);
}
