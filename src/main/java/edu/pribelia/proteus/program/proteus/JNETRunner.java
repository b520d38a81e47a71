/*
 * Runs the JNET secondary-structure predictor for one query. run() builds a residue-frequency file
 * from PSI-BLAST output, writes the alignment as FASTA and converts it to MSF and to JNET's
 * alignment input, and builds a PSSM and an HMM profile. It then runs JNET and parses its
 * per-residue rows into a ScoreAnnotatedSequence. setParams and the public alignment and
 * querySequence fields must be set before run(), because these steps read them. Intermediate files
 * are named from a per-run identifier, plus the fixed names tmp.hmm and tmp.prof, and cleanup
 * deletes them at the end.
 */
package edu.pribelia.proteus.program.proteus;

import edu.pribelia.proteus.logging.ProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.MainPredictor;
import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.ProcessNotCompleteException;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.HashSequenceDB;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;

/**
 * JNETRunner executes JNET and parses the output.
 *
 */
public class JNETRunner extends SecondaryStructurePredictorRunner {

  /** File passed to the getpssm command. */
  private String pssmFile;

  /** File containing blast output. */
  private String blastOutputFileName;

  /** Alignment file. */
  private String alignmentFile;

  /** The result of running JNET and parsing its output. */
  private ScoreAnnotatedSequence sequence;
  /**
   * Gives the result its name and the residue count that runJNET checks the parsed output against;
   * it must be set before run().
   */
  public Sequence querySequence;
  /**
   * Must contain a row labelled QUERY; getAlignment writes that row first and every other row
   * without gaps.
   */
  public Alignment alignment;
  ProteusLogger logger = ProteusLogger.getLogger();
  /**
   *  Prepares the input files, runs JNET and parses the result.
   */
  @Override
  public void run() {
    // Clearing the result first keeps getPrediction from returning a result left over from an
    // earlier run.
    finished = false;
    sequence = null;
    Config config = Config.getConfig();
    String runID = getUniqueIdentifier();
    // getAlignment must run before getHMM, because hmmbuild reads the runID.msf that clustalw
    // writes there; all four files must exist before runJNET passes them with -z.
    getFreq(config,runID);
    getAlignment(config, runID);
    getPSSM(config, runID);
    getHMM(config, runID);
    try {
      try {
        // A ProcessNotCompleteException from the length check triggers exactly one retry, which
        // gives JNET only the .align file; a second mismatch is not retried here.
        runJNET(config, runID);
      }
      catch (ProcessNotCompleteException e) {
        logger.debug("Running JNET Again...");
        runJNET(config, runID, false);
      }
    } catch (IOException e) {
      // A failed run gives no prediction, not the rows of an attempt that did not match.
      sequence = null;
      e.printStackTrace();
    } catch (BioException e) {
      sequence = null;
      e.printStackTrace();
    }
    // Reached after JNET succeeds or after its IOException or BioException is caught.
    cleanup(runID);
  }

  /**
   * File.delete returns false instead of throwing when a file is missing, so this can run after a
   * run that stopped partway.
   */
  private void cleanup(String runID) {
    File f = new File(runID + ".hmm");
    f.delete();
    
    f = new File(runID + ".pssm");
    f.delete();

    f = new File(runID + ".freq");
    f.delete();

    f = new File(runID + ".dnd");
    f.delete();

    f = new File(runID + ".msf");
    f.delete();

    f = new File(runID + ".align");
    f.delete();

    f = new File(runID + ".align.hmmprof");
    f.delete();

    // Fixed names written by getHMM and shared by every runID.
    f = new File("tmp.hmm");
    f.delete();

    f = new File("tmp.prof");
    f.delete();
  }

