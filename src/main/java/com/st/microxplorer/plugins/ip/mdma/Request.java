package com.st.microxplorer.plugins.ip.mdma;

// An MDMA request of a channel, shown as a leaf row of the tree table
public class Request {

	// Comment of the TransferTriggerMode value that triggers the full transfer
	static final String FULL_TRANSFER_MODE = "Full Transfer";
	// Comment of the Request value of the software request
	static final String SOFTWARE_REQUEST = "SW";

	private int rank;
	private String name;
	private String triggerMode;

	public Request(int rank, String name, String triggerMode) {
		this.rank = rank;
		this.name = name;
		this.triggerMode = triggerMode;
	}

	// The rank of the request within its channel, from 1
	public int getId() {
		return rank;
	}

	/**
	 * Package-private: ranks are set only from this package, as Channel.renumberRequests does.
	 */
	void setId(int rank) {
		this.rank = rank;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTriggerMode() {
		return triggerMode;
	}

	public void setTriggerMode(String triggerMode) {
		this.triggerMode = triggerMode;
	}

	public boolean hasFullTransferMode() {
		// Compared with the value's comment, as shown in the table, not with the value itself.
		return triggerMode.equals(FULL_TRANSFER_MODE);
	}

	// Both software requests, or both hardware requests
	public boolean hasSameSwHwType(Request request) {
		// A request named "SW" and one with any other name give false. Two non-"SW" requests give
		// true.
		return name.equals(SOFTWARE_REQUEST) == request.getName().equals(SOFTWARE_REQUEST);
	}
}
