/*
 * Keeps ClustalW alignments in memory, keyed by their query sequence. They are loaded once from a
 * gzipped text file, and the whole file is rewritten whenever an entry is added. getInstance
 * creates the single shared instance through loadDB, which looks for the file as a classpath
 * resource and then in the working directory, and starts empty if the file is not found. contains
 * and get match on the query's name. add stores the entry and calls writeDB, which writes every
 * entry to the working-directory file in the format loadDB parses.
 */
package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.biojava.bio.BioException;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;

public class AlignmentDB {

    private static final String DB_FILE = "align.db.gz";    
    private static final String DB_NAME = "ClustalW results";

    /**
     * Keys are the query sequences; contains and get scan them by name, so with two keys of the
     * same name a lookup returns whichever one the iteration reaches first.
     */
    private Map<Sequence, Alignment> alignmentList = new HashMap<Sequence, Alignment>();

    private static AlignmentDB db = null;

    /**
     * Returns an instance of the AlignmentDB
     *
     * @return AlignmentDB instance
     */
    public static synchronized AlignmentDB getInstance() {
        // Loads at most once; after clearDB resets db, the next call reads the file again.
        if (db == null)
            db = loadDB();
        return db;
    }


    /**
     * loads the ClustalW alignments
     *
     * @return AlignmentDB instance
     */
    private static synchronized AlignmentDB loadDB() {

        AlignmentDB rv = new AlignmentDB();

        // The name without a leading slash is resolved relative to this class's package, and the
        // slash form from the classpath root; the working directory is the last place tried.
        InputStream in = rv.getClass().getResourceAsStream(DB_FILE);

        if (in == null)
            in = rv.getClass().getResourceAsStream('/' + DB_FILE);

        if (in == null)
            try {
                in = new FileInputStream(DB_FILE);
            }
            catch (FileNotFoundException e) {
                //swallow
            }

        // A missing file is not an error: the empty instance is returned, and the first add
        // creates the file.
        if (in == null) {
            System.out.println("Alignment database does not exist... creating a new one.");
            return rv;
        }
        BufferedReader reader = null;
        System.out.println("Loading ClustalW Alignment DB...");

        try {
            synchronized (rv.alignmentList) {
                // Each entry is a ">>name : sequence" line for the query,
                // followed by "name: sequence" lines up to an empty line
                final SymbolTokenization toke = ProteinTools.getAlphabet().getTokenization("token");
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(in)));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines that do not start with ">>", such as the blank line before each entry,
                    // are skipped. For example, ">>q1 : MKV" gives the name "q1" and the sequence
                    // "MKV", both trimmed.
                    if (line.startsWith(">>")) {
                        //get the name and alignment
                        Map<String, SymbolList> alignList = new HashMap<String, SymbolList>();
                        line = line.substring(2);
                        final String querySeqName = line.substring(0, line.indexOf(':')).trim();
                        final String querySeqStr = line.substring(line.indexOf(':') + 1).trim();

                        // Rows end at an empty line or at end of input. Every row line needs a
                        // ':', since the name is cut before its first colon, and a repeated row
                        // name replaces the earlier row.
                        while ((line = reader.readLine()) != null) {
                            //read until empty line
                            if (line.equals(""))
                                break;
                            //read the name and sequence

                            final String name = line.substring(0, line.indexOf(':')).trim();
                            final String seqStr = line.substring(line.indexOf(':') + 1).trim();
                            final SymbolList symList = new SimpleSymbolList(toke, seqStr);
                            alignList.put(name, new SimpleSequence(symList, "", name, new SimpleAnnotation()));
                        }
                        final SymbolList symList = new SimpleSymbolList(toke, querySeqStr);
                        final SimpleSequence key = new SimpleSequence(symList, "", querySeqName, new SimpleAnnotation());
                        // The query becomes the map key and is not added as a row of its own
                        // alignment.
                        rv.alignmentList.put(key, new SimpleAlignment(alignList));
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (BioException e) {
            e.printStackTrace();
        }
        finally {
            // Closing the reader also closes the gzip and underlying streams; the raw stream is
            // closed directly only when the reader was never built.
            try {
                if (reader != null)
                    reader.close();
                else
                    in.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("Done");
        return rv;
    }

    /**
     * Returns true if this alignment db contains the sequence
     *
     * @param sequence query
     * @return true if it contains the seuqence
     */
    public boolean contains(Sequence sequence) {

        Iterator it = alignmentList.keySet().iterator();
        while (it.hasNext()) {
            final Sequence seq = (Sequence) it.next();
            if (seq.getName().equals(sequence.getName()))
                return true;
        }
        return false;
    }

    /**
     * Gets the alignment for the query sequence
     *
     * @param sequence query sequence
     * @return alignment
     */
    public Alignment get(Sequence sequence) {

        Iterator it = alignmentList.keySet().iterator();
        while (it.hasNext()) {
            final Sequence seq = (Sequence) it.next();
            if (seq.getName().equals(sequence.getName()))
                return alignmentList.get(seq);
        }
        return null;
    }


    /**
     * writes the database out
     */
    private synchronized void writeDB() {

        OutputStream out = null;
        try {
            synchronized (alignmentList) {
                String s;
                out = new GZIPOutputStream(new FileOutputStream(DB_FILE));
                Iterator it = alignmentList.keySet().iterator();
                while (it.hasNext()) {
                    final Sequence querySequence = (Sequence) it.next();

                    final Alignment alignment = alignmentList.get(querySequence);

                    //write the query sequence
                    s = "\n>>" + querySequence.getName() + " : " + querySequence.seqString() + "\n";
                    out.write(s.getBytes());

                    // write the alignment
                    final Iterator<Sequence> seqIt = (Iterator) alignment.symbolListIterator();
                    while(seqIt.hasNext()) {
                        Sequence seq =  seqIt.next();
                        out.write((seq.getName() + ": " + seq.seqString() + "\n").getBytes());
                    }
                }
                out.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (out != null)
                try {
                    out.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }


    /**
     * adds the alignment to the database
     *
     * @param querySequence   sequence
     * @param alignment alignment
     */
    public synchronized void add(Sequence querySequence, Alignment alignment) {
        // Every add rewrites the whole file, so the cost grows with the size of the database.
        alignmentList.put(querySequence, alignment);
        writeDB();
    }

    /**
     * clears the database from memory
     */
    public void clearDB() {
        // Clearing the map and the static reference makes the next getInstance load a new instance
        // from the file, while callers still holding this object see it empty.
        alignmentList.clear();
        db = null;
    }

}
