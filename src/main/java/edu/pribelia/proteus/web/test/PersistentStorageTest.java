/*
 * Round-trip test for PersistentProteusResultStorage. It logs a message and the sequence object
 * for "1D3YB" from SeqSeeDB through a ProteusImpl logger, then stores that logger under ID "1" in
 * a "temp" directory relative to the working directory. Finally it restores the logger and checks
 * that both entries survived.
 */
package edu.pribelia.proteus.web.test;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.web.PersistentProteusResultStorage;

import java.io.File;
import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;

public class PersistentStorageTest extends TestCase {
	public static Test suite() {
		return new TestSuite(PersistentStorageTest.class);
	}

	public static void main(String[] args) {
		new TestRunner().doRun(suite());
	}

	public void testStorageRestore() throws IllegalIDException, IOException, ClassNotFoundException {
		SeqSeeDB db = SeqSeeDB.getInstance();
		Sequence sequence = db.getSequence("1D3YB");

		ProteusImpl proteus = new ProteusImpl(sequence);
		proteus.getLogger().log("Start");
		proteus.getLogger().logObject("Sequence", sequence);
		// Only the final directory level is created, and it is left in place after the test.
		File storageDirectory = new File("temp");
		if (!storageDirectory.exists()) {
			storageDirectory.mkdir();
		}
		PersistentProteusResultStorage.store("1", proteus.getLogger(), storageDirectory);
		PersistentProteusLogger newLogger = PersistentProteusResultStorage.restore("1", storageDirectory);
		// These are Java assert statements, so the checks take effect only when the JVM runs with
		// assertions enabled; no JUnit assertion is made.
		assert newLogger.getLogObject("Sequence") != null;
		assert newLogger.getLogBuffer().length() > 0;
	}
}
