package com.st.microxplorer.plugins.ip.mdma;

import java.util.Collections;
import java.util.List;

// An MDMA channel, shown as a row of the tree table with its requests below it
public class Channel {

	// Name of a channel or request that is not chosen yet
	static final String SELECT = "Select";

	private String name;
	private String circularList;
	private String priority;
	private List<Request> requestList;

	public Channel(String name, String circularList, String priority, List<Request> requestList) {
		this.name = name;
		this.circularList = circularList;
		this.priority = priority;
		// The list is held as given, not copied, so changes made through this channel also show in
		// the caller's list.
		this.requestList = requestList;
	}

	// Text of the tree column
	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCircularList() {
		return circularList;
	}

	public void setCircularList(String circularList) {
		this.circularList = circularList;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public List<Request> getRequestList() {
		return requestList;
	}

	public Request getRequest(int index) {
		return requestList.get(index);
	}

	public void removeRequest(Request request) {
		// Request does not override equals, so this removes that very object, not another request
		// with the same fields.
		requestList.remove(request);
	}

	public int position(Request request) {
		// Gives -1 for a request that is not in this channel.
		return requestList.indexOf(request);
	}

	// The channel and each of its requests are chosen
	public boolean isComplete() {
		if (name.equals(SELECT))
			return false;
		for (Request request : requestList) {
			if (request.getName().equals(SELECT))
				return false;
		}
		return true;
	}

	public void moveUp(Request request) {
		// The request must be in the channel and not first: position 0 would swap with -1 and
		// throw.
		int position = position(request);
		Collections.swap(requestList, position, position - 1);
	}

	public void moveDown(Request request) {
		// The request must be in the channel and not last, or the swap index runs past the end and
		// throws.
		int position = position(request);
		Collections.swap(requestList, position, position + 1);
	}

	// Ranks 1..n in list order
	public void renumberRequests() {
		// Ranks follow list order. For example, after the second of three requests is removed,
		// ranks 1, 3 become 1, 2.
		for (int i = 0; i < requestList.size(); i++)
			requestList.get(i).setId(i + 1);
	}
}
