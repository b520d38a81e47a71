package edu.pribelia.proteus.util;

import java.util.List;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;

/**
 * Base for alignment runners. Subclasses store the result in alignment when the run finishes.
 */
public abstract class AlignmentProgramRunner extends GenericProgramRunner {
    protected Sequence querySequence;
    protected List<Sequence> blastSequences;
    protected Alignment alignment;
    /**
     * Both flags default to false, so the database is neither read nor written unless a flag is
     * set.
     */
    protected boolean addToDB = false;
    protected boolean useCache = false;


    /**
     * Gets the alignment
     *
     * @return alignment
     */
    public Alignment getAlignment() {
        // A null alignment means the run has not finished, so this throws instead of returning
        // null.
        if (alignment == null)
            throw new ProcessNotCompleteException("ClustalW has not finished running yet!");
        return alignment;
    }

    /**
     * Determines whether to add the results to the database
     *
     * @param b true if need to add to database
     */
    public void setAddToDB(boolean b) {
        this.addToDB = b;
    }

    /**
     * Determines whether to use the database
     *
     * @param b true if use cache
     */
    public void setUseCache(boolean b) {
        this.useCache = b;
    }
}
