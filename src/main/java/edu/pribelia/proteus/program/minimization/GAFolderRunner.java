/*
 * Minimizes a protein structure by running the external GAFolder program on it. The structure
 * given to the constructor is written as PDB text to a temp input file. GAFolder is then launched
 * with a fixed iteration count, using the executable's own directory as the working directory. The
 * temp output file it writes is parsed back into a new structure. Both run() and
 * getMinimizedStructure() delegate to runGAFolder(), and any failure yields null instead of an
 * exception.
 */
package edu.pribelia.proteus.program.minimization;

import edu.pribelia.proteus.biojava.PDBFileParser;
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

public class GAFolderRunner extends GenericProgramRunner implements EnergyMinimizer {

  /**
   * Sent to GAFolder as the -it value on every run.
   */
  private static final int iterations = 20;
  private static final int timeout = 30; // minutes
  private static Logger logger = Logger.getLogger(GAFolderRunner.class);

  /**
   * The input model, serialized with toPDB() at the start of each run, so repeated calls all start
   * from this same structure.
   */
  private Structure structure;

  public GAFolderRunner(Structure model) {
    this.structure = model;
  }

  @Override
  public void run() {
    this.runGAFolder();
  }

  public Structure runGAFolder() {

    Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
    String path = config.getStringValue("gafolder");

    File tempFile;
    try {
      tempFile = File.createTempFile("gafolder", ".in");
      writeStructureToFile(tempFile);
      // Deletion is deferred until the JVM exits, so temp files pile up in a long-lived process.
      tempFile.deleteOnExit();
      File outfile = File.createTempFile("gafolder", ".out");
      outfile.deleteOnExit();

      File dir = new File(path);
      assert (dir.exists()) : "GAFolder file specified does not exist";

      // The program is started with its own directory as the working directory.
      dir = dir.getParentFile().getAbsoluteFile();

      // -it: number of iterations, -pdb: input file, -o: output file
      String cmd = path + " -it " + iterations + " -pdb " + tempFile.getPath() + " -o "
          + outfile.getPath();

      // The last argument, 60 * 30 * 1000 = 1,800,000, matches the thirty minutes noted beside the
      // timeout field if it is counted in milliseconds.
      Process proc = ExecUtils.exec(cmd, dir, 1000, 60 * 30 * 1000);

      // Draining stderr and stdout on their own threads keeps the child from stalling on a full
      // pipe while this thread sits in waitFor.
      StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");

      errorReader.start();
      outputReader.start();

      int exitVal = proc.waitFor();
      if (exitVal != 0) {
        System.err.println(cmd);
        System.err.println("GAFolder failed " + errorReader.getInputString());
        return null;
      }

      // waitFor covers only the process, and the reader thread may still be copying the last
      // output, so poll every 10 ms until it reports finished.
      while (!outputReader.isFinished()) {
        Thread.sleep(10);
      }
      String output = outputReader.getInputString();
      logger.debug(output);

      // Any parse exception becomes null. An IOException from close() escapes to the outer catch,
      // which also returns null.
      BufferedReader reader = new BufferedReader(new FileReader(outfile));
      try {
        PDBFileParser parser = new PDBFileParser();
        return new ProteusStructureImpl(parser.parsePDBFile(reader));
      } catch (Exception e) {
        logger.error("Problem parsing GAFolder output file");
        logger.error("Cmd: " + cmd);
        return null;
      } finally {
        reader.close();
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
   * Each call launches a fresh GAFolder run; results are not cached.
   */
  @Override
  public Structure getMinimizedStructure() {
    return this.runGAFolder();
  }

}
