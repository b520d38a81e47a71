/*
 * Interface for anything that can return an energy-minimized protein structure.
 */
package edu.pribelia.proteus.program.minimization;

import org.biojava.bio.structure.Structure;

public interface EnergyMinimizer {
  public Structure getMinimizedStructure();
}
