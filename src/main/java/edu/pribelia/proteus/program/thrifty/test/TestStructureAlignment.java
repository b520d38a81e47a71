/*
 * Runs structure-based alignment experiments for a few query proteins and reports how many IDs
 * from a fixed list rank near the top. get9StateSequence turns each protein into a pair of
 * per-residue strings: one derived from backbone angles of the first PDB chain, and one 3-state
 * string taken from SeqSeeDB, the superDB cache or a fresh VADAR run. runForResults aligns the
 * query with FastXAlignRunner against the listed proteins and against usable seqsee9.db entries,
 * sorts the XAlignResult objects by adjusted score, and counts list members in the top 20, the top
 * 10 and the whole set. superDB is shared state; it is written back to its file only when
 * writeSuperDB is called. getStructures, getXML and writeStructures fetch ID lists from a remote
 * service and print them in the same form as the hard-coded arrays.
 */
package edu.pribelia.proteus.program.thrifty.test;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.VadarRunner;
import edu.pribelia.proteus.program.homodeller.Angle;
import edu.pribelia.proteus.program.homodeller.HomodellerUtils;
import edu.pribelia.proteus.program.thrifty.AngleConverter;
import edu.pribelia.proteus.program.thrifty.FastXAlignRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.PDBFileLoader;
import edu.pribelia.proteus.util.ProcessNotCompleteException;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.StructureDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * JUnit 3 builds a new instance for each test method, so each test gets its own superDB,
 * constructed from SUPER_DB.
 */
public class TestStructureAlignment extends TestCase {
	/**
	 * Exclusive upper bound on the value getStructures keeps: 29.9 is kept, while 30 and above are
	 * dropped.
	 */
	static final int CUTOFF = 30;
	/**
	 * File name used both to construct superDB and as the file writeSuperDB overwrites.
	 */
	static final String SUPER_DB = "superdb.db";
	/**
	 * Holds 3-state annotations computed by VADAR for proteins that SeqSeeDB lacks or holds with
	 * the wrong length; get9StateSequence adds to it and writeSuperDB persists it.
	 */
	StructureDB superDB = new StructureDB(SUPER_DB);

	/**
	 * Collects every public void method whose name starts with test, so getStructures and the
	 * private helpers are not run by the suite.
	 */
	public static Test suite() {
		return new TestSuite(TestStructureAlignment.class);
	}

	/**
	 * Runs the suite with JUnit's text-mode runner when the class is started directly.
	 */
	public static void main(String[] args) {
		new TestRunner().doRun(suite());
	}

	public void test3TRX() throws IOException, BioException {
		// IDs expected to resemble 3TRX; runForResults counts how many of them reach the top of
		// its ranking.
		String[] results = {"1FG4B", "1THO_", "1QMVE", "1EGR_", "1JHB_", "1E2YJ", 
			"1A8Y_", "1QGVA", "1QK8A", "1FO5A", "1E2YD", "1KTE_", "1E2YC", "1QQ2B",
			"1BJX_", "1FOHB", "1E2YA", "1QMVG", "1QMVF", "1QFNA", "1EGO_", "1FB0A",
			"1QMVH", "1FB6A", "1E2YF", "1E2YH", "1G6YB", "1QMVC", "1T7PB", "1F6MG",
			"1B4QA", "1E2YI", "1F6MH", "1EEMA", "2TRCP", "1JFUB", "1G7EA", "1QMVA",
			"1HQOA", "1EZKA", "1I5GA", "1F6MC", "1QMVB", "2BJXA", "1JFUA", "1QQ2A",
			"1B9YC", "1F6MD", "1DBYA", "1B9XC", "1PRXB", "1G6WD", "1THX_", "1SRX_",
			"2TIR_", "1G6WA", "1GRX_", "1E2YB", "1E2YE", "1XOA_", "1G6WB", "1PRXA",
			"1HYUA", "1E2YG", "1HD2A", "1A8L_", "1EWXA", "1QMVJ", "2TRXB", "1QMVD",
			"1FG4A", "2TRXA", "1G6WC", "1TXXA", "1G6YA", "1MEK_", "1QMVI"};

		runForResults("3TRX", results);
	}

