/*
 * Runs the homology modeller on protein structures read from PDB files and scores each model
 * against the real structure. A runOnFile overload loads an entry from a fixed directory and
 * strips hetero atoms from its first chain. It feeds that chain's sequence to HomodellerImpl, with
 * or without a named template, then checks the model's sequence against the query. It computes
 * RMSD by superposition and saves both chains as PDB files. The two batch methods loop over many
 * IDs and write one tab-separated row per structure to a timestamped file under output, while the
 * single-ID tests print to the console.
 */
package edu.pribelia.proteus.program.homodeller.test;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.homodeller.HomodellerImpl;
import edu.pribelia.proteus.program.homodeller.HomodellerUtils;
import edu.pribelia.proteus.program.homodeller.Superpose;
import edu.pribelia.proteus.util.PDBFileLoader;
import edu.pribelia.proteus.util.ProteusChainImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Structure;

/**
 * Under JUnit 3, TestSuite(Class) collects only public void methods whose names start with test,
 * so the two batch methods and the runOnHardSequence methods run only when called directly, as
 * main does for the batches.
 */
public class HomodellerTest extends TestCase {
	/**
	 * The only directory both runOnFile overloads pass to PDBFileLoader when looking up an entry
	 * by its uppercased ID.
	 */
	private final static File PDBDir = new File("/home/user/homodeller/pdb");
	
	public static Test suite() {
		return new TestSuite(HomodellerTest.class);
	}
	
