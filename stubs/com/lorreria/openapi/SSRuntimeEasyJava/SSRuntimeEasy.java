package com.lorreria.openapi.SSRuntimeEasyJava;

/**
 * Stand-in for the licence-lock vendor's native runtime, which can't be had here. It always
 * refuses: initialisation answers an error code, every look-up fails, so no licence is ever found.
 */
public class SSRuntimeEasy {

	/** Error code answered by every call: no lock and no runtime present. */
	private static final long NO_RUNTIME = 1;

	public static long SlmInitEasy(String apiPassword) {
		return NO_RUNTIME;
	}

	public static long SlmGetDeveloperIDEasy(String[] developerId) {
		developerId[0] = "";
		return NO_RUNTIME;
	}

	public static Object SlmFindLicenseEasy(long licenseId, int format) {
		return null;
	}

	public static long SlmGetLastError() {
		return NO_RUNTIME;
	}

	public static void SlmFreeEasy(Object buffer) {
	}

	public static long SlmLoginEasy(ST_LOGIN_PARAM loginParam, int format) {
		return 0;
	}

	public static Object SlmGetInfoEasy(long handle, int infoType, int format) {
		return null;
	}

	public static long SlmLogoutEasy(long handle) {
		return NO_RUNTIME;
	}

	public static long SlmCleanupEasy() {
		return NO_RUNTIME;
	}
}
