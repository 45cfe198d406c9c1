// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.swservices.exception;

public class EventPropagatorException extends Exception {

	public EventPropagatorException(String message) {
		super(message);
	}
}
