/*
 * Organism groups that PredictSPTMRunner maps to its -c option strings.
 */
package edu.pribelia.proteus.program.predictSPTM;

public enum Organism {
  GRAM_POSITIVE, GRAM_NEGATIVE, EUKARYOTIC
}
