/*
 * Runs the Preditor Python script on one input file name, using a command template from the
 * THRIFTY config. The script runs in its own directory, and the result path comes from that
 * directory and the file name, so getResultFile is useful only after run.
 */
package edu.pribelia.proteus.program.thrifty;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.File;
import java.io.IOException;

public class PreditorRunner extends GenericProgramRunner {
	private String filename;
	private File resultFile;
	
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	@Override
	public void run() {
		try {
			System.out.println("Running Preditor...");
			String cmd = Config.getConfig("THRIFTY", "config/thrifty.xml").getStringValue("preditor.command");
			// The configured command is a format string: filename fills its placeholder, and its
			// first space-separated token must be the script path.
			cmd = String.format(cmd, filename);
			File programFile = new File(cmd.split(" ")[0]);
			assert programFile.exists() : "The Preditor command specified does not exist";
			File dir = programFile.getParentFile().getAbsoluteFile();
			cmd = "python " + cmd;
			// The path is set before the process starts and its existence is never checked.
			resultFile = new File(dir, "/temp/results/"+ filename + ".shifty_results.txt");
			Process proc = Runtime.getRuntime().exec(cmd, null, dir);
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
			
			errorReader.start();
			outputReader.start();
			
			int exitVal;

			exitVal = proc.waitFor();
			System.out.println("Preditor ExitValue: " +  exitVal);
			if (exitVal == 0 ) {

			} else {
				System.out.println("Preditor failed");
				System.out.println(errorReader.getInputString());
				System.out.println(outputReader.getInputString());
			}
		} catch (IOException e) {
			System.out.println("Error running Preditor");
			System.out.println(e);
			throw new RuntimeException("Error running Preditor", e);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException("Error running Preditor", t);
		}
	}

	public File getResultFile() {
		return resultFile;
	}

}
