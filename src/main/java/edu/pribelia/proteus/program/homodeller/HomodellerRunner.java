package edu.pribelia.proteus.program.homodeller;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * Runs the homodeller program on sequences written to temporary FASTA files.
 */


public class HomodellerRunner extends GenericProgramRunner
{
	private HomodellerResults results = null; // results from running homodeller
	/**
	 * Used as the template's file name under pdb/ and written into the VADAR database header
	 * lines, so the "-t" argument given to homodeller matches both.
	 */
	private String templateID = "USER";
	
	public HomodellerRunner()
	{
		this.results = null;
	}
	
	public HomodellerRunner(HomodellerResults results)
	{
		this.results = results;
	}

	/**
	 * Runs Homodeller.
	 * 
	 * @param sequence		protein sequence that we are trying to model
	 * @param templateFile	PDB template to model the sequence on
	 * @param doEnergyMinimization	run energy minimizer on run result
	 * @return	true if homodeller ran successfully
	 */
	public boolean run(Sequence sequence, InputStream templateFile, boolean doEnergyMinimization)
	{
		// read properties file
		Config config = Config.getConfig();
		
		// Unique ID for this run (to avoid collisions with other runs)
		String uniqueID  = getUniqueIdentifier();
		String homodellerCmd = config.getStringValue("homodeller.command");
		// Homodeller runs in the directory holding its executable, and the template is copied into
		// that directory's pdb/ subfolder.
		File homodellerRunDir = new File(homodellerCmd).getParentFile();
		
		// get the current rundata directory
		String currentDir = new File("").getAbsolutePath() + "/";
		
		// For example, with working directory /w this gives /w/rundata/<id>.fa. The log is that
		// path plus ".out" and the model is that path plus ".pdb".
		String fname = currentDir + "rundata" + "/" + uniqueID + ".fa";
		
		// copy template file into the pdb directory
		String templateName = homodellerRunDir.getAbsolutePath() + "/pdb/" + templateID + ".pdb";
		
		// The rundata directory must exist before the FASTA file below is written into it.
		ensureRunDataDirExists();
		
		// Results are optional, so every write to them is guarded by a null check.
		if (results != null) {
			results.setOutputLogFile(fname + ".out");
		}
		
		// Write sequence to file
		try
		{
			File f = new File(fname);
			
			FileOutputStream inputfile = new FileOutputStream(f);
			SeqIOTools.writeFasta(inputfile, sequence);
			inputfile.close();
			
			// Write template file to file
			FileOutputStream templateFileStream = new FileOutputStream(templateName);
			byte[] buf = new byte[1024];
			int bytesRead;
			
			// Copies the template in 1024-byte chunks until read returns -1. The template stream
			// is not closed here, so the caller keeps ownership of it.
			while ((bytesRead = templateFile.read(buf)) != -1) {
				templateFileStream.write(buf, 0, bytesRead);
			}
			templateFileStream.close();
		
		}
		catch (IOException e)
		{
			// A write failure is only logged, and the VADAR and homodeller steps still run on
			// whatever files exist.
			System.err.println("Error writing temp file for homodeller input");
			e.printStackTrace();
		}
		
		String dbname = currentDir + "rundata" + "/" + uniqueID;
		
		// Run Vadar to create homodeller database
		try 
		{
			String vadarCmd = config.getStringValue("vadar.command");
			File runDir = new File(vadarCmd).getParentFile();
			// vadar.command is a format string with two %s slots: the template path first, then
			// the database base name.
			vadarCmd = String.format(vadarCmd, templateName, dbname);

			// VADAR is expected to produce dbname + ".main", which runVadar then rewrites. Its
			// errors are logged, and homodeller is still attempted.
			runVadar(vadarCmd, runDir, dbname + ".main");

		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try
		{
			// Setup and run homodeller
			String command = homodellerCmd + " -f " + fname + " -t " + templateID + " -d " + dbname + ".main";
			// Homodeller writes its model next to the input, as <id>.fa.pdb.
			String outputFileName = fname + ".pdb";
			
			// Only a homodeller failure returns false. Later IOExceptions or interrupts are logged
			// and the method still returns true.
			if (!runHomodeller(command, homodellerRunDir, outputFileName)) {
				return false;
			}
			
			// homodeller has run correctly
			if (results != null) {
				results.setOutputFile(outputFileName);
			}
			
			// further process result with energy minimization, if flag is true
			if (doEnergyMinimization)
			{
				// remove .fa from end of fname
				String newFileName = outputFileName.replaceFirst(".fa", ""); // new file name
				
				// rename to get rid of .fa for input for seamless join to work
				File f2 = new File(outputFileName);
				// For example, /w/rundata/<id>.fa.pdb becomes /w/rundata/<id>.pdb.
				File newFile = new File(newFileName);
				f2.renameTo(newFile);
								
				// pass result through energy minimizer
				runEnergyMinimisation(newFileName);
				
				// overwrite output file
				if (results != null) {
					results.setOutputFile(newFileName);
				}
			}

		} 
		catch (IOException e1) {
			e1.printStackTrace();
			
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		} 
		
		// Also reached after a caught exception in the homodeller or minimisation step.
		return true;
	}

	/**
	 * Run Homodeller on a sequence without a given template.
	 * @param sequence
	 * @param doEnergyMinimization
	 * @return true if homodeller ran successfully
	 */
	public boolean run(Sequence sequence, boolean doEnergyMinimization)
	{
		// read properties file
		Config config = Config.getConfig();
		
		String currentDir = new File("").getAbsolutePath() + "/";
		String uniqueID  = getUniqueIdentifier(); // create unique id
		String fname = currentDir + "rundata" + "/" + uniqueID + ".fa";
		
		ensureRunDataDirExists();
		
		if (results != null) {
			results.setOutputLogFile(fname + ".out");
			// The output file starts as the FASTA path and is replaced after the run, whether or
			// not the run succeeds.
			results.setOutputFile(fname);
		}
		
		// Write sequence to file
		try
		{
			File f = new File(fname);
			
			FileOutputStream inputfile = new FileOutputStream(f);
			SeqIOTools.writeFasta(inputfile, sequence);
			inputfile.close();
		}
		catch (IOException e)
		{
			System.err.println("Error writing temp file for homodeller input");
			e.printStackTrace();
		}
		
		try
		{
			// Setup and run homodeller
			String homodellerCmd = config.getStringValue("homodeller.command");
			File runDir = new File(homodellerCmd).getParentFile();
			// Without a template, only the FASTA path is passed. The template homodeller picks is
			// read back from its "Opened pdb" output line.
			String command = homodellerCmd + " " + fname;
			String outputFileName = fname + ".pdb";
			
			boolean succeeded = runHomodeller(command, runDir, outputFileName);
			
			if (results != null) {
				// Set before the success check, so on failure the results still point at the
				// expected model path.
				results.setOutputFile(outputFileName);
			}
			
			if (!succeeded) {
				return false;
			}
			
			// further process result with energy minimization, if flag is true
			if (doEnergyMinimization)
			{
				// remove .fa from end of fname
				String newFileName = outputFileName.replaceFirst(".fa", ""); // new file name
				
				// rename to get rid of .fa for input for seamless join to work
				File f2 = new File(outputFileName);
				File newFile = new File(newFileName);
				f2.renameTo(newFile);
								
				// pass result through energy minimizer
				runEnergyMinimisation(newFileName);
				
				// overwrite output file
				if (results != null) {
					results.setOutputFile(newFileName);
				}
			}

		} 
		catch (IOException e1) {
			e1.printStackTrace();			
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		} 
		
		return true;
	}
	
	/**
	 * Run Homodeller
	 * 
	 * @param command - command to execute
	 * @param runDir - directory to run in.
	 * @param outputFileName - PDB file homodeller is expected to produce
	 * @return true if successful
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private boolean runHomodeller(String command, File runDir, String outputFileName) 
		throws IOException, InterruptedException
	{
		// Run Homodeller
		System.err.println(command);
		// Runtime.exec(String) splits the command on whitespace into arguments.
		Process homodellerProc = Runtime.getRuntime().exec(command, null, runDir.getAbsoluteFile());
		// Both streams are drained on their own threads so the child cannot block on a full pipe
		// before waitFor returns.
		StreamHandler errorReader = new StreamHandler(homodellerProc.getErrorStream(), "ERROR");
		StreamHandler outputReader = new StreamHandler(homodellerProc.getInputStream(), "OUTPUT");
		errorReader.start();
		outputReader.start();
		
		int exitVal = homodellerProc.waitFor();
		// On a nonzero exit, the standard output text, not stderr, is stored as the error string.
		if(exitVal != 0)
		{
			System.err.println("Homodeller failed " + errorReader.getInputString());
			System.err.println(outputReader.getInputString());
			if (results != null) {
				results.setErrorString(outputReader.getInputString());
			}
			return false;
		}
		
		// An exit code of 0 with no model file is treated as failure. The output is searched for
		// the reported similarity.
		if (!(new File(outputFileName)).exists()) {
			// check for error message reporting the percentage similarity
			BufferedReader reader = new BufferedReader(new StringReader(outputReader.getInputString()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("db_percent=")) {
					// The greedy pattern keeps the text between "db_percent=" and the last comma,
					// e.g. "db_percent=42.5,n=3" gives "42.5". A line with no comma after the
					// value is left whole, and Double.valueOf then throws NumberFormatException.
					line = line.replaceFirst(".*db_percent=(.*),.*", "$1");
					double db_percent = Double.valueOf(line);
					
					if (results != null) {
						results.setPercentHomology(db_percent);
						results.setErrorString(outputReader.getInputString());
					}
					
					return false;
				}
			}
			
			// Also fails when no similarity line was printed.
			return false;
		}
		
		if (results != null) {
			results.setResultsFile(outputFileName);
		}
		
		// check for percentage similarity and the template used
		BufferedReader reader = new BufferedReader(new StringReader(outputReader.getInputString()));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.contains("db_percent=")) {
				// If several lines match, the last one wins.
				line = line.replaceFirst(".*db_percent=(.*),.*", "$1");
				double db_percent = Double.valueOf(line);
				
				if (results != null) {
					results.setPercentHomology(db_percent);
				}
			} else if (line.contains("Opened pdb")) {
				// For example, "Opened pdb /x/pdb/1abc.pdb" gives "1abc". A name needs a slash
				// before it and only word characters.
				line = line.replaceFirst(".*/(\\w+)\\.pdb.*", "$1");
				if (results != null) {
					results.setTemplateID(line);
				}
			}
		}
		
		return true;
	}
	
	@Override
	public void run() {
		// Only the explicit run overloads are supported.
		throw new IllegalStateException("Not implemented");
	}
	
	/**
	 * Minimize the energy on a PDB modeled with homodeller. This is performed to get rid of odd bond angles and improve
	 * results of Seamless join when performing loop modeling.
	 * 
	 * @param filename
	 */
	public void runEnergyMinimisation (String filename)
	{
		Config con = Config.getConfig();
		Process energyMinProc = null;
		
		try
		{
			String energyMinCmd = con.getStringValue("energy_min.command");
			// energy_min.command is a format string with one %s slot for the PDB path.
			energyMinCmd = String.format(energyMinCmd, filename);
			File f = new File(con.getStringValue("energy_min.run_dir"));
			
			// execute energy minimization
			System.err.println(energyMinCmd);
			energyMinProc = Runtime.getRuntime().exec(energyMinCmd, null, f.getAbsoluteFile());
			
			// pick up return results
			StreamHandler errorReader = new StreamHandler(energyMinProc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(energyMinProc.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			
			final HomodellerRunner thisRunner = this;
			
			// Interrupt this runner after 10 minutes
			Timer timer = new Timer();
			// After 600000 ms the timer calls interrupt() on this runner. An InterruptedException
			// from waitFor goes to the catch below and skips the rename and cleanup.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					thisRunner.interrupt();
				}
			}, 600000); // timeout 600 000 milliseconds (10 minutes)
			
			// Wait for energy minimization to run to completion
			energyMinProc.waitFor();
		
			// rename output file
			File progOutputFile = new File(filename.replaceFirst(".pdb", "PmsdPmcgPmbf.pdb"));
			// For example, /w/rundata/abc.pdb gives minimiser output
			// /w/rundata/abcPmsdPmcgPmbf.pdb and cleaned copy /w/rundata/abc_minimized.pdb.
			File outputFile = new File(filename.replaceFirst(".pdb", "_minimized.pdb"));
			if (progOutputFile.exists()) {
				cleanupOutputFileFormat(progOutputFile, outputFile);

				if (results != null) {
					// Only the file name is stored here, not the full path.
					results.setResultsFile(outputFile.getName());
				}
			}
					
			// The path without ".pdb" serves as the run's ID prefix for cleanup.
			cleanup(filename.replace(".pdb", ""));
		
		}
		catch (IOException e) {
			e.printStackTrace();			
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Cleanup the energy minimised file, so it is in a format Seamless Join will accept. Replaces ENDMDL with END
	 * 
	 * @param inputFile
	 * @param outputFile
	 * @throws IOException
	 */
	private void cleanupOutputFileFormat(File inputFile, File outputFile) throws IOException {
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(
				new FileInputStream(inputFile)
			)
		);
		
		PrintWriter writer = new PrintWriter(outputFile);

		String line;

		while ((line = reader.readLine()) != null) {
			// Only lines exactly equal to "ENDMDL" are replaced. All other lines are copied
			// unchanged.
			if (line.equals("ENDMDL")) {
				line = "END";
			}

			writer.println(line);
		}

		reader.close();
		writer.close();
	}

		
	public void cleanup(String filename)
	{
		// The argument is a path prefix, not an existing file. Its parent directory is scanned.
		File dir = new File(filename).getParentFile();
		
		final String ID = new File(filename).getName();
		
		// get all files in the run directory
		File[] files = dir.listFiles();
		
		// for files of this run, delete everything but .pdb/.out files, and the intermediate minimizer PDBs
		for (File file: files)
		{
			// Any file whose name contains the ID as a substring counts as part of this run.
			if (file.getName().contains(ID))
			{
				// Removes the run's inputs such as .fa and .main files. The final minimiser PDB is
				// deleted too, since its contents were already copied to the _minimized file.
				if (!file.getName().contains(".pdb") &&
					!file.getName().contains(".out")) {
					file.delete();
				}

				if (file.getName().contains("Pmsd.pdb")			||
					file.getName().contains("PmsdPmcg.pdb")		||
					file.getName().contains("PmsdPmcgPmbf.pdb")){
					file.delete();
				}
			}
		}
	
		return;
	}

	private void runVadar(String command, File runDir, String dbname) 
		throws IOException, InterruptedException
	{
		// Run VADAR
		System.err.println(command);
		Process vadarProc = Runtime.getRuntime().exec(command, null, runDir.getAbsoluteFile());
		StreamHandler errorReader = new StreamHandler(vadarProc.getErrorStream(), "ERROR");
		StreamHandler outputReader = new StreamHandler(vadarProc.getInputStream(), "OUTPUT");
		errorReader.start();
		outputReader.start();
		
		int exitVal = vadarProc.waitFor();
		// A VADAR failure is only logged. Reading the .main file below then throws
		// FileNotFoundException if it was never produced.
		if(exitVal != 0) {
			System.err.println("Vadar failed " + errorReader.getInputString());
		}
		
		// Make changes to match template ID
		BufferedReader reader = new BufferedReader(new FileReader(dbname));
		ByteArrayOutputStream fixedFile = new ByteArrayOutputStream();
		
		String line;
		while ((line = reader.readLine()) != null) {
			// Header lines are renamed to templateID so homodeller can find the template under
			// that name.
			if (line.startsWith(">")) {
				line = ">" + templateID;
			} else if (line.contains("#BRKHAVN ID:")) {
				line = "#BRKHAVN ID: " + templateID;
			}
			
			fixedFile.write((line + "\n").getBytes());
		}
		
		reader.close();
		
		// The whole file is buffered and the reader closed before the same path is overwritten.
		FileOutputStream out = new FileOutputStream(dbname);
		fixedFile.writeTo(out);
		out.close();
	}

	/**
	 * Must be set before run(), because it names both the copied template file and the database
	 * header.
	 */
	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}
}
