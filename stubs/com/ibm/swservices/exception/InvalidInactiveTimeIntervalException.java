// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.swservices.exception;

public class InvalidInactiveTimeIntervalException extends Exception {

	public InvalidInactiveTimeIntervalException(String message) {
		super(message);
	}
}
