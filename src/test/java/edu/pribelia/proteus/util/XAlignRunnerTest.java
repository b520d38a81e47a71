package edu.pribelia.proteus.util;

import static edu.pribelia.proteus.util.ClustalWRunnerTest.HEAD;
import static edu.pribelia.proteus.util.ClustalWRunnerTest.TAIL;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.TranssecRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.w3c.dom.Element;

/**
 * XAlignRunner with the XAlign stand-in (stubs/src/xalign/run_xalign, named by the
 * xalign.command key as Setup writes it), and its cache XAlignDB.
 */
public class XAlignRunnerTest extends TestCase {

	private static final String QUERY = HEAD + TAIL + "YDSLDAVR";
	// one residue differs from the query: 94 identical of the 95 columns both have a residue in
	private static final String OTHER = HEAD + "AA" + TAIL.replace("KPV", "KPL") + "YDSLDAVR";

	private List<Sequence> sequences() throws Exception {
		List<Sequence> sequences = new ArrayList<Sequence>();
		sequences.add(ProteinTools.createProteinSequence(OTHER, "OTHER"));
		sequences.add(ProteinTools.createProteinSequence(QUERY, "QUERY"));
		return sequences;
	}

	private static String stub() {
		return new File(System.getProperty("basedir"), "stubs/src/xalign/run_xalign").getAbsolutePath();
	}

	/** An XAlign whose first run exits with code, writing no output and a log, and then aligns. */
	private static String failingOnce(int code) throws Exception {
		File dir = new File("xalign" + code);
		dir.mkdirs();
		new File(dir, "failed").delete();
		File script = new File(dir, "run_xalign");
		Files.write(script.toPath(), ("if (-e 'failed') { exec('perl', '" + stub() + "', @ARGV) }\n"
			+ "open(my $f, '>', 'failed');\nopen(my $log, '>', 'xalign.log');\nexit " + code + ";\n").getBytes());
		return script.getAbsolutePath();
	}

	/** After a failed first run (an error exit, or output that can't be read) the retry's result stands. */
	public void testRetryAfterAFailedRun() throws Exception {
		for (int code : new int[] {1, 0}) {
			Config.getConfig().setStringValue("xalign.command", failingOnce(code));
			List<Sequence> sequences = sequences();
			XAlignRunner runner = new XAlignRunner(sequences.get(1), sequences);
			runner.run();
			assertEquals(HEAD + "--" + TAIL + "YDSLDAVR", runner.getAlignment().symbolListForLabel("QUERY").seqString());
			assertEquals(98.9, runner.getPPSHMap().get("QUERY").get("OTHER"), 0.01);
		}
	}

	public void testAlignsThenServesTheQueryFromXAlignDB() throws Exception {
		new File("xalign.db.gz").delete();	// left by an earlier build
		Config config = Config.getConfig();
		config.setStringValue("xalign.command", stub());
		List<Sequence> sequences = sequences();
		XAlignRunner runner = new XAlignRunner(sequences.get(1), sequences);
		runner.setUseCache(true);
		runner.setAddToDB(true);
		runner.run();

		Alignment alignment = runner.getAlignment();
		assertEquals(HEAD + "--" + TAIL + "YDSLDAVR", alignment.symbolListForLabel("QUERY").seqString());
		assertEquals(OTHER, alignment.symbolListForLabel("OTHER").seqString());
		Map<String, Map<String, Double>> ppsh = runner.getPPSHMap();
		assertEquals(100.0, ppsh.get("QUERY").get("QUERY"), 0.0);
		assertEquals(98.9, ppsh.get("QUERY").get("OTHER"), 0.01);
		assertEquals(98.9, ppsh.get("OTHER").get("QUERY"), 0.01);

		// with no XAlign left to run, the next run can only come from the cache
		config.setStringValue("xalign.command", new File("none/run_xalign").getAbsolutePath());
		sequences = sequences();
		XAlignRunner next = new XAlignRunner(sequences.get(1), sequences);
		next.setUseCache(true);
		next.run();
		assertEquals(HEAD + "--" + TAIL + "YDSLDAVR",
			next.getAlignment().symbolListForLabel("QUERY").seqString());
		assertEquals(OTHER, next.getAlignment().symbolListForLabel("OTHER").seqString());
		assertEquals(ppsh, next.getPPSHMap());

		// the file as TranssecRunner reads it: a record with the query's name as ID around the output
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new GZIPInputStream(new FileInputStream("xalign.db.gz"))).getDocumentElement();
		Element record = (Element) root.getElementsByTagName("record").item(0);
		assertEquals("QUERY", record.getAttribute("ID"));
		assertTrue(record.getTextContent().contains("QUERY " + HEAD + "--" + TAIL));
	}

	/** TranssecRunner on a query XAlignDB lacks: PSI-BLAST and XAlign give its record, transsec predicts. */
	public void testTranssecRunnerAlignsAQueryXAlignDBLacks() throws Exception {
		String blast = new File(System.getProperty("basedir"), "stubs/blast").getAbsolutePath();
		Files.write(new File("transsec.fa").toPath(), (">OTHER\n" + OTHER + "\n").getBytes());
		assertEquals(0, Runtime.getRuntime().exec(blast + "/formatdb -i transsec.fa").waitFor());
		Config config = Config.getConfig();
		config.setStringValue("blastpgp.command", blast + "/blastpgp");
		String database = config.setStringValue("blast.dbname", "transsec.fa");
		config.setStringValue("num_alignments", "50");
		config.setStringValue("blast.evalue", "0.001");
		config.setStringValue("xalign.command", stub());
		config.setStringValue("transsec.command",
			new File(System.getProperty("basedir"), "stubs/src/transsec/transsec").getAbsolutePath());
		TranssecRunner runner = new TranssecRunner(ProteinTools.createProteinSequence(QUERY, "TRANSSECQ"), null);
		try {
			runner.run();
		} finally {
			config.setStringValue("blast.dbname", database);
		}
		assertEquals(QUERY.length(), runner.getResult().getStructureAnnotation().length());
	}
}
