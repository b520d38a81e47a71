/*
 * Runs HomologCombiner on short protein sequences paired with structure strings, for a given
 * organism class. Each test passes its inputs to the shared run helper. That helper wraps the
 * sequence with an empty score array and runs HMMPFam and TMHMM on it. It asks ProteusImpl for a
 * transmembrane region derived from the HMMPFam output and hands the three results, keyed by name,
 * to searchAndOverlayHomolog. Some tests compare the upper-cased structure annotation of the
 * result with an expected string; the others only require the run to finish without an exception.
 */
package edu.pribelia.proteus.program.transsec.test;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.hmmpfam.HMMPFamRunner;
import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.predictSPTM.PredictSPTMRunner;
import edu.pribelia.proteus.program.tmhmm.TMHMMRunner;
import edu.pribelia.proteus.program.transsec.HomologCombiner;
import edu.pribelia.proteus.program.transsec.PredictionScore;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

public class HomologCombinerTest extends TestCase {
    public void test1() throws BioException {
        // The structure string gives one letter per residue of the sequence.
        String _2TRXA = "SDKIIHLTDDSFDTDVLKADGAILVDFWAEWCGPCKMIAPILDEIADEYQGKLTVAKLNIDQNPGTAPKYGIRGIPTLLLFKNGEVAATKVGALSKGQLKEFLDANLA";
        String _2TRXA_Struct = "CCCBBBBCHHHHHHHHCCCCCBBBBBBBBCCHHHHHHHHHHHHHHHHHHCCCBBBBBBBBCCCCCCHHHCCCCCBBBBBBBBCCCCBBBBBCCCCHHHHHHHHHHHHC";
        // No assertion follows: this test passes as long as the pipeline runs without throwing.
        run(_2TRXA, _2TRXA_Struct, Organism.EUKARYOTIC);
    }

    public void test2() throws BioException {
        String seq = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
        String struct = "CCCBBBBCHHHHHHHHCCCCCBBBBBBBBCCHHHHHHHHHHHHHHHHHHCCCBBBBBBBBCC";
        run(seq, struct, Organism.GRAM_POSITIVE);
    }

    public void test3() throws BioException {
        String seq = "MKKTAIAIAVALAGFATVAQAAPGKDQSTLMVILIGFMLATLAFMLLIVSTDEKPSGQNNMAEYQNIFSQVQ" +
                "VRGPADLGMTEDVNLANRSGVGPFSTLLGWFGNAQLGPIYLGSLGVLSLFSGLMWFFTIGIWFWYQA" +
                "GWNPAVFLRDLFFFSLEPPAPEYGLSFAAPLKEGGLWLIASFFMFVAVWSWWGRTYLRAQALGMGKH" +
                "TAWAFLSAIWLWMVLGFIRPILMGSWSEAVPYGIFSHLDWTNNFSLVHGNLFYNPFHGLSIAFLYGS" +
                "ALLFAMHGATILAVSRFGGERELEQIADRGTAAERAALFWRWTMGFNATMEGIHRWAIWMAVLVTLT" +
                "GGIGILLSGTVVDNWYVWGQ";
        String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHHHHHHHHEEECCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCEECCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHCCCCHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCC";
        run(seq, struct, Organism.GRAM_POSITIVE);
    }

