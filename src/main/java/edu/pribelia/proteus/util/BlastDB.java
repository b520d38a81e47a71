package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

public class BlastDB {
    private static final String DB_FILE = "blast.db.gz";
    private static final String DB_NAME = "BLAST results";


    /*
     * map of mappings. mapp the query sequence names to their blast results
     */
    private static Map<String, List<Sequence>> blastList = new HashMap<String, List<Sequence>>();

    private BlastDB db = null;

    /**
     * Not implemented; always throws
     *
     * @return never returns
     */
    private BlastDB getInstance() {
        throw new IllegalStateException("Not implemented");
    }


    /**
     * loads the blast database from file
     *
     * @return Blastdb instance
     */
    private BlastDB loadDB() {

        try {
            InputStream in;
            String s;
            in = new GZIPInputStream(new FileInputStream(DB_FILE));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));


            while ((s = reader.readLine()) != null) {

                if (s.startsWith(">>")) {
                    //grab all the blast results from the query
                    while ((s = reader.readLine()) != null) {

                    }

                }

            }


        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;


    }

    /**
     * Returns true if this blast db contains the sequence
     *
     * @param sequence query
     * @return true if it contains the seuqence
     */
    public static boolean contains(Sequence sequence) {
        return false;
    }

    /**
     * Gets the blast list from the query sequence
     *
     * @param sequence query sequence
     * @return blastlist
     */
    public static List<Sequence> get(Sequence sequence) {
        return null;
    }


    /**
     * writes the database out
     */
    private static void writeDB() {

        try {
            // Holds the map's lock while iterating, so no other writeDB on this map interleaves
            // with this one.
            synchronized (blastList) {
                OutputStream out;
                String s;
                // Overwrites blast.db.gz each time. Each query is a ">>name" line followed by its
                // hits as FASTA records.
                out = new GZIPOutputStream(new FileOutputStream(DB_FILE));
                Iterator it = blastList.keySet().iterator();
                while (it.hasNext()) {
                    final String seqName = (String) it.next();

                    final List<Sequence> seqList = blastList.get(seqName);

                    //write the query sequence
                    s = ">>" + seqName + "\n";

                    out.write(s.getBytes());

                    // write the blast results
                    final Iterator<Sequence> seqIt = seqList.iterator();
                    while (seqIt.hasNext()) {
                        Sequence seq = seqIt.next();
                        // FASTA records go straight into the gzip stream. The stream is closed
                        // only after every query has been written.
                        SeqIOTools.writeFasta(out, seq);
                    }
                }
                out.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * adds the blast results to the database
     *
     * @param name    name of the query sequence
     * @param seqList list of sequences
     */
    public static void add(String name, List<Sequence> seqList) {


    }
}
