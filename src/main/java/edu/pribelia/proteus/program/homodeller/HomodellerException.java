/*
 * Checked exception for homodeller failures; it carries a message, a cause, or both, and callers
 * must catch or declare it.
 */
package edu.pribelia.proteus.program.homodeller;

public class HomodellerException extends Exception {

    public HomodellerException(String message) {
        super(message);
    }

    public HomodellerException(String message, Throwable cause) {
        super(message, cause);
    }

    public HomodellerException(Throwable cause) {
        super(cause);
    }
}
