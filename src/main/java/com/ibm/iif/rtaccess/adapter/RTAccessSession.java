/*
 * Wraps one remote RTAccessService bean and the session handle that the bean issues, and routes
 * every client operation through that pair. Each constructor first obtains a new bean through
 * ServiceLocator and then asks it to create a session. Each synchronized operation stamps
 * lastAccessedTime, calls the bean, and on a SessionTimeoutException or RemoteException tears the
 * session down with destroySession before rethrowing. When preventGC is set, destroySession tells
 * the registered observer, so a cache that holds the session can drop it. A cache sweeper polls
 * isSessionEligibleForGC to find idle sessions.
 */
package com.ibm.iif.rtaccess.adapter;

import com.ibm.iif.adapters.RTAccessService;
import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDtoList;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDtoList;
import com.ibm.swservices.exception.EventPropagatorException;
import com.ibm.swservices.exception.InvalidInactiveTimeIntervalException;
import com.ibm.swservices.exception.InvalidRequestException;
import com.ibm.swservices.exception.SessionTimeoutException;
import com.ibm.swservices.exception.TransientException;

import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 *
 * The API provide for RTAccessSession with in {@link RTAccessUtil} implementation. 
 * The exceptional handling to be followed by clients is to create the session again if they receive the SessionTimeoutException or RemoteException or TransientException. 
 */
public class RTAccessSession implements Subject {

	/**
	 * Set by initFacade and cleared to null by destroySession; the null check in destroySession is
	 * what makes repeated teardown a no-op.
	 */
	private RTAccessService facade;
	/**
	 * Handle returned by createSession; it is passed on most bean calls and is the key the
	 * observer receives.
	 */
	private long sessionHandle;
	/**
	 * Only when true does destroySession notify the observer; RTAccessUtil sets it for the
	 * sessions it caches.
	 */
	private boolean preventGC = false;
	/**
	 * A single observer; a second addObserver call replaces the first.
	 */
	private Observer observer;
	/**
	 * Compared directly with a difference of millisecond timestamps in isSessionEligibleForGC, so
	 * it is treated as milliseconds there.
	 */
	private long heartBeatInterval;
	/**
	 * Epoch milliseconds of the last operation, stamped before each bean call, so a call that
	 * fails still counts as access.
	 */
	private long lastAccessedTime;

	private RTAccessSession(long heartBeatInterval,
			InitialContext initialContext, String postURL) throws RemoteException, NamingException, CreateException, TransientException,
			EventPropagatorException, InvalidInactiveTimeIntervalException {

		this.heartBeatInterval = heartBeatInterval;
		// The bean must exist before initializeSession, which calls createSession on it.
		initFacade(initialContext);
		initializeSession(heartBeatInterval, postURL);
	}

	private RTAccessSession(long heartBeatInterval,
			InitialContext initialContext, String postURL, String purgePolicy)
			throws RemoteException, NamingException, CreateException, TransientException,
			EventPropagatorException, InvalidInactiveTimeIntervalException {

		this.heartBeatInterval = heartBeatInterval;
		initFacade(initialContext);
		initializeSession(heartBeatInterval, postURL, purgePolicy);
	}

	/**
	 * Package-private factories used by RTAccessUtil; any exception from lookup, bean creation or
	 * session creation reaches the caller and no object is returned.
	 */
	static RTAccessSession getInstance(long heartBeatInterval,
			InitialContext initialContext, String postURL) throws RemoteException,
			NamingException, CreateException, TransientException,
			EventPropagatorException, InvalidInactiveTimeIntervalException {
		return new RTAccessSession(heartBeatInterval, initialContext, postURL);
	}

	static RTAccessSession getInstance(long heartBeatInterval,
			InitialContext initialContext, String postURL, String purgePolicy) throws RemoteException,
			NamingException, CreateException, TransientException,
			EventPropagatorException, InvalidInactiveTimeIntervalException {
		return new RTAccessSession(heartBeatInterval, initialContext, postURL,
				purgePolicy);
	}

	private void initFacade(InitialContext initialContext) throws RemoteException, NamingException, CreateException 
			 {
		ServiceLocator serviceLocator = new ServiceLocator(initialContext);
		// Only the home object is cached statically by ServiceLocator; create() runs again, so
		// each session owns a separate bean.
		facade = serviceLocator.getRTAccessService();
	}

