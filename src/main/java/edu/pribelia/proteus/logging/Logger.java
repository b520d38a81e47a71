/*
 * Declares the four logging calls and LEVEL, whose ordinal order DEBUG, ERROR, WARN, LOG the
 * loggers compare against.
 */
package edu.pribelia.proteus.logging;

public interface Logger {
	public enum LEVEL  {DEBUG, ERROR, WARN, LOG }
	public void log(String message);
	public void error(String message);
	public void warn(String message);
	public void debug(String message);
}
