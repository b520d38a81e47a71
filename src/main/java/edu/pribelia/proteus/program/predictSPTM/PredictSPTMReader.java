/*
 * Parses one FASTA-like record from predictSPTM output into a StructureAnnotatedSequence holding
 * the name, the sequence and its signal annotation.
 */
package edu.pribelia.proteus.program.predictSPTM;

import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.BufferedReader;
import java.io.Reader;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class PredictSPTMReader {

  private Logger logger = Logger.getLogger(PredictSPTMReader.class);

  public PredictSPTMReader() {
  }

  public StructureAnnotatedSequence parseSignalOutput(Reader reader) throws ParseException {
    try {
      BufferedReader br = new BufferedReader(reader);
      String line;
      // Skips to the first line starting with '>'; reaching the end of input or a '//' line first
      // returns null.
      do {
        line = br.readLine();
        if ((line == null) || (line.startsWith("//"))) {
          return null;
        }
      } while ((line.length() <= 0) || (!line.startsWith(">")));

      String name = line.substring(1);
      StringBuilder sequence = new StringBuilder();
      StringBuilder signal = new StringBuilder();
      // Non-empty lines come in pairs: the sequence line, then the next line read as its signal
      // line.
      while (((line = br.readLine()) != null) && (!line.startsWith("//"))) {
        if (line.length() > 0) {
          sequence.append(line);
          signal.append(br.readLine());
        }
      }
      // Dashes are stored as spaces and turned back for the log, so "SS--" is stored as "SS  ".
      String signalStr = signal.toString().replaceAll("-", " ");
      logger.info("PredictSPTM Prediction: " + signalStr.replace(" ", "-"));
      return new StructureAnnotatedSequence(sequence.toString(), signalStr, name);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only after an exception, which is printed and rethrown as a ParseException at offset
    // 0.
    throw new ParseException("Error parsing predictSPTM signal peptide output file", 0);
  }
}
