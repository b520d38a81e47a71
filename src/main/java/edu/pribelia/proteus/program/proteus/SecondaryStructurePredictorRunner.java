/*
 * Common type for structure-predictor runners: a GenericProgramRunner that also exposes its result
 * through getPrediction.
 */
package edu.pribelia.proteus.program.proteus;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.GenericProgramRunner;

public abstract class SecondaryStructurePredictorRunner extends GenericProgramRunner {
    public abstract ScoreAnnotatedSequence getPrediction();
}
