package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.ChangeVetoException;
import org.biojava.utils.io.CountedBufferedReader;
import org.biojava.utils.io.RandomAccessReader;
import org.xml.sax.SAXException;

/**
 * This class reads an NCBI-BLAST output stream and returns lists of sequences that can be used to generate alignments.
 */
public class MyBlastParser {
	/**
	 * States run HEADER → SUMMARY → ALIGNMENT → DONE. HEADER goes straight to DONE on "No hits
	 * found".
	 */
	enum State {HEADER, SUMMARY, ALIGNMENT, DONE};

	private int alignmentStart = -1;
	private int alignmentEnd = -1;

	private static final int STATIC_READ_AHEAD_LIMIT = 20000000;	
	
	/**
	 * Fills `seqList` with one gapped sequence per hit, with the query named "QUERY". If no
	 * alignment rows were read, `seqList` is left unchanged.
	 */
	public void parseBlastResult(Sequence querySequence, File file, List<GappedSequence> seqList) throws IllegalSymbolException, IOException, ChangeVetoException, SAXException {
		if (seqList == null) {
			throw new IllegalArgumentException("Can't pass in null sequence list - this needs to be populated with the results");
		}
		
		// IDs, sequences and blockSequences
		// are persisted between lines
		// so that blocks of results can be read.
		Map<String,String> sequences = new HashMap<String,String>();
		Map<String,String> blockSequences = new HashMap<String,String>();
		Map<String,String> blastIDTOPDBID = new HashMap<String,String>();
		Map<String,Double> evalues = new HashMap<String,Double>();
		Map<String,Integer> scores = new HashMap<String,Integer>();
		List<String> IDs = new ArrayList<String>();
		// "QUERY" is first so the first row of an alignment block maps to it through
		// `sequenceIndex` 0.
		IDs.add("QUERY");
		
		State state = State.HEADER;
		int sequenceIndex = 0;

		// parsing variables
		int lastIteration = -1;
		
		// Follow pointer through file so that
		// we only need store the linear parts
		// in memory
		//
		// TODO: Add special case for rejected hits:
		//
		// <big><b>>pdb|2WZM|D Chain D, Crystal Structure Of The Ubiquitin-Conjugating Enzyme Vps23
		//         With A Vps23-Eap30 Complex</b></big>
		// <br>Length=8
		//
		//	Minimum Score 12.50% identity and Maximum Score 95.00% identity<br> Revised Score (RS): -1	Identities: 1 (12.5%)	Positives: 7 (87.5%)
		long offset = 0;

		// TODO: Figure out if psiblast was run in the first place.
		// The code below gets the final round of blast run,
		// which forces psi-blast
		
		int READ_AHEAD_LIMIT = (int)Math.min(Runtime.getRuntime().totalMemory()/4, STATIC_READ_AHEAD_LIMIT);
		// A quarter of the current heap total, capped. Example: 64 MB gives 16,777,216; 256 MB
		// gives 67,108,864, capped to 20,000,000.
		if (READ_AHEAD_LIMIT > STATIC_READ_AHEAD_LIMIT) READ_AHEAD_LIMIT = STATIC_READ_AHEAD_LIMIT;
		
		RandomAccessReader reader = new RandomAccessReader(new RandomAccessFile(file.getAbsolutePath(), "r"));
		CountedBufferedReader bf = new CountedBufferedReader(reader);
		// Need to scan the whole file once,
		// possible the result was the last BLAST run
		bf.mark(READ_AHEAD_LIMIT);
		String line;
		try {
		// The first pass stops at "Matrix:" and records the file pointer after the last "Results
		// from round" line. Without such a line, `offset` stays 0 and `lastIteration` stays -1,
		// meaning not PSI-BLAST.
		while((line = bf.readLine()) != null) {
			
			// Let's try and get the pointer to the last run,
			// so we don't need caching the whole inmemory
			if (line.contains("Results from round")) {
				// "Results from round 3" gives "3".
				String tmp = line.replaceFirst(".*Results from round (\\d+)", "$1");
				lastIteration = Integer.parseInt(tmp);			
				offset = bf.getFilePointer();			
				continue;
			} 
			
			if (line.contains("Matrix:")) {
				break;
			}
		}
		} finally {
			reader.close();
		}
		// A new buffered reader is needed so no data buffered from the first pass is reused after
		// the seek.
		reader = new RandomAccessReader(new RandomAccessFile(file.getAbsolutePath(), "r"));
		bf = new CountedBufferedReader(reader);
		try {

		try {
			reader.seek(offset);
		} catch (IOException e) {
			e.printStackTrace();
		}

		while((line = bf.readLine()) != null) {

			switch (state) {
				case HEADER:
					if (line.contains("No hits found")) {
						state = State.DONE;
						// This breaks only the switch; the break after the switch then ends the
						// loop.
						break;
					} 
					
					if (lastIteration == -1) {
						// not PSI-Blasted
						if(line.contains("Sequences producing significant alignments")) {
							state = State.SUMMARY;
						}
						continue;
					}
				
				// PSI-Blasted
					if(line.contains("Sequences used in model and found again:")) {
						state = State.SUMMARY;
					}
					continue;
					
				case SUMMARY:			
					// Case 1: BLAST is done (because Model converged)
					// Ignore End cycle: after BLAST is done
					if(line.contains("Sequences not found previously or not previously below threshold:") 
							|| line.contains("CONVERGED!")) {
						// The mark is moved to the latest round divider. A later `reset()` rewinds
						// to it, so fewer than READ_AHEAD_LIMIT characters may be read in between.
						bf.mark(READ_AHEAD_LIMIT);
						continue;
					}
					
					// e.g.,
					// 1beg A                                                                   	241	1e-156
					if (line.trim().length() > 0) {
						if ( (lastIteration != -1) && line.contains("QUERY") ) {
							// The lines after the mark are read again, this time in ALIGNMENT
							// state.
							bf.reset();
							
							state = State.ALIGNMENT;						
							for(String ID : IDs) {
								sequences.put(ID,"");
							}				
							continue;
						}
													
						String[] split = line.split("\\s{2,}");

						// Summary lines must be at least 60 characters long, or `substring`
						// throws.
						String ID = line.substring(0, 60).trim();
						// Fields are split on two or more spaces. "1beg A   241   1e-156" gives
						// bits "241" and evalue "1e-156".
						String bits = split[split.length-2];
						String evalue = split[split.length-1];
						
						if (evalue.startsWith("e")) {
							// "e-10" becomes "1e-10" so `Double.valueOf` accepts it.
							evalue = "1" + evalue;
						}
						
						IDs.add(ID);
						evalues.put(ID, Double.valueOf(evalue));
						// A decimal bit score is rounded to the nearest integer.
						scores.put(ID, (int)Math.round(Double.parseDouble(bits)));
					} else if(IDs.size() > 1){
						// Case 2: If not converged then continue
						// string could be blank if no alignment produced
						// i.e., Summary Empty line
						if (lastIteration != -1) {
							// NEXT Summary
							bf.mark(READ_AHEAD_LIMIT);
							continue;
						}
						
						// Without PSI-BLAST, the first blank line after at least one hit ends the
						// summary.
						state = State.ALIGNMENT;						
						for(String ID : IDs){
							sequences.put(ID,"");
						}
					}
					continue;

				case ALIGNMENT:
					if (!(line.contains("Database:") ) && 
							!line.matches("Searching.*done") &&
							!line.contains("No hits found")) {
						if (line.trim().length() > 0) {
							// process aligned sequence: chunks
							
							// Tokenize
							// e.g, "QUERY 74 .............. 145" or "1beg_ 234 .............   463"
							String[] split = line.split("\\s+");
							
							String ID = split[0];
							
							String sequencefrag;
							// Four tokens are ID, start, fragment, end. The start is taken from
							// the first query row only, while the end is overwritten by every
							// block and so holds the last one.
							if (split.length == 4) {
								sequencefrag = split[2];
								
								if( isQuery(ID)) {	
									if (alignmentStart == -1) {
										alignmentStart = Integer.parseInt(split[1]);
									}
									alignmentEnd = Integer.parseInt(split[3]);
								}
								
							} else if (split.length < 2) {
								throw new IllegalStateException("Error parsing line (state = " + state + ")\n" + line);
							} else {
								sequencefrag = split[1];
							}
							
							String sequenceID;
							
							// The nth new row ID maps to the nth summary ID. This assumes rows
							// appear in summary order with the query first.
							if(!blastIDTOPDBID.containsKey(ID)) {
								sequenceID = IDs.get(sequenceIndex++);
								blastIDTOPDBID.put(ID,sequenceID);
							} else {
								sequenceID = blastIDTOPDBID.get(ID);								
							}
							assert sequences.containsKey(sequenceID);
								
							// Only the last fragment seen per row in a block is kept.
							blockSequences.put(sequenceID,sequencefrag);
						} else {
							// END of ALIGNMENT block
							
							// append the block fragments to sequences
							fillBlocks(IDs,sequences, blockSequences);
							// Resetting the index matters only for IDs not yet mapped.
							sequenceIndex = 0;
						}				
					} else {
						// END OF BLAST: either 
						// case 1: blast results exists
						//
						// Sequences not found previously or not previously below threshold:
						
						// OR
						//
						// case 2: null results BLAST
						// No hits found
						//
						// OR
						//
						// case 3: no more Blast Iterations
						// transition to DONE
						state = State.DONE;
						
						
						// append the block fragments to sequences
						fillBlocks(IDs, sequences,blockSequences);
					}
					continue;

				default:
					continue;
			}
			// Only reached when no hits were found in the header
			break;
		}
			
		} finally {
			bf.close();
		}
		
		// This check runs only when assertions are enabled.
		assert State.DONE == state : "Did not finish parsing: left in state: " + state + "\n line = " + line;
		
		blockSequences.clear();
		
		System.gc();

		// Parse out the empty blocks when this happens
		if (sequences.size() == 0) {
			return;
		}
		
		createAlignment(sequences, seqList);
		
		ensureQueryLength(querySequence, seqList);
		
		for(GappedSequence seq : seqList) {
			// Attach the e-value and score of each hit
			seq.getAnnotation().setProperty("e-value", evalues.get(seq.getName()));
			seq.getAnnotation().setProperty("score", scores.get(seq.getName()));
		}
	}

