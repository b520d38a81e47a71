/*
 * Tests the signal-peptide and transmembrane prediction code. One test parses a literal predictor
 * output block with PredictSPTMReader. Others run PredictSPTMRunner on sequences from the TMPDB
 * database named in Config, or on a FASTA literal, for gram-positive and gram-negative organisms.
 * They check that the annotation is as long as the sequence, and testRunner3 also checks exact
 * annotation strings. testSerialization writes a result to a file and reads it back.
 */
package edu.pribelia.proteus.program.predictSPTM.test;

import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.predictSPTM.PredictSPTMReader;
import edu.pribelia.proteus.program.predictSPTM.PredictSPTMRunner;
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
import org.biojava.bio.seq.Sequence;

public class PredictSPTMReaderTest extends TestCase
{
  public void testReader()
  {
    // A record laid out as a header line, a residue line, an annotation line of the same length, a
    // blank line and a closing "//".
    String file =
      ">2\n" +
      "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK\n" +
      "SSSSSSSSSSSSSSSSSSSSSSSSSSScTTTTTTT---------------------------\n" +
      "\n" +
      "//";
    PredictSPTMReader tmReader = new PredictSPTMReader();
    StructureAnnotatedSequence signalSite = null;
    try
    {
      // A ParseException is only printed and leaves signalSite null, so nothing is printed and no
      // assertion can fail.
      signalSite = tmReader.parseSignalOutput(new StringReader(file));
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    if(signalSite != null)
      System.out.println("Signal Sites  : " + signalSite);
  }

  public void testRunner() throws BioException {
    Config config = Config.getConfig();
    String tmpdb = config.getStringValue("TMPDB");
    StructureDB db = new StructureDB(tmpdb);
    // Runs the prediction on database entries 0 to 4 in turn, each with the gram-positive setting.
    for(int i=0; i<5; i++) {
      Sequence sequence = db.getSequence(i);
      PredictSPTMRunner runner = new PredictSPTMRunner(sequence, Organism.GRAM_POSITIVE);
      StructureAnnotatedSequence signalSeq = runner.runSPTM();
      // Each residue must get exactly one annotation character.
      assertEquals(signalSeq.length(), sequence.length());
      System.out.println(signalSeq);
    }
  }

  public void testRunner2() throws BioException, IOException {
  }

  public void testRunner3() throws BioException, IOException {
    String file = ">TEST\n" +
                  "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
    List<Sequence> list = ProteusTools.parseFasta(new StringReader(file));
    Sequence sequence = list.get(0);
    PredictSPTMRunner runner = new PredictSPTMRunner(sequence, Organism.GRAM_POSITIVE);
    StructureAnnotatedSequence signalSeq = runner.runSPTM();
    assertEquals(signalSeq.length(), sequence.length());
    System.out.println(signalSeq);
    // The gram-positive result is a lowercase 's' run, then one 'c', then '-' to the end, and it
    // must cover all residues.
    String EXPECTED = "ssssssssssssssssssssssssssssssssssssssssssc-------------------";
    assertEquals(signalSeq.getStructureAnnotation().seqString(), EXPECTED);

    // The same sequence with the gram-negative setting must give a different annotation: a run of
    // 't' surrounded by '-'.
    runner = new PredictSPTMRunner(sequence, Organism.GRAM_NEGATIVE);
    signalSeq = runner.runSPTM();
    assertEquals(signalSeq.length(), sequence.length());
    System.out.println(signalSeq);
    EXPECTED = "---------------tttttttttttttttttttt---------------------------";
    assertEquals(EXPECTED, signalSeq.getStructureAnnotation().seqString());
  }

  public void testSerialization() throws BioException, IOException, ClassNotFoundException {
    Config config = Config.getConfig();
    String tmpdb = config.getStringValue("TMPDB");
    StructureDB db = new StructureDB(tmpdb);
    Sequence sequence = db.getSequence(0);
    PredictSPTMRunner runner = new PredictSPTMRunner(sequence, Organism.GRAM_POSITIVE);
    StructureAnnotatedSequence signalSeq = runner.runSPTM();

    // The file "tmp" is created in the working directory and overwritten on each run; the test
    // only requires the round trip to finish without an exception.
    ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream("tmp"));
    stream.writeObject(signalSeq);
    stream.close();
    ObjectInputStream in = new ObjectInputStream(new FileInputStream("tmp"));
    Object o = in.readObject();
    System.out.println(o);
  }
  
}
