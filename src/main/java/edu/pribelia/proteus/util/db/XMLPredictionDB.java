/*
 * Holds structure predictions read once from predictionDB.xml. They live in a static map from each
 * sequence to a PredictionRecord of method-keyed predictions, and every instance shares that map.
 * getInstance triggers the load, which walks the DOM tree record by record. Later lookups scan the
 * keys linearly and accept any key whose name or residue string equals the query's. add changes
 * only the map, because writeDB writes nothing, so additions last only while the process runs.
 */
package edu.pribelia.proteus.util.db;

import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.SimpleSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <pre>
 * Class : PredictionDB
 * Function: Retrieves prediction information from predictionDB.xml and saves
 * it to a map.
 *
 * The map is static, so all instances of the class share the same predictions.
 * </pre>
 */
class XMLPredictionDB implements PredictionDB, Serializable {
    protected static final String DB_FILE = "predictionDB.xml";

    protected static final String DB_NAME = "CustalW results";

    /**
     * The map is static, so the load fills it for every instance, including the fresh instance
     * that loadDB returns.
     */
    private static Map<Sequence, PredictionRecord> predictionList = new HashMap<Sequence, PredictionRecord>();

    private static XMLPredictionDB db = null;

    /**
     * Parses the file only on the first call or after clearDB; later calls return the stored
     * instance.
     */
    public static XMLPredictionDB getInstance() {
        if (db == null) {
            db = loadDB();
        }

        return db;
    }