  /**
   * Executes the parsepsi program to get frequencies.
   */
  private void getFreq(Config config,String runID){
    //Setup and execute the command to create frequencies
    String parsepsiCmd = config.getStringValue("parse_psi.command");
    // getBlastOutputFile throws IllegalStateException if setParams gave no blast output file; this
    // call is outside the try, so the exception leaves run().
    parsepsiCmd += " -freq " + getBlastOutputFile();
    try {
      Process getFreqProc = Runtime.getRuntime().exec("perl " + parsepsiCmd);
      // Both child streams are drained on their own threads so that the process cannot stall on a
      // full pipe.
      StreamHandler errorReader  = new StreamHandler(getFreqProc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(getFreqProc.getInputStream(), "OUTPUT");
      errorReader.start();
      outputReader.start();
      int exitVal = 0;
      try {
        exitVal = getFreqProc.waitFor();
        // the reader thread may still be taking in the output
        outputReader.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // A non-zero exit is only logged, and the captured stdout is still written to runID.freq.
      if (exitVal !=0){
        logger.error("JNET - ParsePSI in getFreq failed " + errorReader.getInputString());
      }
      try {
        FileOutputStream fos = new FileOutputStream(runID + ".freq");
        fos.write(outputReader.getInputString().getBytes());
        fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Return the filename of the blast output file.
   * @return the blast output file name
   */
  private String getBlastOutputFile() {
    if (blastOutputFileName == null){
      throw new IllegalStateException("Blast output file is not set - run blast and set this property before running");
    }
    return blastOutputFileName;
  }



  private void getPSSM(Config config, String runID) {
      //Setup and execute the command to create PSSM
    String pssmCmd = config.getStringValue("getpssm.command");
    // getPssmFile throws IllegalStateException until setParams supplies a pssm file.
    pssmCmd += " " + getPssmFile();
    try {
      Process getPSSMProc = Runtime.getRuntime().exec("perl " + pssmCmd);
      StreamHandler errorReader  = new StreamHandler(getPSSMProc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(getPSSMProc.getInputStream(), "OUTPUT");
      errorReader.start();
      outputReader.start();
      int exitVal = 0;
      try {
        exitVal = getPSSMProc.waitFor();
        // the reader thread may still be taking in the output
        outputReader.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (exitVal !=0){
        logger.error("JNET - GetPSSM failed " + errorReader.getInputString());
      }
      try {
        // The getpssm stdout becomes runID.pssm, one of the four files that runJNET passes to
        // JNET.
        FileOutputStream fos = new FileOutputStream(runID + ".pssm");
        fos.write(outputReader.getInputString().getBytes());
        fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  private void getHMM(Config config, String runID) {
      //Setup and execute the command to create HMM
    String getHMMCmd = config.getStringValue("gethmm.command");
    File jnetFile = new File(getHMMCmd);
    // This is checked only when assertions are enabled.
    assert jnetFile.exists() : "JNET file specified does not exist";
    // hmmbuild, hmmconvert and hmm2profile are run from the directory that holds the configured
    // gethmm.command, so they must sit beside it.
    File dir = jnetFile.getParentFile().getAbsoluteFile();
    String fileName = runID + ".msf";
    getHMMCmd += " " + fileName;
    try {
      Runtime runtime = Runtime.getRuntime();

      // Builds tmp.hmm from the clustalw MSF and converts it to tmp.prof, each step waited for,
      // since the next reads its file. hmm2profile then turns that into the profile that is
      // streamed straight into runID.hmm.
      runtime.exec(dir + "/hmmbuild -F --fast --gapmax 1 --wblosum tmp.hmm " + fileName ).waitFor();
      runtime.exec(dir + "/hmmconvert -F -p tmp.hmm tmp.prof").waitFor();
      Process getHMMProc = runtime.exec("perl " + dir + "/hmm2profile tmp.prof");
      StreamHandler errorReader  = new StreamHandler(getHMMProc.getErrorStream(),"ERROR");
      // Opened before the output handler starts, because the handler writes into it; it is closed
      // only after the join.
      FileOutputStream fos = new FileOutputStream(runID + ".hmm");
      StreamHandler outputReader = new StreamHandler(getHMMProc.getInputStream(), "OUTPUT",fos);
      errorReader.start();
      outputReader.start();
      int exitVal = 0;
      try {
        exitVal = getHMMProc.waitFor();
        // the reader thread may still be taking in the output
        outputReader.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (exitVal !=0){
        logger.error("JNET - GetHMM failed " + errorReader.getInputString());
      }
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the alignment to runID.align as FASTA, turns it into GCG MSF with clustalw, then into
   * JNET's alignment format with msf2jnet, and that output replaces runID.align.
   */
  private void getAlignment(Config config, String runID) {
    FileOutputStream fos = null;
    // Set only after both FASTA writes and the close succeed; any caught exception leaves it
    // false.
    boolean written = false;
    try {
      fos = new FileOutputStream(runID + ".align");
      SequenceDB db = new HashSequenceDB();
      GappedSequence query = (GappedSequence) alignment.symbolListForLabel("QUERY");
      SeqIOTools.writeFasta(fos, new SimpleSequence(query, "", query.getName(), query.getAnnotation()));
      Iterator sequences = alignment.symbolListIterator();
      while (sequences.hasNext()) {
        Sequence s = ((Sequence) sequences.next());
        // The query has already been written, so it appears only once.
        if (s.getName().equals("QUERY"))
          continue;
        // getSourceSymbolList gives the residues beneath the gapped view, so the other rows are
        // written without gaps.
        SymbolList ungapped = ((GappedSequence) s).getSourceSymbolList();
        db.addSequence(new SimpleSequence(ungapped, "", s.getName(), s.getAnnotation()));
      }
      SeqIOTools.writeFasta(fos, db);
      fos.close();
      written = true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IllegalIDException e) {
      e.printStackTrace();
    } catch (BioException e) {
      e.printStackTrace();
    } catch (ChangeVetoException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // If the FASTA could not be written, the run stops: the files are removed and the unchecked
    // IllegalStateException passes through run()'s catches.
    if (!written) {
      cleanup(runID);
      throw new IllegalStateException("JNET - could not write alignment file " + runID + ".align");
    }
    String clustalWCmd = config.getStringValue("clustalw.command");
    // -outorder=input keeps the input order in the MSF, so the query that was written first stays
    // first.
    clustalWCmd += " -infile=" + runID + ".align" + " -outfile=" + runID +  ".msf" + " -output=gcg" + " -outorder=input";
    try {
      Process clustalWProc = Runtime.getRuntime().exec(clustalWCmd);
      StreamHandler errorReader  = new StreamHandler(clustalWProc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(clustalWProc.getInputStream(), "OUTPUT");
      errorReader.start();
      outputReader.start();
      int exitVal = 0;
      try {
        exitVal = clustalWProc.waitFor();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // A clustalw failure is only logged, and msf2jnet still runs on whatever runID.msf exists.
      if (exitVal !=0){
        logger.error("JNET - clustalW failed " + errorReader.getInputString());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    String msf2JNETCmd = config.getStringValue("msf2jnet.command");
    msf2JNETCmd += " " + runID + ".msf";
    try {
      Process msf2jnetProc = Runtime.getRuntime().exec(msf2JNETCmd);
      StreamHandler errorReader  = new StreamHandler(msf2jnetProc.getErrorStream(), "ERROR");
      StreamHandler outputReader = new StreamHandler(msf2jnetProc.getInputStream(), "OUTPUT");
      errorReader.start();
      outputReader.start();
      int exitVal = 0;
      try {
        exitVal = msf2jnetProc.waitFor();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (exitVal !=0){
        logger.error("JNET - msf2jnet failed " + errorReader.getInputString());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // msf2jnet writes runID.msf.fa; renaming it over runID.align makes it the file that JNET
    // receives with -z.
    File f = new File(runID + ".msf.fa");
    f.renameTo(new File(runID + ".align"));
  }

  /**
   * The first attempt uses this form, which passes all four input files.
   */
  private void runJNET(Config config, String runID) throws IOException,BioException {
    runJNET(config, runID,true);
  }

  private void runJNET(Config config,String runID,boolean useAll) throws IOException,BioException {
    //Setup and execute the command to run JNET
    String jnetCmd = config.getStringValue("jnet.command");
    // useAll is false only on the retry, which leaves out the HMM, PSSM and frequency files.
    if (useAll)
      jnetCmd += String.format(" -z %s %s %s %s",runID + ".align", runID + ".hmm", runID + ".pssm",runID + ".freq");
    else
      jnetCmd += String.format(" -z %s ",runID + ".align");
    Process jnetProc = Runtime.getRuntime().exec(jnetCmd);
    StreamHandler errorReader  = new StreamHandler(jnetProc.getErrorStream(),"ERROR");
    StreamHandler outputReader = new StreamHandler(jnetProc.getInputStream(),"OUTPUT");
    errorReader.start();
    outputReader.start();
    int exitVal = 0;
    try {
      exitVal = jnetProc.waitFor();
      // JNET finishes writing to the output reader after it has ended
      outputReader.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    // A non-zero exit is logged with both streams, but parsing still goes ahead on whatever output
    // was captured.
    if (exitVal !=0){
      logger.error("JNET failed with command: " + jnetCmd);
      logger.error(errorReader.getInputString() + outputReader.getInputString() );
    }
    StringBuffer newStructure = new StringBuffer();
    StringBuffer sequenceStr = new StringBuffer();
    List<PredictionScore> scoresList = new ArrayList<PredictionScore>();
    StringBuilder jnetOutputFile = new StringBuilder();
    BufferedReader reader = new BufferedReader(new StringReader(outputReader.getInputString()));
    while (!reader.ready()){
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    String line;
    // Each row is split on whitespace: column 0 is the residue, column 1 the predicted state and
    // column 7 a confidence. For example, a row with state H and confidence 7 appends that residue
    // and 'H' and adds PredictionScore(0, 0.7, 0).
    while ( (line = reader.readLine()) != null){
      jnetOutputFile.append(line).append("\n");
      if (line.contains("PRED") ) continue;
      // Asterisks become whitespace, so they are dropped before the columns are counted and the
      // column indices stay fixed.
      line = line.replace('*',' ');
      String[]strings = line.split("\\s+");
      char structure = strings[1].charAt(0);
      // '-' is stored as 'C' so that coil uses one letter in both the structure string and the
      // switch below.
      if (structure == '-') structure = 'C';
      newStructure.append(structure);
      sequenceStr.append(strings[0]);
      double d = Double.parseDouble(strings[7]) / 10;
      // PredictionScore takes coil, helix and strand in that order. Any other state adds no score,
      // which leaves the scores shorter than the structure string.
      switch(structure){
        case 'C'://coil
          scoresList.add(new PredictionScore(d,0,0));break;
        case 'H':
          scoresList.add(new PredictionScore(0,d,0));break;
        case 'E':
          scoresList.add(new PredictionScore(0,0,d));break;
      }
    }
    assert reader.readLine() == null;
    reader.close();
    // The array is sized to the list so that toArray fills it rather than allocating a new one.
    PredictionScore[] scores = new PredictionScore[scoresList.size()];
    sequence = new ScoreAnnotatedSequence(sequenceStr.toString(),newStructure.toString(),querySequence.getName(),scoresList.toArray(scores));
    // The check comes after the result is stored, so sequence holds the mismatched result when
    // this throws; run() catches the exception to retry.
    if (sequenceStr.length()!=querySequence.length()){
      logger.error("Output file: " + jnetOutputFile.toString());
      logger.error("Sequence string: "+ sequenceStr);
      logger.error("Query sequence:  " + querySequence.seqString());
      System.err.flush();
      logger.debug("Result doesn't match sequence!");
      throw new ProcessNotCompleteException("Result doesn't match sequence!");
    }
  }

  private String getAlignmentFile() {
    return alignmentFile;
  }

  /**
   * Null until run() parses a JNET result, and null after a caught IOException or BioException.
   */
  @Override
  public ScoreAnnotatedSequence getPrediction() {
    return sequence;
  }

  public String getPssmFile() {
    if (pssmFile == null){
      throw new IllegalStateException("Blast output file is not set - run blast and set this property before running");
    }
    return pssmFile;
  }
  /**
   * Must be called before run(); alignmentFile is only stored here and returned by
   * getAlignmentFile.
   */
  public void setParams(String pssmFile, String alignmentFile,String blastOutputFileName){
    this.pssmFile = pssmFile;
    this.alignmentFile = alignmentFile;
    this.blastOutputFileName = blastOutputFileName;
  }

  /**
   * Runs the JNET method through MainPredictor on the test sequence that SeqSeeDB provides.
   */
  public static void main(String[]args) throws IllegalIDException {
    Sequence seq = SeqSeeDB.getTestSequence();
    MainPredictor mp = new MainPredictor(null,MethodSettings.JNET);
    mp.run(seq, false);
  }

  /**
   * Writes per-column residue frequencies computed from the alignment to the .freq file.
   */
  private void getFreqFromXMLBlast(Config config, String runID) {
    // Each row as a string; columns are indexed up to the first row's length, so every row must be
    // at least that long.
    List<String> sequences = new ArrayList<String>();
    Iterator<Sequence> it = (Iterator) alignment.symbolListIterator();
    while (it.hasNext()){
      Sequence seq = it.next();
      sequences.add(seq.seqString());
    }
    // An empty alignment makes get(0) throw IndexOutOfBoundsException.
    int length = sequences.get(0).length();
    int lastNonGap = 0;
    boolean[]allGaps = new boolean[length];
    int numAllGaps = 0;
    //Mark the columns in which every sequence has a gap
    for (int i = 0; i < length; i++) {
      boolean allGap = true;
      for (String sequence : sequences) {
        char c = sequence.charAt(i);
        if (c != '-' && c != '~') {
          lastNonGap++;
          allGap = false;
          break;
        }
      }
      allGaps[i] = allGap;
      if (allGap) numAllGaps++;
    }
    // Counts residues per column. charToInt maps the 20 residues to 0 to 19 and '-' or 'X' to 25,
    // which the idx < 20 test skips, so slot 20 stays zero.
    double[][]map = new double[length][];
    for (int i = 0; i<length; i++){
      map[i] = new double[21];
      for (String sequence : sequences) {
        char c = sequence.charAt(i);
        int idx = charToInt(c);
        if (idx < 20)
          map[i][idx]++;
      }
    }
    try {
      PrintWriter fos = new PrintWriter(new FileOutputStream(runID + ".freq"));
      // All-gap columns print no row, so the file has one line for each column that holds any
      // residue.
      for (int i = 0; i < length; i++) {
        if (allGaps[i])
          continue;
        int total = 0;
        for (int j = 0; j < 20; j++) {
          total += map[i][j];
        }
        for (int j = 0; j < 20; j++) {
          // Scales the counts to tenths of the column total. For a column of A, A, L the total is
          // 3: A gives 2*10/3 = 6.67, printed as 7, and L gives 3.33, printed as 3. Rounded values
          // need not add up to 10.
          map[i][j] = total != 0 ? (map[i][j] * 10) / total : 0;
        }
        for (int j = 0; j < 20; j++) {
          // Each value is printed two wide with a trailing space, 20 per line, in charToInt order.
          fos.printf("%2d ", (int) Math.round(map[i][j]));
        }
        fos.println();
      }
      fos.close();

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Index order is A R N D C Q E G H I L K M F P S T W Y V; any other character, including
   * lowercase, throws IllegalArgumentException.
   */
  private int charToInt(char c){
    switch (c){
      case 'A': return 0;
      case 'R': return 1;
      case 'N': return 2;
      case 'D': return 3;
      case 'C': return 4;
      case 'Q': return 5;
      case 'E': return 6;
      case 'G': return 7;
      case 'H': return 8;
      case 'I': return 9;
      case 'L': return 10;
      case 'K': return 11;
      case 'M': return 12;
      case 'F': return 13;
      case 'P': return 14;
      case 'S': return 15;
      case 'T': return 16;
      case 'W': return 17;
      case 'Y': return 18;
      case 'V': return 19;
      case '-':
      case 'X':
        return 25;
      default:
        throw new IllegalArgumentException(c + " is not a valid character");
    }
  }
}
