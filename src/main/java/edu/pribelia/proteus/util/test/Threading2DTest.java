/*
 * JUnit 3 tests that predict secondary structure for fixed protein sequences, thread the result to
 * find a structural homolog, and print and save that structure as PDB text. Each named test passes
 * a one-letter residue string and a name to testSequence. That helper strips whitespace, builds a
 * BioJava protein and predicts with MainPredictor using settings ALL. It then hands the scored
 * sequence to Threading2D.findStructuralHomolog, prints the structure and writes it to
 * pdb/<name>_threading.pdb. testSimpleThreading instead threads the stored SeqSeeDB test sequence
 * directly, with no prediction step. No test asserts anything; each passes unless a call throws.
 */
package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.transsec.MainPredictor;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.Threading2D;
import edu.pribelia.proteus.util.db.DBType;
import edu.pribelia.proteus.util.db.PredictionDB;
import edu.pribelia.proteus.util.db.PredictionDBFactory;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

public class Threading2DTest extends TestCase {

	/**
	 * TestSuite built from the class collects every public no-argument method whose name starts
	 * with test; the private testSequence helper is not among them.
	 */
	public static Test suite() {
		return new TestSuite(Threading2DTest.class);
	}

	/**
	 * Runs the suite with the text runner so the class can be started on its own.
	 */
	public static void main(String[] args) {
		new TestRunner().doRun(suite());
	}
	
	/**
	 * Threads the database test sequence as stored, skipping MainPredictor; if getTestSequence
	 * throws IllegalIDException, the trace is printed and testSequence is still null when passed
	 * to findStructuralHomolog.
	 */
	public void testSimpleThreading() {
		StructureAnnotatedSequence testSequence = null;
		try {
			// The cast requires the returned sequence to be a StructureAnnotatedSequence; any
			// other type fails the test with ClassCastException.
			testSequence = (StructureAnnotatedSequence) SeqSeeDB.getTestSequence();
		} catch (IllegalIDException e) {
			e.printStackTrace();
		}
		
		Threading2D threading2D = new Threading2D();
		Structure structuralHomolog = threading2D.findStructuralHomolog(testSequence);
		System.out.println(structuralHomolog.toPDB());
	}
	
	public void test1BFG() throws IllegalSymbolException, FileNotFoundException {
		String _1BFG = "PALPEDGGSGAFPPGHFKDPKRLYCKNGGFFLRIHPDGRVDGVREKSDPHIKLQLQAEERGVVSIKGVSANRYLAMKEDGRLLASKSVTDECFFFERLESNNYNTYRSRKYTSWYVALKRTGQYKLGSKTGPGQKAILFLPMSAKS"; 
		this.testSequence(_1BFG, "1BFG");
	}
	
	public void test2FAL() throws IllegalSymbolException, FileNotFoundException {
		String _2FAL = "XSLSAAEADLAGKSWAPVFANKNANGLDFLVALFEKFPDSANFFADFKGKSVADIKASPKLRDVSSRIFTRLNEFVNNAANAGKMSAMLSQFAKEHVGFGVGSAQFENVRSMFPGFVASVAAPPAGADAAWTKLFGLIIDALKAAGA"; 
		this.testSequence(_2FAL, "2FAL");
	}
	
	public void test1HNF() throws IllegalSymbolException, FileNotFoundException {
		String _1HNF = "KEITNALETWGALGQDINLDIPSFQMSDDIDDIKWEKTSDKKKIAQFRKEKETFKEKDTYKLFKNGTLKIKHLKTDDQDIYKVSIYDTKGKNVLEKIFDLKIQERVSKPKISWTCINTTLTCEVMNGTDPELNLYQDGKHLKLSQRVITHKWTTSLSAKFKCTAGNKVSKESSVEPVSCPEK"; 
		this.testSequence(_1HNF, "1HNF");
	}
	
