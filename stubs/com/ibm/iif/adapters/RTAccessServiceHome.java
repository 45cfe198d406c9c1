// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.iif.adapters;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RTAccessServiceHome extends EJBHome {

	RTAccessService create() throws CreateException, RemoteException;
}
