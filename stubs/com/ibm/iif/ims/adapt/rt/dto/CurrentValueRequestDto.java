// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.iif.ims.adapt.rt.dto;

/** Asks for the value of one item; updates for it come back under the client handle. */
public class CurrentValueRequestDto {

	private String clientHandle;
	private String itemId;

	public CurrentValueRequestDto(String clientHandle, String itemId) {
		this.clientHandle = clientHandle;
		this.itemId = itemId;
	}

	public String getClientHandle() {
		return clientHandle;
	}

	public String getItemId() {
		return itemId;
	}
}
