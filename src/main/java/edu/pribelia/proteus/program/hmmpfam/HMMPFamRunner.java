/*
 * Runs the external hmmpfam program on the start of one protein sequence and turns its report into
 * a per-residue signal-peptide annotation. runHMMPFam writes the sequence to a temporary FASTA
 * file. It then builds a command from Config values, the hmmpfam path plus the HMM database chosen
 * through the organism map, and runs it while separate threads drain the process output. It hands
 * the captured text to HMMPFamReader and expands the cleavage site it returns into a character
 * string as long as the sequence.
 */
package edu.pribelia.proteus.program.hmmpfam;

import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ExecUtils;
import edu.pribelia.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.symbol.IllegalSymbolException;

public class HMMPFamRunner
{
    private Sequence sequence;
    private Organism organism = Organism.EUKARYOTIC;
    private Logger logger = Logger.getLogger(HMMPFamRunner.class);

    private static final Map<Organism,String> organisms; 
    
    static
    {
        organisms = new HashMap<Organism,String>();
        organisms.put(Organism.GRAM_NEGATIVE, "GRAM-");
        organisms.put(Organism.GRAM_POSITIVE, "GRAM+");
        organisms.put(Organism.EUKARYOTIC, "EUK");
        
    }
    /**
     * One of these characters is written per residue in the returned structure string.
     */
    static final char SIGNAL_PEPTIDE = 'S';
    static final char CLEAVAGE_SITE = 'c';
    static final char NOTHING = ' ';
    static final int PEPTIDE_CUTOFF = 60;


    public HMMPFamRunner(Sequence sequence, Organism organism)
    {
        this.sequence = sequence;
        this.organism = organism;
    }

    /**
     * Controls all actions
     */

    public void run()
    {
        // The annotation returned by runHMMPFam is discarded here, so callers that need it call
        // runHMMPFam directly.
        runHMMPFam();
    }


    /**
     * Returns an annotation exactly as long as the input sequence. Returns null if hmmpfam exits
     * non-zero or if an IOException, InterruptedException or ParseException is caught.
     */
    public StructureAnnotatedSequence runHMMPFam()
    {
        Config config = Config.getConfig();
        String path = config.getStringValue("hmmpfam");

        String output = null;
        File tempFile = null;
        Process proc = null;
        try
        {
            tempFile = File.createTempFile("sptm", ".in");
            tempFile.deleteOnExit();
            FileOutputStream blastfile = new FileOutputStream(tempFile);
            try
            {
                // Only the first PEPTIDE_CUTOFF residues are searched.
                String protein;
                // BioJava subStr is 1-based and inclusive, so subStr(1, 60) keeps exactly 60
                // residues; a 75-residue sequence is cut to residues 1 to 60.
                if (sequence.length() > PEPTIDE_CUTOFF)
                    protein = sequence.subStr(1, PEPTIDE_CUTOFF);
                else
                    protein = sequence.seqString();
                SeqIOTools.writeFasta(blastfile, ProteinTools.createProteinSequence(protein,
                        sequence.getName()));
            }
            catch (IllegalSymbolException e)
            {
                e.printStackTrace();
            }
            finally
            {
                blastfile.close();
            }

            String hmmPath = Config.getConfig().getStringValue(organisms.get(organism));

            // The temporary FASTA file is the query and the organism's HMM file is the database;
            // -E 0.25 is the E-value reporting threshold passed to hmmpfam.
            String cmd = path + " -E 0.25 " + hmmPath + " " + tempFile;
            proc = ExecUtils.exec(cmd, 1000L, 30000L);
            // Both streams are read on their own threads before waitFor, so the child process
            // cannot block on a full output pipe.
            StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
            StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
            errorReader.start();
            outputReader.start();

            int exitVal = proc.waitFor();
            if (exitVal != 0)
            {
                System.err.println(cmd);
                // Joining first makes sure the whole error text has been collected before it is
                // printed.
                errorReader.join();
                System.err.println("HMMPFam failed " + errorReader.getInputString());
                return null;
            }

            outputReader.join();
            output = outputReader.getInputString();

            BufferedReader reader = new BufferedReader(
                    new StringReader(outputReader.getInputString()));
            
            HMMPFamReader hmmReader = new HMMPFamReader();
            // A null result means the report held no signal hit, and the else branch then returns
            // an all-blank annotation.
            Integer cleavageSite = hmmReader.parseSignalOutput(sequence, reader);
            if (cleavageSite != null)
            {
                char[] c = new char[sequence.length()];
                Arrays.fill(c, NOTHING);
                // The site is taken as 1-based and within the sequence length. For site 43,
                // indices 0 to 41 become 'S', index 42 becomes 'c', and index 43 onward stays
                // blank.
                Arrays.fill(c, 0, cleavageSite - 1, SIGNAL_PEPTIDE);
                
                c[cleavageSite - 1] = CLEAVAGE_SITE;
                String structure = new String(c);
                return new StructureAnnotatedSequence(sequence, structure);
            }
            else
            {
                char[] c = new char[sequence.length()];
                Arrays.fill(c, NOTHING);
                String structure = new String(c);
                return new StructureAnnotatedSequence(sequence, structure);                
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // This restores the thread's interrupt flag and kills the still-running child process.
            Thread.currentThread().interrupt();
            if (proc != null)
                proc.destroy();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The temp file is deleted as soon as the run ends; deleteOnExit above only covers the
            // case where this delete does not happen.
            if (tempFile != null)
                tempFile.delete();
        }
        // Reached only after a caught exception; output is non-null only when the failure came
        // after the process output was read.
        logger.debug(output);

        return null;
    }

}