	public void test1LKKA() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "LEPEPWFFKNLSRKDAERQLLAPGNTHGSFLIRESESTAGSFSLSVRDFDQNQGEVVKHYKIRNLDNGGFYISPRITFPGLHELVRHYTNASDGLCTRLSRPCQT"; 
		this.testSequence(sequence, "1LKKA");
	}
	
	public void test2MHR() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "GWEIPEPYVWDESFRVFYEQLDEEHKKIFKGIFDCIRDNSAPNLATLVKVTTNHFTHEEAMMDAAKYSEVVPHKKMHKDFLEKIGGLSAPVDAKNVDYCKEWLVNHIKGTDFKYKGKL"; 
		this.testSequence(sequence, "2MHR");
	}
	
	public void test2PGD() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "AQADIALIGLAVMGQNLILNMNDHGFVVCAFNRTVSKVDDFLANEAKGTKVLGAHSLEEMVSKLKKPRRIILLVKAGQAVDNFIEKLVPLLDIGDIIIDGGNSEYRDTMRRCRDLKDKGILFVGSGVSGGEDGARYGPSLMPGGNKEAWPHIKAIFQGIAAKVGTGEPCCDWVGDDGAGHFVKMVHNGIEYGDMQLICEAYHLMKDVLGLGHKEMAKAFEEWNKTELDSFLIEITASILKFQDADGKHLLPKIRDSAGQKGTGKWTAISALEYGVPVTLIGEAVFARCLSSLKDERIQASKKLKGPQNIPFEGDKKSFLEDIRKALYASKIISYAQGFMLLRQAATEFGWTLNYGGIALMWRGGCIIRSVFLGKIKDAFDRNPGLQNLLLDDFFKSAVENCQDSWRRAISTGVQAGIPMPCFTTALSFYDGYRHAMLPANLIQAQRDYFGAHTYELLAKPGQFIHTNWTGHGGSVSSSSYNA"; 
		this.testSequence(sequence, "2PGD");
	}
	
	public void test1PLC() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "IDVLLGADDGSLAFVPSEFSISPGEKIVFKNNAGFPHNIVFDEDSIPSGVDASKISMSEEDLLNAKGETFEVALSNKGEYSFYCSPHQGAGMVGKVTVN"; 
		this.testSequence(sequence, "1PLC");
	}
	
	public void test1RCB() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "HKCDITLQEIIKTLNSLTEQKTLCTELTVTDIFAASKNTTEKETFCRAATVLRQFYSHHEKDTRCLGATAQQFHRHKQLIRFLKRLDRNLWGLAGLNSCPVKEANQSTLENFLERLKTIMREKYSKCSS"; 
		this.testSequence(sequence, "1RCB");
	}
	
	public void test1THX() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "METAMSKGVITITDAEFESEVLKAEQPVLVYFWASWCGPCQLMSPLINLAANTYSDRLKVVKLEIDPNPTTVKKYKVEGVPALRLVKGEQILDSTEGVISKDKLLSFLDTHLNNN"; 
		this.testSequence(sequence, "1THX");
	}
	
	public void test1UBI() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "MQIFVKTLTGKTITLEVEPSDTIENVKAKIQDKEGIPPDQQRLIFAGKQLEDGRTLSDYNIQKESTLHLVLRLRGG"; 
		this.testSequence(sequence, "1UBI");
	}
	
	public void test1UBSA() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "MERYENLFAQLNDRREGAFVPFVTLGDPGIEQSLKIIDTLIDAGADALELGVPFSDPLADGPTIQNANLRAFAAGVTPAQCFEMLALIREKHPTIPIGLLMYANLVFNNGIDAFYARCEQVGVDSVLVADVPVEESAPFRQAALRHNIAPIFICPPNADDDLLRQVASYGRGYTYLLSRSGVTGAENRGALPLHHLIEKLKEYHAAPALQGFGISSPEQVSAAVRAGAAGAISGSAIVKIIEKNLASPKQMLAELRSFVSAMKAASRA";
		this.testSequence(sequence, "1UBSA");
	}
	
	public void testCodwormHemoglobin() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "mhssivlatvlfvaiasasktrelcmkslehakvgtskeakqdgidlykhmfehypamkkyfkhrenytpadvqkdpffikqgqnillachvlcatyddretfdayvgelmarherdhvkvpndvwnhfwehfieflgskttldeptkhawqeigkefsheishhgrhsvrdhcmnsleyiaigdkehqkqngidlykhmfehyphmrkafkgrenftkedvqkdaffvnkdtrfcwpfvccdssyddeptfdyfvdalmdrhikddihlpqeqwhefwklfaeylnekshqhlteaekhawstigedfaheadkhakaekdhhegehkeehh"; 
		this.testSequence(sequence, "HEMOGLOBIN");
	}
	
	public void test1K9JA() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "SGFVCNTCPEKWINFQRKCYYFGKGTKQWVHARYACDDMEGQLVSIHSPEEQDFLTKHASHTGSWIGLRNLDLKGEFIWVDGSHVDYSNWAPGEPTSRSQGEDCVMMRGSGRWNDAFCDR"; 
		// The name argument, not the method name, sets the output file, so this run writes
		// pdb/19KJA_threading.pdb.
		this.testSequence(sequence, "19KJA");
	}
	
	public void test2TRXA() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "SDKIIHLTDDSFDTDVLKADGAILVDFWAEWCGPCKMIAPILDEIADEYQGKLTVAKLNIDQNPGTAPKYGIRGIPTLLLFKNGEVAATKVGALSKGQLKEFLDANLA"; 
		this.testSequence(sequence, "2TRXA");
	}
	
	public void test1BIN() throws IllegalSymbolException, FileNotFoundException {
		// The spaces between residue blocks are removed by replaceAll in testSequence, so the
		// grouped layout never reaches the protein builder.
		String sequence = "VAFTEKQDALV SSSFEAFKAN IPQYSVVFYT SILEKAPAAK DLFSFLANGV    DPTNPKLTGHA EKLFALVRDS AGQLKASGTV VADAALGSVH AQKAVTDPQF    VVVKEALLKTI KAAVGDKWSD ELSRAWEVAY DELAAAIKKA"; 
		this.testSequence(sequence, "1BIN");
	}
	
	public void test1ODB() throws IllegalSymbolException, FileNotFoundException {
		// Newlines and leading spaces in these multi-line strings are stripped the same way,
		// leaving one continuous residue string.
		String sequence = "DCPSDWSSYEG HCYKPFNEPK NWADAENFCT QQHTGSHLVS FQSTEEADFV\n" +
		"VKLAFQTFDYG IFWMGLSKIW NQCNWQWSNA AMLKYTDWAE ESYCVYFKST\n" +
		"NNKWRSITCRM IANFVCEFQA";
		this.testSequence(sequence, "1ODB");
	}
	
	public void test1AA1S() throws IllegalSymbolException, FileNotFoundException {
		String sequence = "MQVWPILNLKK YETLSYLPPL TTDQLARQVD YLLNNKWVPC LEFETDHGFV\n" +
		"YREHHNSPGYY DGRYWTMWKL PMFGCTDPAQ VLNELEECKK EYPNAFIRII\n" +
		"GFDSNREVQCI SFIAYKPAGY";
		this.testSequence(sequence, "1AA1S");
	}
	
	public void test1F6RA() throws IllegalSymbolException, FileNotFoundException {
		String sequence = " EQLTKCEVFRE LKDLKGYGGV SLPEWVCTTF HTSGYDTQAI VQNNDSTEYG\n" +
		  "LFQINNKIWCK DDQNPHSSNI CNISCDKFLD DDLTDDIMCV KKILDKVGIN\n" +
		  "YWLAHKALCSE KLDQWLCEKL\n";
		this.testSequence(sequence, "1F6RA");
	}
	
	public void test1EO1A() throws IllegalSymbolException, FileNotFoundException {
		String sequence = " MKIAIASSGTD LGSEVSRFFG RAPYFMIVEM KKGNIESSEV IENPSASASG\n" +
		  "GAGIRTAQIIA NNGVKAVIAS SPGPNAFEVL NELGIKIYRA TGTSVEENLK\n" +
		  "LFTEGNLEEIR SPGSGRGRRR R";
		this.testSequence(sequence, "1EO1A");
	}
	
	public void test1BJ3() throws IllegalSymbolException, FileNotFoundException {
		String sequence = " DCPSGWSSYEG HCYKPFKLYK TWDDAERFCT EQAKGGHLVS IESAGEADFV\n" +
		  "    AQLVTENIQNT KSYVWIGLRV QGKEKQCSSE WSDGSSVSYE NWIEAESKTC\n" +
		  "    LGLEKETGFRK WVNIYCGQQN PFVCEA";
		this.testSequence(sequence, "1BJ3");
	}
	
	
	/**
	 * Shared body of the named tests: prediction, then threading, then output. Throws
	 * IllegalSymbolException if a character left after whitespace removal is not a protein symbol,
	 * and FileNotFoundException if the output file cannot be opened.
	 */
	private void testSequence(String sequenceString, String sequenceName) throws IllegalSymbolException, FileNotFoundException {
		// \s matches spaces, tabs and newlines, so "AB C\nD" becomes "ABCD" before parsing.
		sequenceString = sequenceString.replaceAll("\\s", "");
		SymbolList protein = ProteinTools.createProtein(sequenceString);
		// The name serves as both URN and name of the sequence, and an empty annotation is
		// attached.
		Sequence testSequence = new SimpleSequence(protein, sequenceName, sequenceName, new SimpleAnnotation());

		MethodSettings method = MethodSettings.ALL;
		// The predictor is built with null as its first argument and the settings chosen above;
		// the same method value is compared again after prediction.
		MainPredictor mainPredictor = new MainPredictor(null, method);
		mainPredictor.useStoredNN = true;
		mainPredictor.testing = false;
		ScoreAnnotatedSequence predictedSequence = mainPredictor.predict(testSequence);
		// A DB4O-backed prediction store is fetched; it is read only when method is PSIPRED, in
		// which case the stored PSIPRED prediction replaces the one just computed.
		PredictionDB predictionDB = PredictionDBFactory.getDB(DBType.DB4O);
		if (method == MethodSettings.PSIPRED){
			predictedSequence = predictionDB.get(testSequence, "PSIPRED");
		}
		System.out.println("Predicted Sequence: \n" + predictedSequence.toString());
		
		Threading2D threading2D = new Threading2D();
		// The predicted, score-annotated sequence is what gets threaded, so the homolog found
		// depends on the prediction settings above.
		Structure structuralHomolog = threading2D.findStructuralHomolog(predictedSequence);
		System.out.println(structuralHomolog.toPDB());
		
		// Write structure to file
		PrintWriter pw = new PrintWriter("pdb/" + sequenceName + "_threading.pdb");
		pw.println(structuralHomolog.toPDB());
		// Closing flushes the buffered text to disk; without it the file could be left empty or
		// partial.
		pw.close();
	}
}
