package edu.pribelia.proteus.program.tmbhunt;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * Runs TMBHunt to predict whether the protein forms a transmembrane beta
 * barrel.
 * 
 */
public class TMBHuntRunner extends GenericProgramRunner {

	/** The sequence stored as a BioJava object. */
	private Sequence sequence;

	/**
	 * Class constructor
	 * 
	 * @param sequence
	 *            The sequence needs to predicted
	 */
	public TMBHuntRunner(Sequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * Passes execution to the runTMBHuntRunner method
	 */
	@Override
	public void run() {
		runTMBHuntRunner();
	}

	/**
	 * Initiates TMBHunt beta barrel prediction.
	 * 
	 * @return The result, a TM-beta barrel? {@code True} for yes.
	 */
	public boolean runTMBHuntRunner() {

		// Returns false on any failure: a nonzero exit, an I/O error, an interruption or a parse
		// error. Failures are only printed.
		Config config = Config.getConfig();
		boolean isProteinbbtm = false;

		try {
			// write the sequence to a temporary FASTA file
			File tempFile = File.createTempFile("tmbhunt", ".in");
			// The temporary file is removed only when the JVM exits.
			tempFile.deleteOnExit();
			FileOutputStream blastfile = new FileOutputStream(tempFile);
			try {
				SeqIOTools.writeFasta(blastfile, sequence);
			} finally {
				blastfile.close();
			}

			String tmbHuntCmd = config.getStringValue("tmbhunt");

			// The script runs from its own directory. A config value without a parent directory
			// makes runDir null, and the run ends in false.
			File runDir = new File(tmbHuntCmd).getParentFile();
			// exec splits the command on whitespace, so neither path may contain spaces.
			String cmd = "perl " + tmbHuntCmd + " " + tempFile.getPath()
					+ " off ";
			Process proc = Runtime.getRuntime().exec(cmd, null,
					runDir.getAbsoluteFile());
			StreamHandler errorReader = new StreamHandler(
					proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(
					proc.getInputStream(), "OUTPUT");
			// Both streams are drained on separate threads so the process cannot block on a full
			// pipe.
			errorReader.start();
			outputReader.start();
			int exitVal = proc.waitFor();
			if (exitVal != 0) {
				System.err.println(cmd);
				System.err.println("TMB Hunt failed "
						+ errorReader.getInputString());
				return isProteinbbtm;
			}
			outputReader.join(); // the waitFor method doesn't ensure the stream
									// is finished
			String output = outputReader.getInputString();
			BufferedReader reader = new BufferedReader(new StringReader(output));

			TMBHuntReader tmbreader = new TMBHuntReader();

			isProteinbbtm = tmbreader.parseTMBHuntOutput(reader);

			return isProteinbbtm;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isProteinbbtm;
	}
}
