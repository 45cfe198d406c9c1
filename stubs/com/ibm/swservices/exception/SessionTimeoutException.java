// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.swservices.exception;

public class SessionTimeoutException extends Exception {

	public SessionTimeoutException(String message) {
		super(message);
	}
}
