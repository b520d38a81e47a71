/*
 * JUnit 3 tests that print rather than assert, so only an exception fails them. Two feed fixed
 * TMHMM short-format lines to TMHMMReader; two run TMHMMRunner on the first sequence of the TMPDB
 * database, one also round-tripping the result through Java serialization.
 */
package edu.pribelia.proteus.program.tmhmm.test;

import edu.pribelia.proteus.program.tmhmm.TMHMMReader;
import edu.pribelia.proteus.program.tmhmm.TMHMMRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.StructureDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;

public class TMHMMReaderTest extends TestCase {

	public void testReader() throws IOException {
        // len=549 sizes the list; the topology becomes "70-92; 107-124; 131-153", so positions 70
        // to 92, 107 to 124 and 131 to 153 are set to T and the rest stay _.
        String testFile = "Translated_549_residues\tlen=549\tExpAA=66.56\tFirst60=0.90\tPredHel=3\tTopology=i70-92o107-124i131-153o";

        Reader file = new StringReader(testFile);

        TMHMMReader tmReader = new TMHMMReader();
        SymbolList transmembrane = tmReader.parseTMHMMOutput(file);

        if (transmembrane != null) {
            System.out.println("Transmembrane Regions : " + transmembrane.seqString());
        }
    }

    public void testReader2() throws IOException {
        // Topology=o has no range: after the i/o replacement the last ';' is at index 0, so
        // regions stays empty and all 33 positions stay _.
        String testFile = "900136\tlen=33\tExpAA=0.15\tFirst60=0.1\tPredHel=0\tTopology=o";

        Reader file = new StringReader(testFile);

        TMHMMReader tmReader = new TMHMMReader();
        SymbolList transmembrane = tmReader.parseTMHMMOutput(file);

        if (transmembrane != null) {
            System.out.println("Transmembrane Regions (with space): \n" + transmembrane.seqString());
            System.out.println("Transmembrane Regions (with -):\n" + transmembrane.seqString().replace(" ","-"));
        }
    }


    public void testRunner() throws BioException {
        Config config = Config.getConfig();
        String tmpdb = config.getStringValue("TMPDB");
        StructureDB db = new StructureDB(tmpdb);
        Sequence sequence = db.getSequence(0);

        TMHMMRunner runner = new TMHMMRunner(sequence);
        // runTMHMM returns null on any failure, which println shows as null.
        StructureAnnotatedSequence s = runner.runTMHMM();
        System.out.println(s);

    }

    public void testSerialization() throws BioException, IOException, ClassNotFoundException {
        Config config = Config.getConfig();
        String tmpdb = config.getStringValue("TMPDB");
        StructureDB db = new StructureDB(tmpdb);
        Sequence sequence = db.getSequence(0);

        TMHMMRunner runner = new TMHMMRunner(sequence);
        StructureAnnotatedSequence s = runner.runTMHMM();
        // Writes to a file named tmp in the working directory, overwritten on each run.
        ObjectOutputStream stream = new ObjectOutputStream( new FileOutputStream("tmp") );
        // A null result is written as a null reference and reads back as null; otherwise the
        // object graph must be Serializable or NotSerializableException fails the test.
        stream.writeObject(s);
        stream.close();
        ObjectInputStream in = new ObjectInputStream( new FileInputStream("tmp") );
        Object o = in.readObject();
        in.close();
        System.out.println(o);

    }    
}
