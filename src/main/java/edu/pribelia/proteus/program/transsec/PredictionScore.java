/*
 * Holds the coil, helix and strand scores for one residue, plus a separate gap value. getMax
 * ignores the gap value. The symbol constructor sets a single state. normalize rescales the three
 * state scores in place.
 */
package edu.pribelia.proteus.program.transsec;

import java.io.Serializable;

import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.symbol.Symbol;

/**
 * Prediction probabilities for a single residue
 */
public class PredictionScore implements Serializable {
    double coil;
    double helix;
    double strand;
    /**
     * A shared object with non-final fields, so normalize or field writes on it change it for
     * every user.
     */
    public static final PredictionScore DEFAULT_SCORE = new PredictionScore(0.0, 0.0, 0.0);
    public double gap;
    static StructureTools structureTools = new StructureTools();

    /**
     * Return the highest scoring state.
     * @return (double) coil/helix/strand
     */
    public double getMax() {
        // Leaves out gap; PSSM.getResult relies on this to choose only among H, E and C.
        return Math.max(Math.max(coil, helix), strand);
    }

    public PredictionScore() {
        this.coil = 0.0;
        this.helix = 0.0;
        this.strand = 0.0;
        this.gap = 0.0;
    }

    public PredictionScore(double coil, double helix, double strand, double gap) {
        this.coil = coil;
        this.helix = helix;
        this.strand = strand;
        this.gap = gap;
    }

    public PredictionScore(double coil, double helix, double strand) {
        this(coil, helix, strand, 0.0);
    }

    /**
     * Construct a non-deterministic prediction
     *
     * @param symbol Symbol to set prediction for
     * @param score Score that the symbol is correct
     */
    public PredictionScore(Symbol symbol, double score) {
        assert score < 1.0 : "Score must be lower than 1";
        // Symbols are compared by identity with the StructureTools singletons; any other symbol is
        // counted as coil.
        if (symbol == structureTools.getC()) {
            this.coil = score;
        } else if (symbol == structureTools.getE()) {
            this.strand = score;
        } else if (symbol == structureTools.getH()) {
            this.helix = score;
        } else {
            this.coil = score;
        }
    }

    /**
     * Normalize scores to probabilities.
     */
    public void normalize() {
        // For example, 2, 1, 1 become 0.5, 0.25, 0.25; gap is unchanged. A total of zero gives
        // NaN.
        double total = coil + helix + strand;
        coil /= total;
        helix /= total;
        strand /= total;
    }

    @Override
    public PredictionScore clone() {
        return new PredictionScore(coil, helix, strand, gap);
    }
}
