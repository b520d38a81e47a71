package edu.pribelia.proteus.program;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.hmmpfam.HMMPFamRunner;
import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.proteus.JNETRunner;
import edu.pribelia.proteus.program.proteus.PsipredRunner;
import edu.pribelia.proteus.program.tmbhunt.TMBHuntRunner;
import edu.pribelia.proteus.program.tmhmm.TMHMMRunner;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.MainPredictor;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProcessNotCompleteException;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleGappedSequence;

/**
 * The pipeline's outside-program steps with the stand-ins under stubs/src (the keys set as Setup
 * writes them), on one sequence with a signal peptide, a transmembrane helix and alternating
 * strands. The PSI-BLAST files the PSIPRED and JNET steps read are written here; makemat is the
 * BLAST wrapper in stubs/blast.
 */
public class PipelineStepsTest extends TestCase {

	private static final String SIGNAL = "MKKLLLALAVLAGSAFA";
	private static final String SEQUENCE = SIGNAL
		+ "EDKKPGTLLAVLLGIVAALFVLAIIGLARKKSEDGTVKVTVEVKVSVEVKVTDGSKVEVTVKVEVRE";
	// a homolog for the PSI-BLAST report and the alignment
	private static final String HOMOLOG = SEQUENCE.replace("EDKKPG", "EDRKPG").replace("SEDG", "SENG");
	private static final String ORDER = "ARNDCQEGHILKMFPSTWYV";

	private static String stub(String path) {
		return new File(System.getProperty("basedir"), "stubs/src/" + path).getAbsolutePath();
	}

	@Override
	protected void setUp() throws Exception {
		Config config = Config.getConfig();
		config.setStringValue("hmmpfam", stub("hmmer/src/hmmpfam"));
		config.setStringValue("GRAM-", signalPeptideHMM());
		config.setStringValue("tmhmm", stub("TMHMM/bin/tmhmm"));
		config.setStringValue("tmbhunt", stub("tmbhunt/TMB_hunt.pl"));
		config.setStringValue("makemat.command",
			new File(System.getProperty("basedir"), "stubs/blast/makemat").getAbsolutePath());
		config.setStringValue("psipred.command", stub("psipred/src/psipred"));
		config.setStringValue("psipass.command", stub("psipred/src/psipass2"));
		config.setStringValue("psipred.datadir", stub("psipred/data"));
		config.setStringValue("clustalw.command", "clustalw");
		config.setStringValue("jnet.command", stub("jnet/src/jnet"));
		config.setStringValue("parse_psi.command", stub("jnet/parse_psi"));
		config.setStringValue("getpssm.command", stub("jnet/getpssm"));
		config.setStringValue("msf2jnet.command", stub("jnet/msf2jnet"));
		config.setStringValue("gethmm.command", stub("jnet/gethmm"));
	}

	/** A signal-peptide HMM built with Debian's hmm2build from four signal peptides. */
	private static String signalPeptideHMM() throws Exception {
		write("signal.fa", ">s1\n" + SIGNAL + "\n>s2\nMKKILLAALLLSGSAYA\n>s3\nMRKLLLALAVLAGSAQA\n"
			+ ">s4\nMKKVLLGLAFLASTAFA\n");
		Process build = new ProcessBuilder("hmm2build", "-F", "signal.hmm", "signal.fa")
			.redirectOutput(new File("signal.log")).start();
		assertEquals(0, build.waitFor());
		return new File("signal.hmm").getAbsolutePath();
	}

