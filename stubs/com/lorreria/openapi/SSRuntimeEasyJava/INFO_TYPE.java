package com.lorreria.openapi.SSRuntimeEasyJava;

/**
 * Stand-in for the licence-lock vendor's information kinds (see SSRuntimeEasy): only the one the
 * program asks for.
 */
public enum INFO_TYPE {
	LICENSE_INFO(1);

	private final int value;

	INFO_TYPE(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}
}
