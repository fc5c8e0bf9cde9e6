/*
 * Null-tolerant string helpers that treat null like the empty string.
 */
package de.fenravex.util;

public class Strings {

	private Strings() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String preventNull(String s) {
		return s == null ? "" : s;
	}

}
