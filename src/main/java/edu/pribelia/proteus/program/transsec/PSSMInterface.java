package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data structure for a PSSM of a structure prediction.
 *
 *
 * [--------------------Residues-------------------]
 * - .............................................. ..    ..    ..    ..      ]
 * H                                              [ 0.1   0.2   0.3   0.5...   ]
 * E                                              [ 0.7   0.3   0.8   0.5...   ]
 * C                                              [ 0.4   0.9   0.6   0.1...   ]
 *
 */
public interface PSSMInterface {
    /**
     * Output a human readable PSSM
     *
     * @return
     */
    public String toString();

    /**
     * Return the gappedQuerySequence sequence from the PSSM
     */
    public GappedStructureAnnotatedSequence getGappedQuerySequence();

    /**
     * Update the PSSM with additional sequence(s)
     */
    public void update(Alignment alignment);

    /**
     * Add a sequence to the PSSM.
     */
    @SuppressWarnings("unchecked")
    public void addSequence(StructureAnnotatedSequence sequence);

    /**
     *
     * @param sequence
     */
    public void addQuerySequence(Sequence sequence);

    /**
     * Get the value at the given column and row.
     *
     * @param col
     * @param row
     * @return
     */
    public double get(int col, int row);

    /**
     * Length of Query Sequence
     *
     * @return
     */
    public int length();

    /**
     * Save the PSSM
     *
     * @param doc DOM Object to append PSSM to
     * @param element Element to append the PSSM to
     */
    public void saveToXML(Document doc, Element element);

    /**
     * The ungapped query. Matrix columns follow getGappedQuerySequence() instead, so length() and
     * get() columns can exceed this sequence's length.
     */
    public Sequence getQuerySequence();
}
