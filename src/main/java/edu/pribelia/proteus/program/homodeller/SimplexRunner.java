/*
 * Builds a loop between two anchor residues by running the external program configured as
 * "simplex" and reading back the chain it writes. runSimplex writes the anchors as one chain to
 * pre_post.pdb and the loop to result.pdb. It then runs the program in the program's own directory
 * and parses simplex_output from that directory. Every failure path returns null.
 */
package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBFileParser;

public class SimplexRunner extends GenericProgramRunner {
	private static boolean debug = Config.getConfig().getBooleanValue("debug");

	private Group preResidue;
	private Group postResidue;
	private Chain loop;

	public SimplexRunner(Group preResidue, Group postResidue, Chain loop) {
		this.preResidue = preResidue;
		this.postResidue = postResidue;
		this.loop = loop;
	}

	public void setLoop(Chain loop) {
		this.loop = loop;
	}

	public Chain runSimplex() {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");

		String simplexPath = config.getStringValue("simplex");
		File simplex = new File(simplexPath);
		// The configured path must have a parent directory, because the program runs there and its
		// output is read from there. The two input files go to the JVM's working directory and are
		// passed by absolute path.
		File dir = simplex.getParentFile().getAbsoluteFile();

		try {
			ChainImpl chain = new ChainImpl();
			// The pre residue is added before the post residue, so the PDB text lists the anchors
			// in that order.
			chain.addGroup(this.preResidue);
			chain.addGroup(this.postResidue);
			StructureImpl tmp = new StructureImpl();
			tmp.addChain(chain);
			String pdbText = tmp.toPDB();

			File file1 = new File("pre_post.pdb");
			file1.deleteOnExit();
			try {
				PrintWriter w = new PrintWriter(file1);
				w.print(pdbText);
				w.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			tmp = new StructureImpl();
			tmp.addChain(loop);
			pdbText = tmp.toPDB();

			File file2 = new File("result.pdb");

			file2.deleteOnExit();

			try {
				PrintWriter w = new PrintWriter(file2);
				w.print(pdbText);
				w.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			String[] command = { simplexPath, file1.getAbsolutePath(), file2.getAbsolutePath() };

			// Both streams are drained on separate threads so the process does not stall on a full
			// pipe while waitFor blocks.
			Process psipredProc = Runtime.getRuntime().exec(command, null, dir);
			StreamHandler errorReader = new StreamHandler(psipredProc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(psipredProc.getInputStream(), "OUTPUT");

			errorReader.start();
			outputReader.start();

			int exitVal = psipredProc.waitFor();

			// Only exit code 1 counts as success; any other code prints both captured streams and
			// returns null.
			if (exitVal != 1) {
				System.err.println("Simplex failed " + errorReader.getInputString() + outputReader.getInputString());
				return null;
			}

			// need to wait until output generated
			while (!outputReader.isFinished()) {
				Thread.sleep(10);
			}

			PDBFileParser parser = new PDBFileParser();
			FileInputStream in = new FileInputStream(new File(dir, "simplex_output"));
			Structure structure;
			try {
				structure = parser.parsePDBFile(in);
			} finally {
				in.close();
			}

			// Only the first chain of the parsed output is returned.
			return structure.getChain(0);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void run() {
		// The chain is discarded here, so callers that need it must call runSimplex directly.
		runSimplex();
	}
}
