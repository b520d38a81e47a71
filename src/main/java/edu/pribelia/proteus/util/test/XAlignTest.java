/*
 * Runs a PSI-BLAST search for one stored sequence, adds the query to the hits and aligns them all
 * with XAlignRunner, printing every alignment row. The BLAST result is read only after polling
 * isFinished, and nothing is asserted.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.XAlignRunner;

import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.utils.ChangeVetoException;

public class XAlignTest extends TestCase {


	public XAlignTest(String name) {
		super(name);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	public static Test suite() {
		return new TestSuite(XAlignTest.class);
	}
	
	public static void main(String[] args) {
		new TestRunner().doRun(suite());
	}
	
	public void testXAlign() {
		Sequence sequence = null;
		try {
			sequence = SeqSeeDB.getInstance().getSequence("1EF5A");
		} catch (BioException e) {
			e.printStackTrace();
		}
		
		List blastSequences = null;
		
		BlastSettings settings = new BlastSettings();
        settings.setSequence(sequence);
        settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
        settings.setEvalue(0.001);

		BlastRunner blastRunner = new BlastRunner(settings);
		blastRunner.run();

		// Polls every 10 ms until the runner reports finished; an interrupt is swallowed and
		// waiting continues.
		while (!blastRunner.isFinished()) {
    		try {
    			Thread.sleep(10);
    		} catch (InterruptedException foo) {
    		} 
		}
		blastSequences = blastRunner.getUnalignedResult();
		
		// Marks the original sequence as the query rather than a blast hit.
		try {
			sequence.getAnnotation().setProperty("description_line", "QUERY");
		} catch (ChangeVetoException e) {
			e.printStackTrace();
		}
		// Adding the query puts it among the rows passed to XAlignRunner; this requires
		// getUnalignedResult to return a modifiable list.
		blastSequences.add(sequence);
		
		Alignment alignment = null;
		XAlignRunner runner = new XAlignRunner(sequence, blastSequences);
		runner.setUseCache(false);
		runner.run();
		alignment = runner.getAlignment();

		Iterator it = alignment.symbolListIterator();
		while(it.hasNext()) {
			Sequence seq = (Sequence) it.next();
			System.out.println(seq.getName() + ": " + seq.seqString());
			
			Annotation annotation = seq.getAnnotation();
			// Only rows carrying subjectDescription print a second line; checking first avoids
			// getProperty failing on a missing key.
			if (annotation.containsProperty("subjectDescription")){
				System.out.println((Object) annotation.getProperty("subjectDescription"));
			}
		}
	}	

}
