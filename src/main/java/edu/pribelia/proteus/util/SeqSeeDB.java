/*
 * Lazily created single StructureDB loaded from the file named by the seqsee_db setting (default
 * seqsee.db.gz). The same object serves as a SequenceIterator and runs as a daemon thread, which
 * the constructor starts. When reload_seqsee_db is set, that thread checks the file's modification
 * time every DB_RELOAD_INTERVAL minutes and calls reloadDB when the time changes. The set-building
 * methods pick sequences by index through the inherited getSequence(int), either at random or at
 * fixed strides, and they print and skip any index that fails. main dumps the sequences or their
 * structure annotations from the command line.
 */
package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;

/**
 * Singleton class that returns StructureAnnotatedSequences.
 */
@SuppressWarnings("unchecked")
public class SeqSeeDB extends StructureDB implements Runnable {
	/** Name of the raw database file. The file must be imported to create a new database. */
	private static final String DB_FILE = "seqsee.db.gz";
	/** The single instance of SeqSeeDB. */
	private static SeqSeeDB db = null;
	/** Default sequence accession number for SeqSeeDB = "1EIWA". */
	private static final String DEFAULT_SEQUENCE = "1EIWA";



	/**
	 * The first call loads the database through the StructureDB constructor and starts the reload
	 * thread. Later calls return that same object until releaseDB clears it.
	 */
	public static SeqSeeDB getInstance() {
		if (db == null)
			db = new SeqSeeDB();

		return db;
	}

	/**
	 * Drops the reference and interrupts the daemon thread already started so that it ends. The
	 * next getInstance starts another one.
	 */
	public static void releaseDB() {
		if (db != null)
			db.interrupt();
		db = null;
	}

	private SeqSeeDB() {
		super(Config.getConfig().getStringValue("seqsee_db", DB_FILE));
		// setDaemon must come before start, because Thread rejects it afterwards. As a daemon, the
		// reload thread does not keep the JVM running.
		setDaemon(true);
		start();
	}

