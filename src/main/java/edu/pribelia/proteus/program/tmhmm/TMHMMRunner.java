/*
 * Runs the TMHMM perl script on one sequence and turns its short-format output into a
 * transmembrane annotation. runTMHMM writes the sequence to a temporary FASTA file, starts the
 * script with -short, and drains stdout and stderr on two StreamHandler threads. It then parses
 * stdout with TMHMMReader and attaches the symbol list to a StructureAnnotatedSequence. A nonzero
 * exit, a parse failure or any caught exception yields null.
 */
package edu.pribelia.proteus.program.tmhmm;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.symbol.SymbolList;

public class TMHMMRunner extends GenericProgramRunner {

  private Sequence sequence;
  private Logger logger = Logger.getLogger(TMHMMRunner.class);

  public TMHMMRunner(Sequence sequence) {
    this.sequence = sequence;
  }

  public void run() {
    runTMHMM();
    
  }

  public StructureAnnotatedSequence runTMHMM() {
    Config config = Config.getConfig();
    String path;

		// Outside the try, so a missing tmhmm key throws IllegalArgumentException to the caller
		// instead of returning null.
		path = config.getStringValue("tmhmm");

    try {
      File tempFile = File.createTempFile("tmhmm", ".in");
      tempFile.deleteOnExit();

      // Write the sequence as FASTA input for TMHMM
      FileOutputStream blastfile = new FileOutputStream(tempFile);

      try {
        SeqIOTools.writeFasta(blastfile, sequence);
      } finally {
        blastfile.close();
      }
      
      // Runtime.exec(String) splits the command on whitespace, so the script path and temp path
      // must not contain spaces.
      String cmd = "perl " + path + " -short "  + tempFile.getPath();

      Process proc = Runtime.getRuntime().exec(cmd);
      StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
      // Both pipes are read before waitFor so the child cannot block on a full output buffer.
      errorReader.start();
      outputReader.start();
      int exitVal = proc.waitFor();

      if (exitVal != 0) {
        System.err.println(cmd);
        System.err.println("TMHMM failed " + errorReader.getInputString());
        return null;
      }
      // Make sure the thread is finished
      while (!outputReader.isFinished()) {
        // waitFor returns on process exit while the reader thread may still be copying output, so
        // poll every 10 ms until it is done.
        Thread.sleep(10);
      }
      // Get the TMHMM output
      String phipsiOutput = outputReader.getInputString();
      BufferedReader reader = new BufferedReader(new StringReader(phipsiOutput));

      TMHMMReader hmmreader = null;
      try {
        hmmreader = new TMHMMReader();
        // Only the first output line is parsed; an empty or malformed one throws IOException,
        // logged below with the full output.
        SymbolList symbolList = hmmreader.parseTMHMMOutput( reader );
        StructureAnnotatedSequence rv = new StructureAnnotatedSequence(sequence);
        rv.setStructureAnnotation(symbolList);
        return rv;
      } catch (IOException e) {
        logger.error("TMHMM output: \n" + phipsiOutput);
        logger.error("TMHMM error: \n" + errorReader.getInputString());
        return null;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } catch (InterruptedException e) {
      e.printStackTrace();
      return null;
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
  }

}
