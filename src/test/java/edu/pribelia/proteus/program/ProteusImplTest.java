package edu.pribelia.proteus.program;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.CompletionListener;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.biojava.bio.seq.ProteinTools;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pipeline (ProteusImpl.run) on one short sequence through the stand-ins in stubs/, with the
 * settings Setup writes there: the BLAST wrappers, the tool stand-ins, the sample data and the
 * three models.
 */
public class ProteusImplTest {

	/** key, file under stubs/, as Setup sets them */
	private static final String[] STUBS = {
		"blastall.command", "blast/blastall", "blastpgp.command", "blast/blastpgp",
		"makemat.command", "blast/makemat", "seqsee_db", "data/seqsee.db.gz",
		"TMPDB", "data/seqsee_pdbtm.db", "GRAM+", "data/HMMs/GRAM+.hmm",
		"GRAM-", "data/HMMs/GRAM-.-6seqs.hmm", "EUK", "data/HMMs/EUKARYOTIC.hmm",
		"model1", "model.1", "model2", "model.2", "finalModel", "model.3",
		"hmmpfam", "src/hmmer/src/hmmpfam", "tmhmm", "src/TMHMM/bin/tmhmm",
		"tmbhunt", "src/tmbhunt/TMB_hunt.pl", "psipred.command", "src/psipred/src/psipred",
		"psipass.command", "src/psipred/src/psipass2", "psipred.datadir", "src/psipred/data",
		"jnet.command", "src/jnet/src/jnet", "parse_psi.command", "src/jnet/parse_psi",
		"gethmm.command", "src/jnet/gethmm", "getpssm.command", "src/jnet/getpssm",
		"msf2jnet.command", "src/jnet/msf2jnet" };

	/** key, FASTA file under stubs/data/ that Setup formats for BLAST */
	private static final String[] BLAST_DBS = {
		"blast.dbname", "nr.fa", "PDB", "nrPDB", "blast.TMPDB", "seqsee_pdbtm.faa" };

	private static final File STUBS_DIR = new File(System.getProperty("basedir"), "stubs");

	// crambin, whose chain in the sample data gives the homolog overlay its structure
	private static final String CRAMBIN = "TTCCPSIVARSNFNVCRLPGTPEAICATYTGCIIIPGATCPGDYAN";

	// the first 50 residues of the transmembrane chain 2NWLA of the sample TM database
	private static final String TM_FRAGMENT = "YPVLIKILIGLILGAIVGLILGHYGYAHAVHTYVKPFGDLFVRLLKMLVM";

	@BeforeClass
	public static void writeConfig() throws Exception {
		Config config = Config.getConfig();
		for (int i = 0; i < STUBS.length; i += 2) {
			config.setStringValue(STUBS[i], new File(STUBS_DIR, STUBS[i + 1]).getAbsolutePath());
		}
		// copies formatted here, so that the run leaves stubs/data as it is
		File db = new File("blastdb");
		db.mkdirs();
		for (int i = 0; i < BLAST_DBS.length; i += 2) {
			File copy = new File(db, BLAST_DBS[i + 1]).getAbsoluteFile();
			Files.copy(new File(STUBS_DIR, "data/" + BLAST_DBS[i + 1]).toPath(), copy.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
			Process formatdb = new ProcessBuilder(STUBS_DIR + "/blast/formatdb", "-i", copy.getPath())
				.inheritIO().start();
			assertEquals(0, formatdb.waitFor());
			config.setStringValue(BLAST_DBS[i], copy.getPath());
		}
		config.setStringValue("clustalw.command", "clustalw");
		config.setStringValue("blast.evalue", "0.001");
		config.setStringValue("num_alignments", "50");
		config.setStringValue("useCache", "false");
		config.setStringValue("testing", "false");
	}

	/** runs the pipeline as the command line does and returns its logger, after it succeeded */
	private PersistentProteusLogger predict(MethodSettings method, String residues, String name)
			throws Exception {
		ProteusSettings settings = new ProteusSettings();
		settings.setSequence(ProteinTools.createProteinSequence(residues, name));
		settings.setMethod(method);
		ProteusImpl proteus = new ProteusImpl(settings);
		final boolean[] successful = new boolean[1];
		proteus.addCompletionListener(new CompletionListener() {
			public void onComplete(boolean success, String message) {
				successful[0] = success;
			}
		});
		proteus.run();
		assertTrue(successful[0]);
		return proteus.getLogger();
	}

	@Test
	public void predictsOverHECWithEveryStepLogged() throws Exception {
		PersistentProteusLogger logger = predict(MethodSettings.ALL, CRAMBIN, "1CRNA");

		ScoreAnnotatedSequence result = (ScoreAnnotatedSequence) logger.getLogObject("final_w_hom");
		assertTrue(result.getStructureAnnotation().seqString(),
			result.getStructureAnnotation().seqString().matches("(?i)[hec]{" + CRAMBIN.length() + "}"));
		for (String step : new String[] { "psipred", "jnet", "proteus", "final" }) {
			ScoreAnnotatedSequence prediction = (ScoreAnnotatedSequence) logger.getLogObject(step);
			assertEquals(step, CRAMBIN.length(), prediction.length());
		}
	}

	/** a single method has no final prediction: the run still ends well, with the homolog overlay */
	@Test
	public void psipredAloneCompletes() throws Exception {
		PersistentProteusLogger logger = predict(MethodSettings.PSIPRED, CRAMBIN, "1CRNA");

		assertNull(logger.getLogObject("final"));
		assertEquals(CRAMBIN.length(), ((ScoreAnnotatedSequence) logger.getLogObject("psipred")).length());
		assertEquals(CRAMBIN.length(), ((ScoreAnnotatedSequence) logger.getLogObject("final_w_hom")).length());
	}

	/** a query shorter than 60 residues with a transmembrane homolog, whose TM region is laid on it */
	@Test
	public void shortTransmembraneQueryCompletes() throws Exception {
		PersistentProteusLogger logger = predict(MethodSettings.PSIPRED, TM_FRAGMENT, "FRAGMENT");

		assertEquals(Boolean.TRUE, logger.getLogObject("is_TM"));
	}
}
