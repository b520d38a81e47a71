/*
 * Runs the external phipsi program, whose path comes from the HOMODELLER config key phipsi, on the
 * PDB text given to the constructor, and parses its output into angles. The text goes to a
 * temporary file, or to a fixed file in the working directory when debug is set. Two StreamHandler
 * threads drain the process's error and output streams. The result map is keyed by a 0-based index
 * in output order, and run discards it.
 */
package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.TreeMap;

public class PhipsiRunner extends GenericProgramRunner {
	String pdbText;

	/**
	 * Read once, when the class loads, from the default config.
	 */
	private static boolean debug = Config.getConfig().getBooleanValue("debug");

	public PhipsiRunner(String pdb) {
		pdbText = pdb;
	}

	public TreeMap<Integer, Angle> runPhiPsi() {

		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String phipsiPath = config.getStringValue("phipsi");

		try {
			File tempFile;
			if (debug) {
				tempFile = new File("phipsi_input.pdb");
			} else {
				tempFile = File.createTempFile("phipsi_input", ".pdb");
				tempFile.deleteOnExit();
			}
			PrintWriter w = new PrintWriter(tempFile);
			w.print(pdbText);
			w.close();

			Process psipredProc = Runtime.getRuntime().exec(
					phipsiPath + " -f " + tempFile.getPath());

			StreamHandler errorReader = new StreamHandler(
					psipredProc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(
					psipredProc.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			// Blocks until the program exits; a nonzero exit prints the captured error text and
			// yields null.
			int exitVal = psipredProc.waitFor();

			if (exitVal != 0) {
				System.err.println(
						"Phipsi failed " + errorReader.getInputString());
				return null;
			}
			// the output reader thread must have finished reading
			// the output of the process.
			while (!outputReader.isFinished()) {
				Thread.sleep(10);
			}
			String phipsiOutput = outputReader.getInputString();

			BufferedReader reader = new BufferedReader(
					new StringReader(phipsiOutput));

			TreeMap<Integer, Angle> chiAngles = new TreeMap<Integer, Angle>();
			String line = null;
			try {
				int index = 0;
				while ((line = reader.readLine()) != null) {
					if (line.length() == 0) {
						continue;
					}
					if (!line.matches(".*\\d+\\s+\\w+.*")) {
						continue;
					}
					// Fields 2 to 5 give phi, psi, omega and chi; for the line '1 ALA -60 -45 180
					// 70', phi is -60 and chi is 70.
					String strings[] = line.trim().split("\\s+");
					Angle angle = new Angle();
					angle.setPhi(
							Double.parseDouble(strings[2]));
					angle.setPsi(
							Double.parseDouble(strings[3]));
					angle.setOmega(
							Double.parseDouble(strings[4]));
					angle.setChi(
							Double.parseDouble(strings[5]));
					chiAngles.put(index++, angle);
				}
			} catch (Exception e) {
				System.err.println("Error parsing phipsi at line: \n" + line);
			}

			return chiAngles;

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
		runPhiPsi();
	}
}
