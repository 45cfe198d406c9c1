// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.iif.ims.adapt.rt.dto;

/** One item's value, under the client handle that its request gave. */
public class ClientHandleDto {

	private String clientHandle;
	private String value;

	public ClientHandleDto(String clientHandle, String value) {
		this.clientHandle = clientHandle;
		this.value = value;
	}

	public String getClientHandle() {
		return clientHandle;
	}

	public String getValue() {
		return value;
	}
}
