/*
 * Holds a single public boolean setting, true unless callers change it.
 */
package edu.pribelia.proteus.program.homodeller;

public class HomodellerSettings {
	public boolean truncateToModeledArea = true;
}
