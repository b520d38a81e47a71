/*
 * Unchecked exception that carries either a message or a wrapped cause.
 */
package edu.pribelia.proteus.util;

public class ProcessNotCompleteException extends RuntimeException {

	public ProcessNotCompleteException(String string) {
		super(string);
	}

	public ProcessNotCompleteException(Throwable cause) {
		super(cause);
	}

}
