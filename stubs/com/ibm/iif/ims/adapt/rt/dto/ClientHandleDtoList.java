// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.iif.ims.adapt.rt.dto;

import java.util.ArrayList;
import java.util.List;

public class ClientHandleDtoList {

	private List<ClientHandleDto> items = new ArrayList<ClientHandleDto>();

	public void addClientHandleDto(ClientHandleDto item) {
		items.add(item);
	}

	public ClientHandleDto getClientHandleDto(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}
}
