package com.st.microxplorer.mcu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host application's MDMAService: the MDMA part of the configured
 * microcontroller, its reference parameters and, per controller, its request sets. It is loaded
 * from a plain data file whose format is described at the top of the example's data file.
 */
public class MDMAService {
	private boolean splittable;
	private final Map<String, RefParameter> refParameters = new LinkedHashMap<String, RefParameter>();
	private final Map<String, List<MDMARequestSet>> controllerRequestSets = new LinkedHashMap<String, List<MDMARequestSet>>();
	private int createdRequests = 0;

	public static MDMAService load(Path file) throws IOException {
		MDMAService service = new MDMAService();
		MDMARequestSet requestSet = null;
		for (String line : Files.readAllLines(file)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] fields = (line + ";;;;;;").split(";", -1);
			switch (fields[0]) {
			case "splittable":
				service.splittable = Boolean.parseBoolean(fields[1]);
				break;
			case "param":
				service.refParameters.put(fields[1], new RefParameter(fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]));
				break;
			case "value":
				service.refParameters.get(fields[1]).getPossibleValues().add(new RefParameter.ParamValue(fields[2], fields[3], fields[4]));
				break;
			case "set":
				requestSet = new MDMARequestSet(fields[2]);
				service.getMdmaControllerRequestSets(fields[1]).add(requestSet);
				break;
			case "request":
				MDMARequest request = new MDMARequest(service, fields[1], requestSet.getPeripheral(), fields[2]);
				for (int i = 3; i < fields.length && !fields[i].isEmpty(); i++) {
					String[] parameter = fields[i].split("=", 2);
					request.setRequestParameterValue(parameter[0], parameter[1]);
				}
				requestSet.getRequests().add(request);
				break;
			default:
				throw new IOException("Unknown line in " + file + ": " + line);
			}
		}
		return service;
	}

	public List<String> getControllerNames() {
		return new ArrayList<String>(controllerRequestSets.keySet());
	}

	public List<MDMARequestSet> getMdmaControllerRequestSets(String controllerName) {
		return controllerRequestSets.computeIfAbsent(controllerName, name -> new ArrayList<MDMARequestSet>());
	}

	// True for the reduced (Linux device tree) display
	public boolean isSplittable() {
		return splittable;
	}

	public Collection<RefParameter> getAllLastRefParameters() {
		return refParameters.values();
	}

	public RefParameter getLastRefParameter(String name) {
		return refParameters.get(name);
	}

	/**
	 * Called when the possible values of a parameter of one request, under "PARAM-" + its request
	 * name id, may have changed. The possible values are built anew at each call here, so there is
	 * no list to drop: a value of that request that is no longer possible is set back to the
	 * default, or else to the first possible value. The host's second argument is not used here.
	 */
	public void removeParameterValues(String key, String unused) {
		String param = key.substring(0, key.indexOf('-'));
		for (MDMARequest request : getAllRequests()) {
			if (key.equals(param + "-" + request.getRequestNameId()) && request.getWrongValue(param) != null) {
				String defaultValue = request.getRequestParameter(param).getDefaultValue();
				List<String> possibleValues = request.getParameterPossibleValues(param);
				if (request.isPossibleValue(param, defaultValue))
					request.setRequestParameterValue(param, defaultValue);
				else if (!possibleValues.isEmpty())
					request.setRequestParameterValue(param, possibleValues.get(0));
			}
		}
	}

	public MDMARequestSet addMdmaRequestSet(String controllerName) {
		MDMARequestSet requestSet = new MDMARequestSet("MDMA");
		getMdmaControllerRequestSets(controllerName).add(requestSet);
		return requestSet;
	}

	public void removeMdmaRequestSet(String controllerName, MDMARequestSet requestSet) {
		getMdmaControllerRequestSets(controllerName).remove(requestSet);
	}

	// Appends a request with default values, under a name that no other request has
	public MDMARequest addMdmaRequest(MDMARequestSet requestSet) {
		String name = "Request" + (++createdRequests);
		for (MDMARequest request : getAllRequests())
			if (request.getName().equals(name))
				return addMdmaRequest(requestSet);
		MDMARequest request = new MDMARequest(this, name, requestSet.getPeripheral(), "");
		requestSet.getRequests().add(request);
		return request;
	}

	public void removeMdmaRequest(MDMARequestSet requestSet, MDMARequest request) {
		requestSet.getRequests().remove(request);
	}

	private List<MDMARequest> getAllRequests() {
		List<MDMARequest> requests = new ArrayList<MDMARequest>();
		for (List<MDMARequestSet> requestSets : controllerRequestSets.values())
			for (MDMARequestSet requestSet : requestSets)
				requests.addAll(requestSet.getRequests());
		return requests;
	}
}
