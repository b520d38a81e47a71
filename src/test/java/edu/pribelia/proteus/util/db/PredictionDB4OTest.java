package edu.pribelia.proteus.util.db;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;

import java.io.File;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * The db4o prediction store, which keeps DB4O.dat in the working directory:
 * the pom runs the tests in target/work.
 */
public class PredictionDB4OTest extends TestCase {

	protected void setUp() {
		assertEquals("must run in its own folder", "work", new File("").getAbsoluteFile().getName());
		new File("DB4O.dat").delete();
	}

	/**
	 * Each call opens and closes the file, so every read comes back from it;
	 * a second add for a method replaces the first in the same record.
	 */
	public void testAddGetUpdateAcrossReopen() throws Exception {
		Sequence a = ProteinTools.createProteinSequence("MKVLAG", "a");
		Sequence b = ProteinTools.createProteinSequence("GSTWEK", "b");
		PredictionDB db = PredictionDBFactory.getDB(DBType.DB4O);
		db.add(a, "PSIPRED", SQLPredictionDBTest.prediction(a, "HHHHCC", "987654"));
		db.add(a, "JNET", SQLPredictionDBTest.prediction(a, "CEEECC", "123456"));
		db.add(b, "PSIPRED", SQLPredictionDBTest.prediction(b, "CCHHHC", "555555"));
		db.add(b, "JNET", SQLPredictionDBTest.prediction(b, "EECCHH", "999111"));
		db.add(a, "JNET", SQLPredictionDBTest.prediction(a, "CHHHHC", "765432"));
		assertTrue(new File("DB4O.dat").exists());

		db = PredictionDBFactory.getDB(DBType.DB4O);
		// Matched by residues: the name of the query sequence does not matter.
		Sequence a2 = ProteinTools.createProteinSequence("MKVLAG", "other");
		SQLPredictionDBTest.assertPrediction("HHHHCC", "987654", db.get(a2, "PSIPRED"));
		SQLPredictionDBTest.assertPrediction("CHHHHC", "765432", db.get(a2, "JNET"));
		SQLPredictionDBTest.assertPrediction("CCHHHC", "555555", db.get(b, "PSIPRED"));
		SQLPredictionDBTest.assertPrediction("EECCHH", "999111", db.get(b, "JNET"));
		assertFalse(db.contains(b, "PROTEUS"));

		// One record per sequence, as the prototype query of main() and exportToExternalDB() sees them.
		ObjectContainer container = Db4o.openFile("DB4O.dat");
		try {
			assertEquals(2, container.get(new PredictionDB4ORecord(null)).size());
		} finally {
			container.close();
		}
	}
}
