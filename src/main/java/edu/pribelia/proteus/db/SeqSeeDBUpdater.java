/*
 * Removes near-duplicate sequences from a structure database and writes what remains to a new
 * file. The constructor loads the full database and clones it. removeRedundantSequences walks the
 * full database in order. For each sequence still in the clone, it compares against every other
 * sequence in the clone and deletes any partner shorter than 3 residues or more than 95 percent
 * identical. The clone is written out once, after the whole pass.
 */
package edu.pribelia.proteus.db;

import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.utils.ChangeVetoException;

public class SeqSeeDBUpdater {
	/**
	 * Identity must exceed this for a partner to be dropped; with the strict > below, 95.0 is kept
	 * and 95.1 removed.
	 */
	final int SEQUNCE_IDENTITY_THRESHOLD = 95;
	
	StructureDB FullDB;
	StructureDB NewDB;
	String outputFileName;
	
	public SeqSeeDBUpdater(String fullDBFileName,String outputFileName) {
		FullDB = new StructureDB(fullDBFileName);
		NewDB = FullDB.clone();
		this.outputFileName = outputFileName;
		
	}
	
	public void removeRedundantSequences() throws BioException, ChangeVetoException, FileNotFoundException {
		for (int i=0;i<FullDB.size();++i) {
			Sequence sequence = FullDB.getSequence(i);
			// A sequence already removed from the clone is skipped as a query, so it cannot remove
			// others.
			if (NewDB.containsSequence(sequence.getName())) {
				for(int j=0;j<NewDB.size();++j) {
					Sequence sequence2;
					try {
						sequence2 = NewDB.getSequence(j);
					} catch (IllegalIDException e) {
						continue;
					}
					// Skips pairing the query with itself; the alignment list holds the query
					// first, then the partner.
					if (!sequence.equals(sequence2)){
						ArrayList<Sequence> sequenceList = new ArrayList<Sequence>();
						sequenceList.add(sequence);
						sequenceList.add(sequence2);
						// Very short partners, such as a 2-residue peptide, are dropped without
						// aligning.
						if (sequence2.length() < 3) {
							removeSequence(sequence2,"Removed "+ sequence2.getName() +" has less than 3 residues");
						}
						else {			
							XAlignRunner runner = new XAlignRunner(sequence,sequenceList);
							runner.setAddToDB(false);
							runner.run();
								
							Map<String,Map<String,Double>> ppshMap;
							try {
								ppshMap = runner.getPPSHMap();
							} catch (IllegalStateException ex) {
								continue;
							}
							if (ppshMap != null) {
								// Identity is read as map[partner][query]; a value of 96.2 removes
								// the partner.
								Double percentIdentity = ppshMap.get(sequence2.getName()).get(sequence.getName());
								if (percentIdentity > this.SEQUNCE_IDENTITY_THRESHOLD) {
									removeSequence(sequence2,"Removed "+ sequence2.getName() +" "+percentIdentity + " similar to " + sequence.getName());
								}
							}
						}
					}
				}
			}
		}
		// Created or truncated only after all removals are done.
		PrintStream out = new PrintStream(outputFileName);
		NewDB.writeDB(out);
		out.close();
	}

	/**
	 * Deletes by name from the clone, prints the reason and returns a fresh iterator over the
	 * clone.
	 */
	private SequenceIterator removeSequence(Sequence sequence, String message) throws BioException, ChangeVetoException {
		NewDB.removeSequence(sequence.getName());
		SequenceIterator newDBIterator = NewDB.sequenceIterator();
		System.out.println(message);
		return newDBIterator;
	}

	public static void main(String[] args) throws BioException, ChangeVetoException, FileNotFoundException {
		// Both file names are relative to the working directory.
		SeqSeeDBUpdater updater = new SeqSeeDBUpdater("seqsee.db","newSeqSee.db");
		updater.removeRedundantSequences();
	}
}
