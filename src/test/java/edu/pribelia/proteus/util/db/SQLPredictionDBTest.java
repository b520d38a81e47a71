package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * The SQL prediction store, PredictionDBFactory's default, against the MariaDB
 * that .ci/run starts (schema proteus-schema.sql).
 */
public class SQLPredictionDBTest extends TestCase {

	private Sequence a, b;

	/**
	 * Removes what an earlier run left under the test's sequence names.
	 */
	protected void setUp() throws Exception {
		a = ProteinTools.createProteinSequence("MKVLAG", "sqltest_a");
		b = ProteinTools.createProteinSequence("GSTWEK", "sqltest_b");
		Connection con = DBUtils.getConnection();
		for (String name : new String[] { a.getName(), b.getName() }) {
			PreparedStatement stmt = con.prepareStatement("DELETE FROM PROTEUS.STRUCTURE WHERE SEQUENCE_ID IN "
					+ "(SELECT ID FROM PROTEUS.SEQUENCES WHERE NAME = ?)");
			stmt.setString(1, name);
			stmt.execute();
			stmt = con.prepareStatement("DELETE FROM PROTEUS.SEQUENCES WHERE NAME = ?");
			stmt.setString(1, name);
			stmt.execute();
		}
	}

	static ScoreAnnotatedSequence prediction(Sequence sequence, String structure, String score) throws Exception {
		return new ScoreAnnotatedSequence(sequence.seqString(), structure, sequence.getName(), score);
	}

	static void assertPrediction(String structure, String score, ScoreAnnotatedSequence prediction) {
		assertNotNull(prediction);
		assertEquals(structure, prediction.getStructureAnnotation().seqString().toUpperCase());
		assertEquals(score, prediction.getScoresAsStr());
	}

	/**
	 * Two methods for two sequences read back by sequence; a second add for a
	 * method replaces the first.
	 */
	public void testAddGetUpdate() throws Exception {
		PredictionDB db = PredictionDBFactory.getDB();
		db.add(a, "PSIPRED", prediction(a, "HHHHCC", "987654"));
		db.add(a, "JNET", prediction(a, "CEEECC", "123456"));
		db.add(b, "PSIPRED", prediction(b, "CCHHHC", "555555"));
		db.add(b, "JNET", prediction(b, "EECCHH", "999111"));
		db.add(a, "JNET", prediction(a, "CHHHHC", "765432"));

		assertPrediction("HHHHCC", "987654", db.get(a, "PSIPRED"));
		assertPrediction("CHHHHC", "765432", db.get(a, "JNET"));
		assertPrediction("CCHHHC", "555555", db.get(b, "PSIPRED"));
		assertPrediction("EECCHH", "999111", db.get(b, "JNET"));
		assertTrue(db.contains(b, "JNET"));
		assertFalse(db.contains(b, "PROTEUS"));
	}

	/** A prediction the database refuses (a method name longer than its column) is reported. */
	public void testRefusedPredictionIsReported() throws Exception {
		PredictionDB db = PredictionDBFactory.getDB();
		String method = "JNET" + new String(new char[300]).replace('\0', '_');
		try {
			db.add(a, method, prediction(a, "HHHHCC", "987654"));
			fail("the prediction was not stored and nothing said so");
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * A null prediction is refused, after the sequence itself has been stored.
	 */
	public void testNullPredictionStoresOnlyTheSequence() {
		PredictionDB db = PredictionDBFactory.getDB();
		try {
			db.add(a, "PSIPRED", null);
			fail("a null prediction was stored");
		} catch (NullPointerException e) {
		}
		assertTrue(db.contains(a));
		assertNull(db.get(a, "PSIPRED"));
	}

	/**
	 * PredictionDB4O.exportToExternalDB copies every db4o record (DB4O.dat in
	 * the working folder) into this store.
	 */
	public void testExportFromDB4O() throws Exception {
		new File("DB4O.dat").delete();
		PredictionDB db4o = PredictionDBFactory.getDB(DBType.DB4O);
		db4o.add(a, "PSIPRED", prediction(a, "HHHHCC", "987654"));
		db4o.add(a, "JNET", prediction(a, "CEEECC", "123456"));
		PredictionDB4O.getInstance().exportToExternalDB();

		PredictionDB db = PredictionDBFactory.getDB();
		assertPrediction("HHHHCC", "987654", db.get(a, "PSIPRED"));
		assertPrediction("CEEECC", "123456", db.get(a, "JNET"));
	}
}