	/**
	 * Either name marks the query row.
	 */
	private boolean isQuery(String ID) {
		return ID.equals("QUERY") || ID.equals("1_0");
	}

	/**
	 * When BLAST ran on part of the query, this restores the unaligned ends and pads every row
	 * with matching gaps.
	 */
	private void ensureQueryLength(Sequence querySequence, List<GappedSequence> seqList) throws IllegalSymbolException {
		GappedSequence gappedQuery = null;
		// have to find the gapped blast sequence
		// associated with the query sequence
		int gapPosition = -1;
		int i = 0;
		for(GappedSequence gs : seqList) {
			if (isQuery(gs.getName())) {
				gappedQuery = gs;
				gapPosition = i;
				break;
			}
			i++;	
		}
		assert gappedQuery != null : "Can't find query sequence in BLAST result list";

		// check to see whether we need to increase the
		// length of the query, happens when a domain
		// of a query is run through BLAST
		if (gappedQuery.getSourceSymbolList().length() != querySequence.length()) {
			assert alignmentStart != -1 : "AlignmentStart never got assigned";
			
			// The value of alignmentStart - us to mean
			// that the pre-query is alignmentStart - 1
			String prefix = querySequence.seqString().substring(0, alignmentStart - 1);
			// The value of alignmentEnd - us to mean
			// that the post-query includes the alignmentEnd
			String suffix = querySequence.seqString().substring(alignmentEnd);

			String newQuery = prefix + gappedQuery.seqString() + suffix; 

			GappedSequence newGappedQuery = ProteinTools.createGappedProteinSequence(newQuery, "QUERY");		
			// In that example, 100 − 70 = 30.
			int addedLength = querySequence.length() - gappedQuery.getSourceSymbolList().length();
			String gappedQueryString = newGappedQuery.seqString();
			int offset = 0;
			int numResidues = 0;
			// `offset` counts columns before residue `alignmentStart`+1. Without gaps in the
			// prefix it is 11, so `offset − 1` = 10 leading gaps.
			for(int seqIndex = 0; seqIndex < gappedQueryString.length(); seqIndex++) {
				if (gappedQueryString.charAt(seqIndex) != '-') {
					numResidues++;
				}

				if (numResidues > alignmentStart) {
					break;
				}
				offset++;
			}
			// Have to increment the gap locations in the
			// aligned BLAST sequences accordingly
			for(GappedSequence gs : seqList) {
				// Trailing gaps are added first so the end position is not shifted by the leading
				// ones. In the example that is 30 − 10 = 20.
				gs.addGapsInView(gs.length() + 1, addedLength - (offset - 1));
				gs.addGapsInView(1, offset - 1);
				
				assert gs.length() == newGappedQuery.length();

			}
			
			// The new query replaces the old one at its original index.
			seqList.set(gapPosition, newGappedQuery);
		}
	}

