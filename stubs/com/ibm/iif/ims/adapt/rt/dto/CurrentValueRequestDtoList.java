// Stands in for the RTAccess service's client API, which no registry serves.
package com.ibm.iif.ims.adapt.rt.dto;

import java.util.ArrayList;
import java.util.List;

public class CurrentValueRequestDtoList {

	private List<CurrentValueRequestDto> items = new ArrayList<CurrentValueRequestDto>();

	public void addCurrentValueRequestDto(CurrentValueRequestDto item) {
		items.add(item);
	}

	public CurrentValueRequestDto getCurrentValueRequestDto(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}
}
