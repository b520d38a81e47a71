package edu.pribelia.proteus.sequence;

import edu.pribelia.proteus.util.ProteusTools;

import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequenceFactory;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * This class consists of a sequence and a corresponding secondary structure
 * annotation.
 */

public class StructureAnnotatedSequence extends SimpleSequence implements Sequence {

    /*
     * This is the structure annotation of the sequence
     */
    private SymbolList structureAnnotation = null;

    /*
     * This is the secondary structure alphabet
     */
    private static Alphabet structureAlphabet = AlphabetManager.alphabetForName("STRUCTURE");

    /**
     * Constructor
     *
     * @param seq Sequence
     */
    public StructureAnnotatedSequence(Sequence seq) {
        // Leaves the structure annotation null. toString, equals and hashCode read it, so one must
        // be set before those are called.
        super(seq, "", seq.getName(), new SimpleAnnotation());
    }

    /**
     * Contstructor
     *
     * @param s StructureAnnotatedSequence
     */
    public StructureAnnotatedSequence(StructureAnnotatedSequence s) {
        super(s, "", s.getName(), new SimpleAnnotation());
        // Shares s's annotation object rather than rebuilding it from its string.
        setStructureAnnotation(s.getStructureAnnotation());
    }

    /**
     * Constructor
     *
     * @param seq Sequence
     * @param ss  Secondary Structure Annotation
     */
    public StructureAnnotatedSequence(Sequence seq, SymbolList ss) {
        this(seq);
        setStructureAnnotation(ss);
    }

    /**
     * Constructor
     *
     * @param seq Sequence
     * @param ss  Secondary Structure Annotation
     */
    public StructureAnnotatedSequence(Sequence seq, String ss) {
        this(seq);
        setStructureAnnotation(new SimpleSequenceFactory().createSequence(ProteusTools.createStructure(ss), "", "STRUCTURE", new SimpleAnnotation()));
    }


    /**
     * Constructor
     *
     * @param seq  Sequence
     * @param ss   Secondary Structure Annotation
     * @param name name of the Sequence
     * @throws IllegalSymbolException IllegalSymbolException
     */
    public StructureAnnotatedSequence(StringBuffer seq, StringBuffer ss, String name) throws IllegalSymbolException {
        super(ProteinTools.createProtein(seq.toString()), "", name, new SimpleAnnotation());
        // Every 'B' is turned into 'E' before the structure is parsed. The caller's StringBuffer
        // is changed in place, so the caller sees the mapped string afterwards.
        for (int i = 0; i < ss.length(); i++)
            if (ss.charAt(i) == 'B')
                ss.setCharAt(i, 'E');
        setStructureAnnotation(new SimpleSequenceFactory().createSequence(ProteusTools.createStructure(ss.toString()), "", "STRUCTURE", new SimpleAnnotation()));
    }


    /**
     * Constructor
     *
     * @param seq  sequence
     * @param ss   Secondary Structure Annotation
     * @param name Name
     */
    public StructureAnnotatedSequence(String seq, String ss, String name) throws IllegalSymbolException {
        super(ProteinTools.createProtein(seq), "", name, new SimpleAnnotation());
        // Same 'B' to 'E' mapping as the StringBuffer constructor. The caller's string is left as
        // it was.
        ss = ss.replaceAll("B", "E");
        setStructureAnnotation(new SimpleSequenceFactory().createSequence(ProteusTools.createStructure(ss), "", "STRUCTURE", new SimpleAnnotation()));
    }

    /**
     * Returns the structure alphabet
     *
     * @return structurealphabet
     */
    public Alphabet getStructureAlphabet() {
        return structureAlphabet;
    }

    /**
     * gets a string representation of the sequence
     *
     * @return sequence string
     */
    public String seqString() {
        return super.seqString();
    }