	private void fillBlocks(List<String> IDs, Map<String,String> sequences, Map<String,String> blockSequences) {
		String queryFrag = blockSequences.get("QUERY");
		if (queryFrag == null) {
			return;
		}
		for(String ID: IDs) {
			String value = sequences.get(ID);
			String seqFrag = blockSequences.get(ID);
			if (seqFrag == null) {
				seqFrag = queryFrag.replaceAll(".", "-");
			}
			// Every ID in `IDs` gets the current block's fragment appended, or gaps when it has no row.
			sequences.put(ID, value + seqFrag);
		}
		blockSequences.clear();
	}

	/**
	 * Only rows reaching the maximum length are kept. Order follows HashMap iteration, which is
	 * why the query is later found by name.
	 */
	private void createAlignment(Map<String,String> sequences, List<GappedSequence> seqList) throws IllegalSymbolException {
		int length = 0;
		for(String ID : sequences.keySet()) {
			length = Math.max(length, sequences.get(ID).length());
		}
		
		for(String ID : sequences.keySet()) {
			String seqStr = sequences.get(ID);			
			
			if (seqStr.length() >= length) {
				GappedSequence gapped = ProteinTools.createGappedProteinSequence(sequences.get(ID),ID);
				seqList.add(gapped);
			}
		}
	}
	
	
	public static void main(String[] args) {
		// Needs "vadarEVA.db" in the working directory and a "PDB" config key.
		StructureDB db = new StructureDB("vadarEVA.db");
		try {
			Sequence seq = db.getSequence("1a47");
			
			BlastSettings settings = new BlastSettings();
			settings.setSequence(seq);
			settings.setBlasttype(BlastSettings.BLASTTYPE.PSIBLAST);
			settings.setEvalue(0.001);
			settings.setDatabase(Config.getConfig().getStringValue("PDB"));
			settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);
			
			BlastRunner blastRunner = new BlastRunner(settings);
			blastRunner.run();
			List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
			System.out.println("BlastP results: ");
			for(GappedSequence sequence: blastSequences) {
					System.out.println(sequence.getName() + ": " + sequence.seqString());
			}
		} catch (BioException e) {
			e.printStackTrace();
		}
	}
}
