/*
 * Builds a secondary-structure profile with one column per alignment column, and can write it to
 * XML, read it back and score it. The alignment constructor runs the predictor on each ungapped
 * aligned sequence. It then lays each predicted structure back onto its gapped row, matched by
 * name. recalculateMatrix turns the state counts in each column into fractions. toString writes
 * the text layout that saveToXML stores and readFromXMLNode parses back. getResult picks the
 * highest-scoring state per column, maps the result onto the ungapped query and prints Q3 and SOV
 * scores, first unfiltered and then with each of two filters.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.SimpleFilter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.GappedSymbolList;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleGappedSymbolList;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data structure for a PSSM of a structure prediction.
 *
 *
 * [--------------------Residues-------------------]
 * - .............................................. ..    ..    ..    ..      ]
 * H                                              [ 0.1   0.2   0.3   0.5...   ]
 * E                                              [ 0.7   0.3   0.8   0.5...   ]
 * C                                              [ 0.4   0.9   0.6   0.1...   ]
 *
 */
public class PSSM implements PSSMInterface {
    /**
     * Indexed [state][column]; get takes (column, state), in the opposite order.
     */
    private double[][] matrix;

    private Alphabet alphabet;

    /**
     * Holds the predicted structures from the constructor; addSequence and addQuerySequence append
     * here but never recompute the matrix.
     */
    List<Sequence> sequences;

    /**
     * Keyed by sequence name, so predicted structures can be matched back to their gapped rows;
     * the constructor rejects duplicate names.
     */
    HashMap<String, GappedStructureAnnotatedSequence> alignedSequences;

    /**
     * Starts as the length passed in, but recalculateMatrix replaces it with the gapped query
     * length, i.e. the number of alignment columns.
     */
    int PSSMlength;

    int numStates;

    boolean logOdds;

    private boolean verbose = false;

    private Map<String, Map<String, Double>> ppshMap;

    /**
     * Same as the three-argument form with logOdds false.
     */
    public PSSM(Alphabet alphabet, int PSSMlength) {
        this(alphabet, PSSMlength, false); 
    }

    public PSSM(Alphabet alphabet, int PSSMlength, boolean logOdds) {
        this.alphabet = alphabet;
        this.logOdds = logOdds;

        this.sequences = new ArrayList<Sequence>();
        this.alignedSequences = new HashMap<String, GappedStructureAnnotatedSequence>();

        // Gap, helix, strand and coil
        this.numStates = 4;

        this.PSSMlength = PSSMlength;
    }

