package com.ibm.iif.rtaccess.adapter;

import com.ibm.iif.adapters.RTAccessService;
import com.ibm.iif.adapters.RTAccessServiceHome;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ServiceLocator {

	private static Logger m_log = Logger.getLogger(ServiceLocator.class.getName());
	private InitialContext initialContext = null;
	/**
	 * Static cache keyed by home interface class, shared across locators; the JNDI name is looked
	 * up only on the first call for each class.
	 */
	private static Map<Class,Object> ejbHomeObjects = Collections.synchronizedMap(new HashMap<Class, Object>());

	public ServiceLocator (InitialContext initialContext){
		this.initialContext = initialContext;
	}
	
	/**
	 * This method will make sure you have only one instance of EJB home object. 
	 * @param jndiName
	 * @param type
	 * @return
	 * @throws ClassCastException
	 * @throws NamingException
	 */
	private Object locateEJBHome(String jndiName, Class type) throws ClassCastException, NamingException {
		Object lookup = ejbHomeObjects.get(type);
		if(lookup == null){
			// Narrowing is required for RMI-IIOP remote references; a plain cast may fail.
			lookup = PortableRemoteObject.narrow(initialContext.lookup(jndiName), type);
			ejbHomeObjects.put(type, lookup);
		}
		return lookup;
	}


	
	/**
	 * Looks up the RTAccessService home and creates a bean from it.
	 * Failures are logged and rethrown.
	 * @return
	 * @throws NamingException
	 * @throws RemoteException
	 * @throws CreateException
	 */
	public RTAccessService getRTAccessService() throws NamingException, RemoteException, CreateException {
		// Returns null only if the home lookup yields null; every listed exception is logged at
		// severe level and rethrown unchanged.
		RTAccessService port = null;
		Object home = null;
		try {

			home = locateEJBHome("ejb/com/ibm/iif/adapters/RTAccessServiceHome", RTAccessServiceHome.class);

			if(home != null) {
				RTAccessServiceHome rtAccessHome = (RTAccessServiceHome) home;
				// Each call creates a new bean instance; only the home object is reused.
				port = rtAccessHome.create();
				m_log.info("Received the RTAccessService bean handle");
			}
		} catch (NamingException ne) {
			m_log.severe("NamingException getting RTAccessService EJB facade home." + ne);
			throw ne;
		}  catch (RemoteException re) {
			m_log.severe("RemoteException getting RTAccessService EJB facade home." + re);
			throw re;
		} catch (CreateException ce) {
			m_log.severe("CreateException getting RTAccessService object." + ce);
			throw ce;
		} 

		return port;
	}
}