	/**
	 * Allows for creation of new databases.
	 * @param argc options are: -makePDB, -makeStructureDB, or -num 
	 */
	public static void main(String[] argc) {
		if (argc.length == 0) {
			System.out.println("Options: -makePDB | -makeStructureDB | -num");
		} else if (argc[0].equals("-num")) {
			try {
				// -num prints the sequence count and the inherited statistics.
				SeqSeeDB instance = SeqSeeDB.getInstance();
				System.out.println("Size = " + instance.size());
				System.out.println(instance.getStats());
			} catch (BioException e) {
				e.printStackTrace();
			}
		} 
		
		else if (argc[0].equals("-makePDB")) {
			try {
				SeqSeeDB instance = SeqSeeDB.getInstance();
				// -makePDB writes each non-empty sequence to nrPDB in the working directory as a
				// FASTA-style pair: a >name line, then the residues.
				String fileName = "nrPDB";
				PrintWriter writer = new PrintWriter(fileName);
				try {
				StructureAnnotatedSequence seq;
				System.out.print("DB has " + instance.size() + " sequences");

				for (SequenceIterator it = instance; it.hasNext(); ) {
					// The cast assumes the database holds only StructureAnnotatedSequence objects;
					// any other type throws ClassCastException.
					seq = (StructureAnnotatedSequence) it.nextSequence();
					if (seq.length() > 0) {
						writer.println(">" + seq.getName());
						writer.println(seq.seqString());
					}
				}

				} finally {
					writer.close();
				}
				// Releasing interrupts the reload thread, which ends at its sleep.
				SeqSeeDB.releaseDB();
				System.out.println("DB is in " + fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			}
		} 
		
		else if (argc[0].equals("-makeStructureDB")) {
			try {
				SeqSeeDB instance = SeqSeeDB.getInstance();
				StructureAnnotatedSequence seq;
				// Unlike -makePDB, this writes every sequence, including empty ones, with its
				// structure annotation string in place of residues.
				PrintWriter writer = new PrintWriter("structures.db");

				for (SequenceIterator it = instance; it.hasNext(); ) {
					seq = (StructureAnnotatedSequence) it.nextSequence();
					writer.println(">" + seq.getName());
					writer.println(seq.getStructureAnnotation().seqString());
				}

				writer.close();
				SeqSeeDB.releaseDB();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("Options: -makePDB | -makeStructureDB | -num");
		}
	}

	/**
	 * Creates the instance when none exists, as getInstance does, then looks up 1EIWA by ID.
	 */
	public static Sequence getTestSequence() throws IllegalIDException {
		if (db == null)
			db = new SeqSeeDB();

		return db.getSequence(DEFAULT_SEQUENCE);
	}
	
	public List getRandomSequences(int numToGet, int low, int high) {
		int random;
		List seqList = new ArrayList();
		for (int i = 0; i < numToGet; i++) {
			// Math.round makes both bounds reachable but gives them half the weight of the others.
			// With low 0 and high 4, indexes 0 and 4 each come up with chance 1/8, and 1, 2 and 3
			// each with 1/4. Draws may repeat.
			random = (int) Math.round(Math.random() * (high - low)) + low;
			try {
				seqList.add((StructureAnnotatedSequence) super.getSequence(
						random));
			}
			catch (BioException e) {
				e.printStackTrace();
			}
		}
		
		return seqList;
	}
	
	public List getRandomSequences(int numToGet) {
		// Spans the whole database, from index 0 to size - 1.
		return getRandomSequences(numToGet, 0, super.sequences.size() - 1);
	}
	
	public List getEvaluationSet(int numToGet) {
		return getEvaluationSet(numToGet, 0, 1000);
	}
	
	public List<StructureAnnotatedSequence> getTrainingSet(int numToGet) {
		List<StructureAnnotatedSequence> seqList = 
			new ArrayList<StructureAnnotatedSequence>();
		// Takes every second index from 1000 upward: numToGet 3 gives 1000, 1002 and 1004.
		for (int i = 0; i < numToGet * 2; i += 2) {
			try {
				seqList.add((StructureAnnotatedSequence) 
						super.getSequence(i + 1000));
			}
			catch (BioException e) { e.printStackTrace(); }
		}
		
		return seqList;
	}
	
	public List getEvaluationSet(int numToGet, int low, int high) {
		List<StructureAnnotatedSequence> seqList = 
			new ArrayList<StructureAnnotatedSequence>();
		// Takes every third index starting at low: low 0 and numToGet 4 give 0, 3, 6 and 9.
		for (int i = 0; i < numToGet * 3; i += 3) {
			try {
				seqList.add((StructureAnnotatedSequence) super.getSequence(
						i + low));
			}
			catch (BioException e) {
				e.printStackTrace();
			}
		}
		
		return seqList;
	}
	
	public List getEvaluationSet2(int numToGet, int low, int high, int interval) {
		List<StructureAnnotatedSequence> seqList = 
			new ArrayList<StructureAnnotatedSequence>();
		// The step is drawn at random from 1 to interval - 1 (1 for an interval of 1). With a step
		// of 4, numToGet 5 and high 100, the offsets are 0, 4, 8, 12 and 16.
		interval = 1 + (int) (Math.random() * (interval - 1));
		// The bound is the smaller of numToGet * interval and high, and it limits the offset from
		// low rather than the index. With low 50, high 10 and a step of 4, the indexes are 50, 54
		// and 58.
		for (int i = 0; i < Math.min(numToGet * interval, high); i += interval) {
			try {
				seqList.add((StructureAnnotatedSequence) super.getSequence(
						i + low));
			}
			catch (BioException e) {
				e.printStackTrace();
			}
		}
		
		return seqList;
	}
	
	public void run() {
		// The interval and the reload flag are read once, when the thread starts. The file name is
		// read again from Config at each check, so a changed seqsee_db setting is picked up.
		Config config = Config.getConfig();
		int INTERVAL_MINUTES = config.getIntValue("DB_RELOAD_INTERVAL", 60);
		// The conversion uses int arithmetic: 60 minutes gives 3,600,000 ms, and above about
		// 35,791 minutes the product overflows.
		int INTERVAL_MILLIS = INTERVAL_MINUTES * 60 * 1000;
		boolean reloadDB = Config.getConfig().getBooleanValue(
				"reload_seqsee_db");
		File f = new File(Config.getConfig().getStringValue("seqsee_db",
				DB_FILE));
		// lastModified is 0 for a missing file, so a file that appears later counts as a change.
		long time = f.lastModified();
		
		if (reloadDB) {
			Logger logger = Logger.getLogger(SeqSeeDB.class);
			
			while (true) {
				try {
					Thread.sleep(INTERVAL_MILLIS);
				}
				catch (InterruptedException e) {
					// The finally block still runs once before this return, so a changed file is
					// reloaded even while the thread is ending.
					return;
				}
				finally {
					f = new File(Config.getConfig().getStringValue(
							"seqsee_db", DB_FILE));
					if (f.lastModified() != time) {
						logger.debug("DB File: " +f.toString());
						reloadDB();
					}
					// The time is read after any reload, so the next check compares against the
					// file's time as it is now.
					time = f.lastModified();
				}
			}
		}
	}
}
