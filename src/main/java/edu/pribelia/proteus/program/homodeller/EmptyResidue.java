/*
 * An amino-acid residue whose type is '-' rather than a residue letter.
 */
package edu.pribelia.proteus.program.homodeller;

import org.biojava.bio.structure.AminoAcidImpl;

public class EmptyResidue extends AminoAcidImpl {
    public EmptyResidue() {
        setAminoType('-');
    }
}
