/*
 * Aligns a query's BLAST hit sequences with the external ClustalW program. run() writes the hits
 * to a FASTA file, runs the configured ClustalW command on it, and feeds the resulting .aln file
 * through a SAX parser whose handler builds the alignment. When useCache is set, an alignment
 * already stored for the query ends the run early. When addToDB is set, a new result is stored
 * afterwards.
 */
package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.program.sax.ClustalWAlignmentSAXParser;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.HashSequenceDB;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.alignment.SimpleAlignment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ClustalWRunner extends AlignmentProgramRunner {
	
	/**
	 * Only stores the arguments; no work happens until run() is called. The list is raw, so each
	 * element must be a Sequence or the cast in run() fails.
	 */
	public ClustalWRunner(Sequence query, List blastSequences) {
		querySequence = query;
		this.blastSequences = blastSequences;
	}

	@Override
	public void run() {
		// Check if this is in the database first
		if(useCache) {
			AlignmentDB alignmentDB = AlignmentDB.getInstance();
			if(alignmentDB.contains(querySequence)) {
				alignment = alignmentDB.get(querySequence);
				finished = true;
				return;
			}
		}

		finished = false;
		alignment = null;
		ClustalWAdapter adapter = new ClustalWAdapter();

		try{
			// Write input file for ClustalW
			SequenceDB db = new HashSequenceDB();
			for(Iterator sequences = blastSequences.iterator(); sequences.hasNext();)
				db.addSequence((Sequence)sequences.next());
			
			// The identifier names the input file and the .aln and .dnd files that ClustalW writes
			// beside it, and cleanup() deletes all three by this prefix.
			String fname = getUniqueIdentifier();
			String infile = fname + ".db";
			FileOutputStream blastfile = new FileOutputStream(infile);
			SeqIOTools.writeFasta(blastfile, db);
			blastfile.close();
			
			// Run ClustalW
			try {
				System.out.println("Running ClustalW on " + blastSequences.size() + " sequences...");
				String clustalCmd = Config.getConfig().getStringValue("clustalw.command");
				// Runtime.exec splits this string on whitespace, so the configured command may
				// carry its own arguments, with the input path appended last.
				Process clustalProc = Runtime.getRuntime().exec(clustalCmd + " " + infile);
				
				// Drain the process's error and output streams
				StreamHandler errorReader = new StreamHandler(clustalProc.getErrorStream(), "ERROR");
				// Both pipes are read on their own threads so the child cannot stall on a full
				// pipe buffer while waitFor blocks.
				StreamHandler outputReader = new StreamHandler(clustalProc.getInputStream(), "OUTPUT");
				
				errorReader.start();
				outputReader.start();
				
				int exitVal = clustalProc.waitFor();
				System.out.println("ClustalW ExitValue: " + exitVal);
				
				if (exitVal != 0) {
					System.out.println("ClustalW failed");
					System.out.println(errorReader.getInputString());
					System.out.println(outputReader.getInputString());
					
					cleanup(fname);
					
					// On a non-zero exit the result becomes a one-sequence alignment holding only
					// the first hit, keyed by its name, so callers still get a non-null alignment.
					HashMap sequenceCollection = new HashMap();
					sequenceCollection.put(blastSequences.get(0).getName(), blastSequences.get(0));
					alignment = new SimpleAlignment(sequenceCollection);
					
					return;
				}
				
				// Parse the alignment
				XMLReader oParser = new ClustalWAlignmentSAXParser();
				try{
					oParser.setFeature("http://xml.org/sax/features/namespaces",true);
					oParser.setFeature("http://xml.org/sax/features/namespace-prefixes",true);
				} catch(Exception e){
					System.out.println("WARNING: ignoring attempt to set illegal combination of parser features");
					System.out.println(e);
				}

				// Read the results
				oParser.setContentHandler(adapter);
				FileInputStream alnStream = new FileInputStream(fname+".aln");
				try {
					oParser.parse(new InputSource(alnStream));
				} finally {
					alnStream.close();
				}
				alignment = adapter.getAlignment();
			}
			catch (IOException e) {
				System.out.println("Error running ClustalW");
				System.out.println(e);
				return;
			}
			finally {
				cleanup(fname);
			}

		} catch(Throwable t){
			t.printStackTrace();
		} finally {
			// This runs on every path after the cache check, including failures. The alignment,
			// or the one-sequence fallback after a non-zero exit, is stored; a run that gave
			// neither stores nothing.
			if(addToDB && alignment != null) {
				AlignmentDB alignmentDB = AlignmentDB.getInstance();
				alignmentDB.add(querySequence, alignment);
			}
			finished = true;
		}
	}

	/**
	 * File.delete just returns false for a missing file, so the second call on the failure path,
	 * here and in the finally, does no harm.
	 */
	private static void cleanup(String filename) {
		File f = new File(filename + ".db");
		f.delete();
		f = new File(filename + ".aln");
		f.delete();
		f = new File(filename + ".dnd");
		f.delete();
	}
}
