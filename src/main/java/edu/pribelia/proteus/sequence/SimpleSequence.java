/*
 * Extends BioJava's SimpleSequence with value equality based on the residue string and the
 * annotation, a matching hashCode, and a clone that builds a new sequence from all residues.
 */
package edu.pribelia.proteus.sequence;

import org.biojava.bio.Annotation;
import org.biojava.bio.seq.FeatureRealizer;
import org.biojava.bio.symbol.SymbolList;

/**
 * Added clone and equals/hashCode methods.
 */
public class SimpleSequence extends org.biojava.bio.seq.impl.SimpleSequence implements Cloneable {


    public SimpleSequence(SymbolList sym, String urn, String name, Annotation annotation) {
        super(sym, urn, name, annotation);
    }

    public SimpleSequence(SymbolList sym, String urn, String name, Annotation annotation, FeatureRealizer realizer) {
        super(sym, urn, name, annotation, realizer);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        SimpleSequence that = (SimpleSequence) o;
        
        // Name and URN are ignored, so two sequences with the same residues and equal annotations
        // are equal.
        if (!seqString().equals(that.seqString())) return false;
        if (!getAnnotation().equals(that.getAnnotation())) return false;
        
        return true;
    }

    @Override    
    public int hashCode() {
    	// Built from the same two values equals compares, so equal objects hash alike.
    	return seqString().hashCode() + getAnnotation().hashCode();
    }
    
    @Override
    public SimpleSequence clone() {
        // The sub-list from 1 to length() covers every residue; the copy reuses this object's
        // annotation instance.
        SymbolList symbolList = subList(1, length());
        return new SimpleSequence(symbolList, getURN(), getName(), getAnnotation());
    }
    
  
}
