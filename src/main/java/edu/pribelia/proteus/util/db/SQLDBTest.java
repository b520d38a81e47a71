/*
 * Exercises the SQL-backed prediction store end to end. Sequences are taken by index from SeqSeeDB
 * and stored through SQLPredictionDB's static sequence methods. Predictions copied from the DB4O
 * store are then written through the factory's SQL instance and read back for comparison. All
 * tests share the live database, so rows added by one test remain for the others.
 */
package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

public class SQLDBTest extends TestCase {
	public SQLDBTest(String name) {
		super(name);
	}

	public static Test suite() {
		return new TestSuite(SQLDBTest.class);
	}

	public void testConnection() {
		// Passes as long as getting a connection throws nothing; the returned connection is
		// discarded.
		DBUtils.getConnection();
	}

	public void testAddSequence() throws BioException {
		SeqSeeDB db = SeqSeeDB.getInstance();

		SQLPredictionDB.addSequence(db.getSequence(0));
		SQLPredictionDB.get(db.getSequence(0).getName());
	}

	public void testGetSequence() throws BioException {
		SeqSeeDB db = SeqSeeDB.getInstance();
		Sequence dbSequence = db.getSequence(0);

		SQLPredictionDB.addSequence(dbSequence);
		Sequence sequence = SQLPredictionDB.get(dbSequence.getName());
		assertEquals(sequence.seqString(), dbSequence.seqString());
	}

	public void testAddPrediction() throws BioException {
		SeqSeeDB db = SeqSeeDB.getInstance();
		PredictionDB4O predictionDB = PredictionDB4O.getInstance();

		int i = 0;
		Sequence sequence;
		ScoreAnnotatedSequence psipred, jnet, proteus;
		// Walks sequences from index 0 until one has a PSIPRED prediction in the DB4O store,
		// adding each visited sequence to the SQL table along the way. The JNET or PROTEUS result
		// for that sequence may still be null, and SQLPredictionDB.add then throws
		// NullPointerException.
		do {
			sequence = db.getSequence(i++);

			SQLPredictionDB.addSequence(sequence);
			psipred = predictionDB.get(sequence, "PSIPRED");
			jnet = predictionDB.get(sequence, "JNET");
			proteus = predictionDB.get(sequence, "PROTEUS");
		}while (psipred == null);

		PredictionDB sqlDB = PredictionDBFactory.getDB(DBType.SQL);
		sqlDB.add(sequence, "PSIPRED", psipred);
		sqlDB.add(sequence, "JNET", jnet);
		sqlDB.add(sequence, "PROTEUS", proteus);

		ScoreAnnotatedSequence structurePrediction = sqlDB.get(sequence,
				"PSIPRED");
		assertEquals(structurePrediction.seqString(), psipred.seqString());
		assertEquals(structurePrediction.getStructureAnnotation().seqString(),
				psipred.getStructureAnnotation().seqString());
		System.out.println("Added " + sequence.getName());
	}
}
