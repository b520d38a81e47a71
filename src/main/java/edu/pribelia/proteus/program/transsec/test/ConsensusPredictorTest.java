/*
 * Checks that a consensus training set survives being saved and loaded. The save test builds a set
 * from database evaluation sequences with two filters attached, then reads the training-set and
 * metadata files named by ConsensusPredictor into a fresh set. It compares PSSM maps, input counts
 * and instance counts. The load-only check reads the same two files and expects at least one
 * instance.
 */
package edu.pribelia.proteus.program.transsec.test;

import edu.pribelia.proteus.program.transsec.ConsensusPredictor;
import edu.pribelia.proteus.program.transsec.ConsensusTrainingSet;
import edu.pribelia.proteus.program.transsec.PSSM;
import edu.pribelia.proteus.program.transsec.PsiPass2Filter;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.SimpleFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ConsensusPredictorTest extends TestCase {
    public ConsensusPredictorTest(String name) {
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
        return new TestSuite(ConsensusPredictorTest.class);
    }

    /**
     * Runs the suite with the text runner.
     */
    public static void main(String args[]) {
        TestRunner runner = new TestRunner();
        runner.doRun(suite());
    }

    /**
     * The comparison only holds if the files at TRAINING_SET_FILE and TRAINING_SET_META_FILE
     * reflect the set built just above, so building must come before loading.
     */
    public void testSaveLoadTrainingSets() throws Exception {
        // Save training set
        ConsensusPredictor predictor = new ConsensusPredictor();
        // Filters are added before buildTrainingSet so that the built set reflects them.
        PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
        predictor.addFilter(ps2Ffilter);

        SimpleFilter filter = new SimpleFilter();
        predictor.addFilter(filter);

        SeqSeeDB db = SeqSeeDB.getInstance();

        // The set is drawn from the shared SeqSeeDB instance, so the test depends on that database
        // being reachable.
        List<StructureAnnotatedSequence> randomSequences = db.getEvaluationSet(2, 2000, 3000);
        ConsensusTrainingSet savedTrainingSet = predictor.buildTrainingSet(randomSequences);


        // Load training set
        ConsensusTrainingSet trainingSet = new ConsensusTrainingSet();
        // The stream is closed by try-with-resources even if reading fails; the metadata file is
        // read after the main stream.
        try (FileInputStream fis = new FileInputStream(ConsensusPredictor.TRAINING_SET_FILE)) {
            trainingSet.readFromStream(fis);
            trainingSet.readMetaDataFromFile(ConsensusPredictor.TRAINING_SET_META_FILE);
        } catch (IOException ex) {
            // On an IOException only a message is printed, and the test continues with the freshly
            // constructed set in the assertions below.
            System.out.println("Cannot perform output.");
        }

        // Compare training sets
        assertEquals(trainingSet.getPssmList(), savedTrainingSet.getPssmList());
        // Walks both key sets in parallel and stops at the shorter one, so key-by-key matching
        // also depends on both maps iterating in the same order.
        Iterator it = trainingSet.getPssmList().keySet().iterator();
        Iterator it2 = savedTrainingSet.getPssmList().keySet().iterator();
        while (it.hasNext() && it2.hasNext()) {
            String key = (String) it.next();
            PSSM pssm = (PSSM) trainingSet.getPssmList().get(key);
            String key2 = (String) it2.next();
            PSSM pssm2 = (PSSM) savedTrainingSet.getPssmList().get(key2);
            assertEquals(key, key2);
            assertEquals(pssm, pssm2);
        }
        assertEquals(trainingSet.getNumInputs(), savedTrainingSet.getNumInputs());
        assertEquals(trainingSet.numInstances(), savedTrainingSet.numInstances());
    }

    /**
     * JUnit 3 TestSuite only collects public methods whose names start with "test", so this check
     * runs only when called directly.
     */
    public void readTrainingSet() {
        ConsensusTrainingSet trainingSet = new ConsensusTrainingSet();
        try (FileInputStream fis = new FileInputStream(ConsensusPredictor.TRAINING_SET_FILE)) {
            trainingSet.readFromStream(fis);
            trainingSet.readMetaDataFromFile(ConsensusPredictor.TRAINING_SET_META_FILE);
        } catch (IOException ex) {
            System.out.println("Cannot perform output.");
        }
        assertTrue(trainingSet.numInstances() != 0);
    }
}
