package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Loads PDB structures, trims a chain to a residue range, and finds structural homologs from BLAST
 * output or an external threading program.
 */
public class Threading2D {
    /**
     * Relative path, resolved against the working directory.
     */
    private static String _pdbDir = "pdb";
    public Threading2D() {
    }

    /**
     * Returns a Structure containing the full first chain
     * of the .pdb file [2CAV]
     *
     * @return the structure
     * @throws java.io.FileNotFoundException
     *          couldn't find .pdb file
     */
    public Structure getResult() throws FileNotFoundException {
        // A range of 0,0 keeps the whole chain. "2CAVA" has five characters, so chain A is
        // selected.
        return getResult("2CAVA", 0, 0);
    }

    /**
     * Returns a full structure if range is empty OR
     * a Structure containing a chain made of the range specified
     *
     * @param PDBFileName - identifier for .pdb file
     * @param searchDir   - directory to look for .pdb file
     * @param start       - start index of the range
     * @param end         - end index of the range
     * @return BioStruct containing chain made of range
     */
    public Structure getResult(String PDBFileName, File searchDir, int start, int end) {
		File[] searchDirArr = new File[1];
		searchDirArr[0] = searchDir; 
        return getResult(PDBFileName, searchDirArr, start, end);
    }

    public Structure getResult(String PDBFileName, int start, int end) {
        return getResult(PDBFileName, new File[0], start, end);
    }

    /**
     * Returns a full structure if range is empty OR
     * a Structure containing a chain made of the range specified
     *
     * @param PDBFileName - identifier for .pdb file
     * @param searchDir  - directories to look for .pdb file
     * @param start       - start index of the range
     * @param end         - end index of the range
     * @return BioStruct containing chain made of range
     */
    public Structure getResult(String PDBFileName, File[] searchDir, int start, int end) {
        // Upper-cased before the chain code is read, so "2cava" selects chain "A".
        PDBFileName = PDBFileName.toUpperCase();

        //pdb file loading
        InputStream in = PDBFileLoader.getPDBFile(PDBFileName, searchDir);
        PDBFileParser pdbReader = new PDBFileParser();

        Structure structure = null;
        try {
            structure = pdbReader.parsePDBFile(in);

            //if chain name was specified
            int chainIdx = 0;
            // The name must have at least five characters. Only a name of exactly five selects a
            // chain; any other length uses chain index 0.
            char chainID = PDBFileName.charAt(4);

            // a five character name ends in the chain code
            if (PDBFileName.length() == 5) {
                // Only model 0 is searched. With no matching chain name, the first chain is used.
                List model = structure.getModel(0);
                for (int i = 0; i < model.size(); i++) {
                    Chain chain = (Chain) model.get(i);
                    String name = chain.getName();
                    if (name.equals(String.valueOf(chainID))) {
                        chainIdx = i;
                        System.out.println("Processing chain " + PDBFileName.charAt(4));
                        break;
                    }
                }
            }

            //chain filling, if indexes don't match nothing happens
            Chain chain = structure.getChain(chainIdx);
            // Only amino groups are kept; other group types are dropped.
            ArrayList<Group> groups = chain.getGroups("amino");
            Chain newChain = new ChainImpl();

            // End is exclusive. With 100 groups, end 0 keeps groups 0..99, and end 150 is clamped
            // to 100, keeping 0..99.
            if (end == 0)
                end = groups.size();
            else
                end = Math.min(end, groups.size());

            for (int i = start; i < end; i++) {
                newChain.addGroup(groups.get(i));
            }

            //repackage data
            //create a new Structure Object
            Structure newStructure = new ProteusStructureImpl();

            //build it
            newStructure.setConnections(structure.getConnections());
            newStructure.setHeader(structure.getHeader());
            newStructure.setName(structure.getName());
            newStructure.setNmr(structure.isNmr());
            newStructure.setPDBCode(structure.getPDBCode());

            //add an empty model
            newStructure.addModel(new ArrayList());

            //pack chain into model
            newStructure.addChain(newChain);

            //return the trimmed one
            structure = newStructure;

        } catch (IOException e) {
            // On a read error, structure stays null and null is returned.
            e.printStackTrace();
            try {
                in.reset();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = r.readLine()) != null)
                    System.out.println(line);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return structure;
    }


