/*
 * Runs the configured VADAR command on a structure and returns the first sequence it writes.
 * getSecondaryStructure writes the structure's PDB text to a file named after the structure inside
 * pdb_dir. It runs VADAR with that file as both input and output, drains the process streams on
 * reader threads and waits for the exit. It then loads the file's path plus ".main" through
 * StructureDB. It returns null for a name that resolves outside pdb_dir, for an empty result, and
 * on I/O, interrupt or BioJava errors.
 */
package edu.pribelia.proteus.program;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.StreamHandler;
import edu.pribelia.proteus.util.StructureDB;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Structure;

/**
 * A generic runner for VADAR
 * 
 *
 */

public class VadarRunner {

	/**
	 * Runs VADAR on the given structure and returns a Sequence containing the secondary structure
	 * predictions
	 * @param pdb
	 * @return A sequence of secondary structure, or null if none was produced
	 */
	public static Sequence getSecondaryStructure(Structure pdb) {

		// Settings come from config/homodeller.xml under the HOMODELLER key.
		Config config =  Config
				.getConfig("HOMODELLER","config/homodeller.xml");
		String pathname = config.getStringValue("pdb_dir"); 
		String vadar = config.getStringValue("run_vadar");
		String name = pdb.getName();
		String s = pdb.toPDB();
		// overwrites
		File f = new File(pathname, name);
		try {
			// Rejects names such as "../x" or "." that resolve outside pdb_dir or to pdb_dir
			// itself.
			if (!isInside(new File(pathname, "."), f)) {
				System.out.println("Invalid structure name: " + name);
				return null;
			}
			PrintWriter out = new PrintWriter(f);
			out.print(s);
			out.close();
			// Used only in the failure printout; the process itself is started from the argument
			// list below.
			String cmd = String.format("%s -f %s -o %s",
					vadar, f,
					f);
			List<String> cmdArgs = new ArrayList<String>();
			// run_vadar may hold extra arguments, which are split on whitespace; the file path is
			// added as one argument even if it contains spaces.
			StringTokenizer tokens = new StringTokenizer(String.valueOf(vadar));
			while (tokens.hasMoreTokens()) {
				cmdArgs.add(tokens.nextToken());
			}
			cmdArgs.add("-f");
			cmdArgs.add(f.getPath());
			cmdArgs.add("-o");
			cmdArgs.add(f.getPath());
			Process xalignProc = Runtime.getRuntime().exec(cmdArgs.toArray(new String[0]));
			// Use threads to read the process's output and error streams
			StreamHandler errorReader = new StreamHandler(xalignProc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(xalignProc.getInputStream(), "OUTPUT");
			// Readers start before waitFor so the child cannot stall on a full output pipe.
			errorReader.start();
			outputReader.start();

			int exitVal = xalignProc.waitFor();

			// A nonzero exit is only printed; reading the result file is still attempted.
			if (exitVal != 0) {
				System.out.println("XAlign ExitValue: " + exitVal);
				System.out.println("XAlign failed");
				System.out.println("Cmd: " + cmd);
				System.out.println(errorReader.getInputString());
				System.out.println(outputReader.getInputString());
			}
			// For structure name 1abc this reads pdb_dir/1abc.main.
			StructureDB db = new StructureDB(f+".main");
			if (db.size()>0) {
				return db.getSequence(0);
			}
			else {
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		} catch (BioException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and true is returned only for paths
	 * strictly below base.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		Path b = base.getCanonicalFile().toPath();
		Path p = f.getCanonicalFile().toPath();
		return p.startsWith(b) && !p.equals(b);
	}
}
