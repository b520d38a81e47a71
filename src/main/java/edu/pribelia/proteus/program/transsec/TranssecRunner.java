/*
 * Predicts secondary structure for one query by building a one-row XML result set from its
 * sequence, its current structure string and an XAlign record, writing that to a file, running the
 * configured Transsec command on it, and parsing the command's output back into a
 * StructureAnnotatedSequence. The XAlign record comes from a gzipped XML database; when the query
 * is absent, getXAlignResult first runs PSI-BLAST and XAlign to add it. Structure letters are
 * mapped C to '-' and E to 'B' on the way out and back again on the way in. The result is only
 * available through getResult after run has succeeded.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.AlignmentDB;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.StreamHandler;
import edu.pribelia.proteus.util.XAlignDB;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * TranssecRunner writes the query as an XML file, calls the MainPredictor
 * shipped with Transsec on it, and reads the predicted structure from its
 * output on stdout.
 *
 */
public class TranssecRunner extends GenericProgramRunner
{
	private Sequence sequence;

	private Alignment alignment;

	/**
	 * Name of the gzipped XML database, looked up first in the working directory and then on the
	 * classpath.
	 */
	private static final String DB_FILE = "xalign.db.gz";

	/**
	 * Stays null until run parses a prediction; each early return and caught exception in run
	 * leaves it null.
	 */
	private StructureAnnotatedSequence result = null;

	public TranssecRunner(Sequence sequence, Alignment alignment)
	{
		this.sequence = sequence;
		this.alignment = alignment;
	}

