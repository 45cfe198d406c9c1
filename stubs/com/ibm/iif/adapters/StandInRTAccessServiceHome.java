// Stands in for the remote RTAccess service, which can't be had here: the home of its beans,
// holding the server's live items and its open sessions.
package com.ibm.iif.adapters;

import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDto;
import com.ibm.swservices.exception.SessionTimeoutException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

public class StandInRTAccessServiceHome implements RTAccessServiceHome {

	/** One item's current value and the wall-clock milliseconds at which it was published. */
	static class Item {
		final String value;
		final long publishedAt = new Date().getTime();

		Item(String value) {
			this.value = value;
		}
	}

	/** A server session; its item maps are keyed by item id and hold the request's client handle. */
	static class Session {
		final long heartBeatInterval;
		long lastAccessedTime = new Date().getTime();
		final Map<String, String> subscriptions = new LinkedHashMap<String, String>();
		final Map<String, String> synchronousReads = new LinkedHashMap<String, String>();

		Session(long heartBeatInterval) {
			this.heartBeatInterval = heartBeatInterval;
		}
	}

	final Map<String, Item> items = new ConcurrentHashMap<String, Item>();
	final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
	private final AtomicLong lastHandle = new AtomicLong();

	public RTAccessService create() {
		return new StandInRTAccessService(this);
	}

	/** Sets the live value of an item, as the plant's data would. */
	public void publish(String itemId, String value) {
		items.put(itemId, new Item(value));
	}

	long openSession(long heartBeatInterval) {
		long handle = lastHandle.incrementAndGet();
		sessions.put(handle, new Session(heartBeatInterval));
		return handle;
	}

	/**
	 * The live session under the handle, stamped as accessed; an unknown handle, or a session idle
	 * longer than its interval, which is then dropped, throws.
	 */
	Session session(Long sessionHandle) throws SessionTimeoutException {
		Session session = sessionHandle == null ? null : sessions.get(sessionHandle);
		long now = new Date().getTime();
		if (session != null && now - session.lastAccessedTime > session.heartBeatInterval) {
			sessions.remove(sessionHandle);
			session = null;
		}
		if (session == null) {
			throw new SessionTimeoutException("No live session " + sessionHandle);
		}
		session.lastAccessedTime = now;
		return session;
	}

	/** The item's value under the client handle, or null unless it was published within the time. */
	ClientHandleDto value(String itemId, String clientHandle, long publishedWithin) {
		Item item = items.get(itemId);
		if (item == null || new Date().getTime() - item.publishedAt > publishedWithin) {
			return null;
		}
		return new ClientHandleDto(clientHandle, item.value);
	}

	public void remove(Handle handle) { throw new UnsupportedOperationException(); }
	public void remove(Object primaryKey) { throw new UnsupportedOperationException(); }
	/**
	 * These throw in this stub, unlike a real EJB home, which returns its metadata and its home
	 * handle.
	 */
	public EJBMetaData getEJBMetaData() { throw new UnsupportedOperationException(); }
	public HomeHandle getHomeHandle() { throw new UnsupportedOperationException(); }
}
