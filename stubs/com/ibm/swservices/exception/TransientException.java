// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.swservices.exception;

public class TransientException extends Exception {

	public TransientException(String message) {
		super(message);
	}
}
