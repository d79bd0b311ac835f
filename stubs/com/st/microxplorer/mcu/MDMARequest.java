package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host application's MDMARequest: the parameter values of one request, checked
 * against the service's reference parameters. A value that was never set is the default one.
 */
public class MDMARequest {
	private final MDMAService service;
	private final String name;
	private final String peripheralName;
	private final String associatedDmaRequest;
	private final Map<String, String> values = new HashMap<String, String>();

	MDMARequest(MDMAService service, String name, String peripheralName, String associatedDmaRequest) {
		this.service = service;
		this.name = name;
		this.peripheralName = peripheralName;
		this.associatedDmaRequest = associatedDmaRequest;
	}

	public String getName() {
		return name;
	}

	public String getRequestNameId() {
		return peripheralName + "_" + name;
	}

	public String getPeripheralName() {
		return peripheralName;
	}

	// The DMA request that triggers this request, "" for none
	public String associatedDMARequest() {
		return associatedDmaRequest;
	}

	// The comment of the Request parameter: "SW" for the software request
	public String getRequestName() {
		return getRequestParameterComment("Request");
	}

	public RefParameter getRequestParameter(String param) {
		return service.getLastRefParameter(param);
	}

	public String getRequestParameterValue(String param) {
		String value = values.get(param);
		return value != null ? value : getRequestParameter(param).getDefaultValue();
	}

	public void setRequestParameterValue(String param, String value) {
		values.put(param, value);
	}

	// The comment of the current value; an integer value is its own comment
	public String getRequestParameterComment(String param) {
		String value = getRequestParameterValue(param);
		for (RefParameter.ParamValue paramValue : getRequestParameter(param).getPossibleValues()) {
			if (paramValue.getValue().equals(value))
				return paramValue.getComment();
		}
		return value;
	}

	// The values whose error condition does not hold for this request now
	public List<String> getParameterPossibleValues(String param) {
		List<String> possibleValues = new ArrayList<String>();
		for (RefParameter.ParamValue paramValue : getRequestParameter(param).getPossibleValues()) {
			if (!checkErrorCondition(paramValue.getErrorCondition()))
				possibleValues.add(paramValue.getValue());
		}
		return possibleValues;
	}

	// An integer must be within min..max, any other value one of the possible values
	public boolean isPossibleValue(String param, String value) {
		RefParameter refParam = getRequestParameter(param);
		if (refParam.getType().equals("integer")) {
			try {
				long longValue = Long.decode(value);
				return longValue >= refParam.getMin() && longValue <= refParam.getMax();
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return getParameterPossibleValues(param).contains(value);
	}

	public String getWrongValue(String param) {
		String value = getRequestParameterValue(param);
		return isPossibleValue(param, value) ? null : value;
	}

	/**
	 * True when the condition holds for this request: alternatives separated by "|", each
	 * NAME=VALUE or NAME<NUMBER over this request's values. Null or empty: false.
	 */
	public boolean checkErrorCondition(String condition) {
		if (condition == null || condition.isEmpty())
			return false;
		for (String alternative : condition.split("\\|")) {
			int equal = alternative.indexOf('=');
			int less = alternative.indexOf('<');
			if (equal > 0 && getRequestParameterValue(alternative.substring(0, equal)).equals(alternative.substring(equal + 1)))
				return true;
			if (less > 0) {
				try {
					if (Long.decode(getRequestParameterValue(alternative.substring(0, less))) < Long.decode(alternative.substring(less + 1)))
						return true;
				} catch (NumberFormatException e) {
					// A value being typed is no number yet: the condition does not hold
				}
			}
		}
		return false;
	}
}