    /**
     * Construct a PSSM from an alignment
     *
     *
     * @param alignment
     * @param predictor
     */
    public PSSM(Sequence sequence, Alignment alignment, Predictor predictor) {
        // Uses the ungapped query length for now; recalculateMatrix overwrites it with the
        // alignment width.
        this(sequence.getAlphabet(), sequence.length());

        this.querySequence = sequence;
        System.out.println("Alignments has " + alignment.getLabels().size() + " sequences");
        // Each entry of the alignment is cast to Sequence, so entries must be named sequences
        // whose names serve as the map keys below.
        for (Iterator it = alignment.symbolListIterator(); it.hasNext();) {
            Sequence seq = (Sequence) it.next();

            // First add the predicted structure
            Sequence unGappedSequence = GappedStructureAnnotatedSequence.removeGaps(seq);
            // The predictor sees only the residues; its output is later cast to
            // StructureAnnotatedSequence and looked up by name, so it must keep the input's name.
            this.sequences.add(predictor.predict(unGappedSequence)); // <- Predicts here

            GappedStructureAnnotatedSequence gsym = new GappedStructureAnnotatedSequence(seq);

            // A repeated name would silently replace an earlier row and drop it from the counts,
            // so it is rejected instead.
            if (alignedSequences.containsKey(gsym.getName())) {
                throw new IllegalStateException("Aligned sequences already contains this key");
            }

            // Add to aligned sequences
            alignedSequences.put(gsym.getName(), gsym);

            if (verbose) {
                System.out.println(gsym.getName() + "\t" + gsym.seqString());
            }

            // The query row is found by matching the query's name or the literal label "QUERY". A
            // copy is kept so the known structure can be attached without changing the row used
            // for counting.
            if (gsym.getName().equals(this.querySequence.getName())
                    || gsym.getName().equals("QUERY")) {
                // Sets the gapped query sequence of the PSSM here
                this.gappedQuerySequence = new GappedStructureAnnotatedSequence(gsym);
                // Only a query with a known structure gets it laid onto the gapped copy; otherwise
                // the copy keeps whatever annotation the row carries.
                if (this.querySequence instanceof StructureAnnotatedSequence) {
                    this.gappedQuerySequence.createGappedStructure(((StructureAnnotatedSequence) this.querySequence).getStructureAnnotation());
                }
            }
        }

        // Set the predicted structure in the aligned sequences
        for (Sequence s : this.sequences) {
            StructureAnnotatedSequence seq = (StructureAnnotatedSequence) s;
            try {
                // A predictor output whose name is not an alignment label is reported and
                // contributes nothing.
                if (alignedSequences.get(seq.getName()) != null) {
                    // Add the structure to the gapped alignment
                    this.alignedSequences.get(seq.getName()).createGappedStructure(seq);
                } else {
                    System.err.println("Aligned sequence " + seq.getName() + " is not in alignedSequences list!");
                }
            } catch (IllegalStateException e) {
                // A failure on one row is printed and the loop carries on with the remaining
                // sequences.
                e.printStackTrace(System.err);
            }
        }

        // Create matrix
        recalculateMatrix();

        if (verbose) {
            for (GappedStructureAnnotatedSequence gappedAlignment : this.alignedSequences.values()) {
                GappedSymbolList structureAnnotation = gappedAlignment.getStructureAnnotation();
                // Output the alignments
                if (structureAnnotation != null) {
                    System.out.println(gappedAlignment.getName() + "\t" + structureAnnotation.seqString());
                } else {
                    System.out.println(gappedAlignment.getName() + "\t" + "No structure available");
                }
            }
            System.out.println(this);
        }
    }

    /**
     * Output a human readable PSSM
     *
     * @return
     */
    @Override
    public String toString() {
        // The layout is one header line of gapped query residues, then four labelled rows of
        // values, then an optional line of the true structure. readFromXMLNode relies on this: it
        // skips the first and last lines and each row's label.
        StringBuilder rv = new StringBuilder();
        String query = getGappedQuerySequence().seqString();
        // Puts four spaces after every character, e.g. "AC-" becomes "A    C    -    ", so
        // residues roughly line up with the five-character number cells.
        query = query.replaceAll("(.)", "$1    ");
        rv.append("      " + query + "\n");

        // Row indices follow the order used by recalculateMatrix and getResult: 0 gap, 1 helix, 2
        // strand, 3 coil.
        for (int i = 0; i < matrix.length; i++) {
            double[] row = matrix[i];
            switch (i) {
                case 0: {
                    rv.append("GAP   ");
                    break;
                }
                case 1: {
                    rv.append("HELIX ");
                    break;
                }
                case 2: {
                    rv.append("STRND ");
                    break;
                }
                case 3: {
                    rv.append("COIL  ");
                    break;
                }
            }
            for (int j = 0; j < row.length; j++) {
                // Locale.ROOT keeps '.' as the decimal mark so Double.parseDouble can read the
                // value back. Two decimals lose up to 0.005, which the 0.02 tolerance in equals
                // absorbs.
                rv.append(String.format(Locale.ROOT, "%1.2f ", row[j]));
            }
            rv.append("\n");
        }

        // Add the real structure as well
        if (getGappedQuerySequence() instanceof GappedStructureAnnotatedSequence
                && getGappedQuerySequence().getStructureAnnotation() != null) {
            query = ((GappedStructureAnnotatedSequence) getGappedQuerySequence()).getStructureAnnotation().seqString();
            query = query.replaceAll("(.)", "$1    ");
            rv.append("      " + query + "\n");
        }

        return rv.toString();
    }

    private Sequence querySequence;
    private GappedStructureAnnotatedSequence gappedQuerySequence;

