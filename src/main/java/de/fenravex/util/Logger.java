/*
 * Every level method funnels into one synchronized log call on the single shared instance, which
 * builds one entry and prints it. The file writer is shared state: setLogFile swaps it under the
 * same lock that log holds, so an entry is never written while the writer is being replaced.
 */
package de.fenravex.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each line with time, level, source and message to standard output and, once
 * setLogFile(Class) was called, also to a file named after that class.
 */
public class Logger {

	private static final Logger INSTANCE = new Logger();
	private PrintWriter file;

	private Logger() {
	}

	public static Logger getInstance() {
		return INSTANCE;
	}

	public static void setLogFile(Class<?> cls) throws Exception {
		// The file sits in the folder the class was loaded from, named after the class, so a class
		// Server writes Server.log there.
		File logFile = new File(Files.getCanonicalClassDirectory(cls), cls.getSimpleName() + ".log");
		synchronized (INSTANCE) {
			// Append mode keeps earlier entries, and auto-flush pushes each println to disk at
			// once.
			INSTANCE.file = new PrintWriter(new FileWriter(logFile, true), true);
		}
	}

	public void debug(Object source, String message) {
		log("DEBUG", source, message, null);
	}

	public void info(Object source, String message) {
		log("INFO", source, message, null);
	}

	public void warn(Object source, String message) {
		log("WARN", source, message, null);
	}

	public void error(Object source, String message) {
		log("ERROR", source, message, null);
	}

	public void error(Object source, String message, Throwable throwable) {
		log("ERROR", source, message, throwable);
	}

	public void fatal(Object source, String message, Throwable throwable) {
		log("FATAL", source, message, throwable);
	}

	private synchronized void log(String level, Object source, String message, Throwable throwable) {
		// Static callers pass a Class and others pass themselves, so both log the class name; a
		// null source makes getClass throw a NullPointerException.
		Class<?> cls = source instanceof Class ? (Class<?>) source : source.getClass();
		StringBuilder line = new StringBuilder()
			.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
			.append(' ').append(level)
			.append(' ').append(cls.getName())
			.append(": ").append(message);
		if (throwable != null) {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			// Trimming drops the trace's trailing line break, so println ends the entry with one
			// break only.
			line.append(System.lineSeparator()).append(trace.toString().trim());
		}
		System.out.println(line);
		// Until setLogFile has been called, entries go only to standard output.
		if (file != null) {
			file.println(line);
		}
	}

}