	/**
	 * Aligns the query against two pools and ranks them together: first each ID in proteinIDs,
	 * then every seqsee9.db sequence that SeqSeeDB also holds, paired with SeqSeeDB's structure
	 * annotation. Results are keyed by ID, so a seqsee9.db entry whose name matches a listed ID
	 * replaces the first-pass result. Nothing is asserted; the outcome is the three printed found
	 * counts. proteinIDs is sorted in place for the binary searches.
	 */
	private void runForResults(String sequenceName, String[] proteinIDs) throws IllegalSymbolException, IllegalIDException {
		SeqSeeDB db = SeqSeeDB.getInstance();
		// The query must resolve: it needs a PDB file under pdb_dir and a 3-state string of
		// matching length from a database or from VADAR.
		Sequence query = get9StateSequence(sequenceName);

		Map<String, XAlignResult> results = new HashMap<String, XAlignResult>();
		// Counts only subjects whose alignment completed; dropped and incomplete IDs are left out
		// of the printed ratio.
		int finished = 0;
		for(String proteinID : proteinIDs) {
			StructureAnnotatedSequence subject = get9StateSequence(proteinID);
			// Null means the PDB file could not be parsed or no 3-state string of the right length
			// was found, so the ID takes no part in the ranking.
			if (subject == null) {
				continue;
			}
			Alignment alignment;
			try {
				// The annotated subject goes first and the query second; the PPSH map is keyed the
				// same way, by subject name and then by query name.
				FastXAlignRunner runner = new FastXAlignRunner(subject, query);
				runner.run();
				alignment = runner.getAlignment();
				Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
				Double ppsh = ppshMap.get(subject.getName()).get(query.getName());
				System.out.println(ppsh);
				
				results.put(proteinID, new XAlignResult(alignment, ppsh, query.getName()));

			} catch (ProcessNotCompleteException e) {
				// An incomplete run leaves alignment unset, so the loop moves on before reaching
				// the printing below.
				continue;
			}

			for(String label : alignment.getLabels()) {
				SymbolList seq = alignment.symbolListForLabel(label);

				System.out.println(label + ": " + seq.seqString());
			}


			finished ++;
		}
		
		// Saves superDB at this point, so VADAR results from the first pass are kept on disk
		// whatever happens in the second pass.
		writeSuperDB(superDB);
		
		System.out.println("" + finished + " out of " + proteinIDs.length + " finished");
		try {
			// Second pass: a seqsee9.db sequence is used as a template only if SeqSeeDB holds an
			// annotated entry under the same name, whose structure annotation it borrows.
			List<Sequence> sequences = ProteusTools.parseFasta(new File("seqsee9.db"));
			int count = 0;
			for(Sequence sequence9 : sequences) {
				if (! db.containsSequence(sequence9.getName())) {
					continue;
				}
				StructureAnnotatedSequence structure = (StructureAnnotatedSequence) db.getSequence(sequence9.getName());
				StructureAnnotatedSequence template = new StructureAnnotatedSequence(
						sequence9, structure.getStructureAnnotation());

				try {
					FastXAlignRunner runner = new FastXAlignRunner(template, query);
					runner.run();
					Alignment alignment = runner.getAlignment();
					Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
					Double ppsh = ppshMap.get(sequence9.getName()).get(query.getName());
					// Only strong hits, with PPSH above 53, are printed, but every completed
					// alignment is still ranked.
					if (ppsh > 53) {
						System.out.println(ppsh);
						for(String label : alignment.getLabels()) {
							SymbolList seq = alignment.symbolListForLabel(label);

							System.out.println(label + ": " + seq.seqString());
						}
					}
					results.put(template.getName(), new XAlignResult(alignment, ppsh, query.getName()));
					count ++;


				} catch (Exception e) {
					// A failure for one template is printed and skipped, so one bad entry does not
					// stop the scan.
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BioException e) {
			e.printStackTrace();
		}
		
		// A generic array cannot be created directly, which is why the raw Map.Entry array and the
		// unchecked suppression are needed; toArray fills it in the HashMap's iteration order.
		@SuppressWarnings("unchecked")
		Map.Entry<String, XAlignResult>[] e = new Map.Entry[results.size()];

		results.entrySet().toArray(e);

		// Arrays.asList returns a fixed-size view backed by e, which Collections.sort reorders in
		// place.
		List<Map.Entry<String, XAlignResult>> entries = Arrays.asList(e);
		// Sorts best first: subtracting o1's score from o2's puts higher adjusted scores earlier.
		// Scores are compared exactly, so only equal adjusted scores compare equal.
		Collections.sort(entries, new Comparator<Map.Entry<String, XAlignResult>>() {
			public int compare(Map.Entry<String, XAlignResult> o1, Map.Entry<String, XAlignResult> o2) {
				XAlignResult value1 = o2.getValue();
				XAlignResult value2 = o1.getValue();
				return Double.compare(value1.getAdjustedScore(), value2.getAdjustedScore());
			}});

		Map<String, XAlignResult> top20 = new HashMap<String, XAlignResult>();
		Map<String, XAlignResult> top10 = new HashMap<String, XAlignResult>();

		// Takes the first 20 entries of the best-first list; this needs at least 20 results,
		// because get throws for a missing index.
		for (int i = 0; i < 20; i ++) {
			Map.Entry<String, XAlignResult> entry = entries.get(i);
			top20.put(entry.getKey(), entry.getValue());
		}
		
		// The top 10 is a prefix of the top 20, and only these ten alignments are printed.
		for (int i = 0; i < 10; i ++) {
			Map.Entry<String, XAlignResult> entry = entries.get(i);
			top10.put(entry.getKey(), entry.getValue());
			printXAlignResult(entry.getValue());
		}

		// check number of our desired proteins in the top 20
		List desired = Arrays.asList(proteinIDs);
		// Arrays.asList writes through to proteinIDs, so this sorts the caller's array. Sorting is
		// required by Collections.binarySearch, which returns a non-negative index only for an ID
		// that is present.
		Collections.sort(desired);
		int found = 0;
		// Each top-20 hit that is outside the desired list is printed in full.
		for (String id : top20.keySet()) {
			if (Collections.binarySearch(desired, id) >= 0) {
				found ++;
			} else {
				System.out.println("Not in desired set:");
				printXAlignResult(top20.get(id));
			}
		}

		// top20.size() is 20 here, because results has unique keys, so the first 20 entries never
		// collide.
		System.out.println("" + found + " out of our desired proteins were in the top " + top20.size());

		// check number of our desired proteins in the top 10
		found = 0;
		for (String id : top10.keySet()) {
			if (Collections.binarySearch(desired, id) >= 0) {
				found ++;
			} 
		}

		System.out.println("" + found + " out of our desired proteins were in the top " + top10.size());


		// check number of our desired proteins the entire search space
		found = 0;
		// Counts listed IDs across every ranked result, which shows how many completed in either
		// pass.
		for (Map.Entry<String, XAlignResult> entry : entries) {
			if (Collections.binarySearch(desired, entry.getKey()) >= 0) {
				found ++;
			}
		}
		
		System.out.println("" + found + " out of our desired proteins were in the total set ");

	}

	/**
	 * Overwrites SUPER_DB with the current contents of the given StructureDB; if the file cannot
	 * be opened, the exception is only printed.
	 */
	private void writeSuperDB(StructureDB superDB) {
		try {
			PrintStream out = new PrintStream(SUPER_DB);
			superDB.writeDB(out);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a StructureAnnotatedSequence whose sequence is the angle-derived state string of the
	 * first chain and whose annotation is a 3-state string of equal length. The 3-state string is
	 * looked up in SeqSeeDB and then in superDB; if it is missing or the wrong length, it is
	 * recomputed with VADAR and added to superDB in memory only. Returns null when parsing fails
	 * or when VADAR's result is null or mismatched in length.
	 */
	private StructureAnnotatedSequence get9StateSequence(String sequenceName) throws IllegalSymbolException, IllegalIDException {
		SeqSeeDB db = SeqSeeDB.getInstance();
		// pdb_dir from the HOMODELLER config is the only directory searched for the PDB file.
		Config config = Config.getConfig("HOMODELLER","config/homodeller.xml");
		String pathname = config.getStringValue("pdb_dir");
		InputStream in = PDBFileLoader.getPDBFile(sequenceName, new File[] {new File(pathname)});
		PDBFileParser pdbReader = new PDBFileParser();
		Structure pdb;
		try {
			pdb = pdbReader.parsePDBFile(in);

		} catch (IOException e) {
			e.printStackTrace();
			// The finally block still closes the stream before this return completes.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Only chain 0 is used, whatever ID was requested.
		Chain chain = pdb.getChain(0);
		// removeHetatoms runs before getAngles and getSequence, so both the angles and the residue
		// sequence see the trimmed chain.
		HomodellerUtils.removeHetatoms(chain);
		TreeMap<Integer, Angle> angles = HomodellerUtils.getAngles(chain);
		StructureAnnotatedSequence secondary = AngleConverter.convertToSecondaryStructure(chain.getSequence(), angles);

		// The state letters are wrapped as a protein sequence named after the requested ID; a
		// letter outside the protein alphabet raises IllegalSymbolException.
		Sequence _9state = ProteinTools.createProteinSequence(secondary.getStructureAnnotation().seqString(), sequenceName);

		StructureAnnotatedSequence _3state = null;
		if (db.containsSequence(sequenceName)) {
			_3state = (StructureAnnotatedSequence) db.getSequence(sequenceName);
		} else if (superDB.containsSequence(sequenceName)) {
			_3state = (StructureAnnotatedSequence) superDB.getSequence(sequenceName);
		}
		// The lengths must match letter for letter, because the result pairs each state with one
		// 3-state letter; for example, a 108-letter state string with a 107-letter entry triggers
		// a VADAR run.
		if (_3state == null || _3state.length() != _9state.length()) {
			if (_3state == null) {
				System.out.println(sequenceName + " does not exist in DB");
			} else {
			System.out.println(sequenceName + " was wrong in DB");;
			}
			// An empty structure name is replaced with the requested ID before the structure is
			// passed to VADAR.
			if (pdb.getName().length() == 0) {
				pdb.setName(sequenceName);
			}
			_3state = (StructureAnnotatedSequence) VadarRunner.getSecondaryStructure(pdb);
			if (_3state == null || _3state.length() != _9state.length()) {
				System.err.println("VADAR produced incorrect structure");
				return null;
			}
			try {
				// The entry is stored under the requested ID so later lookups by that ID hit
				// superDB; a BioException from addSequence is printed and the sequence is still
				// returned.
				_3state.setName(sequenceName);
				superDB.addSequence(_3state);
			} catch (BioException e) {
				e.printStackTrace();
			}
		}

		return new StructureAnnotatedSequence(_9state, _3state.getStructureAnnotation());
	}

	/**
	 * IDs expected to score well against 1F21 and ranked by runForResults.
	 */
	public void test1F21() throws IllegalSymbolException, IllegalIDException {
		String[] results = {"1HNIA", "1FKPA", "1C0TA", "1C0MA", "1JLGA", "3HVTA", 
				"1EP4A", "1IKXA", "1EKEB", "1DLOA", "1C0MB", "1HVUA", "1HQUA", 
				"1RT3A", "1JLCA", "1DTTA", "1REVA", "1JLFA", "1EKEA", "1QE1A", 
				"1RDHA", "1JLQA", "1JLBA", "1C0MD", "1HYSA", "1IKYA", "1HVUG", 
				"1BQMA", "1RT5A", "1DLOB", "1IKVA", "1UWBA", "1JLEA", "2HMIA", 
				"1EETA", "1JLAA", "1TVRB", "1RT4A", "1HQUB", "1RT7A", "1HRHA", 
				"1HNIB", "1C0UA", "1FKOA", "1JKHA", "1RT6A", "1DTQA", "1HNVA", 
				"1HNVB", "1FK9A", "1HMVA", "1TVRA", "1HPZB", "1BQMB", "1C0MC", 
				"1RDHB", "1RTJA", "1BQNB", "1HQEA", "1KLMA", "1HRHB", "1FKOB", 
				"1BQNA", "1VRTA", "1HPZA", "1C1CA", "1VRUA", "1RT2A", "1QE1B", 
				"1RTDC", "1HVUJ", "1RT1A", "1RTIA", "1HVUD", "1RTHA", "1IKWA", 
				"1RTDA", "1UWBB", "1C1BA"};

		runForResults("1F21", results);
	}

	/**
	 * IDs expected to score well against 4ICB and ranked by runForResults.
	 */
	public void test4ICB() throws IllegalSymbolException, IllegalIDException {
		String[] results = {"1NCY_", "1TRF_", "1HQVA", "1I84T", "1AJ5B", "1BR1D", 
				"1EJ3B", "1CDLC", "1BR4D", "1F4OB", "1ALWB", "2CTN_", "1BR4F", 
				"1ALVB", "1J7RA", "2SAS_", "1SMG_", "1BR1B", "1AJ4_", "1NCX_", 
				"1B47A", "4TNC_", "1DF0B", "1BR4B", "1F4QB", "5TNC_", "1ZAC_", 
				"1SPY_", "1J7QA", "1DVIA", "1QLSA", "1B47B", "1DF0A", "1BR1F", 
				"1NCZ_", "1CMF_", "1ALVA", "1DVIB", "2SCPA", "1C07A", "1JC2A", 
				"2TN4_", "1JF2A", "1I84W", "1TCF_", "1SKT_", "2CBLA", "1FBVA", 
				"1AP4_", "1B47C", "1SRA_", "2SCPB", "1F4OA", "1BR1H", "1TOP_", 
				"1AJ5A", "1DMO_", "1F4QA", "1BR4H", "1CFC_", "1CFD_", "1A2XA", 
				"1ALWA", "1F70A", "1QJTA"};

		runForResults("4ICB", results);
	}

	/**
	 * IDs expected to score well against 1UBQ and ranked by runForResults.
	 */
	public void test1UBQ() throws IllegalSymbolException, IllegalIDException {
		String[] results = {"1E5WA", "1D4BA", "1GG3C", "1GC7A", "1F2RC", "1E8ZA", 
				"1HE8A", "1EF1A", "1E7VA", "1GG3A", "1IP9A", "1LFDA", "1LFDC", 
				"1LXDA", "1FMAD", "1VCBA", "1EF1B", "1C9FA", "2RGF_", "1RRB_", 
				"1FM0D", "1IPGA", "1EO6B", "1EF5A", "1IBXA", "1LXDB", "1A5R_", 
				"1E8XA", "1GG3B", "1E8WA", "1EO6A", "1C1YB", "1RFA_", "1IBXB", 
				"1E7UA", "1EUVB", "1F2RI", "1GC6A", "1H8CA", "1RLF_", "1VCBG", 
				"1GUAB", "1E8YA", "1JRUA", "1E90A", "1VCBD", "1RAXA", "1VCBJ", 
				"1I42A"};

		runForResults("1UBQ", results);
	}

	private void testThreading(String ID, String[] results) {

	}

	/**
	 * The suite does not run this method because its name lacks the test prefix. It fetches four
	 * remote pages and prints each filtered ID list in the array form used by the test methods
	 * above.
	 */
	public void getStructures() {
		InputStream xml = getXML("http://cl.sdsc.edu/ce_scratch/nb28752.html");
		Map<String, Double> structures = getStructures(xml);
		writeStructures("3TRX", structures);
		xml = getXML("http://cl.sdsc.edu/ce_scratch/nb4534.html");
		structures = getStructures(xml);
		writeStructures("1F21", structures);
		xml = getXML("http://cl.sdsc.edu/ce_scratch/nb6768.html");
		structures = getStructures(xml);
		writeStructures("4ICB", structures);
		xml = getXML("http://cl.sdsc.edu/ce_scratch/nb8311.html");
		structures = getStructures(xml);
		writeStructures("1UBQ", structures);
	}

	/**
	 * Prints each key as a quoted string with " Neighbors" and every colon removed, followed by a
	 * comma; for example, the key 1THO_: Neighbors prints as "1THO_", . The trailing comma is
	 * legal in a Java array initializer, and the order follows the HashMap, not any ranking.
	 */
	private void writeStructures(String s, Map<String, Double> structures) {
		System.out.println(s);
		System.out.println("{");
		for (String ID : structures.keySet()) {
			System.out.print("\"" + ID.replace(" Neighbors", "").replace(":", "") + "\", ");
		}
		System.out.println("}");
	}

	/**
	 * Parses the XML and, for each child of the root named ID, reads as a number the text of the
	 * child two positions later. An ID is kept only if its number is below CUTOFF: 25.0 is kept,
	 * 30.0 is not, and non-numeric text is skipped. Returns null if the parser cannot be built or
	 * the input cannot be read or parsed.
	 */
	private Map<String, Double> getStructures(InputStream xml) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// the document comes from a remote service, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xml);
			Element root = doc.getDocumentElement();
			// Keyed by the raw ID text, so a repeated ID keeps the last value read.
			Map<String, Double> Ids = new HashMap<String, Double>();
			for ( int i = 0; i < root.getChildNodes().getLength(); i ++) {
				Node node = root.getChildNodes().item(i);
				if (node.getNodeName().equals("ID")) {
					Node seqnode = root.getChildNodes().item(i+2);
					String ID = node.getTextContent();
					String seqIdentity = seqnode.getTextContent();
					try {
						double v = Double.parseDouble(seqIdentity);
						if (v < CUTOFF) {
							Ids.put(ID, v);
						} 
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
			return Ids;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Requests the page through a remote extraction service, passing the target URL as a query
	 * parameter, and returns the response body stream. A status other than 200 is logged but the
	 * body is still returned, except for 404: that throws FileNotFoundException, which the
	 * IOException handler catches, so the method returns null. Other failures are printed and also
	 * return null.
	 */
	private InputStream getXML(String url) {
		HttpClient httpClient = new HttpClient();
		HttpMethod method = new GetMethod("http://www.dappit.com/RunDapp?dappName=CEFindAll2&v=1&applyToUrl="+url);
		InputStream responseBodyAsStream = null;
		try {
			int httpresult = httpClient.executeMethod(method);
			if(httpresult != HttpStatus.SC_OK) {
				System.err.println("Method failed: " + method.getStatusLine());
			}

			if (httpresult == HttpStatus.SC_NOT_FOUND) {
				throw new FileNotFoundException("Error downloading file");
			}

			responseBodyAsStream = method.getResponseBodyAsStream();
			return responseBodyAsStream;
		} catch (NullPointerException e) {
			e.printStackTrace();
			System.err.println("Error was handled, couldn't download PDB file");
		} catch (HttpException e) {
			System.err.println("Fatal protocol violation " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Fatal transport error " + e.getMessage());
			e.printStackTrace();
		}
		return responseBodyAsStream;
	}

	/**
	 * Scans the first 1000 seqsee9.db entries against 3TRX's angle-derived string and prints the
	 * best PPSH with its template name. The query is named QUERY, which is the inner key used in
	 * the PPSH lookup, and the file must hold at least 1000 sequences.
	 */
	public void test9StateXAlign() throws BioException, IOException {
		List<Sequence> sequences = ProteusTools.parseFasta(new File("seqsee9.db"));
		Config config = Config.getConfig("HOMODELLER","config/homodeller.xml");

		String pathname = config.getStringValue("pdb_dir");
		InputStream in = PDBFileLoader.getPDBFile("3TRX", new File[] {new File(pathname)});
		PDBFileParser pdbReader = new PDBFileParser();
		Structure pdb = null;
		try {
			pdb = pdbReader.parsePDBFile(in);

		} catch (IOException e) {
			e.printStackTrace();
		}
		Chain chain = pdb.getChain(0);
		TreeMap<Integer, Angle> angles = HomodellerUtils.getAngles(chain);
		StructureAnnotatedSequence secondary = AngleConverter.convertToSecondaryStructure(chain.getSequence(), angles);
		Sequence query = ProteinTools.createProteinSequence(secondary.getStructureAnnotation().seqString(), "QUERY");


		SeqSeeDB seqSeeDB = SeqSeeDB.getInstance();

		double maxPPSH = 0.0;
		Sequence bestMatch = null;
		// get(i) for i up to 999 throws if seqsee9.db has fewer entries; entries missing from
		// SeqSeeDB are skipped but still count toward the 1000.
		for(int i = 0; i < 1000; i ++) {
			Sequence sequence9 = sequences.get(i);
			if (! seqSeeDB.containsSequence(sequence9.getName())) {
				continue;
			}
			StructureAnnotatedSequence structure = (StructureAnnotatedSequence) seqSeeDB.getSequence(sequence9.getName());
			StructureAnnotatedSequence template = new StructureAnnotatedSequence(
					sequence9, structure.getStructureAnnotation());

			try {
				FastXAlignRunner runner = new FastXAlignRunner(template, query);
				runner.run();
				Alignment alignment = runner.getAlignment();
				Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
				Double ppsh = ppshMap.get(sequence9.getName()).get("QUERY");
				if (ppsh > 53) {
					System.out.println(ppsh);
					for(String label : alignment.getLabels()) {
						SymbolList seq = alignment.symbolListForLabel(label);

						System.out.println(label + ": " + seq.seqString());
					}
				}
				// The strict comparison keeps the first template that reaches the highest PPSH; a
				// later tie does not replace it.
				if (ppsh > maxPPSH) {
					maxPPSH = ppsh;
					bestMatch = sequence9;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		System.out.println(bestMatch.getName());
		System.out.println(maxPPSH);
	}

	/**
	 * Aligns 2TRX, paired with a hard-coded 3-state string, against the angle-derived string of
	 * 3TRX and prints the PPSH and the alignment rows. The asserts check that each angle-derived
	 * string has exactly one letter per hard-coded 3-state letter.
	 */
	public void testAlignment() throws BioException, IOException {
		ProteusTools.parseFasta(new File("seqsee9.db"));
		Config config = Config.getConfig("HOMODELLER","config/homodeller.xml");

		String pathname = config.getStringValue("pdb_dir");
		InputStream in = PDBFileLoader.getPDBFile("3TRX", new File[] {new File(pathname)});
		PDBFileParser pdbReader = new PDBFileParser();
		Structure pdb = null;
		try {
			pdb = pdbReader.parsePDBFile(in);

		} catch (IOException e) {
			e.printStackTrace();
		}
		Chain _3TRX = pdb.getChain(0);
		TreeMap<Integer, Angle> angles = HomodellerUtils.getAngles(_3TRX);
		StructureAnnotatedSequence secondary = AngleConverter.convertToSecondaryStructure(_3TRX.getSequence(), angles);
		Sequence _3TRXSequence = ProteinTools.createProteinSequence(secondary.getStructureAnnotation().seqString(), "_3TRX");
		// 3trx 3 state
		String str3State = "CCEECCCHHHHHHHHHHCCCCCEEEEEECHHHHCCCCCHHHHHCHHHHCCCHEEEEEECCCCHHHHHHHCCCCCCEEEEEECCEEEEEEECCCCHHHHHHHHHHC";
		assertEquals(_3TRXSequence.length(), str3State.length());

		in = PDBFileLoader.getPDBFile("2TRX", new File[] {new File(pathname)});
		try {
			pdb = pdbReader.parsePDBFile(in);

		} catch (IOException e) {
			e.printStackTrace();
		}
		Chain _2TRX = pdb.getChain(0);
		HomodellerUtils.removeHetatoms(_2TRX);
		angles = HomodellerUtils.getAngles(_2TRX);
		secondary = AngleConverter.convertToSecondaryStructure(_2TRX.getSequence(), angles);
		Sequence _2TRXSequence = ProteinTools.createProteinSequence(secondary.getStructureAnnotation().seqString(), "_2TRX");
		// 2trx 3 state
		str3State = "CCCEEECCCCCHHHHCCCCCCEEEEEEECCCCHHHHHHHHHHHHHHHHCCCCEEEEEEECCCCCCHHHHCCCCCCCEEEEEECCEEEEEEECCCCHHHHHHHHHHHHC";
		assertEquals(_2TRXSequence.length(), str3State.length());
		StructureAnnotatedSequence query = new StructureAnnotatedSequence(_2TRXSequence, str3State);
		// The annotated 2TRX sequence is the subject, so its name is the outer key of the PPSH
		// lookup and 3TRX's name is the inner key.
		FastXAlignRunner runner = new FastXAlignRunner(query, _3TRXSequence);
		runner.run();
		Alignment alignment = runner.getAlignment();
		Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
		Double ppsh = ppshMap.get(query.getName()).get(_3TRXSequence.getName());
		System.out.println(ppsh);

		for(String label : alignment.getLabels()) {
			SymbolList seq = alignment.symbolListForLabel(label);

			System.out.println(label + ": " + seq.seqString());
		}
	}

	/**
	 * Uses the same setup as testAlignment but aligns trimmed pieces: the template keeps part of
	 * 3TRX from position 25 to the length minus 50, and the subject keeps part of 2TRX from 30 to
	 * the length minus 33.
	 */
	public void testAlignment2() throws BioException, IOException {
		ProteusTools.parseFasta(new File("seqsee9.db"));
		Config config = Config.getConfig("HOMODELLER","config/homodeller.xml");

		String pathname = config.getStringValue("pdb_dir");
		InputStream in = PDBFileLoader.getPDBFile("3TRX", new File[] {new File(pathname)});
		PDBFileParser pdbReader = new PDBFileParser();
		Structure pdb = null;
		try {
			pdb = pdbReader.parsePDBFile(in);

		} catch (IOException e) {
			e.printStackTrace();
		}
		Chain _3TRX = pdb.getChain(0);
		TreeMap<Integer, Angle> angles = HomodellerUtils.getAngles(_3TRX);
		StructureAnnotatedSequence secondary = AngleConverter.convertToSecondaryStructure(_3TRX.getSequence(), angles);
		Sequence _3TRXSequence = ProteinTools.createProteinSequence(secondary.getStructureAnnotation().seqString(), "_3TRX");
		// 3trx 3 state
		String str3State = "CCEECCCHHHHHHHHHHCCCCCEEEEEECHHHHCCCCCHHHHHCHHHHCCCHEEEEEECCCCHHHHHHHCCCCCCEEEEEECCEEEEEEECCCCHHHHHHHHHHC";
		assertEquals(_3TRXSequence.length(), str3State.length());

		in = PDBFileLoader.getPDBFile("2TRX", new File[] {new File(pathname)});
		try {
			pdb = pdbReader.parsePDBFile(in);

		} catch (IOException e) {
			e.printStackTrace();
		}
		Chain _2TRX = pdb.getChain(0);
		HomodellerUtils.removeHetatoms(_2TRX);
		angles = HomodellerUtils.getAngles(_2TRX);
		secondary = AngleConverter.convertToSecondaryStructure(_2TRX.getSequence(), angles);
		Sequence _2TRXSequence = ProteinTools.createProteinSequence(secondary.getStructureAnnotation().seqString(), "_2TRX");
		// 2trx 3 state
		str3State = "CCCEEECCCCCHHHHCCCCCCEEEEEEECCCCHHHHHHHHHHHHHHHHCCCCEEEEEEECCCCCCHHHHCCCCCCCEEEEEECCEEEEEEECCCCHHHHHHHHHHHHC";
		assertEquals(_2TRXSequence.length(), str3State.length());
		StructureAnnotatedSequence query = new StructureAnnotatedSequence(_2TRXSequence, str3State);
		// BioJava's subList is 1-based and inclusive, so for a 108-symbol sequence subList(25, 58)
		// keeps 34 symbols. The new SimpleSequence is given 3TRX's name, which the PPSH lookup
		// below uses as its inner key.
		SimpleSequence template = new SimpleSequence(_3TRXSequence.subList(25, _3TRXSequence.length() - 50), "", _3TRXSequence.getName(), _3TRXSequence.getAnnotation());
		FastXAlignRunner runner = new FastXAlignRunner(query.subSequence(30, query.length() - 33), template);
		runner.run();
		Alignment alignment = runner.getAlignment();

		Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
		Double ppsh = ppshMap.get(query.getName()).get(_3TRXSequence.getName());
		System.out.println(ppsh);

		for(String label : alignment.getLabels()) {
			SymbolList seq = alignment.symbolListForLabel(label);

			System.out.println(label + ": " + seq.seqString());
		}
	}

	/**
	 * Builds both sequences through get9StateSequence, persists superDB, and prints the adjusted
	 * score of 2TRX against 3TRX; nothing is asserted.
	 */
	public void testXalignResult() throws IllegalSymbolException, IllegalIDException {
		Sequence _3TRXSequence = get9StateSequence("3TRX");
		StructureAnnotatedSequence _9state = get9StateSequence("2TRX");
		// Written before aligning, so any VADAR results from the two lookups are saved even if the
		// alignment fails.
		writeSuperDB(superDB);
		FastXAlignRunner runner = new FastXAlignRunner(_9state, _3TRXSequence);
		runner.run();
		Alignment alignment = runner.getAlignment();

		Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
		Double ppsh = ppshMap.get(_9state.getName()).get(_3TRXSequence.getName());
		XAlignResult xAlignResult = new XAlignResult(alignment, ppsh, _3TRXSequence.getName());
		Double score = xAlignResult.getAdjustedScore();
		System.out.println(score);
	}

	/**
	 * Aligns four templates against 1F21 and asserts that 1TBUA beats 1PP5A on both metric1 and
	 * metric2; the results for 1C0MA and 1H641 are only printed.
	 */
	public void testXalignResult2() throws IllegalSymbolException, IllegalIDException {
		Sequence query = get9StateSequence("1F21");
		StructureAnnotatedSequence _1PP5A = get9StateSequence("1PP5A");
		StructureAnnotatedSequence _1TBUA = get9StateSequence("1TBUA");
		StructureAnnotatedSequence _1C0MA = get9StateSequence("1C0MA");
		StructureAnnotatedSequence _1H641 = get9StateSequence("1H641");
		// Persists any VADAR annotations from the five lookups before the alignments run.
		writeSuperDB(superDB);
		XAlignResult xAlignResult1 = runOn2Sequences(_1PP5A, query);
		XAlignResult xAlignResult2 = runOn2Sequences(_1TBUA, query);
		XAlignResult xAlignResult3 = runOn2Sequences(_1C0MA, query);
		XAlignResult xAlignResult4 = runOn2Sequences(_1H641, query);
		printXAlignResult(xAlignResult1);
		printXAlignResult(xAlignResult2);
		printXAlignResult(xAlignResult3);
		printXAlignResult(xAlignResult4);

		double score = xAlignResult1.getMetric1();
		double score2 = xAlignResult2.getMetric1();
		double score3 = xAlignResult3.getMetric1();
		double score4 = xAlignResult4.getMetric1();

		System.out.println(score);
		System.out.println(score2);
		System.out.println(score3);
		System.out.println(score4);
		assertTrue(score2 > score);

		score = xAlignResult1.getMetric2();
		score2 = xAlignResult2.getMetric2();
		score3 = xAlignResult3.getMetric2();
		score4 = xAlignResult4.getMetric2();
		System.out.println(score);
		System.out.println(score2);
		System.out.println(score3);
		System.out.println(score4);
		assertTrue(score2 > score);

	}

	/**
	 * Prints each alignment row under its label, then a blank line to separate results; it reads
	 * the alignment field of XAlignResult directly.
	 */
	private void printXAlignResult(XAlignResult xAlignResult1) {

		for(String label : xAlignResult1.alignment.getLabels()) {
			SymbolList seq = xAlignResult1.alignment.symbolListForLabel(label);

			System.out.println(label + ": " + seq.seqString());
		}
		System.out.println("");
	}

	/**
	 * Runs one alignment and wraps it in an XAlignResult, with the PPSH looked up by subject name
	 * and then by query name, the same keying runForResults uses.
	 */
	private XAlignResult runOn2Sequences(StructureAnnotatedSequence subject, Sequence query) {
		FastXAlignRunner runner = new FastXAlignRunner(subject, query);
		runner.run();
		Alignment alignment = runner.getAlignment();
		Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
		Double ppsh = ppshMap.get(subject.getName()).get(query.getName());
		XAlignResult xAlignResult = new XAlignResult(alignment, ppsh, query.getName());
		return xAlignResult;
	}

}