    /**
     * Return the gappedQuerySequence sequence from the PSSM
     */
    public GappedStructureAnnotatedSequence getGappedQuerySequence() {
        // Built lazily on first use when the constructor did not find a query row by name or
        // "QUERY".
        if (gappedQuerySequence == null) {
            GappedStructureAnnotatedSequence gappedSeq = this.alignedSequences.get(this.querySequence.getName());

            if (gappedSeq == null) {
                // Thrown when no aligned row carries the query's name.
                throw new IllegalStateException("Gapped query sequence is null - the alignment passed likely doesn't include the query sequence.");
            }
            // With a known query structure, the row is copied, given that structure and cached.
            // Otherwise the aligned row itself is returned, carrying its predicted structure;
            // nothing is cached, so the warning repeats on every call.
            if (this.querySequence instanceof StructureAnnotatedSequence) {
                this.gappedQuerySequence = new GappedStructureAnnotatedSequence(gappedSeq);
                this.gappedQuerySequence.createGappedStructure(((StructureAnnotatedSequence) this.querySequence).getStructureAnnotation());
                System.out.println("Warning!  Having to rebuild gappedQuerySequence - you should probably do this before");
                return this.gappedQuerySequence;
            } else {
                // Use the predicted sequence
                System.out.println("Warning!!!!!! Using the predicted query sequence structure");
                new Exception().printStackTrace();
            }
            return gappedSeq;
        }
        return gappedQuerySequence;
    }

    /**
     * Update the PSSM with additional sequence(s)
     */
    public void update(Alignment alignment) {
        throw new IllegalStateException("Not implemented don't call this");
    }

    /**
     * Recalculate the matrix based off internal data structures
     */
    private void recalculateMatrix() {
        // Compute from alignedSequences
        PSSMlength = getGappedQuerySequence().length();

        // Compute matrix
        matrix = new double[numStates][];
        // One row per state, each as wide as the gapped query.
        for (int k = 0; k < matrix.length; k++) {
            matrix[k] = new double[PSSMlength];
        }

        // Number of rows contributing to each column, used as the divisor when normalising.
        int counts[] = new int[PSSMlength];

        // Example: if three rows reach a column with states H, H and C, helix becomes 2/3 ≈ 0.67
        // and coil 1/3 ≈ 0.33. A column no row reaches stays all zeros.
        for (int resindex = 0; resindex < PSSMlength; resindex++) {
            for (Iterator it = alignedSequences.values().iterator(); it.hasNext();) {
                GappedStructureAnnotatedSequence gappedAlignment = (GappedStructureAnnotatedSequence)it.next();
                GappedSymbolList structureAnnotation = gappedAlignment.getStructureAnnotation();
                if (structureAnnotation != null) {
                    // BioJava symbol lists are 1-based, hence resindex + 1; each annotation must
                    // span at least PSSMlength columns.
                    Symbol symbol = structureAnnotation.symbolAt(resindex + 1);
                    int stateindex = ProteusTools.convertStructureToInt(symbol);
                    // We have a secondary structure
                    if (gappedAlignment.getStructureAnnotation().firstNonGap() <= resindex + 1
                            && gappedAlignment.getStructureAnnotation().lastNonGap() >= resindex + 1) { // <--- Within the aligned region
                        matrix[stateindex][resindex] += 1;
                        counts[resindex]++;
                    }
                }
            }

            for (int j = 0; j < matrix.length; j++) {
                // Skipping empty columns avoids dividing zero by zero.
                if (counts[resindex] != 0) {
                    matrix[j][resindex] = matrix[j][resindex] / ((double) counts[resindex]);
                }
            }
        }
    }

    /**
     * Add a sequence to the PSSM; the matrix is not recomputed.
     */
    @SuppressWarnings("unchecked")
    public void addSequence(StructureAnnotatedSequence sequence) {
        this.sequences.add(sequence);

        // TODO Recompute matrix
    }

    /**
     *
     * @param sequence
     */
    public void addQuerySequence(Sequence sequence) {
        // Replaces the query but leaves any cached gappedQuerySequence unchanged.
        this.sequences.add(sequence);
        querySequence = sequence;
    }

    /**
     * Get the value at the given column and row.
     *
     * @param col
     * @param row
     * @return
     */
    public double get(int col, int row) {
        // row is the state index 0–3 and col the alignment column.
        return matrix[row][col];
    }

    /**
     * Length of Query Sequence
     *
     * @return
     */
    public int length() {
        return PSSMlength;
    }

