package edu.pribelia.proteus.util;

import edu.pribelia.proteus.logging.ProteusLogger;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;

/**
 * Represents a flatfile database of annotated secondary structure sequences.
 */
public class StructureDB extends Thread implements SequenceIterator, SequenceDB, Cloneable {
	/** the name of this database (filename) */
	private String db_file;

	/** 
	 * a map of sequence name to the SequenceDB Sequence.
	 */
	protected Map<String, Sequence> sequences = new HashMap<String, Sequence>();

    /**
     * A map from ID (an integer: 0 for first sequence, 1 for second, etc.)
     * to the name.  Used with SequenceDB getSeqeunce()
     */
    protected Map<Integer, String> idToSequence = new HashMap<Integer, String>();

    /**
     * Shared cursor over the keys of sequences, used by hasNext and nextSequence. Order is HashMap
     * key order, not file order. Rebuilt by reloadDB, reset and sequenceIterator().
     */
    protected Iterator sequenceIterator;
	
    /**
     * DB name
     */
    private static final String DB_NAME =
        "Vadar-Annotated Secondary Structure Sequence Database";

    /**
     * The number of entries to store in memory.
     * Currently, the DB can only store up to maxInt sequences
     */
    private static final int SEQUENCES_TO_LOAD = Integer.MAX_VALUE;

    /**
     * When true, writeDB writes the two '#' header lines after each name line.
     */
    private boolean writeComments = true;

    private static ProteusLogger logger = ProteusLogger.getLogger();
    
	/**
	 * Empty DB constructor
	 */
	public StructureDB(){	
	}
	
	/**
	 * Loads the file at once. Throws IllegalArgumentException when the name is found neither on
	 * disk nor on the classpath.
	 */
	public StructureDB(String filename){
		db_file = filename;
		reloadDB();
	}

    /**
     * Used by clone(). The two maps are filled with fresh entries, so adding or removing names in
     * the copy leaves the template's maps alone. The Sequence objects themselves are shared, and
     * the copy gets its own cursor from the start.
     */
    private StructureDB(StructureDB template) {
        db_file = template.db_file;
        for(String seqName : template.sequences.keySet()) {
            sequences.put(seqName, template.sequences.get(seqName));
        }

        for(Integer id : template.idToSequence.keySet()) {
            idToSequence.put(id, template.idToSequence.get(id));
        }

        this.sequenceIterator = sequences.keySet().iterator();
    }

	/**
	 * (Re)load DB from disk, overwriting any current entries
	 */
	public void reloadDB(){
		InputStream inputStream = findInputStream();

		reloadDB(inputStream);
	}

    /**
     * Format: '#' starts a comment running to the end of the line, and '>' starts a record whose
     * name is the rest of the line. Each residue line is followed by one annotation line. IDs
     * restart at 0 on every reload.
     */
    public void reloadDB(InputStream inputStream) {
        logger.log("Reloading structure DB...");
		sequences.clear();
		idToSequence.clear();
		try{
			BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ));