	/**
	 * Models each query against its fixed template and appends one row per pair to
	 * output/homodeller-target-test-<timestamp>. Any failure is recorded as a FAILED row so the
	 * remaining pairs still run.
	 */
	public void homodellerTargetedTestSuite() throws FileNotFoundException {
		// A TreeMap holds one template per key and iterates keys in case-sensitive string order,
		// so digits sort before uppercase letters and uppercase letters before lowercase ones,
		// whatever order the puts come in.
		Map<String,String> tests = new TreeMap<String,String>();
		
		tests.put( "1PVA", "1RRO" );
		tests.put( "132L", "1LSY" );
		tests.put( "1A3D", "4BP2" );
		tests.put( "1B7D", "1CN2" );
		tests.put( "1AAP", "1BIK" );
		// Each put on an existing key replaces the earlier template, so 1AAP ends up paired only
		// with 8PTI, and 5PTI below ends up paired only with 1ADZ.
		tests.put( "1AAP", "1ADZ" );
		tests.put( "1AAP", "8PTI" );
		tests.put( "1AHO", "1BCG" );
		tests.put( "1CBS", "1CBI" );
		tests.put( "1CTF", "1DD3" );
		tests.put( "1NOA", "1AKP" );
		tests.put( "1ROP", "1GTO" );
		tests.put( "1RZL", "1JTB" );
		tests.put( "2PSP", "1E9T" );
		tests.put( "3IL8", "1MI2" );
		tests.put( "2WRP", "1JHG" );
		tests.put( "5PTI", "1BIK" );
		tests.put( "5PTI", "1ADZ" );
		tests.put( "1POH", "1PTF" );
		tests.put( "1NHK", "1NDC" );
		tests.put( "1BPT", "1AAP" );
		tests.put( "1PZA", "1PMY" );
		tests.put( "1thbB", "1pbxB" );
		tests.put( "5hvpB", "1ivpA" );
		tests.put( "2sam", "4phvB" );
		tests.put( "2cro", "2or1L" );
		tests.put( "1crb", "1opbC" );
		tests.put( "1fkf", "1yat" );
		tests.put( "1pvaA", "1cdp" );
		tests.put( "2ycc", "5cytR" );
		tests.put( "1azrA", "1aizA" );
		tests.put( "4azuA", "1azcA" );
		tests.put( "1mrj", "1mom" );
		tests.put( "1cad", "8rxnA" );
		tests.put( "1tadB", "1gia" );
		tests.put( "1hsaA", "1vaaA" );
		tests.put( "1gbt", "1brcE" );
		tests.put( "1babB", "1fdhG" );
		tests.put( "1dhfA", "1dr7" );
		tests.put( "8dfr", "2dhfA" );
		tests.put( "1hna", "3gstB" );
		tests.put( "1ala", "1avr" );
		tests.put( "1bra", "1mct" );
		tests.put( "4p2p", "2bpp" );
		tests.put( "135l", "1hhl" );
		tests.put( "2gbp", "3gbp" );
		tests.put( "1emy", "1ymc" );
		tests.put( "1ovb", "1nnt" );
		tests.put( "2lalA", "2ltnA" );
		tests.put( "2chf", "1chn" );
		tests.put( "1etb1", "1ttcA" );
		tests.put( "6RXN", "1DX8" );
		
		// Minute-resolution stamp, so two runs started in the same minute write to the same file
		// name, and the second PrintStream truncates the first run's output.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        File f;
        // The output directory is created when absent, because PrintStream cannot open a file
        // whose parent directory does not exist.
        if ( !(f = new File("output")).exists()) f.mkdir();
		File outputFile = new File("output/homodeller-target-test-" + format.format(new Date()));
		PrintStream out = new PrintStream(outputFile);
		
		out.println("ID\tSimilarity(%)\tTemplate\tRMSD(All)\tRMSD(Backbone)\tRMSD(CA)\tRMSD(Sidechain)");
		
		Result result;
		int i = 0;
		// Cap on how many pairs to run, checked after each pair. With a value of 2, the counter
		// reaches 1, 2 and 3, so three pairs run before the break.
		int MAX_TO_RUN = Integer.MAX_VALUE;
		for (String queryID : tests.keySet()) {
			// The template is fetched while queryID still holds the original-case key, because the
			// map's keys keep their mixed case and a lookup with the uppercased ID could miss.
			String templateID = tests.get(queryID);
			templateID = templateID.toUpperCase();
			queryID = queryID.toUpperCase();
			Superpose.RMSD rmsd = null;
			try {
				// If runOnFile throws, including a failed assertion inside it, control goes
				// straight to the catch and no partial row is printed for this pair.
				result = runOnFile(queryID, templateID);
				rmsd = result.rmsd;
				// When rmsd is null no row is written at all, so that query is simply absent from
				// the output file.
				if (rmsd != null) {
					out.print(queryID + "\t");
					// The similarity value is multiplied by 100 to fill the Similarity(%) column.
					// It compares the template-side gapped sequence with the query-side one from
					// the alignment.
					out.printf("%.2f\t", HomodellerUtils.getSequenceSimilarity(result.database.seqString(),result.query.seqString())*100);
					out.printf("%s\t", result.templateName);
					out.printf("%.3f\t", rmsd.all);
					out.printf("%.3f\t", rmsd.backbone);
					out.printf("%.3f\t", rmsd.CA);
					out.printf("%.3f\n", rmsd.sidechain);
					System.out.println(queryID);
					// printf adds no newline here, so the RMSD printed next lands on the same
					// console line as the percentage.
					System.out.printf("%.2f%%",HomodellerUtils.getSequenceSimilarity(result.database.seqString(),result.query.seqString())*100);
					System.out.println(rmsd);
					// little flushing session here
					out.flush();
				}
			} catch (Throwable e) {
				// Catching Throwable also traps AssertionFailedError and runtime errors from the
				// modeller, turning each into a row holding the query, the template and the error
				// text.
				e.printStackTrace();
				out.print(queryID + "\t");
				out.printf("%s\t", templateID);
				out.println("FAILED - " + e);
			}
			// The pre-increment counts the pair just processed before the comparison with the cap.
			if(++i > MAX_TO_RUN) break;
		}
		out.close();
	}
	