    /**
     * Save the PSSM
     *
     * @param doc DOM Object to append PSSM to
     * @param element Element to append the PSSM to
     */
    public void saveToXML(Document doc, Element element) {
        // Add the query sequence
        Element querySeqElement = doc.createElement("querySequence");
        // The query must be set, or this throws.
        querySeqElement.setTextContent(this.querySequence.seqString());
        element.appendChild(querySeqElement);

        // Gapped query sequence
        Element gappedQuerySeqElement = doc.createElement("gappedQuerySequence");
        gappedQuerySeqElement.setTextContent(getGappedQuerySequence().seqString());
        element.appendChild(gappedQuerySeqElement);

        // Gapped query structure
        Element gappedQueryStrucElement = doc.createElement("gappedQueryStructure");
        // The gapped query must carry a structure annotation here.
        gappedQueryStrucElement.setTextContent(getGappedQuerySequence().getStructureAnnotation().seqString());
        element.appendChild(gappedQueryStrucElement);

        // The matrix is stored as the toString text. The caller's element must have a "name"
        // attribute for readFromXMLNode to work.
        Element data = doc.createElement("data");


        element.appendChild(data);
        // Matrix
        data.setTextContent(this.toString());
    }

    public Sequence getQuerySequence() {
        return this.querySequence;
    }


    /**
     * Recover a PSSM from an xml node
     * @return
     */
    public static PSSM readFromXMLNode(Node element) {
        String querySequenceStr = "";
        String gappedQuerySequenceStr = "";
        String gappedQueryStructureStr = "";
        String data = "";

        String name = "";
        {
            // getNamedItem returns null when the attribute is absent, so a missing name throws
            // here.
            name = element.getAttributes().getNamedItem("name").getNodeValue();
        }
        // Children are matched by element name, so order does not matter and whitespace text nodes
        // fall through.
        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            Node node = element.getChildNodes().item(i);
            if (node.getNodeName().equals("querySequence")) {
                querySequenceStr = node.getTextContent();
            } else if (node.getNodeName().equals("gappedQuerySequence")) {
                gappedQuerySequenceStr = node.getTextContent();
            } else if (node.getNodeName().equals("gappedQueryStructure")) {
                gappedQueryStructureStr = node.getTextContent();
            } else if (node.getNodeName().equals("data")) {
                data = node.getTextContent();
            }
        }

        // The width comes from the gapped query string, which matches the saved column count.
        PSSM pssm = new PSSM(ProteinTools.getAlphabet(), gappedQuerySequenceStr.length());

        try {
            pssm.querySequence = new SimpleSequence(ProteinTools.createProtein(querySequenceStr), "", name, new SimpleAnnotation());
            pssm.gappedQuerySequence = new GappedStructureAnnotatedSequence(new SimpleSequence(ProteinTools.createProtein(gappedQuerySequenceStr), "", name, new SimpleAnnotation()));
            pssm.gappedQuerySequence.setStructureAnnotation(new SimpleGappedSymbolList(ProteusTools.createStructure(gappedQueryStructureStr)));

            // Matrix: skip the header and trailing structure lines, and the row label of each line
            pssm.matrix = new double[pssm.numStates][pssm.PSSMlength];
            // For example, "GAP   0.10 0.25 " splits into "GAP", "0.10" and "0.25"; the label is
            // skipped and the trailing empty string is dropped by split.
            String[] lines = data.split("\n");
            // Starts at 1 to skip the residue header and stops before the last line, which is
            // taken to be the structure line.
            for (int i = 1; i < lines.length - 1; i++) {
                String [] items = lines[i].split("\\s+");
                for (int j = 1; j < items.length; j++) {
                    pssm.matrix[i - 1][j - 1] = Double.parseDouble(items[j]);
                }
            }
        } catch (IllegalSymbolException e) {
             // A bad symbol is printed and the partly filled PSSM is still returned.
             e.printStackTrace();
        }

