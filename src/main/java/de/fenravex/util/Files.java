package de.fenravex.util;

import java.io.File;

public class Files {

	private Files() {
	}

	/**
	 * The canonical path of the folder the class was loaded from: the class path root, or the folder
	 * holding the jar.
	 */
	public static String getCanonicalClassDirectory(Class<?> cls) throws Exception {
		File location = new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A class loaded from a jar gives the jar file itself, so its parent folder is taken
		// instead.
		return (location.isFile() ? location.getParentFile() : location).getCanonicalPath();
	}

}
