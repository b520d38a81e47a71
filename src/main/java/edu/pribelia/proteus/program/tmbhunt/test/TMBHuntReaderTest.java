/*
 * Loads the first sequence of the structure database named by the TMPDB config key, runs TMBHunt
 * on it, and prints the boolean outcome and the logged TMBHUNT_EVALUE entry; a BioException is
 * only printed.
 */
package edu.pribelia.proteus.program.tmbhunt.test;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.tmbhunt.TMBHuntReader;
import edu.pribelia.proteus.program.tmbhunt.TMBHuntRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.StructureDB;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

public class TMBHuntReaderTest {
 
    /**
     * Shared logger that testRunner queries only after runTMBHuntRunner has returned.
     */
    static PersistentProteusLogger logger = new PersistentProteusLogger();	
	
	public static void main(String[] args) {
		
		String file = "1\nTEST\t ExpDataBBTM_score: 0.712050\t ExpDataBBTM_ratio: 8.129090\t ExpDataE-value: 0.000210";		
		TMBHuntReader tr = new TMBHuntReader();
		boolean protein = false;
		
        try {		
            testRunner();      
        } catch (BioException e) {
            e.printStackTrace();
        }
		
	}
	
    public static void testRunner() throws BioException {
        Config config = Config.getConfig();
        // Throws IllegalArgumentException, which main does not catch, when no loaded config holds
        // TMPDB.
        String tmpdb = config.getStringValue("TMPDB");
        StructureDB db = new StructureDB(tmpdb);
        Sequence sequence = db.getSequence(0);
       
        TMBHuntRunner runner = new TMBHuntRunner(sequence);
        boolean s = runner.runTMBHuntRunner();
        System.out.println("***" + logger.getLogObject("TMBHUNT_EVALUE"));
        System.out.println("From TMBHuntRunner : " + s);
    }	
	
}