	@Override
	public void run()
	{
		String xalign = getXAlignResult(sequence);
		if (xalign == null) {
			System.out.println("No XAlign record for " + sequence.getName());
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>\n");
		sb.append("<resultset>\n");
		sb.append("<row>\n<ID>0</ID>\n");

		sb.append("<sequence>" + sequence.seqString() + "</sequence>\n");

		String prediction;
		if (sequence instanceof StructureAnnotatedSequence) {
			prediction = ((StructureAnnotatedSequence) sequence)
					.getStructureAnnotation().seqString();
		} else {
			// Without an annotation, every word character becomes '-', so e.g. "MKV" yields "---".
			prediction = sequence.seqString().replaceAll("\\w", "-");
		}
		prediction = prediction.toUpperCase();
		// Maps to the tool's alphabet: "hhec" becomes "HHEC" after upper-casing, "HHE-" after this
		// line and "HHB-" after the next.
		prediction = prediction.replace('C', '-');
		prediction = prediction.replace('E', 'B');
		xalign = xalign.replace(sequence.getName(), "QUERY");


		sb.append("<prediction>" + prediction + "</prediction>\n");
		sb.append("<Comment></Comment>\n");

		sb.append("<BLASTResult></BLASTResult>\n");
		sb.append("<Xalign>" + xalign + "</Xalign>\n");
		sb.append("</row></resultset>\n");

		// The XML file goes into the current working directory, named from getUniqueIdentifier().
		String ID = getUniqueIdentifier() + ".xml";
		try {
			FileOutputStream fos = new FileOutputStream(ID);
			fos.write(sb.toString().getBytes());
			fos.close();

			String transsecCmd = Config.getConfig().getStringValue("transsec.command");
			// The command's own directory holds the two model files and becomes the process's
			// working directory, which is why the input file is passed with an absolute path built
			// from the current directory.
			File f = new File(transsecCmd).getParentFile();
			transsecCmd += " " + f.getAbsolutePath() + "/net1.model " + f.getAbsolutePath() + "/net2.model -pc -s 0 0 -x " + new File("").getAbsolutePath() + "/" + ID;
			Process blastProc = Runtime.getRuntime().exec(transsecCmd, null, f.getAbsoluteFile());
			// Both pipes are drained on their own threads while waiting, since a child process can
			// block once an unread pipe buffer fills.
			StreamHandler errorReader = new StreamHandler(blastProc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(blastProc.getInputStream(), "OUTPUT");

			// kick them off
			errorReader.start();
			outputReader.start();

			// Wait for program to complete
			int exitVal = blastProc.waitFor();
			System.out.println("ExitValue: " + exitVal);
			// A non-zero exit prints stderr and returns, leaving result null.
			if (exitVal != 0) {
				System.out.println("MainPredictor failed");
				System.out.println(errorReader.getInputString());
				return;
			} else {
				System.out.println(errorReader.getInputString());
			}
			System.out.println(outputReader.getInputString());
			BufferedReader reader = new BufferedReader(new StringReader(outputReader.getInputString()));
			String line;
			boolean ok = false;
			// The prediction is the first line containing "PRE:" after a line containing "STR:";
			// PRE: lines before any STR: line are ignored.
			while ((line = reader.readLine()) != null) {
				if (line.contains("STR:")) {
					ok = true;
				}
				if (ok && line.contains("PRE:")) {
					// Drops the four characters of a leading "PRE:" and maps back, e.g. "PRE:
					// HH--B " becomes " HH--B ", then " HHCCE ", then "HHCCE".
					line = line.substring(4);
					line = line.replace('-', 'C');
					line = line.replace('B', 'E').trim();
					break;
				}
			}
			// line is null only when the loop reached the end of the output without the break.
			if (line == null) {
				System.out.println("MainPredictor output contains no prediction");
				return;
			}
			System.out.println("Prediction: " + line);
			SimpleSymbolList struct = ProteusTools.createStructure(line);
			result = new StructureAnnotatedSequence(sequence, struct);
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text of the record whose ID equals the query's name, or null when the database
	 * cannot be opened or parsed or has no such record.
	 */
	private String getXAlignResult(Sequence sequence)
	{
		XAlignDB db = XAlignDB.getInstance();

		if (!db.contains(sequence)) {
			// generate on the fly
			BlastSettings settings = new BlastSettings();
			settings.setSequence(sequence);
			settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
			BlastRunner blastRunner = new BlastRunner(settings);
			blastRunner.run();
			List<Sequence> blastSequences = blastRunner.getUnalignedResult();
			// The query is added so the chosen set and the XAlign input contain it, as the
			// assertion below checks.
			blastSequences.add(sequence);
			String numAlignments = Config.getConfig().getStringValue("num_alignments");
			// The limit is num_alignments plus 99, e.g. 149 when the setting is 50; a non-numeric
			// setting throws NumberFormatException out of run.
			ProteusTools.chooseAlignments(sequence,
					blastSequences, Integer.valueOf(numAlignments) + 100 - 1);
			assert blastSequences.contains(sequence) : "Alignment sequences does not contain query sequence";
			XAlignRunner runner = new XAlignRunner(sequence, blastSequences);
			// stored in XAlignDB's file, where the lookup below reads it
			runner.setAddToDB(true);
			runner.run();

			Alignment alignment = runner.getAlignment();
			alignment = ProteusTools.chooseAlignments(sequence, alignment, runner.getPPSHMap(), 30, 90);
		}

		// get the alignment from there
		InputStream in = null;
		// Lookup order is working directory, then classpath root, then relative to this class's
		// package; a missing file just falls through to the next source.
		try {
			in = new FileInputStream(DB_FILE);
		} catch (FileNotFoundException e1) {
		}
		if (in == null) {
			in = getClass().getResourceAsStream(
					"/" + DB_FILE);
		}
		if (in == null) {
			in = getClass().getResourceAsStream(DB_FILE);
		}
		if (in == null) {
			System.out.println("XAlign database does not exist... .");
			return null;
		}

		// now find the ID, and return a string
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();

			GZIPInputStream gis = new GZIPInputStream(in);
			Document doc = builder.parse(gis);

			Element root = doc.getDocumentElement();
			// Only direct children of the root named record are checked, and the first whose ID
			// matches wins.
			for (int i=0; i<root.getChildNodes().getLength(); i++) {
				Node node = root.getChildNodes().item(i);
				if (node.getNodeName().equals("record")) {
					String id = node.getAttributes().getNamedItem("ID").getNodeValue();
					if (id.equals(sequence.getName())) {
						return node.getTextContent();
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return null;
	}

	/**
	 * Runs the predictor once on the test sequence and its stored alignment.
	 */
	public static void main(String[] args)
	{
		try {
			Sequence sequence = SeqSeeDB.getTestSequence();
			Alignment alignment = AlignmentDB.getInstance().get(sequence);
			TranssecRunner runner = new TranssecRunner(sequence, alignment);
			runner.run();
		} catch (BioException e) {
			e.printStackTrace();
		}
	}

	public StructureAnnotatedSequence getResult()
	{
		// Call only after run; any failed run leaves result null and makes this throw.
		if (result == null) {
			throw new IllegalStateException("Result is null");
		}
		return result;
	}
}
