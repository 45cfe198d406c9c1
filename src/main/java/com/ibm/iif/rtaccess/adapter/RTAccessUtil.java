package com.ibm.iif.rtaccess.adapter;

import com.ibm.swservices.exception.EventPropagatorException;
import com.ibm.swservices.exception.InvalidInactiveTimeIntervalException;
import com.ibm.swservices.exception.SessionTimeoutException;
import com.ibm.swservices.exception.TransientException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *
 * 
 * Creates RTAccessSession objects. When preventGC is requested, the session
 * is kept in a cache and a background thread destroys the sessions that have
 * not been accessed within their heartbeat interval.
 * 
 */
public class RTAccessUtil implements Observer {

	/**
	 * Static, so every RTAccessUtil instance shares one cache and one background manager; guarded
	 * by synchronizing on the map itself.
	 */
	private static Hashtable<Long, RTAccessSession> map = new Hashtable<Long, RTAccessSession>();
	private static RTAccessSessionManager sessionManager;

	/**
	 * 
	 * @param heartBeatInterval
	 * @param postURL
	 * @param initialContext
	 * @param preventGC
	 * @return
	 * @throws RemoteException
	 * @throws TransientException
	 * @throws NamingException
	 * @throws CreateException
	 * @throws EventPropagatorException
	 * @throws InvalidInactiveTimeIntervalException
	 */
	public RTAccessSession createRTAccessSession(long heartBeatInterval,
			String postURL, InitialContext initialContext, boolean preventGC)
			throws RemoteException, TransientException, NamingException,
			CreateException, EventPropagatorException,
			InvalidInactiveTimeIntervalException {

		RTAccessSession session = RTAccessSession.getInstance(
				heartBeatInterval, initialContext, postURL);
		long sessionHandle = session.getSessionHandle();
		if (preventGC) {
			// Checking and starting the manager under the map lock stops two callers from starting
			// two threads.
			synchronized (map) {
				if (!isSessionManagerRunning()) {
					startSessionManager();
				}
				session.addObserver(this);
				session.setPreventGC(true);
				map.put(sessionHandle, session);
			}
		}
		return session;
	}

	/**
	 * 
	 * @param heartBeatInterval
	 * @param postURL
	 * @param purgePolicy
	 * @param initialContext
	 * @param preventGC
	 * @return
	 * @throws RemoteException
	 * @throws TransientException
	 * @throws NamingException
	 * @throws CreateException
	 * @throws EventPropagatorException
	 * @throws InvalidInactiveTimeIntervalException
	 */
	public RTAccessSession createRTAccessSession(long heartBeatInterval,
			String postURL, String purgePolicy,
			InitialContext initialContext, boolean preventGC)
			throws RemoteException, TransientException, NamingException,
			CreateException, EventPropagatorException,
			InvalidInactiveTimeIntervalException {

		RTAccessSession session = RTAccessSession.getInstance(
				heartBeatInterval, initialContext, postURL, purgePolicy);
		long sessionHandle = session.getSessionHandle();
		if (preventGC) {
			synchronized (map) {
				if (!isSessionManagerRunning()) {
					startSessionManager();
				}
				session.addObserver(this);
				session.setPreventGC(true);
				map.put(sessionHandle, session);
			}
		}
		return session;
	}

	/**
	 * 
	 * @return
	 * @throws SessionTimeoutException
	 */
	public RTAccessSession getRTAccessSession(long sessionHandle)
			throws SessionTimeoutException {

		// A session that was destroyed, or never created with preventGC, reports as timed out
		// here.
		if (!map.containsKey(sessionHandle)) {
			throw new SessionTimeoutException(
					"Session Timeout Or Invalid session handle");
		}

		return map.get(sessionHandle);
	}

	//Private methods
	private void startSessionManager() {
		sessionManager = new RTAccessSessionManager();
		sessionManager.start();
	}

	private void stopSessionManager() {
		if (sessionManager != null) {
			if (sessionManager.isAlive()) {
				sessionManager.stopSessionManager();
			}
		}
		sessionManager = null;
	}

	private boolean isSessionManagerRunning() {
		if (sessionManager == null) {
			return false;
		}
		return sessionManager.isAlive();
	}

	/**
	 * Holds the map lock only while copying the cached sessions for a pass; it then
	 * sleeps 15 minutes, meaning a session may live up to one interval plus 15 minutes.
	 */
	class RTAccessSessionManager extends Thread {
		private boolean threadDone = false;

		public void run() {

			while (!threadDone) {
				try {
					Collection<RTAccessSession> values;
					synchronized (map) {
						values = new ArrayList<RTAccessSession>(map.values());
					}
					Iterator<RTAccessSession> iterator = values.iterator();
					while (iterator.hasNext()) {
						RTAccessSession session = iterator
								.next();
						synchronized (session) {
							if(session.isSessionEligibleForGC()) {
								// Removes its own entry from the map, through
								// sessionDestroyed; the sweep iterates a copy and takes the
								// session lock before the map lock, as session calls do.
								session.destroySession();
							}
						}
					}

					Thread.sleep(15 * 60 * 1000);
				}

				catch (Exception e) {

					e.printStackTrace();
				}
			}
		}

		public void stopSessionManager() {
			// Takes effect only when the loop next checks the flag, which may be after the current
			// 15-minute sleep.
			this.threadDone = true;
		}

	}

	/* (non-Javadoc)
	 * @see com.ibm.iif.rtaccess.adapter.Observer#sessionDestroyed(long)
	 */
	public void sessionDestroyed(long sessionHandle) {

		synchronized (map) {
			if (map.containsKey(sessionHandle)) {
				map.remove(sessionHandle);
			}
			// The manager stops when the cache empties; the next session created with preventGC
			// starts a new thread.
			if (map.size() <= 0) {
				stopSessionManager();
			}
		}
	}

}