        return pssm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PSSM)) {
            return false;
        }

        PSSM pssm = (PSSM) o;

        // Queries are compared by residue string; this expects the other PSSM's query to be set
        // whenever this one's is.
        if (querySequence != null ? !querySequence.seqString().equals(pssm.querySequence.seqString()) : pssm.querySequence != null) {
            return false;
        }

        // May build the gapped query lazily or throw, as described in getGappedQuerySequence.
        Sequence gappedSequence = this.getGappedQuerySequence();
        Sequence gappedSequence2 = pssm.getGappedQuerySequence();

        if (gappedSequence != null ? !gappedSequence.seqString().equals(
                        gappedSequence2.seqString()) : gappedSequence2 != null) {
            return false;
        }
        if (this.matrix == null && pssm.matrix != null) {
            return false;
        }
        if (pssm.matrix == null && this.matrix != null) {
            return false;
        }
        
        // Dimensions come from this matrix; the other matrix is assumed to be at least as large.
        for (int i = 0; i < this.matrix.length; i++) {
            for (int j = 0; j < this.matrix[i].length; j++) {
                // Values written at two decimals can differ by up to 0.005 after reloading, well
                // inside 0.02.
                if (Math.abs(this.matrix[i][j] - pssm.matrix[i][j]) > 0.02) { // Tolerate rounding error when writing to XML
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = this.querySequence != null ? this.querySequence.hashCode() : 0;
        return result;
    }

    /**
     * Print the consensus prediction of the PSSM and its Q3 and SOV scores,
     * unfiltered and with each filter.
     */
    public void getResult() {
        

        // Arrays sized by length(), which after construction or reload equals the alignment width.
        Symbol[] symbolList = new Symbol[this.length()];
        PredictionScore[] scores = new PredictionScore[this.length()];
        // Reads the field directly rather than the getter, so the gapped query must already have
        // been built.
        ScoreAnnotatedSequence result = new ScoreAnnotatedSequence((GappedStructureAnnotatedSequence) this.gappedQuerySequence);

        for (int i = 0; i < this.length(); i++) {
            PredictionScore score = new PredictionScore();
            score.helix = this.get(i, 1);
            score.strand = this.get(i, 2);
            score.coil = this.get(i, 3);
            score.gap = (double) this.get(i, 0);
            // getMax ignores the gap row, so a mostly gapped column still gets H, E or C.
            double max = score.getMax();
            Symbol symbol;
            // Ties go helix, then strand, then coil. A column with no data (all zeros) gives max 0
            // == helix, so it becomes H.
            if (max == score.helix) {
                symbol = (new StructureTools()).getH();
            } else if (max == score.strand) {
                symbol = (new StructureTools()).getE();
            } else {
                symbol = (new StructureTools()).getC();
            }
            if (symbol.equals(new StructureTools().getStructure().getGapSymbol())) {
                symbol = new StructureTools().getC();
            }
            symbolList[i] = symbol;
            scores[i] = score;
        }

        SimpleSymbolList structure = new SimpleSymbolList(symbolList, symbolList.length, (new StructureTools()).getStructure());
        result.setStructureAnnotation(structure);
        result.setScores(scores);

        // Drops the columns where the query has gaps, so the prediction lines up residue for
        // residue with the query for scoring.
        result = GappedStructureAnnotatedSequence.createUngappedStructure(querySequence, result);

        // The query must be a StructureAnnotatedSequence, or the cast throws.
        double q3 = ProteusTools.q3Score((((StructureAnnotatedSequence) querySequence).getStructureAnnotation()), result.getStructureAnnotation());
        double sov = ProteusTools.sovScore(((StructureAnnotatedSequence) querySequence).getStructureAnnotation(), result.getStructureAnnotation());

        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(4);
        System.out.println("PSSM Consensus:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + result);

        // Each filter is applied to the same unfiltered consensus, not chained.
        PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
        ScoreAnnotatedSequence filtered = ps2Ffilter.filter(result);

        q3 = ProteusTools.q3Score(((StructureAnnotatedSequence) querySequence).getStructureAnnotation(), filtered.getStructureAnnotation());
        sov = ProteusTools.sovScore(((StructureAnnotatedSequence) querySequence).getStructureAnnotation(), filtered.getStructureAnnotation());
        System.out.println("PSSM Consensus Filtered with PSIPASS2:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + filtered);


        SimpleFilter filter = new SimpleFilter();
        filtered = filter.filter(result);
        q3 = ProteusTools.q3Score(((StructureAnnotatedSequence) querySequence).getStructureAnnotation(), filtered.getStructureAnnotation());
        sov = ProteusTools.sovScore(((StructureAnnotatedSequence) querySequence).getStructureAnnotation(), filtered.getStructureAnnotation());
        System.out.println("PSSM Consensus Filtered with Normal filter:  Q3: " + format.format(q3) + " SOV: " + format.format(sov) + filtered);
    }
}
