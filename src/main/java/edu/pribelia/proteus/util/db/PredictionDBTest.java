/*
 * Runs JUnit 3 checks against the prediction store that the factory builds for the DB4O type. A
 * protein sequence is assembled from its residue string and looked up under three method keys, and
 * each lookup must return a stored prediction.
 */
package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

public class PredictionDBTest extends TestCase {
   public static Test suite() {
      return new TestSuite(PredictionDBTest.class);
   }

   public static void main(String[] args) {
      new TestRunner().doRun(suite());
   }

   public void testGet() throws IllegalSymbolException {
      final String name = "1c5z_B";
      String seq = "IIGGEFTTIENQPWFAAIYRRHVTYVCGGSLMSPCWVISATHCFIKKDYIVYLGRSRLNSN";
      seq += "TQGEMKFEVENLILHKDYSADAHHNDIALLKIRSCAQPSRTIQTICLP";
      seq += "SMYNDPQFGTSCEITGFGKEASTDYLYPEQLKMTVVKLISHRECQQYYGSEVTTKMLCAADW";
      seq += "KTDSCQGDSGGPLVCSLQGRMTLTGIVSWGRGCALKKPGVYTRVSHFLPWIRSHT";
      // All the concatenated residues must be valid protein symbols, or createProteinSequence
      // throws IllegalSymbolException and the test errors.
      Sequence sequence = ProteinTools.createProteinSequence(seq, name);


      PredictionDB db = PredictionDBFactory.getDB(DBType.DB4O);

      ScoreAnnotatedSequence proteus = db.get(sequence, "PROTEUS");
      ScoreAnnotatedSequence jnet = db.get(sequence, "JNET");
      ScoreAnnotatedSequence psipred = db.get(sequence, "PSIPRED");

      assertNotNull(proteus);
      assertNotNull(jnet);
      assertNotNull(psipred);
   }
   
   /**
    * JUnit 3 collects only public methods whose names start with test, so this export runs only
    * when it is called directly.
    */
   public void addToMySQL() {
      PredictionDB4O db = PredictionDB4O.getInstance();
      db.exportToExternalDB();
   }
}
