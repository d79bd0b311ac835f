package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host application's MDMARequestSet: the ordered requests of one peripheral
 * (an MDMA channel when the peripheral is "MDMA").
 */
public class MDMARequestSet {
	private final String peripheral;
	private final List<MDMARequest> requests = new ArrayList<MDMARequest>();

	MDMARequestSet(String peripheral) {
		this.peripheral = peripheral;
	}

	public String getPeripheral() {
		return peripheral;
	}

	public List<MDMARequest> getRequests() {
		return requests;
	}

	// Swaps the request with the one before it
	public void moveUp(MDMARequest request) {
		int index = requests.indexOf(request);
		Collections.swap(requests, index, index - 1);
	}

	// Swaps the request with the one after it
	public void moveDown(MDMARequest request) {
		int index = requests.indexOf(request);
		Collections.swap(requests, index, index + 1);
	}
}