	/**
	 * Same reporting as the targeted batch, but the modeller chooses its own template for each ID
	 * and the chosen name fills the Template column.
	 */
	public void homodellerTestSuite() throws FileNotFoundException {
		String[] files = new String[] {
			"102L", "111L", "119L", "132L", "135L",
			"1A3D", "1AAP", "1AAZ", "1AB1", "1ABA",
			"1AHO", "1AIL", "1AIZ", "1ALA", "1AVS",
			"1AZC", "1AZR", "1B7D", "1BAB", "1BO0",
			"1BPT", "1BRA", "1BRF", "1BWI", "1CAD",
			"1CBS", "1CDP", "1CKU", "1CRB", "1CTF",
			"1DHF", "1EAFA", "1EIGA", "1EMY", "1ERC",
			"1ETB", "1F2L", "1FKF", "1FLK", "1FTG",
			"1GBT", "1GIA", "1HIP", "1HNA", "1HOE",
			"1HSA", "1IGT", "1IVP", "1MJC", "1MOL",
			"1MOM", "1MRJ", "1NDC", "1NHK", "1NOA",
			"1OMD", "1OPB", "1OVB", "1PBX", "1PID",
			"1PMY", "1POH", "1PTF", "1PVA", "1PZA",
			"1R69", "1ROP", "1RZL", "1TAD", "1TGJ",
			"1THB", "1UBQ", "1YAT", "1ZEI", "2CHF",
			"2CRO", "2ERL", "2GBP", "2LAL", "2OR1",
			"2OVO", "2PSP", "2SAM", "2TRX", "2WRP",
			"2YCC", "2ZTA", "3GTUB", "3IL8", "4AZU",
			"4GTUA", "4P2P", "4PHV", "5CYT", "5HVP",
			"5PAL", "5PTI", "6RXN", "8DFR", "8RXN"
		};
		
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        File f;
        if ( !(f = new File("output")).exists()) f.mkdir();
		File outputFile = new File("output/homodeller-test-" + format.format(new Date()));
		PrintStream out = new PrintStream(outputFile);
		
		out.println("ID\tSimilarity(%)\tTemplate\tRMSD(All)\tRMSD(Backbone)\tRMSD(CA)\tRMSD(Sidechain)");
		
		int i = 0;
		int MAX_TO_RUN = Integer.MAX_VALUE;
		for (String file: files) {
			try {
				// The single-ID runOnFile returns null when the modeller gives no result. Reading
				// rmsd from that null throws a NullPointerException, which the catch below records
				// as a FAILED row.
				Result result = runOnFile(file);
				Superpose.RMSD rmsd = result.rmsd;
				if (rmsd != null) {
					out.print(file + "\t");
					out.printf("%.2f\t", HomodellerUtils.getSequenceSimilarity(result.database.seqString(),result.query.seqString())*100);
					out.printf("%s\t", result.templateName);
					out.printf("%.3f\t", rmsd.all);
					out.printf("%.3f\t", rmsd.backbone);
					out.printf("%.3f\t", rmsd.CA);
					out.printf("%.3f\n", rmsd.sidechain);
					System.out.println(file);
					System.out.println(rmsd);
					// little flushing session here
					out.flush();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Rows for failures here carry only the ID and the error, with no template column.
				out.println(file + "\tFAILED - " + e);
			}
			if(++i > MAX_TO_RUN) break;
		}
		out.close();
	}
	
	/**
	 * Prints only the RMSD, unlike the other single-ID tests, which also print the identity
	 * percentage through printResult.
	 */
	public void test119L() throws IOException {
		Result result = runOnFile("119L");
		System.out.println(result.rmsd);
	}
	
	public void test132L() throws IOException {
		Result result = runOnFile("132L");
		printResult(result);
	}
	
	public void test135L() throws IOException {
		Result result = runOnFile("135L");
		printResult(result);
	}
	
	public void test1AAP() throws IOException {
		Result result = runOnFile("1AAP", "1ADZ");
		printResult(result);
	}
	
	public void test1AAP_1BIK() throws IOException {
		Result result = runOnFile("1AAP", "1BIK");
		printResult(result);
	}
	
	public void test1AIZ() throws IOException {
		Result result = runOnFile("1AIZ");
		printResult(result);
	}
	
	public void test1AHO() throws IOException {
		Result result = runOnFile("1AHO");
		printResult(result);
	}
	
	public void test1AB1() throws IOException {
		Result result = runOnFile("1AB1");
		printResult(result);
	}
	
	public void test1AIL() throws IOException {
		Result result = runOnFile("1AIL");
		printResult(result);
	}
	
	public void test1ALA() throws IOException {
		Result result = runOnFile("1ALA");
		printResult(result);
	}
	
	public void test1AZR() throws IOException {
		Result result = runOnFile("1AZR");
		printResult(result);
	}
	
	public void test1A3D() throws IOException {
		Result result = runOnFile("1A3D", "4BP2");
		printResult(result);
	}
	
	/**
	 * The lowercase template ID is fine, because runOnFile uppercases both IDs before loading
	 * anything.
	 */
	public void test1AZRA() throws IOException {
		Result result = runOnFile("1AZRA", "1aizA");
		printResult(result);
	}
	
	public void test1BRA() throws IOException {
		Result result = runOnFile("1BRA");
		printResult(result);
	}
	
	public void test1BABB() throws IOException {
		Result result = runOnFile("1BABB", "1FDHG");
		printResult(result);
	}
	
	public void test1BPT() throws IOException {
		Result result = runOnFile("1BPT", "1AAP");
		printResult(result);
	}
	
	public void test1BO0() throws IOException {
		Result result = runOnFile("1BO0");
		printResult(result);
	}
	
	public void test1EAFA() throws IOException {
		Result result = runOnFile("1EAFA");
		printResult(result);
	}
	
	public void test1EAFA_2() throws IOException {
		Result result = runOnFile("1EAFA", "1B5SA");
		printResult(result);
	}
	
	public void test1DHFA() throws IOException {
		Result result = runOnFile("1DHFA", "1dr7");
		printResult(result);
	}
	
	public void test1ETB() throws IOException {
		Result result = runOnFile("1ETB");
		printResult(result);
	}
	
	public void test1ERC() throws IOException {
		Result result = runOnFile("1ERC");
		printResult(result);
	}
	
	public void test1HOE() throws IOException {
		Result result = runOnFile("1HOE");
		printResult(result);
	}
	
	public void test1BAB() throws IOException {
		Result result = runOnFile("1BAB");
		printResult(result);
	}
	
	public void test1CDP() throws IOException {
		Result result = runOnFile("1CDP");
		printResult(result);
	}
	
	public void test1PTF() throws IOException {
		Result result = runOnFile("1PTF");
		printResult(result);
	}
	
	public void test1OMD() throws IOException {
		Result result = runOnFile("1OMD");
		printResult(result);
	}
	
	public void test1NHK() throws IOException {
		Result result = runOnFile("1NHK", "1NDC");
		printResult(result);
	}
	
	public void test1PVAA() throws IOException {
		Result result = runOnFile("1PVAA", "1CDP");
		printResult(result);
	}
	
	public void test1FAFA() throws IOException {
		Result result = runOnFile("1FAFA", "1GH6A");
		printResult(result);
	}
	
	public void test1F2L() throws IOException {
		Result result = runOnFile("1F2L");
		printResult(result);
	}
	
	public void test2WRP() throws IOException {
		Result result = runOnFile("2WRP");
		printResult(result);
	}
	
	public void test1TADB() throws IOException {
		Result result = runOnFile("1TADB", "1GIA");
		printResult(result);
	}
	
	public void test2YCC() throws IOException {
		Result result = runOnFile("2YCC", "5CYTR");
		printResult(result);
	}
	
	public void test5PTI() throws IOException {
		Result result = runOnFile("5PTI", "1BIK");
		printResult(result);
	}
	
	/**
	 * Models a literal sequence on a named template with no real structure to compare against, so
	 * the only check is that a result exists.
	 */
	public void test1UBQ() throws IOException {
		String sequence = "MTTAEKTLPRLKQRYREEIRESLQQQFGYANVMQIPGVVKVVVNMGVGDAARDAKLINGAVNDLALITGQKPEIRRARKSIAQFKLREGMPIGARVTLRGDRMWEFLDRLVAIALPRIRDFRGLNPKQFDGTGNYTFGLTEQSMFHEIDVDSIDRPRGMDITVVTSATTDDEGRALLRALGFPFKEN";
		HomodellerImpl homodeller = new HomodellerImpl();
		HomodellerImpl.Result result = homodeller.run(sequence, "1MJIA");
		assertNotNull(result);
		// Writes under the homodeller directory without creating it, so the write relies on an
		// earlier runOnFile call or an existing directory.
		HomodellerUtils.writeChainToFile("homodeller/1UBQ.homodeller.pdb", result.model.getChain(0));
	}
	
	public void test1UBQ_PlusExtra() throws IOException {
		String sequence = "MTTAEKTLPRLKQRYREEIRESLQQQFGYANVMQIPGVVKVVVNMGVGDAARDAKLINGAVNDLALITGQKPEIRRARKSIAQFKLREGMPIGARVTLRGDRMWEFLDRLVAIALPRIRDFRGLNPKQFDGTGNYTFGLTEQSMFHEIDVDSIDRPRGMDITVVTSATTDDEGRALLRALGFPFKENMKREVKQASQR";
		HomodellerImpl homodeller = new HomodellerImpl();
		HomodellerImpl.Result result = homodeller.run(sequence, "1MJIA");
		assertNotNull(result);
		// Uses the same output path as test1UBQ, so whichever of the two runs last leaves its
		// model in the file.
		HomodellerUtils.writeChainToFile("homodeller/1UBQ.homodeller.pdb", result.model.getChain(0));
	}
	
	public void test2PSP() throws IOException {
		Result result = runOnFile("2PSPA", "1E9T");
		printResult(result);
	}
	
	/**
	 * Takes a non-null Result. A null from the single-ID runOnFile makes this method throw and
	 * fail the calling test.
	 */
	private void printResult(Result result) {
		System.out.println("Identity %: "+ HomodellerUtils.getSequenceSimilarity(result.database.seqString(),result.query.seqString())*100);
		System.out.println(result.rmsd);
	}
	
	/**
	 * Unlike the two-ID overload, this one asserts the model covers the whole query sequence, with
	 * no trimming of the real chain.
	 */
	private Result runOnFile(String queryID) throws IOException {
		queryID = queryID.toUpperCase();
		// The stream is closed in the finally block, so it is released even when parsing throws.
		InputStream in = PDBFileLoader.getPDBFile(queryID, new File[]{PDBDir});
		PDBFileParser pdbReader = new PDBFileParser();
		Structure realFile;
		try {
			realFile = pdbReader.parsePDBFile(in);
		} finally {
			in.close();
		}
		Chain realChain = realFile.getChain(0);
		// The sequence is read only after hetero atoms are removed, so the sequence sent to the
		// modeller, the RMSD input and the saved real chain all come from the same filtered chain.
		HomodellerUtils.removeHetatoms(realChain);
		String sequence = realChain.getSequence();
		
		System.out.println("\n***Running " + queryID + "***");
		HomodellerImpl homodeller = new HomodellerImpl();

		// No template is given here, so the modeller picks one and reports its name in
		// result.templateName.
		HomodellerImpl.Result result = homodeller.run(sequence);
		if (result == null)
			 return null;
		Chain resultChain = result.model.getChain(0);
		// this may not be true if it gives up
		assertEquals(resultChain.getSequence(), sequence);
		Superpose.RMSD rmsd = Superpose.findRMSD(realChain, resultChain);
		// save a little file to make sure it looks ok
		if (!(new File("homodeller").exists())) new File("homodeller").mkdir();
		HomodellerUtils.writeChainToFile("homodeller/" + queryID + ".homodeller.pdb", resultChain);
		HomodellerUtils.writeChainToFile("homodeller/" + queryID + ".real.pdb", realChain);
		// Repackages the alignment's two gapped sequences and the template name with the computed
		// RMSD, for reporting by the callers.
		return new Result(result.database,result.query,rmsd,result.templateName);
	}
	
	/**
	 * Like the single-ID overload, but with a forced template, and it tolerates a model that
	 * covers only part of the query by trimming the real chain to match.
	 */
	private Result runOnFile(String queryID, String templateID) throws IOException {
		queryID = queryID.toUpperCase();
		templateID = templateID.toUpperCase();
		InputStream in = PDBFileLoader.getPDBFile(queryID, new File[]{PDBDir});
		PDBFileParser pdbReader = new PDBFileParser();
		Structure query;
		try {
			query = pdbReader.parsePDBFile(in);
		} finally {
			in.close();
		}
		
		Chain realChain = query.getChain(0);
		
		HomodellerUtils.removeHetatoms(realChain);
		String sequence = realChain.getSequence();

		System.out.println("*** Running " + queryID + " with template file " + templateID + " ***");
		HomodellerImpl homodeller = new HomodellerImpl();
		
		// Unlike the single-ID overload, a null result here fails the assertion instead of
		// returning null.
		HomodellerImpl.Result result = homodeller.run(query.getChain(0).getSequence(), templateID);
		assertNotNull(result);
		Chain resultChain = result.model.getChain(0);
		// check that the model is the subsequence of the real protein
		// this may not be true if it gives up
		String resultSequence = resultChain.getSequence();
		// indexOf finds the first place the model's sequence occurs in the query. For example, a
		// 7-residue query whose model matches 3 residues starting at index 2 gives start 2, end 5,
		// and subChain(2, 5) on a copy of the real chain.
		if (!resultSequence.equals(sequence)) {
			int start = sequence.indexOf(resultSequence);
			assertTrue("Result sequence is not a subsequence of the query sequence", start != -1);
			// then "fix" the real chain to superpose it onto the model
			int end = start + resultSequence.length();
			// Wrapping the chain in ProteusChainImpl gives access to subChain. The trimmed chain
			// then replaces realChain for both the RMSD and the saved real file.
			realChain = new ProteusChainImpl(realChain).subChain(start, end);
		}
		// After any trimming, both chains must carry the same sequence before they are superposed.
		assertEquals(resultChain.getSequence(), realChain.getSequence());
		Superpose.RMSD rmsd = Superpose.findRMSD(realChain, resultChain);
		// save a little file to make sure it looks ok
		if (!(new File("homodeller").exists())) new File("homodeller").mkdir();
		HomodellerUtils.writeChainToFile("homodeller/" + queryID + ".homodeller.pdb", resultChain);
		HomodellerUtils.writeChainToFile("homodeller/" + queryID + ".real.pdb", realChain);
		return new Result(result.database,result.query,rmsd,result.templateName);
	}
	
	/**
	 * The same pattern as test1UBQ for a long sequence and a given template. The name does not
	 * start with test, so JUnit 3 does not run it automatically.
	 */
	public void runOnHardSequence() {
		String sequence = "MKKTAIAIAVALAGFATVAQAAPGKDQSTLMVILIGFMLATLAFMLLIVSTDEKPSGQNNMAEYQNIFSQVQVRGPADLGMTEDVNLANRSGVGPFSTLLGWFGNAQLGPIYLGSLGVLSLFSGLMWFFTIGIWFWYQAGWNPAVFLRDLFFFSLEPPAPEYGLSFAAPLKEGGLWLIASFFMFVAVWSWWGRTYLRAQALGMGKHTAWAFLSAIWLWMVLGFIRPILMGSWSEAVPYGIFSHLDWTNNFSLVHGNLFYNPFHGLSIAFLYGSALLFAMHGATILAVSRFGGERELEQIADRGTAAERAALFWRWTMGFNATMEGIHRWAIWMAVLVTLTGGIGILLSGTVVDNWYVWGQ";
		HomodellerImpl homodeller = new HomodellerImpl();
		HomodellerImpl.Result result = homodeller.run(sequence, "1AIGM");
		assertNotNull(result);
		HomodellerUtils.writeChainToFile("homodeller/1DAVE.homodeller.pdb", result.model.getChain(0));
	}
	
	public void runOnHardSequence2() {
		String sequence = "MMCQKFYVVLLHWEFLYVIAALNLAYPISPWKFKLFCGPPNTTDDSFLSPAGAPNNASALKGASEAIVEAKFNSSGIYVPELSKTVFHCCFGNEQGQNCSALTDNTEGKTLASVVKASVFRQLGVNWDIECWMKGDLTLFICHMEPLPKNPFKNYDSKVHLLYDLPEVIDDSPLPPLKDSFQTVQCNCSLRGCECHVPVPRAKLNYALLMYLEITSAGVSFQSPLMSLQPMLVVKPDPPLGLHMEVTDDGNLKISWDSQTMAPFPLQYQVKYLENSTIVREAAEIVSATSLLVDSVLPGSSYEVQVRSKRLDGSGVWSDWSSPQVFTTQDVVYFPPKILTSVGSNASFHCIYKNENQIISSKQIVWWRNLAEKIPEIQYSIVSDRVSKVTFSNLKATRPRGKFTYDAVYCCNEQACHHRYAELYVIDVNINISCETDGYLTKMTCRWSPSTIQSLVGSTVQLRYHRRSLYCPDSPSIHPTSEPKNCVLQRDGFYECVFQPIFLLSGYTMWIRINHSLGSLDSPPTCVLPDSVVKPLPPSNVKAEITVNTGLLKVSWEKPVFPENNLQFQIRYGLSGKEIQWKTHEVFDAKSKSASLLVSDLCAVYVVQVRCRRLDGLGYWSNWSSPAYTLVMDVKVPMRGPEFWRKMDGDVTKKERNVTLLWKPLTKNDSLCSVRRYVVKHRTAHNGTWSEDVGNRTNLTFLWTEPAHTVTVLAVNSLGASLVNFNLTFSWPMSKVSAVESLSAYPLSSSCVILSWTLSPDDYSLLYLVIEWKILNEDDGMKWLRIPSNVKKFYIHDNFIPIEKYQFSLYPVFMEGVGKPKIINGFTKDAIDKQQNDAGLYVIVPIIISSCVLLLGTLLISHQRMKKLFWDDVPNPKNCSWAQGLNFQKRTDTL";
		HomodellerImpl homodeller = new HomodellerImpl();
		
		HomodellerImpl.Result result = homodeller.run(sequence, "1CD9B");
		assertNotNull(result);
		// Writes to the same 1DAVE path as runOnHardSequence, so running both keeps only the later
		// model.
		HomodellerUtils.writeChainToFile("homodeller/1DAVE.homodeller.pdb", result.model.getChain(0));
	}
	
	public void runOnHardSequence3() {
		String sequence = "YGKSVAQICLRWGIQRKTAVIPKSSKIQRLKENLEVLEFQLSDEDMQLIYSIDRKY";
		HomodellerImpl homodeller = new HomodellerImpl();
		
		HomodellerImpl.Result result = homodeller.run(sequence, "1VP5A");
		assertNotNull(result);
		HomodellerUtils.writeChainToFile("homodeller/TEST1.homodeller.pdb", result.model.getChain(0));
	}
	
	public void runOnHardSequence4() {
		String sequence = "HKVTPQQVLLRWATQNGIAIIPKSSKKERLLDNLRINDALTLTDDELKQISGLNQN";
		HomodellerImpl homodeller = new HomodellerImpl();
		
		HomodellerImpl.Result result = homodeller.run(sequence, "1JEZA");
		assertNotNull(result);
		HomodellerUtils.writeChainToFile("homodeller/TEST2.homodeller.pdb", result.model.getChain(0));
	}
	
	/**
	 * Per-run record passed from runOnFile to the reporting code. It is a non-static inner class,
	 * so instances exist only through a HomodellerTest, and its private fields are read directly
	 * by the enclosing class.
	 */
	private class Result {
		private Superpose.RMSD rmsd;
		private GappedSequence database;
		private GappedSequence query;
		private String templateName;
		
		public Result(GappedSequence database, GappedSequence query, Superpose.RMSD rmsd, String templateName) {
			this.rmsd = rmsd;
			this.database = database;
			this.query = query;
			this.templateName = templateName;
		}
	}
	
	/**
	 * Runs both batch suites outside JUnit, the full list first and then the targeted pairs, each
	 * writing its own timestamped file under output.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		HomodellerTest test = new HomodellerTest();
		test.homodellerTestSuite();
		test.homodellerTargetedTestSuite();
	}
}
