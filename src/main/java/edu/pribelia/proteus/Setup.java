/*
 * Interactive installer that checks for the external tools the package needs, asks on stdin for
 * any it cannot find, records every path in the shared static Config, builds the bundled native
 * tools with make and then runs test sequences through the whole pipeline. main calls doSetup and
 * writes the configuration only when doSetup returns true. The order inside doSetup matters: the
 * blastall location is used to find blastpgp, makemat and formatdb, and formatdb.command must be
 * set before findDatabase formats a database. setupDefaultValues must run before blast.TMPDB is
 * read, and the BLAST hits feed the XAlign test. The findProgram, runProgram and makeProgram
 * helpers wrap external processes and print progress to the console.
 */
package edu.pribelia.proteus;

import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.homodeller.HomodellerImpl;
import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Setup program for Proteus package.
 */
public class Setup {
    /**
     * Shared by every static method here: it is loaded in the static initializer, filled in during
     * doSetup and written out by main.
     */
    static Config config;

    /**
     * Test protein used for the BLAST, XAlign, full pipeline and homodeller checks; the static
     * initializer wraps it as a sequence named "1EIWA".
     */
    static final String testProtein = "VTAEIRLYITEGEVEDYRVFLERLEQSGLE";

    /**
     * Test protein sent through the pipeline with the GRAM_POSITIVE organism setting as the
     * transmembrane check; it is wrapped under the name "TM".
     */
    static final String testProtein2 = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";

    /**
     * Stays null if ProteinTools rejects a residue in testProtein, because the initializer only
     * prints the exception.
     */
    private static Sequence testSequence;

    private static Sequence testSequence2;

