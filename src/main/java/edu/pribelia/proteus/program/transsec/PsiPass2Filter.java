/*
 * Refines a secondary-structure prediction by handing it to an external program and reading the
 * result back into the same object. Each residue's state and its coil, helix and strand scores are
 * written to a temporary `.ss` file whose name comes from the current time in milliseconds. The
 * command named by the `psipass.command` config key is run on that file, and the `.ss2` file it
 * produces replaces the scores and the structure annotation. A non-zero exit code or a caught
 * exception returns the input object without re-reading.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.Format;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PsiPass2Filter implements PredictionFilter {
  /* Refines a prediction by writing it to a temporary .ss file, running the configured
   * psipass2 command on it and reading the resulting .ss2 file back in.
   */
  
  public ScoreAnnotatedSequence filter(ScoreAnnotatedSequence unfilteredPrediction) {
    // Each caught exception only prints its stack trace and falls through to return the same
    // object the caller passed in.
    try {
      /* temporary file name based on the current time */
      String fileName = String.valueOf(System.currentTimeMillis());    
      /* output file */
      PrintWriter writer = new PrintWriter(new FileWriter(fileName+".ss"));
      /* get scores and sequence states */
      PredictionScore[] scores = unfilteredPrediction.getScores();
      // `scores[line]` and `structure[line]` are read for every position up to `length()`, so both
      // must be at least that long.
      char[] structure = unfilteredPrediction.getStructureAnnotation().seqString().toUpperCase().toCharArray();
      
      /* write output file */
      for (int line = 0; line < unfilteredPrediction.length(); line++){
        // One line per residue, in this column order: zero-based position, the constant chain
        // letter `A`, the state character, then coil, helix and strand to three decimals.
        writer.print(Format.printf("%4d ", line));
        writer.print(Format.printf("%c ", 'A'));
        PredictionScore score = scores[line];
        writer.print(Format.printf("%c   ", structure[line]));
        writer.print(Format.printf("%1.3f  ", score.coil));
        writer.print(Format.printf("%1.3f  ", score.helix));
        writer.print(Format.printf("%1.3f \n", score.strand));
      }
      // Closing flushes the buffered text; the external program reads the file only after this
      // point.
      writer.close();
      
      Config config = Config.getConfig();
      String datadir = config.getStringValue("psipred.datadir");
      String cmd = config.getStringValue("psipass.command");
      // The arguments are, in order: a weights file under the configured data directory, fixed
      // settings, the `.ss2` output name, then the `.ss` input name.
      cmd += " " + datadir+ "/weights_p2.dat 1 1.0 1.0 "+ fileName + ".ss2 " + fileName + ".ss";
      
      // `Runtime.exec(String)` splits the command on whitespace, so neither the configured command
      // nor the data directory may contain spaces.
      Process process = Runtime.getRuntime().exec(cmd);
      
      // Both output streams are drained while the child runs, before `waitFor`, so that a full
      // pipe cannot stall the child.
      StreamHandler errorReader = new StreamHandler(process.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(process.getInputStream(), "OUTPUT");
      errorReader.start();
      outputReader.start();
      int exitVal = process.waitFor();

      if (exitVal != 0) {
        System.err.println("Failed filtering with psipass2");
        System.out.println(errorReader.getInputString());
        System.out.println(outputReader.getInputString());
        System.out.println("Cmd: " + cmd);
        cleanup(fileName);
        return unfilteredPrediction;
      }
      
      FileReader in = new FileReader(fileName+".ss2");
      try {
      BufferedReader reader = new BufferedReader(in);
      StringBuffer newStructure = new StringBuffer();
      // skip first two comment lines
      reader.readLine();
      // Everything after the two header lines is treated as one data line per residue.
      reader.readLine();
      int i = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        String[] strings = line.split("\\s+");
        newStructure.append(strings[2]);
        // Column 2 is the state, and columns 3 to 5 go to the constructor in file order. Scores
        // are overwritten in place by line count, so an output with more lines than the score
        // array throws.
        unfilteredPrediction.getScores()[i++] =
          new PredictionScore(Double.parseDouble(strings[3]),
                              Double.parseDouble(strings[4]),
                              Double.parseDouble(strings[5]));
      }
      
      unfilteredPrediction.setStructureAnnotation(ProteusTools.createStructure(newStructure.toString()));
      } finally {
        in.close();
        cleanup(fileName);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    return unfilteredPrediction;
  }
  
  /**
   * `File.delete` results are ignored, so a file that was never created is not an error.
   */
  private void cleanup(String fileName) {
    File f = new File(fileName+".ss");
    f.delete();
    f = new File(fileName+".ss2");
    f.delete();
  }

}
