/*
 * Runs the PSIPRED secondary-structure pipeline on one query protein and turns its output into a
 * score-annotated sequence. Callers set the checkpoint and BLAST input file names with setParams
 * and assign querySequence, then call run. run calls runMakeMat, which builds a profile matrix
 * from the checkpoint. It then runs psipred on that matrix and psipass on psipred's output.
 * Finally it parses the resulting .ss2 table into the sequence field, which getPrediction returns.
 * All intermediate files are written to the current working directory and removed by cleanup.
 */
package edu.pribelia.proteus.program.proteus;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.FileUtils;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.symbol.IllegalSymbolException;

public class PsipredRunner extends SecondaryStructurePredictorRunner {

    /**
     * Path of the BLAST checkpoint; it stays null until setParams is called, and getCheckpointFile
     * refuses to return it while unset.
     */
    private String checkpointFile = null;
    private String blastInputFileName = null;

    /**
     * Result of the last run; run resets it to null first, so it stays null when a run fails
     * before parsing.
     */
    private ScoreAnnotatedSequence sequence;
    /**
     * Must be assigned before run: its name labels the result and its length checks the parsed
     * residues, so a null value throws NullPointerException during parsing.
     */
    public Sequence querySequence;

    public void run() {
        // finished is reset here and set back to true in the outer finally, so it is true after
        // every exit path, including early returns and uncaught exceptions.
        finished = false;
        sequence = null;
        // make the pssm required for psipred

        Config config = Config.getConfig();
        String psipredCmd = config.getStringValue("psipred.command");
        String psipassCmd = config.getStringValue("psipass.command");
        String datadir = config.getStringValue("psipred.datadir");

        try {
            // The checkpoint name must contain a dot, or substring throws. The cut is at the first
            // dot after the last '/': "/tmp/run/blast.chk" gives "/tmp/run/blast".
            String fname = getCheckpointFile().substring(0,
                    getCheckpointFile().indexOf('.', getCheckpointFile().lastIndexOf('/') + 1));
            // Drops everything up to the last '/', so the makemat base name is relative to the
            // working directory; a name with no '/' does not match the pattern and is left
            // unchanged.
            fname = fname.replaceFirst(".*/(.*$)", "$1");

            String uniqueIdentifier = getUniqueIdentifier();
            String id = "blast" + uniqueIdentifier;
            File checkpointFile = new File(getCheckpointFile());
            // If makemat fails, run returns without parsing; sequence stays null and the outer
            // finally still marks the run finished.
            if (!runMakeMat(fname, checkpointFile)) {
                return;
            }

            // psipred reads the .mtx file that makemat wrote under fname in the working directory,
            // plus four weight files from datadir. Runtime.exec splits this string on whitespace,
            // so neither path may contain spaces.
            psipredCmd = psipredCmd + " " + fname + ".mtx " + datadir + "/weights.dat " + datadir
                    + "/weights.dat2 " + datadir + "/weights.dat3 " + datadir + "/weights.dat4 ";
            Process psipredProc = Runtime.getRuntime().exec(psipredCmd);
            // psipred writes its prediction to standard output; the output StreamHandler copies
            // that stream into id.ss, which psipass reads next.
            OutputStream fileout = new FileOutputStream(id + ".ss");
            // read out the error and output streams
            StreamHandler errorReader = new StreamHandler(psipredProc.getErrorStream(), "ERROR");
            StreamHandler outputReader = new StreamHandler(psipredProc.getInputStream(), "OUTPUT",
                    fileout);
            errorReader.start();
            outputReader.start();

            // wait for process to complete, capturing result code
            int exitVal = psipredProc.waitFor();
            if (exitVal != 0) {
                System.err.println("Psipred failed " + errorReader.getInputString());
                return;
            }
            // waitFor returns once the process exits, but the reader thread may still be draining
            // the pipe, so polling until it finishes keeps id.ss from being closed half-written.
            while (!outputReader.isFinished()) {
                Thread.sleep(10);
            }
            fileout.close();

            // runs psipass on the data
            psipassCmd = psipassCmd + " " + datadir + "/weights_p2.dat 1.0 1.0 1.3 " + id
                    + ".ss2 " + id + ".ss ";
            Process filterProc = Runtime.getRuntime().exec(psipassCmd);
            errorReader = new StreamHandler(filterProc.getErrorStream(), "ERROR");
            outputReader = new StreamHandler(filterProc.getInputStream(), "OUTPUT");
            errorReader.start();
            outputReader.start();

            // wait for process to complete, capturing result code
            exitVal = filterProc.waitFor();
            // A psipass failure is only logged; parsing still goes ahead, and a missing id.ss2
            // then surfaces as a FileNotFoundException caught below.
            if (exitVal != 0) {
                System.err.println("Psipass failed " + errorReader.getInputString() + outputReader.getInputString());
            }
            while (!outputReader.isFinished()) {
                Thread.sleep(10);
            }

            BufferedReader reader = new BufferedReader(new FileReader(id + ".ss2"));

            try {
                // read the header and discard
                StringBuffer newStructure = new StringBuffer();
                StringBuffer sequenceStr = new StringBuffer();
                StringBuilder psipredOutputFile = new StringBuilder();
                List<PredictionScore> scoresList = new ArrayList<PredictionScore>();
                // The first two lines of the .ss2 file are headers; every line after them must be
                // a data row.
                reader.readLine();
                reader.readLine();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Fields are split on runs of whitespace: field 1 is the residue, field 2 the
                    // structure letter, and fields 3 to 5 the three scores. For example, "1 M C
                    // 0.90 0.05 0.05" adds M to the sequence, C to the structure and the scores
                    // (0.90, 0.05, 0.05).
                    String[] strings = line.trim().split("\\s+");
                    // Any row with fewer than six fields aborts parsing, including a blank line.
                    // IllegalStateException is unchecked, so none of the catch clauses below catch
                    // it and it leaves run.
                    if (strings.length < 6) {
                        throw new IllegalStateException("PSIPRED bad output: " + line);
                    } else {
                        newStructure.append(strings[2]);
                        sequenceStr.append(strings[1]);
                        scoresList.add(new PredictionScore(Double.parseDouble(strings[3]), Double
                                .parseDouble(strings[4]), Double.parseDouble(strings[5])));
                    }
                    // Each raw row is kept only for the diagnostic dump that is printed when the
                    // lengths disagree.
                    psipredOutputFile.append(line).append("\n");
                }

                PredictionScore[] scores = new PredictionScore[scoresList.size()];
                // sequence is assigned before the length check, so after a mismatch getPrediction
                // still returns this result even though run throws.
                sequence = new ScoreAnnotatedSequence(sequenceStr.toString(), newStructure
                        .toString(), querySequence.getName(), scoresList.toArray(scores));

                // The parsed residue count must equal the query length; for example, 120 rows for
                // a 121-residue query prints both strings and throws.
                if (sequenceStr.length() != querySequence.length()) {
                    System.out.println("PSIPRED output: ");
                    System.out.println(psipredOutputFile.toString());
                    System.out.println(sequenceStr);
                    System.out.println(querySequence.seqString());
                    System.out.flush();

                    throw new IllegalStateException("Result doesn't match sequence!");
                }
            } finally {
                // The reader is closed and the temporary files are deleted whether or not parsing
                // succeeded.
                reader.close();
                // clean up the leftover files
                cleanup(fname, id);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
        } catch (BioException e) {
            e.printStackTrace();
        } finally {
            finished = true;
        }
    }