			String line;
			StringBuffer proteinString = null;
			StringBuffer annotationString = null;
			String name = null;
            int ID = 0;
			while( ( line = reader.readLine() ) != null ){
				// The comment is stripped before trimming, so "ACDE  # note" becomes "ACDE".
				if ( line.indexOf('#') != -1 ){
                    line = line.substring(0, line.indexOf('#'));
                }
				
				line = line.trim();
				// Blank and one-character lines are skipped, so a bare ">" starts no record.
				if ( line.length() > 1 ){
					//beginning of sequence line?
					if ( line.charAt(0) == '>' ){
						
						//Reset if appropriate
						if(proteinString!=null && proteinString.length()>4){
                            // The length test counts spaces, since they are removed only in
                            // endSequence. "AB C D" has length 6, so its 4 residues are kept.
                            ID = endSequence(proteinString, annotationString, name, ID);
						}
						name = line.substring(1);
						proteinString = new StringBuffer(100);
						annotationString = new StringBuffer(100);
					}
					else{
                        proteinString.append(line);
                        // The next physical line is taken as the annotation as it stands, without
                        // comment stripping or trimming.
                        annotationString.append(reader.readLine());
					}
				}
                if(ID > SEQUENCES_TO_LOAD)
                    break;
			}
			//adds sequences again for the last sequence in the DB
			if(proteinString!=null && proteinString.length()>4){
                endSequence(proteinString, annotationString, name, ID);
			}
		} catch( java.io.FileNotFoundException ex ){
			System.out.println( "Cannot find " + db_file );
		} catch( java.io.IOException ex ){
			System.out.println( "Error reading " + db_file );
            ex.printStackTrace();
            throw new IllegalStateException("Error reading " + db_file, ex);
		} finally {
			if(inputStream != null)
				try { inputStream.close(); } catch (IOException ex) {}
		}
        sequenceIterator =sequences.keySet().iterator();
        logger.log("Done");
    }

    /**
     * Returns the next free ID. It advances only when construction succeeds, so a rejected record
     * reuses its ID and IDs stay 0..n-1. A repeated name replaces the earlier sequence, and both
     * IDs then resolve to the later one.
     */
    private int endSequence(StringBuffer proteinString, StringBuffer annotationString, String name, int ID) {
        if(proteinString != null) {
            despace(proteinString);
            despace(annotationString);
            try {
                StructureAnnotatedSequence annotatedSequence = new StructureAnnotatedSequence(proteinString, annotationString, name);
                sequences.put(name, annotatedSequence);
                idToSequence.put(ID, name);
                ID++;
            } catch (IllegalSymbolException e) {
                System.err.println("Protein with ID "+name+" is invalid");
                e.printStackTrace();
            }
        }
        return ID;
    }

    /**
     * Lookup order: file path relative to the working directory, then a resource relative to this
     * class's package, then a resource from the classpath root, then the file path again.
     */
    private InputStream findInputStream() {
        InputStream in = null;

        //first try the file path, then the classpath
		try{
			in = new FileInputStream(db_file);
            logger.debug("Using DB file "+new File("").getAbsolutePath()+"/"+db_file);
        } catch( FileNotFoundException fnf ){}

		if (in == null) {
			// may be in the classpath
			in = getClass().getResourceAsStream(db_file);
			if (in!= null) {
                logger.debug("Using DB file "+getClass().getResource(db_file).getPath());
            }
        }

		if (in == null) {
			// may be in the classpath - try with /
			in = getClass().getResourceAsStream("/"+db_file);
			if (in!= null) {
                logger.debug("Using DB file "+getClass().getResource("/"+db_file).getPath());
            }
        }

		if (in == null) {
			try{
				in = new FileInputStream(db_file);
            } catch( FileNotFoundException fnf ){
				//handled by the check below
			}
        }
		if (in == null) {
			throw new IllegalArgumentException(db_file +
					" is not in the classpath.  try adding \".\"");
        }

		//wrap for gzip
		InputStream inputStream;
		try {
			// The GZIPInputStream constructor reads and checks the header, consuming bytes from
			// in. Plain input therefore has to be reopened rather than reused. When nothing
			// reopens, null is returned.
			inputStream = new GZIPInputStream(in);
		} catch (IOException e) {
			//not gzipped, reopen the plain stream
			try { in.close(); } catch (IOException ex) {}
			try {
				inputStream = new FileInputStream(db_file);
			} catch (java.io.FileNotFoundException ex) {
				inputStream = null;
			}
			if(inputStream==null)
				inputStream = getClass().getResourceAsStream(db_file);
			if(inputStream==null)
				inputStream = getClass().getResourceAsStream("/"+db_file);
			if(inputStream==null)
				try {
					inputStream = new FileInputStream(db_file);
				} catch (java.io.FileNotFoundException ex) {
					//file is missing; a null stream is returned
				}
        }
        return inputStream;
    }

    /**
     * Convenience method.
     */
    public boolean hasNext() {
        // Needs a prior reload, reset or sequenceIterator() call; the no-argument constructor
        // leaves the cursor null.
        return sequenceIterator.hasNext();
    }

    /**
     * See Iterator.
     */
    public Sequence nextSequence() throws NoSuchElementException, BioException {
        // The HashMap key iterator throws ConcurrentModificationException if the map changed after
        // the cursor was made.
        return sequences.get(sequenceIterator.next());
    }

    public int size() {
        return sequences.size();
    }


    /**
	 * Get the name of this DB
     * @return the db name
	 */
	public String getDBName(){
		return DB_NAME;
	}

    /**
     * Return the sequence with the given name
     * @param s      the name of the sequence
     * @return the sequence
     * @throws IllegalIDException if no sequence with that name exists
     */
    public Sequence getSequence(String s) throws IllegalIDException {
        // The underscore fallback matches names stored with the padding writeDB adds: "1ABC" also
        // finds "1ABC_".
        Sequence rv = sequences.get(s);
        if(rv == null)
            rv = sequences.get(s+"_"); //also try the name padded with an underscore
        if(rv == null)
            throw new IllegalIDException("Sequence with ID " + s + " does not exist in "+db_file);
        return rv;
    }

    /**
     * Return the sequence with the given ID
     * @param ID     the ID of the sequence
     * @return the sequence
     * @throws org.biojava.bio.BioException if no sequence with that ID exists
     */
    public Sequence getSequence(int ID) throws BioException {
        // An unknown ID yields a null name, and get(null) returns null, so it ends in
        // IllegalIDException. So does an ID whose name was removed.
        Sequence rv = sequences.get(idToSequence.get(ID));
        if(rv==null)
            throw new IllegalIDException("Sequence with ID " + ID + " does not exist in "+db_file);
        return rv;
    }

    /**
     * No ID is assigned here, so the sequence is reachable by name and by iteration but not by
     * getSequence(int).
     */
    public void addSequence(Sequence sequence) throws IllegalIDException, BioException {
        assert sequence.getName() != null;
        sequences.put(sequence.getName(), sequence);
	}

    public boolean containsSequence(String s) {
        // Accepts the underscore variant as getSequence does; removeSequence matches the exact
        // name only.
        return sequences.containsKey(s) || sequences.containsKey(s+"_");
    }

    public void removeSequence(String s) throws IllegalIDException {
        if(sequences.remove(s) == null) {
            throw new IllegalIDException("Sequence with ID " + s + " does not exist in "+db_file);
        }
    }

    /**
     * Writes the contents of the database to a sequence fasta format file.
	 * @param writer the PrintStream to write to.
	 */
	public void writeDB(PrintStream writer){
		// Holds the map's monitor for the whole write; the other methods of this class take no
		// lock.
		synchronized(sequences) {
			for( String seqName : sequences.keySet() ){
				Sequence sequence = sequences.get(seqName);
				// Four-character names are padded: "1ABC" is written as "1ABC_".
				if(seqName.length()==4)
					seqName = seqName + "_";
                writer.println(">" + seqName);

                if(writeComments) {
				    //write headers expected by tools
				    writer.println("#BRKHAVN ID: " + seqName);
				    writer.println("#NUM RESIDU: " + sequence.length());
                }
				writer.println();

				//write the sequence and its structure annotation
				String seqStr = sequence.seqString();
                String structStr = null;
				if ( sequence instanceof StructureAnnotatedSequence )
                    structStr = ((StructureAnnotatedSequence) sequence).getStructureAnnotation().seqString();
				//loop through the entire sequence by chunks
				for(int i=0; i<sequence.length(); i+=50) {
					assert structStr != null;
					assert structStr.length() == seqStr.length();
                    String line = seqStr.substring( i, Math.min(i+50, seqStr.length()));
					// add a space after every 10-character chunk
					line = line.replaceAll( "(\\w{10})", "$1 ");
					writer.println( line );
                    line = structStr.substring( i, Math.min(i+50, seqStr.length()));
                    // switch strand to pseudo-domain: B
                    line = line.toUpperCase().replace("E", "B");
					// add a space after every 10-character chunk
					line = line.replaceAll( "(\\w{10})", "$1 ");
					writer.println( line );
					writer.println();
				}
            }
		}
	}

    public void addChangeListener(ChangeListener changeListener) {
        // We don't do this
    }

    public void addChangeListener(ChangeListener changeListener, ChangeType changeType) {
        // We don't do this
    }

    public void removeChangeListener(ChangeListener changeListener) {
        // We don't do this
    }

    public void removeChangeListener(ChangeListener changeListener, ChangeType changeType) {
        // We don't do this
    }

    public boolean isUnchanging(ChangeType changeType) {
        // We can't change
        return true;
    }

    /**
     * The HashMap key set is a live view, so removing from it removes sequences.
     */
    public Set ids() {
        return sequences.keySet();
    }

    /**
     * Returns this, so all callers share one cursor, and calling it again restarts iteration for
     * all of them.
     */
    public SequenceIterator sequenceIterator() {
        // Reset the sequence iterator and return us (since we are both sequence DB and just iterator
        sequenceIterator = sequences.keySet().iterator();
        return this;
    }

    public FeatureHolder filter(FeatureFilter featureFilter) {
        // Not implemented
        return null;
    }

    /**
     * Only ' ' is removed; tabs stay. The index is not advanced after a delete, so runs of spaces
     * are fully removed.
     */
    private void despace(StringBuffer proteinString) {
        int i = 0;
        while(i < proteinString.length()){
            if(proteinString.charAt(i) == ' '){
                proteinString.deleteCharAt(i);
            }
            else
                i++;
        }
    }

    public static void main (String[] argc) throws FileNotFoundException, BioException {
        if(argc.length==0){
            StructureDB db = new StructureDB("pdbstruct.fa");
            logger.debug("DB has "+db.size()+" sequences");

            SequenceIterator it = db;

            while (it.hasNext()) {
                try {
                    logger.debug(it.nextSequence().toString());
                } catch (BioException e) {
                    e.printStackTrace();
                }
            }
            db.writeDB(System.out);
        } else if (argc[0].equals("-size")) {
            StructureDB db = new StructureDB(argc[1]);

            System.out.print("DB has "+db.size()+" sequences");
        } else {
            StructureDB db = new StructureDB(argc[0]);
            PrintWriter writer = new PrintWriter("tmPDB");

            System.out.print("DB has "+db.size()+" sequences");

            SequenceIterator it = db;

            while (it.hasNext()) {
                StructureAnnotatedSequence seq = (StructureAnnotatedSequence) it.nextSequence();
                writer.println(">"+seq.getName());
                writer.println(seq.seqString());
            }

            writer.close();
        }
    }

    @Override
    public StructureDB clone() {
        return new StructureDB(this);
    }

    /**
     * Resets the shared cursor. Any annotation letter other than H, E or C (in either case) throws
     * RuntimeException. Example: 30 H, 20 E and 50 C give helix 0.3, strand 0.2, coil 0.5.
     */
    public DatabaseStatistics getStats() throws BioException {
        DatabaseStatistics dbStats = new DatabaseStatistics();
        new StructureTools();
        reset();
        SequenceIterator it = sequenceIterator();
        while (it.hasNext()) {
            StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) it.nextSequence();
            String sl = sequence.getStructureAnnotation().seqString().toUpperCase();
            for(int i=0; i<sl.length(); i++){
                char c = sl.charAt(i);
                switch(c){
                    case 'H':
                        dbStats.helix+= 1.0;
                        break;
                    case 'E':
                        dbStats.strand+= 1.0;
                        break;
                    case 'C':
                        dbStats.coil+= 1.0;
                        break;
                    default:
                        throw new RuntimeException("Wrong character");
                }

                dbStats.numResidues++;
            }
        }
        dbStats.normalize();
        return dbStats;
    }
    
    public void reset(){
        sequenceIterator = sequences.keySet().iterator();
    }

    public class DatabaseStatistics{
        public double coil;
        public double helix;
        public double strand;
        public int numResidues;
        public String toString(){
            String result = "";
            result = result + "Total number of residues = "+numResidues+"\n";
            result = result + "Helix = "+helix+"\n";
            result = result + "Coil = "+coil+"\n";
            result = result + "Strand = "+strand+"\n";
            return result;
        }
        /**
         * Fractions are computed in place; numResidues stays a count. An empty database gives 0/0,
         * so each fraction is NaN.
         */
        public void normalize(){
            double total = coil + helix + strand;
            coil = coil / total;
            helix = helix / total;
            strand = strand / total;
        }
    }


    public boolean isWriteComments() {
        return writeComments;
    }

    public void setWriteComments(boolean writeComments) {
        this.writeComments = writeComments;
    }
}
