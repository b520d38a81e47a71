package edu.pribelia.proteus.util;

/**
 * An interface for methods to implement in order to 
 * listen for when a program is finished running
 */
public interface CompletionListener {
	/**
	 * Called when a program is finished running. 
	 * Suggested actions include exiting the program or 
	 * calling dispose() on the GUI that spawned it.
	 * 
	 * @param success - A boolean, true if the program finished successfully,
	 * 						false otherwise.
	 * @param message - A message to display after the program has finished
	 */
	public void onComplete(boolean success, String message);
}
