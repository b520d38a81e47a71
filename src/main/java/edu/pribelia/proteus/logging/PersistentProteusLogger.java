/*
 * Prints log messages like the parent logger and also keeps them in memory, so a run's messages
 * and logged objects can be read back later. Every call is filtered by the inherited aboveLevel,
 * which passes a level whose ordinal is at least the configured loggingLevel's. With DEBUG, ERROR,
 * WARN, LOG numbered 0 to 3 and loggingLevel WARN, only warn and log calls are kept. toString
 * joins the log buffer with the described objects, and callers record progress through
 * stepComplete and finish.
 */
package edu.pribelia.proteus.logging;

import edu.pribelia.proteus.util.Consts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A persistent log that stores messages and logged objects from the
 * execution of proteus methods.
 */
public class PersistentProteusLogger extends ProteusLogger implements Logger, Serializable{
	private StringBuilder logBuffer = new StringBuilder();
	private StringBuilder debugBuffer = new StringBuilder();
	private StringBuilder warnBuffer = new StringBuilder();
	private StringBuilder errBuffer = new StringBuilder();
	/**
	 * Keeps insertion order for toString; reusing a description replaces its object but keeps its
	 * first position.
	 */
	private LinkedHashMap<String, Object> objectLogs = new LinkedHashMap<String, Object>();
	private List<Consts.Steps> stepsComplete = new ArrayList<Consts.Steps>();
	private boolean finished = false;

	@Override
	public void log(String s) {
		if (aboveLevel(LEVEL.LOG)) {
			// The log buffer and object map are locked on themselves here and in toString.
			synchronized (logBuffer) {
				logBuffer.append(s);
				logBuffer.append("\n");
			}
		}
		// Unlike the other levels, log messages are printed even when the level filters them out
		// of the buffer.
		System.out.println(s);
	}
	
	public void error(String s){
		if (aboveLevel(LEVEL.ERROR)){
			errBuffer.append(s).append("\n");
			System.out.println("ERROR: " + s);
		}
	}
	
	
	public void warn(String s){
		if (aboveLevel(LEVEL.WARN)) {
			warnBuffer.append(s).append("\n");
			System.out.println("WARNING: " + s);
		}
	}
	
	public void debug(String s){
		if (aboveLevel(LEVEL.DEBUG)) {
			debugBuffer.append(s).append("\n");
			System.out.println("DEBUG: " + s);
		}
	}

	public void logObject(String description, Object obj) {
		if (aboveLevel(LEVEL.LOG)) {
			synchronized (objectLogs) {
				objectLogs.put(description, obj);
			}
		}
	}

	/**
	 * Each object is written as its description, a colon and newline, then its value; debug,
	 * warning and error buffers are not included.
	 */
	public String toString() {
		StringBuilder rv = new StringBuilder();

		synchronized (logBuffer) {
			rv.append(logBuffer.toString());
		}

		synchronized (objectLogs) {
			for (String s : objectLogs.keySet()) {
				rv.append(s);
				rv.append(":\n");
				Object o = objectLogs.get(s);
				rv.append(o).append("\n");
			}
		}

		return rv.toString();
	}

	public void finish() {
		this.finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Returns the live builder, so later appends show through it.
	 */
	public StringBuilder getLogBuffer() {
		return logBuffer;
	}

	public StringBuilder getDebugBuffer() {
		return debugBuffer;
	}

	public StringBuilder getErrorBuffer() {
		return errBuffer;
	}

	public Object getLogObject(String s) {
		return objectLogs.get(s);
	}

	/**
	 * Steps are appended in call order, and repeats are kept.
	 */
	public void stepComplete(Consts.Steps step) {
		stepsComplete.add(step);
	}

	public List<Consts.Steps> getStepsComplete() {
		return stepsComplete;
	}

}
