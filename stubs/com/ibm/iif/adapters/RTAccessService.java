// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.iif.adapters;

import com.ibm.iif.ims.adapt.rt.dto.ClientHandleDtoList;
import com.ibm.iif.ims.adapt.rt.dto.CurrentValueRequestDtoList;
import com.ibm.swservices.exception.EventPropagatorException;
import com.ibm.swservices.exception.InvalidInactiveTimeIntervalException;
import com.ibm.swservices.exception.InvalidRequestException;
import com.ibm.swservices.exception.SessionTimeoutException;
import com.ibm.swservices.exception.TransientException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The remote bean of the RTAccess service: one session per bean, named by the handle that
 * createSession returns.
 */
public interface RTAccessService extends EJBObject {

	long createSession(long heartBeatInterval, String postURL) throws RemoteException,
			TransientException, EventPropagatorException, InvalidInactiveTimeIntervalException;

	long createSession(long heartBeatInterval, String postURL, String purgePolicy)
			throws RemoteException, TransientException, EventPropagatorException,
			InvalidInactiveTimeIntervalException;

	boolean subscribe(long sessionHandle, CurrentValueRequestDtoList requests)
			throws InvalidRequestException, TransientException, SessionTimeoutException,
			RemoteException;

	CurrentValueRequestDtoList subscribeRetErrs(long sessionHandle,
			CurrentValueRequestDtoList requests) throws InvalidRequestException,
			TransientException, SessionTimeoutException, RemoteException;

	boolean unSubscribe(long sessionHandle) throws SessionTimeoutException, RemoteException;

	void deleteSubscribedItems(long sessionHandle, CurrentValueRequestDtoList requests)
			throws SessionTimeoutException, RemoteException;

	ClientHandleDtoList getLatestUpdates(long timeInMilliseconds)
			throws SessionTimeoutException, RemoteException, TransientException;

	ClientHandleDtoList getLatestUpdates(long timeInMilliseconds, String[] ids)
			throws SessionTimeoutException, RemoteException, TransientException;

	void sendHeartBeat(long sessionHandle) throws SessionTimeoutException, RemoteException;

	boolean registerSynchronouseRead(long sessionHandle, CurrentValueRequestDtoList requests)
			throws RemoteException, SessionTimeoutException, InvalidRequestException,
			TransientException;

	boolean addToSynchronousRead(long sessionHandle, CurrentValueRequestDtoList requests)
			throws RemoteException, SessionTimeoutException, InvalidRequestException,
			TransientException;

	ClientHandleDtoList synchronousReadData(long sessionHandle)
			throws RemoteException, SessionTimeoutException, TransientException;

	ClientHandleDtoList synchronousReadData(long sessionHandle, String[] itemIds)
			throws RemoteException, SessionTimeoutException, TransientException;
}