    public void test4() throws BioException {
        String seq = "MADFDAVLKCWGPVEADFNTVGGMVLARLFKDHPDTQKLFPKFAGIAAGDLAGNAAVAAH" +
                "GGTVLKKLGELLKAKGNHAAIIKPLANSHATKHKIPINNFKLITEALVHVMQEKAGLDAAGQT" +
                "ALRNVMGIVIADLEANYKELGFTG";
        String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHHHHHHHHEEECCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCEECCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHCCCCHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCC";
        // This expected annotation is what the combined result must match after upper-casing.
        String myoglobinStruct = "CCHHHHHHHHHHHHHHCHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHCCCHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHCCCC";
        ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_POSITIVE);
        String resultStruct = result.getStructureAnnotation().seqString();
        // The result is upper-cased before comparison, so letter case in the combiner's output
        // does not affect the check.
        assertEquals(resultStruct.toUpperCase(), myoglobinStruct);
    }

    public void test5() throws BioException {
        String seq = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
        String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHH";
        // The same sequence as test6 but for GRAM_NEGATIVE; the two expected strings differ, so
        // the organism changes the combined annotation.
        String expected = "CCCCCHHHHHHHHCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCHHHHHHHCCCC";
        ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_NEGATIVE);
        String resultStruct = result.getStructureAnnotation().seqString();
        assertEquals(resultStruct.toUpperCase(), expected);
    }

    public void test6() throws BioException {
        String seq = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
        String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHH";
        // Under GRAM_POSITIVE the expected annotation starts with a long run of S, unlike the
        // GRAM_NEGATIVE case.
        String expected = "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSCTTTCCCCCHHHHHHHCCCC";
        ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_POSITIVE);
        String resultStruct = result.getStructureAnnotation().seqString();
        assertEquals(resultStruct.toUpperCase(), expected);
    }

    /**
     * TMHMM takes no organism, unlike the other two runners.
     */
    private StructureAnnotatedSequence runTMHMM(Sequence sequence) {
        TMHMMRunner runner = new TMHMMRunner(sequence);
        return runner.runTMHMM();
    }

    private StructureAnnotatedSequence runSPTM(Sequence sequence, Organism organism) {
        PredictSPTMRunner runner = new PredictSPTMRunner(sequence, organism);
        return runner.runSPTM();

    }

    /**
     * Its output is stored under the "SIGNAL_PEPTIDE" key in run.
     */
    private StructureAnnotatedSequence runHMMER(Sequence sequence, Organism organism) {
        HMMPFamRunner runner = new HMMPFamRunner(sequence, organism);
        return runner.runHMMPFam();
    }


    /**
     * Shared driver for every test; the returned sequence carries the overlaid structure
     * annotation that the tests inspect.
     */
    private ScoreAnnotatedSequence run(String seqStr, String structure, Organism organism) throws BioException {
        // The score array has one slot per residue, all null at this point; "TEST" is the sequence
        // name.
        ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(
                seqStr,
                structure,
                "TEST",
                new PredictionScore[seqStr.length()]);

        // getInstance returns a shared combiner, so the logger set here applies to every test that
        // runs after it.
        HomologCombiner combiner = HomologCombiner.getInstance();
        combiner.setLogger(new PersistentProteusLogger());

        // Proteus homolog search
        ProteusSettings settings = new ProteusSettings();
        settings.setSequence(sequence);
        settings.setOrganism(organism);
        ProteusImpl proteus = new ProteusImpl(settings);

        // Prepare data for homolog search
        Map<String, StructureAnnotatedSequence> sequenceMap = new HashMap<String, StructureAnnotatedSequence>(3);
        // HMMPFam must run first because its result feeds findTransmembraneRegion below.
        StructureAnnotatedSequence signalPeptide = runHMMER(sequence, organism);
        StructureAnnotatedSequence tm = runTMHMM(sequence);

        sequenceMap.put("SIGNAL_PEPTIDE", signalPeptide);
        sequenceMap.put("TRANSMEMBRANE", tm);
        // The homolog entry is computed by ProteusImpl from the HMMPFam result, not from the TMHMM
        // result.
        sequenceMap.put("TRANSMEMBRANE_HOMOLOG", proteus.findTransmembraneRegion(signalPeptide));

        // Do the structure search
        ScoreAnnotatedSequence result = combiner.searchAndOverlayHomolog(sequence, sequenceMap);

        // The inputs and result are printed for manual inspection; they do not affect whether the
        // test passes.
        System.out.println("Signal peptide:");
        System.out.println(sequenceMap.get("SIGNAL_PEPTIDE"));

        System.out.println("Transmembrane:");
        System.out.println(sequenceMap.get("TRANSMEMBRANE"));
        System.out.println("Transmembrane Homolog:");
        System.out.println(sequenceMap.get("TRANSMEMBRANE_HOMOLOG"));
        System.out.println("Actual:");
        System.out.println(result);

        return result;
    }
}
