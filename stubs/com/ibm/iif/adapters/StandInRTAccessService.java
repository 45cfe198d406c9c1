// Stands in for the remote RTAccess service, which can't be had here: the bean that serves one
// session, working on the state its StandInRTAccessServiceHome holds.
package com.ibm.iif.adapters;

import com.ibm.iif.adapters.StandInRTAccessServiceHome.Session;
import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDto;
import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDtoList;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDto;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDtoList;
import com.ibm.swservices.exception.InvalidInactiveTimeIntervalException;
import com.ibm.swservices.exception.InvalidRequestException;
import com.ibm.swservices.exception.SessionTimeoutException;

import java.util.Arrays;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

class StandInRTAccessService implements RTAccessService {

	private final StandInRTAccessServiceHome home;
	/** The handle of this bean's session; null until createSession. */
	private Long sessionHandle;

	StandInRTAccessService(StandInRTAccessServiceHome home) {
		this.home = home;
	}

	public long createSession(long heartBeatInterval, String postURL)
			throws InvalidInactiveTimeIntervalException {
		if (heartBeatInterval < 0) {
			throw new InvalidInactiveTimeIntervalException("Negative interval " + heartBeatInterval);
		}
		sessionHandle = home.openSession(heartBeatInterval);
		return sessionHandle;
	}

	public long createSession(long heartBeatInterval, String postURL, String purgePolicy)
			throws InvalidInactiveTimeIntervalException {
		return createSession(heartBeatInterval, postURL);
	}

	public boolean subscribe(long sessionHandle, CurrentValueRequestDtoList requests)
			throws InvalidRequestException, SessionTimeoutException {
		return subscribeRetErrs(sessionHandle, requests).size() == 0;
	}

	public CurrentValueRequestDtoList subscribeRetErrs(long sessionHandle,
			CurrentValueRequestDtoList requests) throws InvalidRequestException, SessionTimeoutException {
		return join(home.session(sessionHandle).subscriptions, requests);
	}

	public boolean unSubscribe(long sessionHandle) throws SessionTimeoutException {
		Session session = home.session(sessionHandle);
		if (session.subscriptions.isEmpty()) {
			return false;
		}
		home.sessions.remove(sessionHandle);
		return true;
	}

	public void deleteSubscribedItems(long sessionHandle, CurrentValueRequestDtoList requests)
			throws SessionTimeoutException {
		Session session = home.session(sessionHandle);
		for (int i = 0; i < requests.size(); i++) {
			session.subscriptions.remove(requests.getCurrentValueRequestDto(i).getItemId());
		}
	}

	public ClientHandleDtoList getLatestUpdates(long timeInMilliseconds)
			throws SessionTimeoutException {
		return getLatestUpdates(timeInMilliseconds, null);
	}

	public ClientHandleDtoList getLatestUpdates(long timeInMilliseconds, String[] ids)
			throws SessionTimeoutException {
		return values(home.session(sessionHandle).subscriptions, ids, timeInMilliseconds);
	}

	public void sendHeartBeat(long sessionHandle) throws SessionTimeoutException {
		home.session(sessionHandle);
	}

	public boolean registerSynchronouseRead(long sessionHandle, CurrentValueRequestDtoList requests)
			throws SessionTimeoutException, InvalidRequestException {
		Map<String, String> synchronousReads = home.session(sessionHandle).synchronousReads;
		synchronousReads.clear();
		return join(synchronousReads, requests).size() == 0;
	}

	public boolean addToSynchronousRead(long sessionHandle, CurrentValueRequestDtoList requests)
			throws SessionTimeoutException, InvalidRequestException {
		return join(home.session(sessionHandle).synchronousReads, requests).size() == 0;
	}

	public ClientHandleDtoList synchronousReadData(long sessionHandle)
			throws SessionTimeoutException {
		return synchronousReadData(sessionHandle, null);
	}

	public ClientHandleDtoList synchronousReadData(long sessionHandle, String[] itemIds)
			throws SessionTimeoutException {
		return values(home.session(sessionHandle).synchronousReads, itemIds, Long.MAX_VALUE);
	}

	/**
	 * Adds the requests for published items to the session's item map and returns the others; a
	 * request list that is empty or holds an empty item id is refused whole.
	 */
	private CurrentValueRequestDtoList join(Map<String, String> target,
			CurrentValueRequestDtoList requests) throws InvalidRequestException {
		if (requests == null || requests.size() == 0) {
			throw new InvalidRequestException("No requests");
		}
		for (int i = 0; i < requests.size(); i++) {
			String itemId = requests.getCurrentValueRequestDto(i).getItemId();
			if (itemId == null || itemId.isEmpty()) {
				throw new InvalidRequestException("Request " + i + " has no item id");
			}
		}
		CurrentValueRequestDtoList failed = new CurrentValueRequestDtoList();
		for (int i = 0; i < requests.size(); i++) {
			CurrentValueRequestDto request = requests.getCurrentValueRequestDto(i);
			if (home.items.containsKey(request.getItemId())) {
				target.put(request.getItemId(), request.getClientHandle());
			} else {
				failed.addCurrentValueRequestDto(request);
			}
		}
		return failed;
	}

	/** The values of the items in the map, only those in ids when given, published within the time. */
	private ClientHandleDtoList values(Map<String, String> itemHandles, String[] ids,
			long publishedWithin) {
		ClientHandleDtoList values = new ClientHandleDtoList();
		for (Map.Entry<String, String> entry : itemHandles.entrySet()) {
			if (ids == null || Arrays.asList(ids).contains(entry.getKey())) {
				ClientHandleDto value = home.value(entry.getKey(), entry.getValue(), publishedWithin);
				if (value != null) {
					values.addClientHandleDto(value);
				}
			}
		}
		return values;
	}

	public void remove() {
		if (sessionHandle != null) {
			home.sessions.remove(sessionHandle);
		}
	}

	public EJBHome getEJBHome() { return home; }
	public Object getPrimaryKey() { throw new UnsupportedOperationException(); }
	/**
	 * Always throws in this stub, whereas EJBObject's getHandle returns a Handle for the bean.
	 */
	public Handle getHandle() { throw new UnsupportedOperationException(); }
	public boolean isIdentical(EJBObject other) { return other == this; }
}