    static {
        // The config file must be chosen before getConfig, so the defaults file seeds every value
        // that doSetup later prompts for or overrides.
        Config.setConfigFile("proteus.config.default");
        config = Config.getConfig();
        try {
            // Each sequence gets an empty URN string, the given name and an empty annotation.
            testSequence = new SimpleSequence(ProteinTools.createProtein(testProtein), "", "1EIWA", new SimpleAnnotation());
            testSequence2 = new SimpleSequence(ProteinTools.createProtein(testProtein2), "", "TM", new SimpleAnnotation());
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user's answers line by line from standard input, so the setup can also be driven
     * by piped input.
     */
    public static void main(String[] args) throws IOException {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        boolean finished = doSetup(stdin);
        if (finished) {
            // Config is pointed at Config.DEFAULT_FILE before writeConfig, so the settings are
            // written there even though they were loaded from proteus.config.default.
            Config.setConfigFile(Config.DEFAULT_FILE);

            if (config.isChanged()) {
                config.writeConfig();
            }
            System.out.println("Proteus install successful.");
        } else {
            System.out.println("Proteus install failed.");
        }
    }

    /**
     * Returns false when input ends at the blastall prompt or a database prompt gives up, and ends
     * the JVM with status -1 if gcc, make or perl cannot be started. Otherwise it returns true
     * only when both pipeline runs and the homodeller run give non-null results.
     */
    public static boolean doSetup(BufferedReader input) throws IOException {
        System.out.println("*---------------------------------*");
        System.out.println("Welcome to the Proteus Setup Program!");
        System.out.println("*---------------------------------*");
        boolean finished = false;

        // search for gcc compiler
        if (!findProgram("gcc")) {
            errorMessage("You are missing the GNU compiler (gcc). Please install before compiling Proteus.");
            System.exit(-1);
        }

        // search for make utility
        if (!findProgram("make")) {
            errorMessage("You are missing the GNU make utility (make). Please install before compiling Proteus.");
            System.exit(-1);
        }

        // search for perl
        if (!findProgram("perl -version", "perl")) {
            errorMessage("You are missing PERL. Please install before compiling Proteus.");
            System.exit(-1);
        }

        // search for blast
        String blastDir = "";
        // findProgram passes as soon as the command starts, whatever its exit code, so any
        // runnable blastall counts as found.
        if (!findProgram("blastall -version", "BLAST")) {
            String s;
            // Keeps asking until the answer names an existing path; end of input aborts the whole
            // setup. Each answer is stored before the check, so the last answer is the one kept.
            do {
                errorMessage("BLASTALL is not in this system's PATH.  Where is it?");
                s = input.readLine();
                if (s == null) {
                    return false;
                }
                config.setStringValue("blastall.command", s);
            } while (!new File(s).exists());
            // For example, "/opt/blast/bin/blastall" gives blastDir "/opt/blast/bin", so the next
            // step looks for "/opt/blast/bin/blastpgp".
            blastDir = new File(s).getAbsoluteFile().getParent();
        } else {
            config.setStringValue("blastall.command", "blastall");
        }

        // search for psi-blast
        String blastCmd = "blastpgp";
        // An empty blastDir means blastall was found on the PATH, so the companion BLAST tools are
        // also looked up by bare name.
        if (!blastDir.equals("")) {
            blastCmd = blastDir + "/" + blastCmd;
        }
        if (!findProgram(blastCmd + " -version", "PSI-BLAST")) {
            errorMessage("PSI-BLAST is not in this system's PATH.  Where is it?");
            // Unlike the blastall prompt this asks only once and stores the answer without
            // checking that the file exists.
            String s = input.readLine();
            config.setStringValue("blastpgp.command", s);
        } else {
            config.setStringValue("blastpgp.command", blastCmd);
        }

        // search for makemat
        blastCmd = "makemat";
        if (!blastDir.equals("")) {
            blastCmd = blastDir + "/" + blastCmd;
        }
        if (!findProgram(blastCmd)) {
            errorMessage("makemat is not in this system's PATH.  Where is it?");
            String s = input.readLine();
            config.setStringValue("makemat.command", s);
        } else {
            config.setStringValue("makemat.command", blastCmd);
        }

        // search for formatdb
        blastCmd = "formatdb";
        if (!blastDir.equals("")) {
            blastCmd = blastDir + "/" + blastCmd;
        }
        if (!findProgram(blastCmd)) {
            errorMessage("formatdb is not in this system's PATH.  Where is it?");
            String s = input.readLine();
            config.setStringValue("formatdb.command", s);
        } else {
            config.setStringValue("formatdb.command", blastCmd);
        }

        // search for ClustalW
        String clustalw = "clustalw";
        // ClustalW is started with the argument in.db; only whether the process can start decides
        // the result.
        if (!findProgram(clustalw + " in.db", "clustalw")) {
            errorMessage("ClustalW is not in this system's PATH.  Where is it?");
            String s = input.readLine();
            config.setStringValue("clustalw.command", s);
        } else {
            config.setStringValue("clustalw.command", clustalw);
        }

        // search for Blast database
        if (!findDatabase(input, "blast.dbname", "Where is the NR database located ", true)) {
            return false;
        }

        // search for PDB database
        if (!findDatabase(input, "PDB", "Where is the PDB structure database located ", true)) {
            return false;
        }

        // search for SeqSee database
        if (!findDatabase(input, "seqsee_db", "Where is the SeqSee structure database located ", false)) {
            return false;
        }

        // Every bundled tool and data path below is built from the working directory, so they
        // resolve only when setup runs from the directory that holds src and data.
        String curdir = getCurDir();

        //search for pdb dir
        if (!config.contains("pdb_dir")) {
            String pdb_dir = curdir + "/pdb";
            pdb_dir = queryDirectory(input, "Where do you want to store temporary pdb files? ", pdb_dir);
            config.setStringValue("pdb_dir", pdb_dir);
        }

        setupDefaultValues();

        // blast.TMPDB was just set by setupDefaultValues; formatdb runs only when the FASTA file
        // exists and has no .phr index beside it yet.
        String tmpdb = config.getStringValue("blast.TMPDB");
        if (new File(tmpdb).exists() && !new File(tmpdb + ".phr").exists()) {
            runProgram(config.getStringValue("formatdb.command") + " -i " + tmpdb);
        }

        // Holds the PSI-BLAST hits against PDB, which become the templates for the XAlign test.
        List<Sequence> blastResult = testBLAST(testSequence);

        testXAlign(curdir, testSequence, blastResult);

        testJNET(curdir);

        testPSIPRED(curdir);

        testTM(curdir);

        // Must run before the pipeline and homodeller tests, because it sets the homodeller, loop,
        // side-chain and folding paths they read from config.
        buildHomodeller(curdir);

        System.out.println("Testing complete package...");
        ProteusImpl proteus = new ProteusImpl(testSequence);
        proteus.run();
        ScoreAnnotatedSequence proteusResult = proteus.getResult();

        System.out.println("Testing transmembrane sequence...");
        ProteusSettings settings = new ProteusSettings();
        settings.setSequence(testSequence2);
        settings.setOrganism(Organism.GRAM_POSITIVE);
        proteus = new ProteusImpl(settings);
        proteus.run();
        ScoreAnnotatedSequence proteusResult2 = proteus.getResult();
        System.out.println(proteusResult2);

        System.out.println("Testing homodeller...");
        HomodellerImpl homodeller = new HomodellerImpl();
        HomodellerImpl.Result homodellerResult = homodeller.run(testSequence);

        // A pipeline run that completes but returns null counts as a failed install.
        return (proteusResult != null) && (proteusResult2 != null) && (homodellerResult != null);
    }

    /**
     * An empty answer or end of input returns defaultDir, so pressing Enter keeps curdir + "/pdb".
     * The chosen directory is neither checked nor created.
     */
    private static String queryDirectory(BufferedReader input, String question, String defaultDir) throws IOException {
        System.out.print(question);
        System.out.print("[" + defaultDir + "]");
        String s = input.readLine();
        if (s == null || s.length() == 0) {
            s = defaultDir;
        }
        return s;
    }

    private static void testTM(String curdir) {
        // hmmpfam
        String hmmerDir = curdir + "/src/hmmer";
        String hmmerCmd = hmmerDir + "/src/hmmpfam";
        config.setStringValue("hmmpfam", hmmerCmd);
        // hmmer needs its configure script run in its own directory before make can build hmmpfam.
        if (!findProgram(hmmerCmd, "hmmpfam")) {
            runProgram(hmmerDir + "/configure", "hmmer configure", hmmerDir);
            errorMessage("Trying to make hmmpfam...");
            makeProgram(hmmerDir, true);
            if (findProgram(hmmerCmd, "hmmpfam")) {
                System.out.println("hmmpfam successful");
            } else {
                System.out.println("***Error*** [Cannot run hmmpfam]");
            }
        }

        // TMHMM
        config.setStringValue("tmhmm", curdir + "/src/TMHMM/bin/tmhmm");
        // tmhmm is not compiled; its launcher and helper scripts only need the execute bit before
        // it can run.
        makeRunnable(new File(config.getStringValue("tmhmm")));
        makeRunnable(new File(curdir + "/src/TMHMM/bin/decodeanhmm"));
        makeRunnable(new File(curdir + "/src/TMHMM/bin/tmhmmformat.pl"));
        // A missing tmhmm is only reported and does not stop setup.
        if (!findProgram(config.getStringValue("tmhmm"), "tmhmm")) {
            System.out.println("***Error*** [Cannot run tmhmm]");
        }

        // TMBHUNT

        String tmbhuntDir = curdir + "/src/tmbhunt";
        String tmbhuntCmd = tmbhuntDir + "/TMB_hunt.pl";
        config.setStringValue("tmbhunt", tmbhuntCmd);
        // The tmbhunt script is started through perl, so this check passes whenever perl itself
        // can start.
        if (!findProgram("perl " + tmbhuntCmd, "tmbhunt")) {
            errorMessage("Trying to make tmbhunt...");
            makeProgram(tmbhuntDir, true);
            if (findProgram("perl " + tmbhuntCmd, "tmbhunt")) {
                System.out.println("tmbhunt successful");
            } else {
                System.out.println("***Error*** [Cannot run tmbhunt]");
            }
        }
    }

    private static void testPSIPRED(String curdir) {
        String psipredCmd = curdir + "/src/psipred/src/psipred";
        config.setStringValue("psipred.command", psipredCmd);
        config.setStringValue("psipass.command", curdir + "/src/psipred/src/psipass2");
        config.setStringValue("psipred.datadir", curdir + "/src/psipred/data");

        // psipred is always cleaned and rebuilt here; the make inside the if runs a second time
        // only when the fresh binary still cannot start.
        makeProgram(curdir + "/src/psipred/src", true);
        if (!findProgram(psipredCmd, "psipred")) {
            errorMessage("Trying to make psipred...");
            makeProgram(curdir + "/src/psipred/src", true);
            if (findProgram(psipredCmd, "psipred")) {
                System.out.println("PSIPRED successful");
            } else {
                System.out.println("***Error*** [Cannot run PSIPRED]");
            }
        }
    }

    private static void testJNET(String curdir) {
        // JNET
        String jnetCmd = curdir + "/src/jnet/src/jnet";
        config.setStringValue("jnet.command", jnetCmd);
        config.setStringValue("parse_psi.command", curdir + "/src/jnet/parse_psi");
        config.setStringValue("gethmm.command", curdir + "/src/jnet/gethmm");
        config.setStringValue("getpssm.command", curdir + "/src/jnet/getpssm");
        config.setStringValue("msf2jnet.command", curdir + "/src/jnet/msf2jnet");
        // The JNET helper scripts ship without guaranteed execute permission, so each is chmodded
        // before use.
        makeRunnable(new File(config.getStringValue("parse_psi.command")));
        makeRunnable(new File(config.getStringValue("gethmm.command")));
        makeRunnable(new File(config.getStringValue("getpssm.command")));
        makeRunnable(new File(config.getStringValue("msf2jnet.command")));
        makeRunnable(new File(curdir + "/src/jnet/hmmbuild"));
        makeRunnable(new File(curdir + "/src/jnet/hmmconvert"));

        // As with psipred, jnet is rebuilt every time, with one more clean build if the binary
        // then fails to start.
        makeProgram(curdir + "/src/jnet/src", true);
        if (!findProgram(jnetCmd, "jnet")) {
            errorMessage("Trying to make jnet...");
            makeProgram(curdir + "/src/jnet/src", true);
            if (findProgram(jnetCmd, "jnet")) {
                System.out.println("JNET successful");
            } else {
                System.out.println("***Error*** [Cannot run JNET]");
            }
        }
    }

    private static void buildHomodeller(String curdir) {
        String homodellerCmd = curdir + "/src/homodeller/homodeller";
        config.setStringValue("homodeller", homodellerCmd);
        config.setStringValue("loop.db", curdir + "/data/looppdb.new");
        config.setStringValue("side.db", curdir + "/data/side.db");
        config.setStringValue("phipsi", curdir + "/src/homodeller/phipsi");
        config.setStringValue("simplex", curdir + "/src/homodeller/simplex");
        // the loop builder runs pepmake over every gap, -e gafolder: both need an absolute path
        config.setStringValue("pepmake", curdir + "/src/pepmake/pepmake");
        config.setStringValue("gafolder", curdir + "/src/gafolder/gafolder");

        //If Homodeller not built, then build it
        if (!findProgram(homodellerCmd, "homodeller")) {
            errorMessage("Trying to make homodeller...");
            makeProgram(curdir + "/src/homodeller", true);
            if (findProgram(homodellerCmd, "homodeller")) {
                System.out.println("Homodeller successful");
            } else {
                System.out.println("***Error*** [Cannot make Homodeller]");
            }
        }

        //If Simplex not built, then build it (compiled as part of homodeller)
        if (!findProgram(config.getStringValue("simplex"), "simplex")) {
            makeProgram(curdir + "/src/homodeller", true);
            if (findProgram(config.getStringValue("simplex"), "simplex")) {
                System.out.println("Simplex successful");
            } else {
                System.out.println("***Error*** [Cannot run simplex]");
            }
        }
    }

    /**
     * Asks for the location of a database until an existing file is configured.
     *
     * @param runFormatDB running formatdb efficiently tests for db existence and perform setup required to run database
     * @return true if database found
     * @throws IOException
     */
    private static boolean findDatabase(BufferedReader input, String configKey, String prompt, boolean runFormatDB) throws IOException {
        // Counts answers that are empty or end of input; after the 22nd such answer the method
        // gives up and returns false. A path that is not a file skips the counter through
        // continue, so it is asked again with no limit.
        int i = 0;
        //while database not found
        while (!new File(config.getStringValue(configKey, "")).exists() || !new File(config.getStringValue(configKey, "")).isFile()) {
            System.out.print(prompt + " [" + config.getStringValue(configKey, "") + "]? ");
            String s = input.readLine();
            if (s != null && !s.equals("")) {
                // The answer is stored before validation, so the next prompt shows the last path
                // entered as its default.
                config.setStringValue(configKey, s);
                File file = new File(s);
                if (!file.isFile()) {
                    System.out.println("That file does not exist or is a directory.  Please enter the database file.");
                    continue;
                } else {
                    // formatdb writes a .phr index beside a protein database, so its presence
                    // means the file was already formatted.
                    if (runFormatDB && new File(s).exists() && !new File(s + ".phr").exists()) {
                        runProgram(config.getStringValue("formatdb.command") + " -i " + s);
                    }
                }
            }
            if (i++ > 20) {
                return false;
            }
        }
        return true;
    }

    private static String getCurDir() {
        // An empty relative path resolves against the JVM's working directory.
        return new File("").getAbsolutePath();
    }

    /**
     * Runs BLASTP against NR, then PSI-BLAST against PDB, and returns the PSI-BLAST result.
     * "Passed" is printed only for a non-null result; a failure leaves the line unfinished and
     * does not stop setup.
     */
    private static List<Sequence> testBLAST(Sequence sequence) {
        // test blastall
        System.out.print("Testing BLAST-P...");
        BlastSettings settings = new BlastSettings();
        settings.setSequence(sequence);
        settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);

        settings.setDatabase(config.getStringValue("blast.dbname"));
        BlastRunner blast = new BlastRunner(settings);
        blast.run();
        blast.cleanupTempFiles();
        List<Sequence> blastResult = blast.getUnalignedResult();
        if (blastResult != null) {
            System.out.println("Passed");
        }

        // test PSI-BLAST
        System.out.print("Testing PSI-BLAST...");
        // The new runner gets the same settings object, whose type and database are then switched
        // to PSI-BLAST against PDB.
        blast = new BlastRunner(settings);
        settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
        settings.setDatabase(config.getStringValue("PDB"));
        blast.run();
        blast.cleanupTempFiles();
        blastResult = blast.getUnalignedResult();
        if (blastResult != null) {
            System.out.println("Passed");
        }
        return blastResult;
    }

    /**
     * The loop body runs once in every case: success breaks out, and each failure path calls
     * xalignError, which rebuilds XAlign and returns true, so the loop ends without testing the
     * rebuilt tool.
     */
    private static void testXAlign(String curdir, Sequence sequence, List<Sequence> blastResult) throws IOException {
        // XAlign
        boolean XAlignOK = false;
        boolean secondTime = false;
        while (!secondTime) {
            //First try at running XAlign without building xalign
            String cmd = curdir + "/src/xalign/xalign_x";

            //If xalign_x file does not exist, then make it
            if (!new File(cmd).exists()) {
                errorMessage("Trying to make XAlign...");
                makeProgram(curdir + "/src/xalign/", true);
                String actualCmd = curdir + "/src/xalign/run_xalign";
                // The 3000 ms timeout means findProgram pauses up to three seconds and then kills
                // the wrapper instead of waiting for it to exit.
                if (findProgram(actualCmd, "XAlign", 3000)) {
                    XAlignOK = true;
                }
                config.setStringValue("xalign.command", actualCmd);

                File dir = new File(curdir + "/src/xalign/");
                // Passing envp gives makeParms.pl an environment that holds only PWD, set to the
                // xalign directory it runs in; the process is started but not waited for.
                String[] envp = new String[]{"PWD=" + dir.getAbsolutePath()};
                Runtime.getRuntime().exec("perl makeParms.pl", envp, dir);
            } else {
                XAlignOK = true;
            }

            // Set in both branches, so XAlignRunner finds run_xalign in config whether or not a
            // build happened.
            config.setStringValue("xalign.command", curdir + "/src/xalign/run_xalign");

            if (XAlignOK) {
                System.out.print("Testing XAlign...");
                try {
                    XAlignRunner xalign = new XAlignRunner(sequence, blastResult);
                    xalign.setAddToDB(false);
                    xalign.setKeepOutput(false);
                    xalign.setUseCache(false);
                    xalign.run();
                    Alignment alignment = xalign.getAlignment();
                    // Both checks are needed: a finished run can still return a null alignment.
                    if (xalign.isFinished() && alignment != null) {
                        System.out.println("Passed");
                        break;
                    } else {
                        secondTime = xalignError(curdir);
                        continue;
                    }
                } catch (Exception e) {
                    secondTime = xalignError(curdir);
                    continue;
                }
            } else {
                secondTime = xalignError(curdir);
            }
        }
    }

    /**
     * Always returns true, which is what ends the retry loop in testXAlign.
     */
    private static boolean xalignError(String curdir) {
        System.out.println("***Error*** [Cannot run XAlign]");
        makeProgram(curdir + "/src/xalign/", true);
        boolean secondTime = true;
        return secondTime;
    }

    private static void setupDefaultValues() {
        // blast.evalue and num_alignments keep any value already in config; every other key below
        // is overwritten on each run.
        if (!config.contains("blast.evalue")) {
            config.setStringValue("blast.evalue", "0.001");
        }

        if (!config.contains("num_alignments")) {
            config.setStringValue("num_alignments", "50");
        }

        config.setStringValue("model1", "model.1");
        config.setStringValue("model2", "model.2");
        config.setStringValue("finalModel", "model.3");

        config.setStringValue("logging", "ERROR");

        String curdir = getCurDir();
        // The three HMM files and the PDBTM databases are expected under data in the working
        // directory.
        config.setStringValue("GRAM+", curdir + "/data/HMMs/GRAM+.hmm");
        config.setStringValue("GRAM-", curdir + "/data/HMMs/GRAM-.-6seqs.hmm");
        config.setStringValue("EUK", curdir + "/data/HMMs/EUKARYOTIC.hmm");
        config.setStringValue("TMPDB", curdir + "/data/seqsee_pdbtm.db");
        config.setStringValue("blast.TMPDB", curdir + "/data/seqsee_pdbtm.faa");
    }

    /**
     * Returns false only when make cannot be started. The exit status of make clean or make does
     * not affect the result. stderr is merged into stdout, and both are echoed to System.err.
     */
    private static boolean makeProgram(String directory, boolean clean) {
        try {
            if (clean) {
                //First clean-up made files
                Process proc = new ProcessBuilder("make", "clean").directory(new File(directory)).redirectErrorStream(true).start();
                int exitVal = 0;
                try {
                    InputStream is = proc.getErrorStream();
                    int i = 0;
                    while ((i = is.read()) != -1) {
                        System.err.print((char) i);
                    }
                    is = proc.getInputStream();
                    i = 0;
                    while ((i = is.read()) != -1) {
                        System.err.print((char) i);
                    }
                    exitVal = proc.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The plain make always runs, after make clean when clean is true.
            Process proc = new ProcessBuilder("make").directory(new File(directory)).redirectErrorStream(true).start();
            int exitVal = 0;
            try {
                InputStream is = proc.getErrorStream();
                int i = 0;
                while ((i = is.read()) != -1) {
                    System.err.print((char) i);
                }
                is = proc.getInputStream();
                // Reading until end of stream before waitFor keeps make from blocking on a full
                // output pipe.
                while ((i = is.read()) != -1) {
                    System.err.print((char) i);
                }
                exitVal = proc.waitFor();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            System.out.println("failed.");
            return false;
        }
        System.out.println("success.");
        return true;
    }

    /**
     * Builds without running make clean first.
     */
    private static boolean makeProgram(String directory) {
        return makeProgram(directory, false);
    }

    private static void makeRunnable(File file) {
        try {
            Runtime.getRuntime().exec("chmod u+x " + file.getAbsolutePath(), null).waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void errorMessage(String s) {
        System.out.println(s);
    }

    /**
     * A null name makes findProgram print the command itself in its progress line.
     */
    private static boolean findProgram(String cmd) {
        return findProgram(cmd, null);
    }

    /**
     * Prints "passed." and returns true whenever the command can be started, unless checkExitVal
     * is set and the exit code is non-zero. Every caller in this class reaches it with
     * checkExitVal false.
     */
    private static boolean findProgram(String cmd, String name, int timeout, boolean checkExitVal) {
        if (name == null) {
            System.out.print("Checking for " + cmd + "...");
        } else {
            System.out.print("Checking for " + name + "...");
        }

        try {
            // Runtime.exec splits the string on whitespace, so "perl -version" starts perl with
            // the argument -version; an executable that cannot be started throws IOException,
            // which returns false.
            Process proc = Runtime.getRuntime().exec(cmd);
            int exitVal = 0;
            try {
                InputStream is = proc.getErrorStream();
                int i = 0;
                StringBuilder sb = new StringBuilder();
                // drain the error stream so the process does not block
                while ((i = is.read()) != -1) {
                }
                // With -1 the real exit code is collected; with a timeout, wait on the Process
                // monitor only pauses up to that many milliseconds and exitVal stays 0.
                if (timeout == -1) {
                    exitVal = proc.waitFor();
                } else {
                    synchronized (proc) {
                        proc.wait(timeout);
                    }
                }
                // After a timed wait exitVal is still 0, so this check can fail only after a full
                // waitFor.
                if (checkExitVal && exitVal != 0) {
                    System.out.println("failed(" + exitVal + ").");
                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, killing tools such as clustalw that would otherwise keep
                // running after the check.
                proc.destroy();
            }
        } catch (IOException e) {
            System.out.println("failed.");
            return false;
        }
        // Also reached after an InterruptedException, which is only printed.
        System.out.println("passed.");
        return true;
    }

    /**
     * Waits for the process to exit but ignores its exit code.
     */
    private static boolean findProgram(String cmd, String name) {
        return findProgram(cmd, name, -1);
    }

    private static boolean findProgram(String cmd, String name, int timeout) {
        return findProgram(cmd, name, timeout, false);
    }

    private static boolean runProgram(String cmd) {
        return runProgram(cmd, null, null);
    }

    /**
     * A non-null dir becomes the child's working directory. stderr is echoed to System.err, stdout
     * is not read, and the exit code does not affect the result: it returns true whenever the
     * command starts.
     */
    private static boolean runProgram(String cmd, String name, String dir) {
        if (name == null) {
            System.out.print("Running " + cmd + "...");
        } else {
            System.out.print("Running " + name + "...");
        }

        try {
            Process proc;
            if (dir != null) {
                proc = Runtime.getRuntime().exec(cmd, null, new File(dir));
            } else {
                proc = Runtime.getRuntime().exec(cmd);
            }

            int exitVal = 0;

            try {
                InputStream is = proc.getErrorStream();
                int i = 0;
                while ((i = is.read()) != -1) {
                    System.err.print((char) i);
                }
                exitVal = proc.waitFor();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            System.out.println("failed.");
            return false;
        }
        System.out.println("done.");
        return true;
    }
}
