package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host application's RefParameter: the reference definition of one MDMA
 * parameter (type, default, range and possible values), as read from the example's data file.
 */
public class RefParameter {

	/** One possible value of a list parameter, with its comment and its error condition. */
	public static class ParamValue {
		private final String value;
		private final String comment;
		private final String errorCondition;

		public ParamValue(String value, String comment, String errorCondition) {
			this.value = value;
			this.comment = comment;
			this.errorCondition = errorCondition;
		}

		public String getValue() {
			return value;
		}

		public String getComment() {
			return comment;
		}

		public String getErrorCondition() {
			return errorCondition;
		}
	}

	private final String name;
	private final String type;
	private final String defaultValue;
	private final String minString;
	private final String maxString;
	private final String comment;
	private final List<ParamValue> possibleValues = new ArrayList<ParamValue>();

	public RefParameter(String name, String type, String defaultValue, String minString, String maxString, String comment) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.minString = minString;
		this.maxString = maxString;
		this.comment = comment;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	// "integer" or "list"
	public String getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getMinString() {
		return minString;
	}

	public String getMaxString() {
		return maxString;
	}

	public double getMin() {
		return Long.decode(minString);
	}

	public double getMax() {
		return Long.decode(maxString);
	}

	public List<ParamValue> getPossibleValues() {
		return possibleValues;
	}
}
