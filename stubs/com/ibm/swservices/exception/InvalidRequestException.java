// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.swservices.exception;

public class InvalidRequestException extends Exception {

	public InvalidRequestException(String message) {
		super(message);
	}
}
