/*
 * Runs the external pepmake program on a protein structure and parses its PDB output back into a
 * structure. It can work on the whole model or on a single gap. Both runPepmake variants write the
 * constructor's structure to a temp input file, build their own command line and hand it to
 * _runPepmake. _runPepmake appends the output option, launches the program from its own directory
 * with a limit of 60 * timeout * 1000, waits for it and parses the output file. run() and
 * getMinimizedStructure() use the whole-model variant, and each failure path returns null.
 */
package edu.pribelia.proteus.program.minimization;

import edu.pribelia.proteus.biojava.PDBFileParser;
import edu.pribelia.proteus.program.homodeller.Gap;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.ExecUtils;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.ProteusStructureImpl;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Structure;

public class PepmakeRunner extends GenericProgramRunner implements EnergyMinimizer {

  /**
   * Minutes; _runPepmake multiplies this by 60 * 1000, giving 1,200,000 as the ExecUtils limit.
   */
  private static final int timeout = 20; // minutes
  private static Logger logger = Logger.getLogger(PepmakeRunner.class);

  private Structure structure;

  public PepmakeRunner(Structure model) {
    this.structure = model;
  }

  @Override
  public void run() {
    this.runPepmake();
  }

  /**
   * Minimize the input structure using pepmake
   * 
   * @return the resulting structure, or null on failure
   */
  public Structure runPepmake() {

    try {
      Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
      String path = config.getStringValue("pepmake");

      File tempFile = File.createTempFile("pepmake", ".in");
      writeStructureToFile(tempFile);
      tempFile.deleteOnExit();
      File outfile = File.createTempFile("pepmake", ".out");
      outfile.deleteOnExit();
      // Whole-model form: the -t flag with no residue range, in contrast to the -g start end form
      // used for a gap.
      String cmd = path + " -t " + " -pdb " + tempFile.getPath();
      // The -o option and output path are appended inside _runPepmake, so cmd must not already
      // contain them.
      return this._runPepmake(path, cmd, outfile);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Run pepmake on the input structure for the given gap
   * 
   * @return the resulting structure, or null on failure
   */
  public Structure runPepmake(Gap gap) {

    try {
      Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
      String path = config.getStringValue("pepmake");

      // Unlike the whole-model variant, these temp names end in .pdb.
      File tempFile = File.createTempFile("pepmake", ".in.pdb");
      writeStructureToFile(tempFile);
      tempFile.deleteOnExit();
      File outfile = File.createTempFile("pepmake", ".out.pdb");
      outfile.deleteOnExit();
      // The gap's adjusted bounds go to -g; for example, adjusted start 12 and end 18 give "<path>
      // -g 12 18 -pdb <input>".
      String cmd = String.format("%s -g %d %d -pdb %s", path, gap.getAdjustedStart(),
          gap.getAdjustedEnd(), tempFile.getPath());
      return this._runPepmake(path, cmd, outfile);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Here path is only used to locate the working directory; cmd must already name the program and
   * the input file.
   */
  private Structure _runPepmake(String path, String cmd, File outfile) {
    try {

      cmd += " -o " + outfile.getPath();

      File dir = new File(path);
      assert (dir.exists()) : "pepmake file specified does not exist";

      // The working directory is the folder holding the pepmake executable.
      dir = dir.getParentFile().getAbsoluteFile();

      // pepmake.exe -pdb PDB_PATH.pdb

      Process proc = ExecUtils.exec(cmd, dir, 1000, 60 * timeout * 1000);

      StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");

      errorReader.start();
      outputReader.start();

      int exitVal = proc.waitFor();
      if (exitVal != 0) {
        System.err.println(cmd);
        System.err.println("pepmake failed " + errorReader.getInputString());
        return null;
      }

      // The process can exit before the output thread has copied everything, so wait for the
      // reader to finish before logging its text.
      while (!outputReader.isFinished()) {
        Thread.sleep(10);
      }

      String output = outputReader.getInputString();
      logger.debug(output);

      // A parse error of any kind is logged with the command and turned into null.
      BufferedReader reader = new BufferedReader(new FileReader(outfile));
      try {
        PDBFileParser parser = new PDBFileParser();
        return new ProteusStructureImpl(parser.parsePDBFile(reader));
      } catch (Exception e) {
        logger.error("Problem parsing pepmake output file");
        logger.error("Cmd: " + cmd);
        return null;
      } finally {
        // Closing gets its own try, so a failed close is only logged and does not replace a parsed
        // result with null.
        try {
          reader.close();
        } catch (IOException e) {
          logger.error("", e);
        }
      }

    } catch (IOException e) {
      logger.error("", e);
      return null;
    } catch (InterruptedException e) {
      logger.error("", e);
      return null;
    }

  }

  private void writeStructureToFile(File tempFile) throws FileNotFoundException {
    PrintWriter writer = new PrintWriter(tempFile);
    writer.print(this.structure.toPDB());
    writer.close();
  }

  /**
   * Always uses the whole-model run, never a gap run.
   */
  @Override
  public Structure getMinimizedStructure() {
    return this.runPepmake();
  }

}