	private static void write(String file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private static Sequence sequence(String residues, String name) throws Exception {
		return ProteinTools.createProteinSequence(residues, name);
	}

	/** Log-odds of residue type j at position i: 5 for the query's own residue, -1 else. */
	private static int score(int i, int j) {
		return SEQUENCE.charAt(i) == ORDER.charAt(j) ? 5 : -1;
	}

	/** PSI-BLAST's files: ASCII PSSM (.pos, and as checkpoint .chk), report (.out). */
	private static void writeBlastFiles(String id) throws IOException {
		StringBuilder pssm = new StringBuilder("\nLast position-specific scoring matrix computed\n     ");
		for (char c : ORDER.toCharArray()) {
			pssm.append("  ").append(c);
		}
		pssm.append('\n');
		for (int i = 0; i < SEQUENCE.length(); i++) {
			pssm.append(String.format("%5d %c  ", i + 1, SEQUENCE.charAt(i)));
			for (int j = 0; j < 20; j++) {
				pssm.append(String.format("%3d", score(i, j)));
			}
			for (int j = 0; j < 20; j++) {
				pssm.append(String.format("%4d", score(i, j) > 0 ? 100 : 0));
			}
			pssm.append("  0.90 0.10\n");
		}
		write(id + ".pos", pssm.toString());
		write(id + ".chk", pssm.toString());
		write(id + ".out", "Results from round 2\n\nQuery= TEST\nLength=" + SEQUENCE.length()
			+ "\n\nQUERY  1   " + SEQUENCE + "  " + SEQUENCE.length() + "\nHOMOLOG  1   " + HOMOLOG
			+ "  " + HOMOLOG.length() + "\n\nDatabase: test\n");
	}

	private static Alignment alignment() throws Exception {
		List<GappedSequence> rows = new ArrayList<GappedSequence>();
		rows.add(new SimpleGappedSequence(sequence(SEQUENCE, "QUERY")));
		rows.add(new SimpleGappedSequence(sequence(HOMOLOG, "HOMOLOG")));
		return ProteusTools.createAlignment(rows);
	}

	public void testStepsGiveOneResultPerResidue() throws Exception {
		Sequence sequence = sequence(SEQUENCE, "TEST");

		StructureAnnotatedSequence signal = new HMMPFamRunner(sequence, Organism.GRAM_NEGATIVE).runHMMPFam();
		String sites = signal.getStructureAnnotation().seqString();
		assertEquals(SEQUENCE.length(), sites.length());
		assertEquals(SIGNAL.length() - 1, sites.toLowerCase().indexOf('c'));

		String tm = new TMHMMRunner(sequence).runTMHMM().getStructureAnnotation().seqString();
		assertEquals(SEQUENCE.length(), tm.length());
		assertTrue(tm, tm.toUpperCase().contains("TTTTTTTTTTTTTTT"));

		assertTrue(new TMBHuntRunner(sequence).runTMBHuntRunner());

		// PSIPRED, then JNET, as MainPredictor joins them after PSI-BLAST
		writeBlastFiles("pipe");
		PersistentProteusLogger logger = new PersistentProteusLogger();
		new MainPredictor(logger, MethodSettings.PSIPRED_JNET)
			.run(sequence, alignment(), "pipe.pos", "pipe.chk", "pipe.out", true);
		for (String method : new String[] {"psipred", "jnet"}) {
			ScoreAnnotatedSequence prediction = (ScoreAnnotatedSequence) logger.getLogObject(method);
			assertEquals(method, SEQUENCE, prediction.seqString());
			assertEquals(method, SEQUENCE.length(), prediction.getStructureAnnotation().length());
			assertEquals(method, SEQUENCE.length(), prediction.getScores().length);
		}
	}

	public void testFailingProgramsGiveTheRunnersErrorResults() throws Exception {
		Sequence blank = sequence("", "BLANK");
		// the stand-ins exit with 1 on a sequence without residues
		assertNull(new TMHMMRunner(blank).runTMHMM());
		assertFalse(new TMBHuntRunner(blank).runTMBHuntRunner());

		Config.getConfig().setStringValue("GRAM-", new File("none.hmm").getAbsolutePath());
		assertNull(new HMMPFamRunner(sequence(SEQUENCE, "TEST"), Organism.GRAM_NEGATIVE).runHMMPFam());

		// a checkpoint of another sequence: makemat writes no .mtx, psipred exits with 1, and
		// there is no prediction
		writeBlastFiles("nomtx");
		write("nomtx.in", ">TEST\n" + SEQUENCE + "KKK\n");
		PsipredRunner psipred = new PsipredRunner();
		psipred.querySequence = sequence(SEQUENCE + "KKK", "TEST");
		psipred.setParams("nomtx.pos", "nomtx.chk", "nomtx.in");
		psipred.run();
		assertNull(psipred.getPrediction());
		assertTrue(psipred.isFinished());

		// JNET predicts the alignment's query, which is not the sequence asked for: after the retry
		// on the alignment alone the runner gives up
		writeBlastFiles("other");
		JNETRunner jnet = new JNETRunner();
		jnet.querySequence = sequence(SEQUENCE + "KKK", "TEST");
		jnet.alignment = alignment();
		jnet.setParams("other.pos", "other.align", "other.out");
		try {
			jnet.run();
			fail("JNET's rows do not match the query");
		} catch (ProcessNotCompleteException e) {
			assertEquals(SEQUENCE.length(), jnet.getPrediction().length());
		}
		// run again with a JNET that can't be started: no prediction, not the earlier rows
		writeBlastFiles("other");
		Config.getConfig().setStringValue("jnet.command", "none/jnet");
		jnet.run();
		assertNull(jnet.getPrediction());
	}
}