    /**
     * This method searches the structure database for a structural homolog using PSIBLAST
     *
     * @param sequence the sequence to find the structural homolog for
     * @return the returned homologized structure
     */
    public Structure findStructuralHomolog(StructureAnnotatedSequence sequence) {

        Config config = Config.getConfig();

        BlastSettings settings = new BlastSettings();
        settings.setMatrix(config.getStringValue("structureMatrix"));

        settings.setSequence(new SimpleSequence(sequence.getStructureAnnotation(), "STRUCTURE", "STRUCTURE", new SimpleAnnotation()));
        settings.setDatabase(config.getStringValue("structureDB"));
        settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
        settings.setKeepOutput(true);
        settings.setMaxHits(20);
        settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);
        settings.setParse(false);

        BlastRunner runner = new BlastRunner(settings);
        runner.run();
        int start = -1;
        int end = -1;
        String name = "";

        try {
            String output = runner.getOutput();
            System.out.println(output);
            BufferedReader reader = new BufferedReader(new StringReader(output));
            String line;
            // The name tracks the latest '>' line before start is set. Start comes from the first
            // "Sbjct:" line and end from the last one seen, and parsing stops at the next '>' line
            // or the first "Score" line after start is set. The first "Sbjct:" line also sets end.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(">")) {
                    if (start != -1)
                        break;
                    name = line.substring(1);
                } else if (start == -1 && line.contains("Sbjct:")) {
                    // "Sbjct: 12  ACDEF  16" becomes "12".
                    start = Integer.parseInt(line.replaceFirst("Sbjct:\\s*(\\d+).*", "$1"));
                    end = Integer.parseInt(line.replaceFirst("Sbjct:\\s*\\d+.*\\s+(\\d+)", "$1"));
                } else if (line.contains("Sbjct:")) {
                    // The greedy ".*" leaves the final number: "Sbjct: 62 ACDEF 111" becomes
                    // "111".
                    line = line.replaceFirst("Sbjct:\\s*\\d+.*\\s+(\\d+)", "$1");
                    end = Integer.parseInt(line);
                } else if (line.contains("Score") && start != -1) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (name.length() == 0)
            return null;
        // The hit name from the '>' line is used as the PDB file name, so it must have at least
        // five characters.
        return getResult(name, new File(_pdbDir), start, end);
    }

    public static void main(String[] arg) throws IOException, IllegalIDException {
        StructureAnnotatedSequence testSequence = (StructureAnnotatedSequence) SeqSeeDB.getTestSequence();

        Threading2D threading2D = new Threading2D();

        threading2D.runThreadIt(testSequence);
    }


    /**
     * Aligns the two structure strings with XAlign, falling back to ClustalW when XAlign does not
     * complete. The homolog is then cut to the columns between the query's first and last residue.
     */
    private Structure getResultFromStructuralHomologID(StructureAnnotatedSequence testSequence, String structuralHomolog) {
        SeqSeeDB db = SeqSeeDB.getInstance();
        StructureAnnotatedSequence homologSequence = null;
        try {
            homologSequence = (StructureAnnotatedSequence) db.getSequence(structuralHomolog);
        } catch (IllegalIDException e) {
            e.printStackTrace();
            return null;
        }
        List<Sequence> seqList = new ArrayList<Sequence>(2);
        seqList.add(new SimpleSequence(testSequence.getStructureAnnotation(), testSequence.getName(), testSequence.getName(), new SimpleAnnotation()));
        seqList.add(new SimpleSequence(homologSequence.getStructureAnnotation(), homologSequence.getName(), homologSequence.getName(), new SimpleAnnotation()));

        Alignment alignment = null;

        try {
            XAlignRunner runner1 = new XAlignRunner(testSequence, seqList);
            runner1.setAddToDB(false);
            runner1.setUseCache(false);
            runner1.run();
            alignment = runner1.getAlignment();
        } catch (ProcessNotCompleteException e) {
            ClustalWRunner runner2 = new ClustalWRunner(testSequence, seqList);
            runner2.setAddToDB(false);
            runner2.setUseCache(false);
            runner2.run();
            alignment = runner2.getAlignment();
        }

        // Rows are looked up by label, so the two sequence names must differ.
        SymbolList alignedQuery = alignment.symbolListForLabel(testSequence.getName());
        SymbolList alignedHomolog = alignment.symbolListForLabel(homologSequence.getName());
        Symbol gapSymbol = alignedQuery.getAlphabet().getGapSymbol();

        System.out.println("alignedQuery   = " + alignedQuery.seqString());
        System.out.println("alignedHomolog = " + alignedHomolog.seqString());

        List<Symbol> alignedQueryList = new ArrayList<Symbol>();
        alignedQueryList.addAll(alignedQuery.toList());

        List<Symbol> alignedHomologList = new ArrayList<Symbol>();
        alignedHomologList.addAll(alignedHomolog.toList());

        for (int i = 1; i < alignedHomologList.size(); i++) {
            Symbol querySymbol = alignedQueryList.get(i);
            Symbol homologSymbol = alignedHomologList.get(i);

            if (querySymbol.equals(gapSymbol) && homologSymbol.equals(gapSymbol)) {
                alignedHomologList.remove(i);
                alignedQueryList.remove(i);
            }

        }

        int start = -1;
        int end = -1;

        // Example: query row "--ABC-" gives start 2 and end 4.
        for (int i = 0; i < alignedHomologList.size(); i++) {
            Symbol querySymbol = alignedQueryList.get(i);
            Symbol homologSymbol = alignedHomologList.get(i);

            if (start == -1 && !querySymbol.equals(gapSymbol)) {
                start = i;
                break;
            }
        }

        for (int i = alignedHomologList.size() - 1; i >= 0; i--) {
            Symbol querySymbol = alignedQueryList.get(i);
            Symbol homologSymbol = alignedHomologList.get(i);

            if (end == -1 && !querySymbol.equals(gapSymbol)) {
                end = i;
                break;
            }
        }


        int homologStart = 0;
        int homologEnd = 0;
        for (int i = 0; i <= end; i++) {
            if (!alignedHomologList.get(i).equals(gapSymbol)) {
                if (i < start)
                    homologStart++;
                homologEnd++;
            }
        }

        return this.getResult(structuralHomolog, new File(_pdbDir), homologStart, homologEnd);
    }

    /**
     * Writes the sequence in the block layout of StructureDB.writeDB, without the ID header line.
     * Returns null on I/O error or interrupt, and an empty list when no titles match.
     */
    public List<String> runThreadIt(StructureAnnotatedSequence sequence) {
        Config config = Config.getConfig();
        File inputFile = null;
        try {
            inputFile = File.createTempFile("structure", ".seqsee");
            PrintWriter writer = new PrintWriter(inputFile);
            String seqName = sequence.getName();
            // Four-character names are padded to "1ABC_", as in writeDB.
            if (seqName.length() == 4)
                seqName = seqName + "_";
            writer.println(">" + seqName);

            //write headers expected by tools
            writer.println("#NUM RESIDU: " + sequence.length());


            //write sequence to file
            String seqStr = sequence.seqString();
            String structStr = null;
            structStr = sequence.getStructureAnnotation().seqString();
            //loop through the entire sequence by chunks
            for (int i = 0; i < sequence.length(); i += 50) {
                String line = seqStr.substring(i, Math.min(i + 50, seqStr.length()));
                // add a space after every 10-character chunk
                line = line.replaceAll("(\\w{10})", "$1 ");
                writer.println(line);

                // The annotation must be at least as long as the residue string, since both are
                // cut at seqStr's length.
                line = structStr.substring(i, Math.min(i + 50, seqStr.length()));
                // switch strand to pseudo-domain: B
                line = line.toUpperCase().replace("E", "B");
                // add a space after every 10-character chunk
                line = line.replaceAll("(\\w{10})", "$1 ");
                writer.println(line);
                writer.println();
            }
            writer.close();


            //run the threading program and collect the hit titles
            String threadingCmd = config.getStringValue("threading.command");
            // The parent is taken from the whole configured string before formatting:
            // "/opt/thr/run.sh %s" runs in "/opt/thr". A string with no directory part runs in the
            // working directory.
            File runDir = new File(threadingCmd).getAbsoluteFile().getParentFile();
            threadingCmd = String.format(threadingCmd, inputFile.getAbsolutePath());

            // exec(String) splits the command on whitespace into separate arguments.
            Process threadingProc = Runtime.getRuntime().exec(threadingCmd, null, runDir.getAbsoluteFile());
            drain(threadingProc.getInputStream());
            drain(threadingProc.getErrorStream());
            threadingProc.waitFor();
            List<String> rv = new ArrayList<String>();
            // The program must write "threading_result" in the run directory.
            BufferedReader reader = new BufferedReader(new FileReader(runDir.getAbsolutePath() + "/threading_result"));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.contains("Title....")) {
                    // "Title....: 1ABC_ rest" becomes "1ABC_ rest": only the matched part is
                    // replaced, and the dots match any character.
                    line = line.replaceFirst("Title....: (\\w+)", "$1");
                    rv.add(line);
                }
            }
            reader.close();
            return rv;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (inputFile != null)
                inputFile.delete();
        }
        return null;
    }

    private static void drain(final InputStream stream) {
        new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(stream));
                    while (r.readLine() != null) {
                    }
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