    private static synchronized XMLPredictionDB loadDB() // load the database
                                                         // model from the XML
                                                         // file
    {
        XMLPredictionDB rv = new XMLPredictionDB();

        // get the XML file as a stream
        InputStream in = rv.getInputStream();

        // cancel the DB instantiation if there was a problem
        if (in == null) {
            // If no file is found, an empty instance is returned and the map keeps whatever it
            // already held.
            return rv;
        }

        System.out.println("Loading Prediction DB...");

        try {
            // Locks the shared map while it is being filled, in addition to the class lock held by
            // this synchronized static method.
            synchronized (predictionList) {
                // use a DOM parser to parse the XML file
                DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();

                DocumentBuilder builder = null;
                // The feature names are parser-specific. If the parser rejects one, setFeature
                // throws ParserConfigurationException, which is printed below, and no records are
                // read.
                try {
                    // do not resolve external entities or DTDs
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    builder = factory.newDocumentBuilder();

                    Document doc = builder.parse(in);
                    Element root = doc.getDocumentElement();

                    // Expects a root element whose record children carry an ID attribute and
                    // contain sequence, optional structure and predictions elements. A record
                    // without an ID makes getNamedItem return null, and the resulting
                    // NullPointerException is not caught here.
                    for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                        Node node = root.getChildNodes().item(i);
                        if (node.getNodeName().equals("record")) {
                            // Both values stay null until their elements are met, and the
                            // predictions element is processed as soon as it appears. If structure
                            // comes after predictions, the key becomes a SimpleSequence without
                            // structure; if sequence comes after, the sequence is built while
                            // seqStr is still null.
                            String seqStr = null;
                            String structStr = null;

                            // find the sequence in the XML file
                            for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                                Node subNode = node.getChildNodes().item(j);
                                if (subNode.getNodeName().equals("sequence")) {
                                    seqStr = subNode.getTextContent();
                                } else if (subNode.getNodeName().equals("structure")) {
                                    structStr = subNode.getTextContent();
                                } else if (subNode.getNodeName().equals("predictions")) {
                                    // found the predictions
                                    String id = node.getAttributes().getNamedItem("ID").getNodeValue();

                                    // make the sequence and store it in the
                                    // prediction list as the key
                                    Sequence sequence;
                                    if (structStr != null) {
                                        sequence = new StructureAnnotatedSequence(seqStr, structStr, id);
                                    } else {
                                        // Invalid residues raise IllegalSymbolException, which is
                                        // a BioException; it is caught below and ends the load,
                                        // keeping the records already stored.
                                        sequence = new SimpleSequence(ProteinTools.createProtein(seqStr), "", id, null);
                                    }

                                    // make the prediction record and add the
                                    // prediction to it, then add it to the
                                    // prediction list
                                    PredictionRecord record = new PredictionRecord(sequence);
                                    // The record is put into the map before its predictions are
                                    // added, so the loop below fills the same object the map
                                    // holds.
                                    predictionList.put(sequence, record);

                                    // add all the prediction methods results
                                    // for this sequence to the prediction
                                    // record
                                    for (int k = 0; k < subNode.getChildNodes().getLength(); k++) {
                                        // Whitespace text between elements has no child nodes, so
                                        // only prediction elements with content are kept; such an
                                        // element must carry a method attribute.
                                        Node predictionNode = subNode.getChildNodes().item(k);

                                        // only process child nodes that contain
                                        // information
                                        if (predictionNode.hasChildNodes()) {
                                            String annotation = null;
                                            String score = null;

                                            // get the annotation and score from
                                            // each prediction node
                                            for (int l = 0; l < predictionNode.getChildNodes().getLength(); l++) {
                                                if (predictionNode.getChildNodes().item(l).getNodeName().equals(
                                                        "annotation")) {
                                                    annotation = predictionNode.getChildNodes().item(l)
                                                            .getTextContent();
                                                } else if (predictionNode.getChildNodes().item(l).getNodeName().equals(
                                                        "score")) {
                                                    score = predictionNode.getChildNodes().item(l).getTextContent();
                                                }
                                            }

                                            // make a prediction sequence with
                                            // the structure and scores, and add
                                            // it to the prediction record
                                            ScoreAnnotatedSequence prediction = new ScoreAnnotatedSequence(seqStr,
                                                    annotation, id, score);
                                            // A missing annotation or score element leaves that
                                            // argument null. A second prediction with the same
                                            // method in one record replaces the first, because
                                            // PredictionRecord keys them in a HashMap.
                                            record
                                                    .add(predictionNode.getAttributes().getNamedItem("method")
                                                            .getNodeValue(), prediction);
                                        }
                                    }
                                }
                            }
                        }
                    } // finished loading the database
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BioException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs even after a parse error, so the stream is closed on every path past the
                // null check.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("Done");

        // return database
        return new XMLPredictionDB();
    }

    private InputStream getInputStream() { // looks for the XML file on the
                                           // classpath, then in the working
                                           // directory
        InputStream in = getClass().getResourceAsStream(DB_FILE);

        // A name without a leading slash resolves inside this class's package, so the classpath
        // root is tried next; null is returned when neither resource nor the working-directory
        // file exists.
        if (in == null) {
            in = getClass().getResourceAsStream("/" + DB_FILE);
        }

        if (in == null) {
            try {
                in = new FileInputStream(DB_FILE);
            } catch (FileNotFoundException e) {
            }
        }

        return in;
    }

    @Override
    public boolean contains(Sequence sequence) {
        // Matches by name or residue string rather than by key equality, so a query with a
        // different name but the same residues still counts as present.
        Iterator it = predictionList.keySet().iterator();
        while (it.hasNext()) {
            Sequence seq = (Sequence) it.next();
            if (seq.getName().equals(sequence.getName()) || seq.seqString().equals(sequence.seqString())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean contains(Sequence sequence, String method) {
        // The first key that matches decides the answer. If several keys match, HashMap iteration
        // order picks which one, and later matches are not consulted.
        for (Sequence seq : predictionList.keySet()) {
            if (seq.getName().equals(sequence.getName()) || seq.seqString().equals(sequence.seqString())) {
                PredictionRecord predictionRecord = predictionList.get(seq);
                return predictionRecord.contains(method);
            }
        }

        return false;
    }

    /**
     * Returns the record object held in the map, so changes made to it are seen by all later
     * lookups; returns null when nothing matches.
     */
    public PredictionRecord get(Sequence sequence) {
        Iterator it = predictionList.keySet().iterator();
        while (it.hasNext()) {
            Sequence seq = (Sequence) it.next();
            if (seq.getName().equals(sequence.getName()) || seq.seqString().equals(sequence.seqString())) {
                return predictionList.get(seq);
            }
        }

        return null;
    }

    /**
     * Returns null both when no sequence matches and when the matching record has no prediction
     * for methodName.
     */
    public ScoreAnnotatedSequence get(Sequence sequence, String methodName) {
        Iterator it = predictionList.keySet().iterator();
        while (it.hasNext()) {
            Sequence seq = (Sequence) it.next();
            if (seq.getName().equals(sequence.getName()) || seq.seqString().equals(sequence.seqString())) {
                return predictionList.get(seq).get(methodName);
            }
        }

        return null;
    }

    private synchronized void writeDB() {
        // the database is not written back to the XML file
    }

    /**
     * Replaces only a record whose key the map treats as equal; a record that merely shares the
     * name or residues stays beside the new one.
     */
    public synchronized void add(Sequence querySequence, PredictionRecord predictionRecord) {
        predictionList.put(querySequence, predictionRecord);

        writeDB();
    }

    /**
     * Joins an existing record whenever any stored key matches by name or residues. For example, a
     * query named x with the residues of stored 1c5z_B adds its prediction to the 1c5z_B record.
     * Only a query that matches neither starts a new record keyed by itself.
     */
    public synchronized void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction) {
        PredictionRecord record;
        if (contains(querySequence)) {
            record = get(querySequence);
        } else {
            record = new PredictionRecord(querySequence);
            add(querySequence, record);
        }

        // An existing prediction for the same method is replaced.
        record.add(methodName, prediction);

        writeDB();
    }

    @Override
    public void remove(StructureAnnotatedSequence sequence, String methodName) {
        throw new IllegalArgumentException("Not implemented");
    }

    /**
     * Affects every instance, since both fields are static, and makes the next getInstance parse
     * the file again.
     */
    public void clearDB() {
        predictionList.clear();
        db = null;
    }

    public static void main(String[] args) throws BioException {
        final XMLPredictionDB db = XMLPredictionDB.getInstance();
        SeqSeeDB.getInstance();
        System.out.print("DB has " + db.size() + " sequences");
        db.writeDB();
    }

    /**
     * @return number of sequences in the DB
     */
    public int size() {
        // Counts sequence keys, not predictions: a record holding three methods counts once.
        return predictionList.size();
    }

    public Iterator<Sequence> iterator() {
        // Iterates the live key set, so removing through the iterator drops that sequence's record
        // from the shared map, and changing the map during iteration can throw
        // ConcurrentModificationException.
        return predictionList.keySet().iterator();
    }

}