	private void initializeSession(long heartBeatInterval, String postURL) throws RemoteException, TransientException,
			EventPropagatorException, InvalidInactiveTimeIntervalException {
		this.sessionHandle = facade.createSession(
				heartBeatInterval, postURL);
		// Starts the idle clock at creation, so a session that is never used becomes eligible for
		// cleanup after one interval.
		lastAccessedTime = new Date().getTime();
	}

	private void initializeSession(long heartBeatInterval,
			String postURL, String purgePolicy) throws RemoteException, TransientException,
			EventPropagatorException, InvalidInactiveTimeIntervalException {
		this.sessionHandle = facade.createSession(
				heartBeatInterval, postURL, purgePolicy);
		lastAccessedTime = new Date().getTime();
	}

	/**
	 * @param requests
	 * @return
	 * @throws InvalidRequestException
	 * @throws TransientException
	 * @throws SessionTimeoutException
	 * @throws RemoteException 
	 */
	public synchronized boolean subscribe(CurrentValueRequestDtoList requests) throws 
			InvalidRequestException, TransientException,
			SessionTimeoutException, RemoteException {
			// InvalidRequestException and TransientException propagate without destroying the
			// session; only the two caught types end it.
			try {
				lastAccessedTime = (new Date()).getTime();
				return facade.subscribe(sessionHandle, requests);
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 

	}


	/**
	 * @param requests
	 * @param failedRequests
	 * @return
	 * @throws InvalidRequestException
	 * @throws TransientException
	 * @throws SessionTimeoutException
	 * @throws RemoteException
	 */
	public synchronized boolean subscribe(CurrentValueRequestDtoList requests, CurrentValueRequestDtoList failedRequests)
			throws InvalidRequestException, TransientException,
			SessionTimeoutException, RemoteException {
			try {
				lastAccessedTime = (new Date()).getTime();
				// Failed entries from the bean are appended to the caller's list, not replacing
				// it, so that list must be non-null whenever the bean reports failures.
				CurrentValueRequestDtoList items = facade.subscribeRetErrs(sessionHandle, requests);
				for (int i = 0; i < items.size(); i++) {
					failedRequests.addCurrentValueRequestDto(items.getCurrentValueRequestDto(i));
				}
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 
		// The result is true whenever no exception is thrown; failures show up only in
		// failedRequests.
		return true;
	}

	/**
	 * @return
	 * @throws SessionTimeoutException
	 * @throws RemoteException
	 */
	public synchronized boolean unSubscribe() throws SessionTimeoutException, RemoteException {
			try {
				// This call does not stamp lastAccessedTime, and a true result also ends the
				// session, so this object cannot be used afterward.
				boolean unSubscribe = facade.unSubscribe(sessionHandle);
				if(unSubscribe) {
					destroySession();
				}
				return unSubscribe;
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 
	}


	/**
	 * @param requests
	 * @throws SessionTimeoutException
	 * @throws RemoteException
	 */
	public synchronized void deleteSubscribedItems(CurrentValueRequestDtoList requests)
			throws SessionTimeoutException, RemoteException {
			try {
				lastAccessedTime = (new Date()).getTime();
				facade.deleteSubscribedItems(sessionHandle, requests);
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 
	}


	/**
	 * @param timeInMilliseconds
	 * @return
	 * @throws SessionTimeoutException
	 * @throws RemoteException
	 * @throws TransientException
	 */
	public synchronized ClientHandleDtoList getLatestUpdates(long timeInMilliseconds) throws SessionTimeoutException,
			RemoteException, TransientException {
			try {
				lastAccessedTime = (new Date()).getTime();
				// Unlike the other operations, this overload passes only the wait time and not the
				// session handle.
				return facade.getLatestUpdates(timeInMilliseconds);
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 
	}


	/**
	 * @param timeInMilliseconds
	 * @param ids
	 * @return
	 * @throws SessionTimeoutException
	 * @throws RemoteException
	 * @throws TransientException
	 */
	public synchronized ClientHandleDtoList getLatestUpdates(long timeInMilliseconds, String[] ids)
			throws SessionTimeoutException, RemoteException,
			TransientException {
			try {
				lastAccessedTime = (new Date()).getTime();
				return facade.getLatestUpdates(timeInMilliseconds, ids);
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 
	}

	/**
	 * @throws SessionTimeoutException
	 * @throws RemoteException
	 */
	public synchronized void sendHeartBeat()  throws SessionTimeoutException,
	RemoteException {
		try {
			// Stamping the access time here keeps the sweeper from reclaiming a session that only
			// sends heartbeats.
			lastAccessedTime = (new Date()).getTime();
			facade.sendHeartBeat(sessionHandle);
		} catch (SessionTimeoutException e) {
			destroySession();
			throw e;
		} catch (RemoteException e) {
			destroySession();
			throw e;
		} 
	}


	/**
	 * @param requests
	 * @return
	 * @throws RemoteException
	 * @throws SessionTimeoutException
	 * @throws InvalidRequestException
	 * @throws TransientException
	 */
	public synchronized boolean registerSynchronouseRead(CurrentValueRequestDtoList requests)
			throws RemoteException, SessionTimeoutException,
			InvalidRequestException, TransientException {
		
		try {
			lastAccessedTime = (new Date()).getTime();
			return facade.registerSynchronouseRead(sessionHandle, requests);
		} catch (SessionTimeoutException e) {
			destroySession();
			throw e;
		} catch (RemoteException e) {
			destroySession();
			throw e;
		} 
	}


	/**
	 * @param requests
	 * @return
	 * @throws RemoteException
	 * @throws SessionTimeoutException
	 * @throws InvalidRequestException
	 * @throws TransientException
	 */
	public synchronized boolean addToSynchronousRead(CurrentValueRequestDtoList requests)
			throws RemoteException, SessionTimeoutException,
			InvalidRequestException, TransientException {
		try {
			lastAccessedTime = (new Date()).getTime();
			return facade.addToSynchronousRead(sessionHandle, requests);
		} catch (SessionTimeoutException e) {
			destroySession();
			throw e;
		} catch (RemoteException e) {
			destroySession();
			throw e;
		} 
	}


	/**
	 * @return
	 * @throws RemoteException
	 * @throws SessionTimeoutException
	 * @throws TransientException
	 */
	public synchronized ClientHandleDtoList synchronousReadData() throws RemoteException,
			SessionTimeoutException, TransientException {
		try {
			lastAccessedTime = (new Date()).getTime();
			return facade.synchronousReadData(sessionHandle);
		} catch (SessionTimeoutException e) {
			destroySession();
			throw e;
		} catch (RemoteException e) {
			destroySession();
			throw e;
		} 
	}

	/**
	 * @param itemIds
	 * @return
	 * @throws RemoteException
	 * @throws SessionTimeoutException
	 * @throws TransientException
	 */
	public synchronized ClientHandleDtoList synchronousReadData(String[] itemIds)
			throws RemoteException, SessionTimeoutException,
			TransientException {
			try {
				lastAccessedTime = (new Date()).getTime();
				return facade.synchronousReadData(sessionHandle, itemIds);
			} catch (SessionTimeoutException e) {
				destroySession();
				throw e;
			} catch (RemoteException e) {
				destroySession();
				throw e;
			} 	
	}

	public long getSessionHandle() {
		return sessionHandle;
	}

	public void setPreventGC(boolean preventGC) {
		this.preventGC = preventGC;
	}

	public void addObserver(Observer observer) {
		this.observer = observer;
	}

	/**
	 * @return true if the session has not been accessed within the heartbeat interval
	 */
	public boolean isSessionEligibleForGC() {
		// Example: with heartBeatInterval 60000 and the last access at time T, the session is
		// eligible at T+60001 but not at T+60000, because the test is strictly greater than.
		long cTime = new Date().getTime();
		// Not synchronized; the sweeper in RTAccessUtil holds this object's monitor around the
		// check and the destroy.
		if(cTime - lastAccessedTime > heartBeatInterval)
			return true;
		return false;
	}

	public synchronized void destroySession()
	{
			try {
				if (facade != null) {
					// Without preventGC no observer is told, because no cache holds the session.
					if (preventGC) {
						if (observer != null) {
							// The observer runs before the bean is removed, so the cache entry is
							// dropped even if the removal fails.
							observer.sessionDestroyed(sessionHandle);
						}
					}

					facade.remove();
					facade = null;
				}
			} catch (RemoteException e) {
				// After a failed removal the facade is still cleared, so no later call tries to
				// remove it again.
				facade = null;
			} catch (RemoveException e) {
				// Any other exception, including one thrown by the observer, is swallowed and
				// leaves facade set, so a later destroySession notifies the observer and tries the
				// removal again.
				facade = null;
			} catch (Exception e) {
			} 
	}
}
