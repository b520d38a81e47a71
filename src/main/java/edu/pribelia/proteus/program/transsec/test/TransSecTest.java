/*
 * JUnit 3 tests and hand-run experiments for homology-based secondary structure prediction. Each
 * one takes query sequences from a structure database or from a built-in chimeric sequence and
 * asks a fresh MainPredictor for homologs. It then either overlays the top homolog's structure on
 * the query, or aligns the two with XAlign or ClustalW and maps structure column by column.
 * Results are scored with Q3 and SOV through ProteusTools, or counted as matching residues, and
 * then printed or written to homologScores.out. The class has no fields, and methods that read
 * pdbstruct.fa each open their own StructureDB.
 */
package edu.pribelia.proteus.program.transsec.test;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.transsec.MainPredictor;
import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ClustalWRunner;
import edu.pribelia.proteus.util.ProcessNotCompleteException;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class TransSecTest extends TestCase {

    /**
     * @return the suite of tests being tested
     */
    public static Test suite() {
        // TestSuite built from a class collects only public no-argument void methods whose names
        // start with "test": testHomologOverlay, testMulitpleHomologOverlay and
        // testGetHomologousSequences. The remaining methods run only when called by hand.
        return new TestSuite(TransSecTest.class);
    }

    /**
     * @param args
     *            arguments list.
     */
    public static void main(String args[]) throws BioException {
        // Exceptions from the suite run are caught here, so the optional homolog-setting search
        // below still runs afterwards.
        try {
            (new TestRunner()).doRun(suite());
        } catch (Exception e) {
        }
        // Passing "homolog" as the first argument starts the e-value sweep, which is otherwise not
        // reached, because its name does not begin with "test".
        if (args.length > 0 && args[0].equals("homolog"))
            new TransSecTest().findOptimalHomologSetting();
    }

    /**
     * @throws Exception
     *             if exception.
     */
    public void newtest() throws Exception {
        // Scores only the first homolog found for the stored test sequence; an empty search result
        // makes get(0) throw IndexOutOfBoundsException.
        StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) SeqSeeDB.getTestSequence();
        MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
        StructureAnnotatedSequence result = ((StructureAnnotatedSequence) mainPredictor.searchForHomolog(sequence)
                .get(0));

        NumberFormat format = NumberFormat.getNumberInstance();
        // Scores print with at most four fraction digits in the default locale, so 0.123456 prints
        // as 0.1235.
        format.setMaximumFractionDigits(4);

        // Both scores compare the query's known structure with the homolog's structure annotation
        // as returned by the search, with no overlay step.
        double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), result.getStructureAnnotation());
        double sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), result.getStructureAnnotation());

        System.out.println("Q3: " + format.format(q3) + " SOV: " + format.format(sov) + "\n" + result);
    }

    public void testHomologOverlay() throws Exception {
        StructureDB db = new StructureDB("pdbstruct.fa");
        SequenceIterator it = db;
        while (it.hasNext()) {
            ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence((StructureAnnotatedSequence) it
                    .nextSequence());
            // A new predictor is built for each query sequence rather than shared across the loop.
            MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
            List<ScoreAnnotatedSequence> homologs = mainPredictor.searchForHomolog(sequence);
            ScoreAnnotatedSequence homologSequence = homologs.isEmpty() ? null : homologs.get(0);
            // An empty search result leaves homologSequence null.
            if (homologSequence != null) {
                // The message is built before overlayHomolog reassigns homologSequence, so it
                // shows the homolog as returned by the search.
                String s = "Homolog found : " + homologSequence.toString();
                homologSequence = mainPredictor.overlayHomolog(sequence, homologSequence);
                System.out.println(s);
            }
            // The unconditional break limits the test to the first sequence in the database,
            // whether or not a homolog was found.
            break;
        }
    }

    public void testMulitpleHomologOverlay() throws Exception {
        String _2TRXA = "SDKIIHLTDDSFDTDVLKADGAILVDFWAEWCGPCKMIAPILDEIADEYQGKLTVAKLNIDQNPGTAPKYGIRGIPTLLLFKNGEVAATKVGALSKGQLKEFLDANLA";
        String _2TRXA_Struct = "CCCBBBBCHHHHHHHHCCCCCBBBBBBBBCCHHHHHHHHHHHHHHHHHHCCCBBBBBBBBCCCCCCHHHCCCCCBBBBBBBBCCCCBBBBBCCCCHHHHHHHHHHHHC";
        String _1AM9A = "QSRGEKRTAHNAIEKRYRSSINDKIIELKDLVVGTEAKLNKSAVLRKAIDYIRFLQHSNQKLKQENLSLRTAVHKSKSLK";
        String _1AM9A_Struct = "CCHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCC";

        // The two chains are joined into one query so that different parts of it can match
        // different homologs; the structure strings are joined in the same order so positions stay
        // aligned.
        String seqStr = _2TRXA + _1AM9A;
        String structStr = _2TRXA_Struct + _1AM9A_Struct;
        // The score array has one slot per residue, all initially null.
        ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(seqStr, structStr, "TEST",
                new PredictionScore[seqStr.length()]);

        MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
        List<ScoreAnnotatedSequence> homologSequences = mainPredictor.searchForHomolog(sequence);
        if (homologSequences.size() > 0) {
            StringBuilder sb = new StringBuilder("Homologs found : ");
            for (ScoreAnnotatedSequence seq : homologSequences)
                sb.append(seq.toString() + "\n");

            System.out.println(sb);
            // This assert is checked only when the JVM runs with assertions enabled; otherwise a
            // single homolog still reaches the multi-homolog overlay.
            assert homologSequences.size() > 1;
            ScoreAnnotatedSequence homologSequence = mainPredictor.overlayHomolog(sequence, homologSequences);
            System.out.println(homologSequence);
        }
    }

    /**
     * For each database sequence with a homolog, aligns query and top homolog with ClustalW and
     * counts aligned columns where both carry structure. It then prints the match rate over all
     * such sequences.
     */
    public void findHomologyPercent() throws Exception {
        StructureDB db = new StructureDB("pdbstruct.fa");
        int totalResidues = 0;
        int totalMatches = 0;
        int sequences = 0;
        SequenceIterator it = db;
        while (it.hasNext()) {
            StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) it.nextSequence();
            MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
            List<ScoreAnnotatedSequence> homologs = mainPredictor.searchForHomolog(sequence);
            StructureAnnotatedSequence homologSequence = homologs.isEmpty() ? null : homologs.get(0);
            if (homologSequence != null) {
                try {
                    String s = "Homolog found : " + homologSequence.toString();
                    List<Sequence> seqList = new ArrayList<Sequence>(2);
                    seqList.add(sequence);
                    seqList.add(homologSequence);
                    // The runner aligns a two-element list holding the query and its homolog; the
                    // alignment labels are later looked up by each sequence's name.
                    ClustalWRunner runner = new ClustalWRunner(sequence, seqList);
                    runner.setAddToDB(false);
                    // Both runner flags are cleared before run(), and the alignment is read only
                    // after run() returns.
                    runner.setUseCache(false);
                    runner.run();

                    Alignment alignment = runner.getAlignment();
                    SymbolList alignedQuery = alignment.symbolListForLabel(sequence.getName());
                    SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());

                    // The per-column walk below relies on both aligned rows having equal length,
                    // but this is checked only when assertions are enabled.
                    assert alignedQuery.length() == homolog.length() : "Aligned query does not match aligned homolog";

                    // One slot per alignment column; columns where neither branch below assigns a
                    // symbol stay null.
                    Symbol[] newStructure = new Symbol[alignedQuery.length()];
                    // now make two gapped structure annotated sequences so it will be easier to map them to each other
                    GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(
                            new SimpleSequence(homolog, "", "HOMOLOG", null));
                    gappedHomolog.createGappedStructure(homologSequence.getStructureAnnotation());
                    GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(
                            new SimpleSequence(alignedQuery, "", "QUERY", null));
                    gappedQuery.createGappedStructure(sequence.getStructureAnnotation());

                    // The structure alphabet's own gap symbol is taken here and used for the
                    // residue count and the query fallback.
                    Symbol gapSymbol = gappedHomolog.getStructureAnnotation().getAlphabet().getGapSymbol();

                    int homologousResidues = 0;
                    // BioJava symbol lists are 1-based, hence i + 1. The bound stops at the
                    // shorter of the two gapped sequences.
                    for (int i = 0; i < gappedHomolog.length() && i < gappedQuery.length(); i++) {
                        Symbol homologSymbol = gappedHomolog.getStructureAnnotation().symbolAt(i + 1);
                        Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(i + 1);
                        // A column takes the homolog's structure whenever its symbol differs from
                        // AlphabetManager's gap symbol. It counts as homologous only if neither
                        // symbol equals the structure alphabet's gap symbol. Otherwise the query's
                        // own structure fills the column when present.
                        if (!homologSymbol.equals(AlphabetManager.getGapSymbol())) // if
                        // i-th
                        // exists
                        {
                            newStructure[i] = homologSymbol;
                            if (!homologSymbol.equals(gapSymbol) && !querySymbol.equals(gapSymbol))
                                homologousResidues++;
                        } else if (!querySymbol.equals(gapSymbol))
                            newStructure[i] = querySymbol;
                    }
                    System.out.println(s);
                    StructureAnnotatedSequence result = null;

                    result = new StructureAnnotatedSequence(new SimpleSequence(alignedQuery, "", sequence.getName(),
                            null));
                    result.setStructureAnnotation(new SimpleSymbolList(newStructure, newStructure.length,
                            new StructureTools().getStructure()));
                    System.out.println(result);
                    System.out.println("Gapped Query: \n" + gappedQuery);
                    System.out.println("Gapped Homolog: \n" + gappedHomolog);
                    System.out.println(homologousResidues + " out of " + newStructure.length + " residues matched");
                    // The total uses the aligned length, gaps included. A sequence that throws
                    // anywhere above is printed and left out of all three totals.
                    totalResidues += result.length();
                    totalMatches += homologousResidues;
                    sequences++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 100.0 forces floating-point division, so 450 of 600 gives 75.0. With no sequence counted
        // the result is 0.0/0, which prints as NaN.
        System.out.println(totalMatches + " out of " + totalResidues + " residues matched = " + totalMatches * 100.0
                / totalResidues + "%");
        System.out.println(sequences + " out of " + db.size() + " sequences");
    }

    /**
     * Gets a list of the sequences homologous to the passed one, aligned with XAlign (ClustalW as fallback)
     *
     * @param sequence
     *            query sequence
     * @return list of homologous sequences, aligned to the query sequence
     */
    public static List<GappedStructureAnnotatedSequence> getHomologousSequences(Sequence sequence) {
        // XAlign is tried first; if it throws ProcessNotCompleteException, the same inputs are
        // aligned with ClustalW instead.
        MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
        List<ScoreAnnotatedSequence> homologSequences = mainPredictor.searchForHomolog(sequence);
        Alignment alignment;
        try {
            XAlignRunner runner = new XAlignRunner(sequence, homologSequences);

            runner.setAddToDB(false);
            runner.setUseCache(false);
            runner.run();
            alignment = runner.getAlignment();
        } catch (ProcessNotCompleteException e) {
            ClustalWRunner runner = new ClustalWRunner(sequence, homologSequences);
            runner.setAddToDB(false);
            runner.setUseCache(false);
            runner.run();
            alignment = runner.getAlignment();
        }
        List<GappedStructureAnnotatedSequence> gappedHomologs = new ArrayList<GappedStructureAnnotatedSequence>();
        // Each alignment row becomes a gapped sequence named after its label. The structure comes
        // from the search result with the same name, found by a linear scan.
        for (Object o : alignment.getLabels()) {
            String seqName = (String) o;
            SymbolList alignedhomolog = alignment.symbolListForLabel(seqName);
            GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(new SimpleSequence(
                    alignedhomolog, "", seqName, null));
            StructureAnnotatedSequence homolog = null;
            for (Iterator homologIterator = homologSequences.iterator(); homologIterator.hasNext();) {
                StructureAnnotatedSequence seq = (ScoreAnnotatedSequence) homologIterator.next();
                if (seq.getName().equals(seqName)) {
                    homolog = seq;
                    break;
                }
            }
            // Every alignment label must name a sequence in the search result. A label with no
            // match aborts the whole call instead of being skipped.
            if (homolog == null)
                throw new IllegalStateException("Can't find homolog in list.");
            gappedHomolog.createGappedStructure(homolog.getStructureAnnotation());
            gappedHomologs.add(gappedHomolog);
        }
        return gappedHomologs;
    }

    public void testGetHomologousSequences() {
        SeqSeeDB db = SeqSeeDB.getInstance();
        try {
            // Only a BioException from fetching the first sequence is caught and printed;
            // exceptions from the homolog search or alignment fail the test.
            List<GappedStructureAnnotatedSequence> homologousSequences = getHomologousSequences(db.getSequence(0));
            for (GappedStructureAnnotatedSequence s : homologousSequences)
                System.out.println(s);
        } catch (BioException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each database sequence with a homolog, records the Q3 of the mapped homolog structure
     * and the percentage of homologous columns. The results are written to homologScores.out.
     */
    public void findHomologScores() throws Exception {
        StructureDB db = new StructureDB("pdbstruct.fa");
        // Local value holder pairing a Q3 score with the percent of aligned columns that matched;
        // toString gives the line format written to the output file.
        class HomologScore {
            public HomologScore(double score, double percentHomology) {
                this.score = score;
                this.percentHomology = percentHomology;
            }

            double percentHomology;
            double score;

            @Override
            public String toString() {
                return "score=" + score + ", percentHomology=" + percentHomology;
            }
        }
        // Keyed by query name, so a later sequence with the same name replaces the earlier entry.
        HashMap<String, HomologScore> scoreMap = new HashMap<String, HomologScore>();
        SequenceIterator it = db;
        while (it.hasNext()) {
            ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence((StructureAnnotatedSequence) it
                    .nextSequence());
            MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
            List<ScoreAnnotatedSequence> homologs = mainPredictor.searchForHomolog(sequence);
            ScoreAnnotatedSequence homologSequence = homologs.isEmpty() ? null : homologs.get(0);
            if (homologSequence != null) {
                try {
                    String s = "Homolog found : " + homologSequence.getName() + homologSequence.toString();
                    List<Sequence> seqList = new ArrayList<Sequence>(2);
                    seqList.add(sequence);
                    seqList.add(homologSequence);
                    Alignment alignment;
                    // Same XAlign-then-ClustalW fallback as getHomologousSequences, but over just
                    // the query and its top homolog.
                    try {
                        XAlignRunner runner = new XAlignRunner(sequence, seqList);

                        runner.setAddToDB(false);
                        runner.setUseCache(false);
                        runner.run();
                        alignment = runner.getAlignment();
                    } catch (ProcessNotCompleteException e) {
                        ClustalWRunner runner = new ClustalWRunner(sequence, seqList);
                        runner.setAddToDB(false);
                        runner.setUseCache(false);
                        runner.run();
                        alignment = runner.getAlignment();
                    }

                    SymbolList alignedQuery = alignment.symbolListForLabel(sequence.getName());
                    SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());

                    assert alignedQuery.length() == homolog.length() : "Aligned query does not match aligned homolog";
                    Symbol[] newStructure = new Symbol[alignedQuery.length()];
                    // now make two gapped structure annotated sequences so it will be easier to map them to each other
                    GappedStructureAnnotatedSequence gappedHomolog = new GappedStructureAnnotatedSequence(
                            new SimpleSequence(homolog, "", "HOMOLOG", null));
                    gappedHomolog.createGappedStructure(homologSequence.getStructureAnnotation());
                    GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(
                            new SimpleSequence(alignedQuery, "", "QUERY", null));
                    gappedQuery.createGappedStructure(sequence.getStructureAnnotation());
                    Symbol gapSymbol = gappedHomolog.getStructureAnnotation().getAlphabet().getGapSymbol();
                    int homologousResidues = 0;
                    // Column mapping identical to findHomologyPercent: the homolog's structure
                    // wins where present, otherwise the query's own structure is used.
                    for (int i = 0; i < gappedHomolog.length() && i < gappedQuery.length(); i++) {
                        Symbol homologSymbol = gappedHomolog.getStructureAnnotation().symbolAt(i + 1);
                        Symbol querySymbol = gappedQuery.getStructureAnnotation().symbolAt(i + 1);
                        if (!homologSymbol.equals(AlphabetManager.getGapSymbol())) // if
                        // i-th
                        // exists
                        {
                            newStructure[i] = homologSymbol;
                            if (!homologSymbol.equals(gapSymbol) && !querySymbol.equals(gapSymbol))
                                homologousResidues++;
                        } else if (!querySymbol.equals(gapSymbol))
                            newStructure[i] = querySymbol;
                    }
                    System.out.println(s);
                    StructureAnnotatedSequence result = null;
                    result = new StructureAnnotatedSequence(new SimpleSequence(alignedQuery, "", sequence.getName(),
                            null));
                    result.setStructureAnnotation(new SimpleSymbolList(newStructure, newStructure.length,
                            new StructureTools().getStructure()));
                    System.out.println(homologousResidues + " out of " + newStructure.length + " residues matched");

                    // The gapped result is rebuilt against the query before Q3 is taken, and that
                    // rebuilt annotation is what gets compared with the query's own structure.
                    result = GappedStructureAnnotatedSequence.createUngappedStructure(sequence, (StructureAnnotatedSequence) result);
                    System.out.println("Result: \n" + result);
                    System.out.println("Query Sequence: \n" + sequence);
                    double q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), result.getStructureAnnotation());
                    // Integer product first, then double division: 45 matched of 60 columns gives
                    // 4500 / 60.0 = 75.0.
                    scoreMap.put(sequence.getName(), new HomologScore(q3, homologousResidues * 100
                            / (double) newStructure.length));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // HashMap iteration order is unspecified, so output lines are not in database order. The
        // PrintWriter constructor throws FileNotFoundException if the file cannot be opened.
        PrintWriter p = new PrintWriter("homologScores.out");
        for (Iterator<String> it1 = scoreMap.keySet().iterator(); it1.hasNext();) {
            String s = (String) it1.next();
            p.println(s + " " + scoreMap.get(s));
        }
        p.close();
        // Prints the database size, which includes sequences that had no homolog or failed.
        System.out.println("Sequences done: " + db.size());
    }

    /**
     * Sweeps BLAST-style e-value cut-offs, scoring each database sequence against its overlaid top
     * homolog if one exists, otherwise against the stored-network prediction. It then reports the
     * cut-off with the highest summed Q3.
     */
    public void findOptimalHomologSetting() throws BioException {
        StructureDB db = new StructureDB("pdbstruct.fa");
        double evalue = 1.0;
        Score optimalScore = new Score();
        double optimalEvalue = evalue, optimalHomologEvalue = evalue;
        int numDone = 0, numHadHomolog = 0, optimalHadHomolog = 0;
        // Starting at 1.0 and dividing by 5 while above 1e-20 gives 29 passes: 5^-28 is about
        // 2.7e-20 and still runs, while 5^-29 is about 5.4e-21 and stops.
        for (; evalue>1e-20; evalue/=5) {
            double sov = 0, q3 = 0;
            numDone = 0;
            numHadHomolog = 0;
            // The database is also the iterator, so it must be reset before each pass or later
            // passes would see no sequences.
            db.reset();
            SequenceIterator it = db;
            while (it.hasNext()) {
                ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence((Sequence) it.nextSequence());
                MainPredictor mainPredictor = new MainPredictor(new PersistentProteusLogger());
                mainPredictor.useStoredNN = true;
                try {
                    ScoreAnnotatedSequence predictedSequence = mainPredictor.predict(sequence);
                    List<ScoreAnnotatedSequence> homologs = mainPredictor.searchForHomolog(sequence, evalue);
                    ScoreAnnotatedSequence homologSequence = homologs.isEmpty() ? null : homologs.get(0);
                    if (homologSequence != null) {
                        try {
                            // If the overlay throws, neither score is added for this sequence, but
                            // numDone is still incremented below, so it still counts in the
                            // averaging.
                            homologSequence = mainPredictor.overlayHomolog(sequence, (ScoreAnnotatedSequence) homologSequence);

                            sov += ProteusTools.sovScore(sequence.getStructureAnnotation(), homologSequence.getStructureAnnotation());
                            q3 += ProteusTools.q3Score(sequence.getStructureAnnotation(), homologSequence.getStructureAnnotation());
                            numHadHomolog++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        sov += ProteusTools.sovScore(sequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
                        q3 += ProteusTools.q3Score(sequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
                    }
                    numDone++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Strict comparison keeps the earliest, largest e-value among passes tied on homolog
            // count.
            if (numHadHomolog > optimalHadHomolog) {
                optimalHadHomolog = numHadHomolog;
                optimalHomologEvalue = evalue;
            }
            System.out.println("Evalue (" + evalue + ") with q3 = " + q3 + " sov = " + sov);
            System.out.println(numHadHomolog + " had homologs");
            // Passes are compared on summed Q3, not its mean; optimalScore keeps the sums, and
            // only a clone is divided by numDone for printing.
            if (q3 > optimalScore.q3) {
                optimalEvalue = evalue;
                optimalScore.q3 = q3;
                optimalScore.sov = sov;
                Score tmpScore = optimalScore.clone();
                tmpScore.q3 /= numDone;
                tmpScore.sov /= numDone;
                System.out.println("Best Evalue (" + evalue + ") with " + tmpScore);
                System.out.println(optimalHadHomolog + " had homologs");
            }
        }
        // numDone here holds the count from the last e-value pass, and the averages below divide
        // by that count.
        System.out.println(optimalScore + " with " + numDone + " sequences");
        System.out.println(optimalHadHomolog + " had homologs");
        optimalScore.q3 /= numDone;
        optimalScore.sov /= numDone;
        System.out.println("Evalue of " + optimalEvalue + " had a score of " + optimalScore);
    }

    public void doPredictions() {

    }
}
