/*
 * Runs BLAST and PSI-BLAST searches for a protein query through BlastRunner, or parses stored
 * result files with MyBlastParser, and prints each aligned hit as name and residue string. Live
 * searches build a query Sequence, fill a BlastSettings with search type, E-value cutoff and a
 * database name read from Config, call run, then read getAlignedResult. The file-based tests
 * instead pass an empty list that the parser fills in place. Only testParse asserts a value; the
 * others pass as long as no exception escapes. Several tests depend on Config keys, on vadarEVA.db
 * and on files under test/, all resolved against the working directory.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.ExternalEvaluator;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.MyBlastParser;
import edu.pribelia.proteus.util.StructureDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.ChangeVetoException;
import org.xml.sax.SAXException;

public class BlastParserTest
        extends TestCase {

    /**
     * TestSuite(Class) collects each public no-argument method whose name starts with "test", so
     * anotherTest is left out of this suite.
     */
    public static Test suite() {
        return new TestSuite(BlastParserTest.class);
    }

    public static void main(String[] args) {
        // Lets the tests run from the command line, with results printed to standard output.
        new TestRunner().doRun(suite());
    }


    /**
     * Query residues shared by the live searches, the overlay test and the PSI-BLAST file tests.
     * testOverlay sizes its structure string from this length.
     */
    private final static String VAV1 = "MELWRQCTHWLIQCRVLPPSHRVTWDGAQVCELAQALRDGVLLCQLLNNLLPHAINLREVNLRPQMSQFLCLKNIRTFLSTCCEKFGLKRSELFEAFDLFDVQDFGKVIYTLSALSWTPIAQNRGIMPFPTEEESVGDEDIYSGLSDQIDDTVEEDEDLYDCVENEEAEGDEIYEDLMRSEPVSMPPKMTEYDKRCCCLREIQQTEEKYTDTLGSIQQHFLKPLQRFLKPQDIEIIFINIEDLLRVHTHFLKEMKEALGTPGAANLYQVFIKYKERFLVYGRYCSQVESASKHLDRVAAAREDVQMKLEECSQRANNGRFTLRDLLMVPMQRVLKYHLLLQELVKHTQEAMEKENLRLALDAMRDLAQCVNEVKRDNETLRQITNFQLSIENLDQSLAHYGRPKIDGELKITSVERRSKMDRYAFLLDKALLICKRRGDSYDLKDFVNLHSFQVRDDSSGDRDNKKWSHMFLLIEDQGAQGYELFFKTRELKKKWMEQFEMAISNIYPENATANGHDFQMFSFEETTSCKACQMLLRGTFYQGYRCHRCRASAHKECLGRVPPCGRHGQDFPGTMKKDKLHRRAQDKKRNELGLPKMEVFQEYYGLPPPPGAIGPFLRLNPGDIVELTKAEAEQNWWEGRNTSTNEIGWFPCNRVKPYVHGPPQDLSVHLWYAGPMERAGAESILANRSDGTFLVRQRVKDAAEFAISIKYNVEVKHIKIMTAEGLYRITEKKAFRGLTELVEFYQQNSLKDCFKSLDTTLQFPFKEPEKRTISRPAVGSTKYFGTAKARYDFCARDRSELSLKEGDIIKILNKKGQQGWWRGEIYGRVGWFPANYVEEDYSEYC";
    public void testParse()
            throws IllegalSymbolException {
        // createProteinSequence throws IllegalSymbolException for any character outside the
        // protein alphabet, which is why the method declares it.
        Sequence seq = ProteinTools.createProteinSequence(
                VAV1,
                "QUERY");


        BlastSettings settings = new BlastSettings();
        settings.setSequence(seq);
        settings.setBlasttype(BlastSettings.BLASTTYPE.OWN_BLASTPARSER_BLASTP);
        // 0.0000001 is 1e-7; only the live PSI-BLAST run on a stored structure uses a looser
        // 0.001.
        settings.setEvalue(0.0000001);
        // The database is whatever the "PDB" Config key holds, so the result depends on local
        // configuration.
        settings.setDatabase(Config.getConfig().getStringValue("PDB"));


        BlastRunner blastRunner = new BlastRunner(settings);
        // run must come before getAlignedResult, which reads the list it produces.
        blastRunner.run();

        List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
        System.out.println("BlastP results: ");
        for (Iterator<GappedSequence> i = blastSequences.iterator(); i.hasNext();) {

            Sequence sequence = i.next();
            System.out.println(sequence.getName() + ": " + sequence.seqString());


        }

        // The first aligned entry must have length 941. If the search returns no hits, get(0)
        // throws IndexOutOfBoundsException instead of failing the assertion.
        assertEquals(941, (blastSequences.get(0)).length());
    }


    public void testOverlay() throws IllegalSymbolException {


        // One 'C' per query residue, so the structure string matches the sequence length position
        // for position.
        char[] c = new char[VAV1.length()];
        Arrays.fill(c, 'C');


        StructureAnnotatedSequence struct = new StructureAnnotatedSequence(
                VAV1,
                new String(c),
                "QUERY"

        );
        // The database file is opened by a relative name, so the test only works from a directory
        // that contains it.
        ExternalEvaluator evaluator = new ExternalEvaluator("vadarEVA.db");

        ArrayList<StructureAnnotatedSequence> sequenceList =
                new ArrayList<StructureAnnotatedSequence>();
        sequenceList.add(struct);
        // No assertion follows, so the test passes if run returns without throwing.
        evaluator.run(sequenceList, -1.0);
    }

    public void testParsePSIBLAST()
            throws IllegalSymbolException {
        Sequence seq = ProteinTools.createProteinSequence(
                VAV1,
                "QUERY");


        BlastSettings settings = new BlastSettings();
        settings.setSequence(seq);
        settings.setBlasttype(BlastSettings.BLASTTYPE.PSIBLAST);
        // Both PSI-BLAST configurations request the BLUNT_ENDS alignment view; testParse leaves
        // the view at its default.
        settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);
        settings.setEvalue(0.0000001);
        // This search reads its database from the "blast.dbname" key, not "PDB".
        settings.setDatabase(Config.getConfig().getStringValue("blast.dbname"));


        BlastRunner blastRunner = new BlastRunner(settings);
        blastRunner.run();

        List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
        System.out.println("PSI-Blast results: ");
        for (Iterator<GappedSequence> i = blastSequences.iterator(); i.hasNext();) {

            Sequence sequence = i.next();
            System.out.println(sequence.getName() + ": " + sequence.seqString());


        }
    }

    /**
     * It is not picked up by the suite, and a BioException from the lookup or run is printed
     * rather than rethrown, so it never fails.
     */
    public void anotherTest() {
        StructureDB db = new StructureDB("vadarEVA.db");
        try {
            // The query comes from StructureDB under the key "1a47" instead of the VAV1 literal.
            Sequence seq = db.getSequence("1a47");


            BlastSettings settings = new BlastSettings();
            settings.setSequence(seq);
            settings.setBlasttype(BlastSettings.BLASTTYPE.PSIBLAST);
            settings.setEvalue(0.001);
            settings.setDatabase(Config.getConfig().getStringValue("PDB"));
            settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);


            BlastRunner blastRunner = new BlastRunner(settings);
            blastRunner.run();

            List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
            System.out.println("BlastP results: ");
            for (Iterator<GappedSequence> i = blastSequences.iterator(); i.hasNext();) {

                Sequence sequence = i.next();
                System.out.println(sequence.getName() + ": " + sequence.seqString());


            }
        } catch (BioException e) {
            e.printStackTrace();
        }


    }

    public void testParsePSIBLASTWithTestData()
            throws IllegalSymbolException, IOException, ChangeVetoException, SAXException {
        Sequence seq = ProteinTools.createProteinSequence(
                VAV1,
                "QUERY");

        List<GappedSequence> gappedSeqList = new ArrayList<GappedSequence>();
        MyBlastParser parser = new MyBlastParser();
        // The parser appends its hits to gappedSeqList, so the list must exist before the call. It
        // takes the query together with the result file.
        parser.parseBlastResult(seq, new File("test/test.psiblast"), gappedSeqList);
        System.out.println("PSI-Blast results: ");
        for (Iterator<GappedSequence> i = gappedSeqList.iterator(); i.hasNext();) {

            Sequence sequence = i.next();
            System.out.println(sequence.getName() + ": " + sequence.seqString());


        }
    }

    public void testParsePSIBLASTRandomAccessReader()
            throws IllegalSymbolException, IOException, ChangeVetoException, SAXException {
        Sequence seq = ProteinTools.createProteinSequence(
                VAV1,
                "QUERY");

        List<GappedSequence> gappedSeqList = new ArrayList<GappedSequence>();
        MyBlastParser parser = new MyBlastParser();
        // Same call, file and query as testParsePSIBLASTWithTestData.
        parser.parseBlastResult(seq, new File("test/test.psiblast"), gappedSeqList);
        System.out.println("PSI-Blast results: ");
        for (Iterator<GappedSequence> i = gappedSeqList.iterator(); i.hasNext(); ) {

            Sequence sequence = i.next();
            System.out.println(sequence.getName() + ": " + sequence.seqString());
        }
    }

    public void testParse2()
            throws IllegalSymbolException, IOException, ChangeVetoException, SAXException {
        // A different query, paired with test2.blast below.
        Sequence seq = ProteinTools.createProteinSequence(
                "GKITFYEDRGFQGRHYECSSDHSNLQPYFSRCNSIRVDSGCWMLYEQPNFQGPQYFLRRGDYPDYQQWMGLNDSIRSCRLIPHTGSHRLRIYEREDYRGQMVEITEDCSSLHDRFHFSEIHSFNVLEGWWVLYEMTNYRGRQYLLRPGDYRRYHDWGATNARVGSLRRAVDFY",
                "QUERY");

        List<GappedSequence> gappedSeqList = new ArrayList<GappedSequence>();
        MyBlastParser parser = new MyBlastParser();
        // Nothing is asserted; the printed hits are the only output.
        parser.parseBlastResult(seq, new File("test/test2.blast"), gappedSeqList);
        System.out.println("Blast results: ");
        for (Iterator<GappedSequence> i = gappedSeqList.iterator(); i.hasNext();) {

            Sequence sequence = i.next();
            System.out.println(sequence.getName() + ": " + sequence.seqString());


        }


    }

    public void testParse3()
            throws IllegalSymbolException, IOException, ChangeVetoException, SAXException {
        Sequence seq = ProteinTools.createProteinSequence(
                "MLSFLLTLKRMLRACLRAWKDKEFQVLFVLTILTLISGTIFYSTVEGLRPIDALYFSVVTLTTVGDGNFSPQTDFGKIFTILYIFIGIGLVFGFIHKLAVNV",
                "QUERY");

        List<GappedSequence> gappedSeqList = new ArrayList<GappedSequence>();
        MyBlastParser parser = new MyBlastParser();
        // Same pattern as testParse2, using test3.blast and its own query.
        parser.parseBlastResult(seq, new File("test/test3.blast"), gappedSeqList);
        System.out.println("Blast results: ");
        for (Iterator<GappedSequence> i = gappedSeqList.iterator(); i.hasNext();) {

            Sequence sequence = i.next();
            System.out.println(sequence.getName() + ": " + sequence.seqString());


        }


    }


}
