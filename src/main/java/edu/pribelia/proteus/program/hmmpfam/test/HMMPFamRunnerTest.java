/*
 * Tests hmmpfam report parsing and the end-to-end runner. The two reader tests feed fixed report
 * text to HMMPFamReader.parseSignalOutput without starting any process: one has a single domain
 * and expects a site, the other reports no hits and expects null. The runner tests start the real
 * program through HMMPFamRunner.runHMMPFam, so they need Config entries for the hmmpfam path, the
 * organism HMM files and TMPDB. They check that each result is as long as its input, compare whole
 * annotation strings per organism, and write one result through Java serialization.
 */
package edu.pribelia.proteus.program.hmmpfam.test;

import edu.pribelia.proteus.program.hmmpfam.HMMPFamReader;
import edu.pribelia.proteus.program.hmmpfam.HMMPFamRunner;
import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.StructureDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

public class HMMPFamRunnerTest extends TestCase
{
    /**
     * The single domain in this report spans residues 11 to 43, and the test expects the parsed
     * site to be 43, the end of that domain.
     */
    public void testReader() throws IllegalSymbolException 
    {
        String sequence = 
         "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
        Sequence seq = ProteinTools.createProteinSequence("TEST", 
                sequence);
        String file = "hmmpfam - search one or more sequences against HMM database\n"
+"HMMER 2.2g (August 2001)\n"
+"Copyright (C) 1992-2001 HHMI/Washington University School of Medicine\n"
+"Freely distributed under the GNU General Public License (GPL)\n"
+"- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n"
+"HMM file:                 HMMs/GRAM+.hmm\n"
+"Sequence file:            test2.faa\n"
+"- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n"
+"\n"
+"Query sequence: WHAT\n"
+"Accession:      [none]\n"
+"Description:    [none]\n"
+"\n"
+"Scores for sequence family classification (score includes all domains):\n"
+"Model                 Description                       Score    E-value  N\n"
+"--------              -----------                       -----    ------- ---\n"
+"GRAM+SIG.reduc.subseq                                    -2.5       0.15   1\n"
+"\n"
+"Parsed for domains:\n"
+"Model                 Domain  seq-f seq-t    hmm-f hmm-t      score  E-value\n"
+"--------              ------- ----- -----    ----- -----      -----  -------\n"
+"GRAM+SIG.reduc.subseq   1/1      11    43 ..     1    35 []    -2.5     0.15\n"
+"\n"
+"Alignments of top-scoring domains:\n"
+"GRAM+SIG.reduc.subseq: domain 1 of 1, from 11 to 43: score -2.5, E = 0.15\n"
+"                   *->kkklkkllalalalallllavlllaklapvaaaaa<-*\n"
+"                         +++  + al++++++l++  +  + + a a\n"
+"        WHAT    11    SLLFRRTSTFALTIVVGALFFERA--FDQGADAIY    43\n"
+"\n"
+"//"; 
        HMMPFamReader tmReader = new HMMPFamReader();
        Integer signalSite = null;
        try
        {
            signalSite = tmReader.parseSignalOutput(seq, new StringReader(file));
            assertNotNull(signalSite);
            assertEquals(43, signalSite.intValue());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if (signalSite != null)
        {
            System.out.println("Signal Sites  : " + signalSite);
        }
    }

    public void testReaderNegative() throws IllegalSymbolException
    {
        String sequence = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
        Sequence seq = ProteinTools.createProteinSequence("TEST", sequence);
        // Every section of this report reads "[no hits above thresholds]", so the parser must
        // return null rather than throw.
        String file = "Query sequence: 3\n"
                      + "Accession:      [none]\n"
                      + "Description:    [none]\n"
                      + "\n"
                      + "Scores for sequence family classification (score includes all domains):\n"
                      + "Model    Description                                    Score    E-value  N\n"
                      + "-------- -----------                                    -----    ------- ---\n"
                      + "        [no hits above thresholds]\n"
                      + "\n"
                      + "Parsed for domains:\n"
                      + "Model    Domain  seq-f seq-t    hmm-f hmm-t      score  E-value\n"
                      + "-------- ------- ----- -----    ----- -----      -----  -------\n"
                      + "        [no hits above thresholds]\n"
                      + "\n"
                      + "Alignments of top-scoring domains:\n"
                      + "        [no hits above thresholds]\n"
                      + "//";

        HMMPFamReader tmReader = new HMMPFamReader();
        Integer signalSite = null;
        try
        {
            signalSite = tmReader.parseSignalOutput(seq, new StringReader(file));
            assertNull(signalSite);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public void testRunner()
            throws BioException
    {
        // TMPDB names a StructureDB; its first five sequences each go through the GRAM+ database.
        // A null result from the runner would fail at the length check with a
        // NullPointerException.
        Config config = Config.getConfig();
        String tmpdb = config.getStringValue("TMPDB");
        StructureDB db = new StructureDB(tmpdb);
        for (int i=0; i<5; i++)
        {
            Sequence sequence = db.getSequence(i);
            HMMPFamRunner runner = new HMMPFamRunner(sequence, Organism.GRAM_POSITIVE);
            StructureAnnotatedSequence  signalSeq = runner.runHMMPFam();
            assertEquals(signalSeq.length(), sequence.length());
            System.out.println(signalSeq);

        }
    }
    public void testRunner2()
      throws BioException , IOException
    {
    }
    
    public void testRunner3()
            throws BioException , IOException
    {
      // A one-record FASTA text of 62 residues; because that is more than 60, the runner searches
      // only the first 60.
      String file =  ">TEST\n"
                    +"VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK"; 
      List<Sequence> list= ProteusTools.parseFasta(new StringReader(file));
      Sequence sequence = list.get(0);
      HMMPFamRunner runner = new HMMPFamRunner(sequence, Organism.GRAM_POSITIVE);
      StructureAnnotatedSequence  signalSeq = runner.runHMMPFam();
      assertEquals(signalSeq.length(), sequence.length());
      System.out.println(signalSeq);
      String EXPECTED="ssssssssssssssssssssssssssssssssssssssssssc-------------------";
      // Blank NOTHING characters are turned into '-' so the expected string stays readable; the
      // GRAM+ run must show a run of signal marks ending in one 'c'.
      assertEquals(signalSeq.getStructureAnnotation().seqString().replace(' ', '-'), EXPECTED);
      // The same sequence against the GRAM- database is expected to get no site, so every position
      // is blank.
      runner = new HMMPFamRunner(sequence, Organism.GRAM_NEGATIVE);
      signalSeq = runner.runHMMPFam();
      assertEquals(signalSeq.length(), sequence.length());
      System.out.println(signalSeq);
      EXPECTED="--------------------------------------------------------------";
      assertEquals(EXPECTED, signalSeq.getStructureAnnotation().seqString().replace(' ', '-'));
    }
    
    public void testSerialization()
      throws BioException , IOException , ClassNotFoundException
    {
        Config config = Config.getConfig();
        String tmpdb = config.getStringValue("TMPDB");
        StructureDB db = new StructureDB(tmpdb);
        Sequence sequence = db.getSequence(0);
        HMMPFamRunner runner = new HMMPFamRunner(sequence, Organism.GRAM_POSITIVE);
        StructureAnnotatedSequence  signalSeq = runner.runHMMPFam();
        // The result is written to a file named "tmp" in the working directory and read back. The
        // test only checks that reading succeeds, which requires the annotated sequence to be
        // serializable.
        ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream("tmp"));
        stream.writeObject(signalSeq);
        stream.close();
        
        ObjectInputStream in = new ObjectInputStream(new FileInputStream("tmp"));
        Object o = in.readObject();
        System.out.println(o);
    }
}
