package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.Serializable;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;

/**
 * A plain copy of a sequence or a prediction (residues, structure, name and
 * scores) kept in a PredictionDB4ORecord.
 */
class SequenceRecord implements Serializable
{
// ---------------------------------------------------------- ATTRIBUTES --

	/** Residues; null in a record built from null (a query prototype). */
	String sequence;
	/** Structure string, only for a StructureAnnotatedSequence that has one. */
	String structure;
	String name;
	/** Scores per residue, only for a ScoreAnnotatedSequence. */
	PredictionScore[] score;

// ----------------------------------------------------------- CONSTRUCTOR --

	public SequenceRecord(Sequence sequence)
	{
		if(null == sequence)
			return;
		this.sequence = sequence.seqString();
		this.name = sequence.getName();
		if(sequence instanceof StructureAnnotatedSequence)
		{
			SymbolList ss = ((StructureAnnotatedSequence)sequence).getStructureAnnotation();
			if(null != ss)
				structure = ss.seqString();
		}
		if(sequence instanceof ScoreAnnotatedSequence)
			score = ((ScoreAnnotatedSequence)sequence).getScores();
	}

// ----------------------------------------------------------------- ACCESS --

	public String getSequence()
	{
		return sequence;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return "sequence  = " + sequence + "\nstructure = " + structure;
	}
}
