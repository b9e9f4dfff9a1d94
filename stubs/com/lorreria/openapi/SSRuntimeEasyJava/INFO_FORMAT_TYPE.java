package com.lorreria.openapi.SSRuntimeEasyJava;

/**
 * Stand-in for the licence-lock vendor's answer formats (see SSRuntimeEasy): only the ones the
 * program asks for.
 */
public enum INFO_FORMAT_TYPE {
	JSON(2), STRUCT(3);

	private final int value;

	INFO_FORMAT_TYPE(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}
}
