/*
 * Predicts signal peptides for a sequence by running the external program configured as sptm. The
 * sequence is written as FASTA to a temp file. The program is then run with input, output and
 * organism-class options. Its output file is parsed by PredictSPTMReader into a
 * StructureAnnotatedSequence. run() delegates to runSPTM(), and a non-zero exit, unparseable
 * output, an I/O error or an interrupt yields null.
 */
package edu.pribelia.proteus.program.predictSPTM;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ExecUtils;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

public class PredictSPTMRunner extends GenericProgramRunner {

  private Sequence sequence;
  /**
   * The default is always overwritten by the constructor; a null organism maps to null and puts
   * "-c null" on the command line.
   */
  private Organism organism = Organism.EUKARYOTIC;
  private Logger logger = Logger.getLogger(PredictSPTMRunner.class);

  /**
   * Maps each Organism to the class string passed after -c.
   */
  private static final Map<Organism, String> organisms = new HashMap<Organism, String>();

  static {
    organisms.put(Organism.GRAM_NEGATIVE, "gram-");
    organisms.put(Organism.GRAM_POSITIVE, "gram+");
    organisms.put(Organism.EUKARYOTIC, "euk");
  }

  public PredictSPTMRunner(Sequence sequence, Organism organism) {
    this.sequence = sequence;
    this.organism = organism;
  }

  @Override
  public void run() {
    this.runSPTM();
  }

  public StructureAnnotatedSequence runSPTM() {
    // Uses the default configuration, not the HOMODELLER file used by the minimizers.
    Config config = Config.getConfig();
    String path = config.getStringValue("sptm");
    File tempFile;
    try {
      tempFile = File.createTempFile("sptm", ".in");
      tempFile.deleteOnExit();

      File outfile = File.createTempFile("sptm", ".out");
      outfile.deleteOnExit();

      // Closed in finally so the file is complete and released before the program reads it, even
      // if writing fails.
      FileOutputStream blastfile = new FileOutputStream(tempFile);
      try {
        SeqIOTools.writeFasta(blastfile, this.sequence);
      } finally {
        blastfile.close();
      }

      String cmd = path + " -i " + tempFile.getPath();
      cmd += " -o " + outfile.getPath();
      // For example, GRAM_NEGATIVE adds "-c gram-".
      cmd += " -c " + organisms.get(this.organism);

      // No working directory is given here, and the limit argument is 1000 * 30 = 30,000.
      Process proc = ExecUtils.exec(cmd, 1000, 1000 * 30);
      StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");

      errorReader.start();
      outputReader.start();

      int exitVal = proc.waitFor();
      if (exitVal != 0) {
        System.err.println(cmd);
        System.err.println("TMHMM failed " + errorReader.getInputString());
        return null;
      }
      // Wait for the output thread to finish copying, since waitFor covers only the process.
      while (!outputReader.isFinished()) {
        Thread.sleep(10);
      }

      String output = outputReader.getInputString();
      logger.debug(output);

      BufferedReader reader = new BufferedReader(new FileReader(outfile));
      PredictSPTMReader sptmreader = new PredictSPTMReader();
      StructureAnnotatedSequence result;
      try {
        // A record with no '>' line comes back as null, while a malformed one throws a
        // ParseException, which is caught below.
        result = sptmreader.parseSignalOutput(reader);
      } finally {
        reader.close();
      }

      if (result != null) {
        return result;
      } else {
        logger.error("Problem parsing SPTM output file");
        logger.error("Cmd: " + cmd);
        return null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // Reached after any caught exception, which has already been printed.
    return null;
  }

}