    /**
     * Returns true only when makemat exits with status 0. An interrupt while waiting, or a
     * non-zero exit, returns false, and I/O errors are thrown.
     */
    public boolean runMakeMat(String fname, File checkpointFile) throws IOException {
        String makemat = Config.getConfig().getStringValue("makemat.command");

        File inputFile = new File(getBlastInputFileName());
        // When the checkpoint file has a directory part, both the checkpoint and the BLAST input
        // file are copied into the working directory under their bare names, so makemat can find
        // them there. The input file is copied only in this case.
        if (checkpointFile.getParent() != null && !checkpointFile.getParent().equals("")) {
            // copy the input and checkpoint files into the working directory
            File oldInputFile = new File(getBlastInputFileName());
            inputFile = new File(oldInputFile.getName());
            FileUtils.copyFile(oldInputFile, inputFile);

            File oldCheckpointFile = new File(getCheckpointFile());
            checkpointFile = new File(oldCheckpointFile.getName());
            FileUtils.copyFile(oldCheckpointFile, checkpointFile);
        }

        // write out the filenames
        FileOutputStream fos = new FileOutputStream(fname + ".pn");
        fos.write(checkpointFile.getName().getBytes());
        fos.close();
        fos = new FileOutputStream(fname + ".sn");
        fos.write(inputFile.getName().getBytes());
        fos.close();

        String command = makemat + " -P " + fname;
        Process makematProc = Runtime.getRuntime().exec(command);

        // read out the error and output streams
        StreamHandler errorReader = new StreamHandler(makematProc.getErrorStream(), "ERROR");
        StreamHandler outputReader = new StreamHandler(makematProc.getInputStream(), "OUTPUT");
        errorReader.start();
        outputReader.start();

        // wait for process to complete, capturing result code
        int exitVal = 0;
        try {
            exitVal = makematProc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        if (exitVal != 0) {
            System.err.println("Makemat failed " + errorReader.getInputString());
            return false;
        }

        return true;
    }

    /**
     * Deletes every intermediate file that run and runMakeMat create under id and fname.
     * File.delete results are ignored, so files that are already missing are skipped quietly.
     */
    private void cleanup(String fname, String id) {
        File f = new File(id + ".ss");
        f.delete();
        f = new File(id + ".ss2");
        f.delete();
        f = new File(fname + ".pn");
        f.delete();
        f = new File(fname + ".sn");
        f.delete();
        f = new File(fname + ".pn");
        f.delete();
        f = new File(fname + ".sn");
        f.delete();
        f = new File(fname + ".mtx");
        f.delete();
        f = new File(fname + ".mn");
        f.delete();
        f = new File(fname + ".aux");
        f.delete();
    }

    /**
     * Null until a run has parsed the psipass output.
     */
    public ScoreAnnotatedSequence getPrediction() {
        return sequence;
    }

    /**
     * Get the filename of the checkpoint file generated from Blast
     */
    public String getCheckpointFile() {
        // Called first in run, so an unset checkpoint throws before any file or process is
        // touched; the exception is unchecked and leaves run.
        if (checkpointFile == null) {
            throw new IllegalStateException(
                    "Blast output file is not set - run blast and set this property before running");
        }
        return checkpointFile;
    }

    public String getBlastInputFileName() {
        return blastInputFileName;
    }

    /**
     * Stores the two file names that run and runMakeMat read; it must be called before run.
     */
    public void setParams(String pssmFile, String checkpointFile, String blastInputFileName) {
        this.checkpointFile = checkpointFile;
        this.blastInputFileName = blastInputFileName;
    }

    /**
     * Command-line example: it reads the first protein from file.fa, uses blast.chk and file.fa
     * from the working directory, and prints the prediction, which is null if the run failed.
     */
    public static void main(String[] args) throws IOException, BioException {
        PsipredRunner psipredRunner = new PsipredRunner();
        psipredRunner.querySequence = SeqIOTools.readFastaProtein(new BufferedReader(new FileReader("file.fa"))).nextSequence();
        psipredRunner.setParams("blast.pos", "blast.chk", "file.fa");
        psipredRunner.run();
        System.out.println(psipredRunner.getPrediction());
    }

}