    /**
     * Creates a string representation of this Sequence
     *
     * @return sequence
     */
    public String toString() {

        // The structure is printed in upper case whatever case its symbols' tokens use.
        return "ID = " + getName() + "\n" + "sequence  = " + seqString() + "\n" + "structure = " +
                structureAnnotation.seqString().toUpperCase();
    }

    /**
     * Determines if the sequence is equal
     *
     * @param o Object
     * @return true if equals
     */
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof StructureAnnotatedSequence)) return false;

        final StructureAnnotatedSequence structureAnnotatedSequence = (StructureAnnotatedSequence) o;
        // Structures are compared by their string form first, then the sequences by the
        // superclass.
        if (!structureAnnotation.seqString().equals(structureAnnotatedSequence.structureAnnotation.seqString())) return false;
        return super.equals(structureAnnotatedSequence);
    }

    /**
     * Gets the hashcode
     *
     * @return hashcode
     */
    public int hashCode() {
        int result;
        result = super.hashCode();
        result += structureAnnotation.hashCode();
        return result;
    }


    /**
     * Sets the secondary structure at a postion
     *
     * @param index  postions
     * @param symbol symbols
     */
    public void setStructureAt(int index, Symbol symbol) {

        // Positions are 1-based, so index 1 writes the first symbol. An index past the end throws
        // from the array access.
        if (index < 1)
            throw new IndexOutOfBoundsException("Index must be > 1");
        // A SimpleSymbolList is changed through its symbol array. A Sequence is rebuilt from its
        // characters and replaced. Any other SymbolList is left unchanged.
        if (structureAnnotation instanceof SimpleSymbolList) {
            Symbol[] syms = ((SimpleSymbolList) structureAnnotation).getSymbolArray();
            syms[index - 1] = symbol;
        } else if (structureAnnotation instanceof Sequence) {
            // The replacement is a new object, so anyone still holding the old annotation does not
            // see this change.
            char[] ss = structureAnnotation.seqString().toCharArray();
            ss[(index - 1)] = ProteusTools.convertStructureToChar(symbol);
            structureAnnotation = new SimpleSequenceFactory().createSequence(ProteusTools.createStructure(String.valueOf(ss)), "", "STRUCTURE", new SimpleAnnotation());
        }
    }


    /**
     * Sets the structure annotation
     *
     * @param structureAnnotation Structure Annotation
     */
    public void setStructureAnnotation(SymbolList structureAnnotation) {
        this.structureAnnotation = structureAnnotation;
    }

    /**
     * Returns the structure annotation
     *
     * @return structureAnnotation
     */
    public SymbolList getStructureAnnotation() {
        return structureAnnotation;
    }


    /**
     * Returns a sub-sequence plus corresponding secondary structure
     *
     * @param start Starting point
     * @param end   ending point
     * @return sub-sequence
     */

    public StructureAnnotatedSequence subSequence(int start, int end) {
        // Only end is clamped, and it is clamped to the sequence length. For example, (3, 100) on
        // length 50 gives positions 3..50. The structure is sliced with the same bounds, so it
        // must be at least as long as the sequence.
        if (end > length())
            end = length();
        final Sequence subsequence = new SimpleSequence(subList(start, end), "", getName(), getAnnotation());
        SymbolList subss = structureAnnotation.subList(start, end);
        return new StructureAnnotatedSequence(subsequence, subss);
    }

    /**
     * Clones the structure annotated sequence
     *
     * @return copy of sequence
     */
    public StructureAnnotatedSequence clone() {

        // The structure is rebuilt from its string, so the clone does not share an annotation
        // object with this sequence.
        final StructureAnnotatedSequence sas = new StructureAnnotatedSequence(super.clone());
        final char[] ss = structureAnnotation.seqString().toCharArray();
        SymbolList SymbolList = new SimpleSequenceFactory().createSequence(ProteusTools.createStructure(String.valueOf(ss)), "", "STRUCTURE", new SimpleAnnotation());
        sas.setStructureAnnotation(SymbolList);
        return sas;
    }
}
