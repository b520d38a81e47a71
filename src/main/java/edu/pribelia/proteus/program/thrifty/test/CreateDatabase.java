/*
 * Parses each file in a fixed directory whose name ends in "pdb", keeps only its first chain
 * without hetero atoms, and turns that chain's backbone angles into a sequence annotated with
 * secondary structure. Sequences that are not empty are collected in a StructureDB. The whole
 * collection is written to seqsee9.db by writeDB, once during the run each time the count reaches
 * a multiple of 1000 and again after the last file. The first five files also print their sequence
 * and any SeqSeeDB entry with the same name, for comparison.
 */
package edu.pribelia.proteus.program.thrifty.test;

import edu.pribelia.proteus.program.homodeller.Angle;
import edu.pribelia.proteus.program.homodeller.HomodellerUtils;
import edu.pribelia.proteus.program.thrifty.AngleConverter;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.StructureDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TreeMap;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * Parse PDB files to create a database of structure annotated sequences.
 */
public class CreateDatabase
{
	public static void main(String[] args)
	{
		File pdbDir = new File("/home/user/proteus_web/data/pdb/pdbdata/");
		File outputFile = new File("seqsee9.db");
		// The filter checks only the name suffix, so any file ending in "pdb" is parsed.
		File[] files = pdbDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("pdb");
			}
		});
		PDBFileParser parser = new PDBFileParser();
		StructureDB structureDB = new StructureDB();
		int i = 0;
		
		for (File f : files) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(f));
				Structure structure;
				try {
					structure = parser.parsePDBFile(reader);
				} finally {
					reader.close();
				}
				// Only chain 0 is used; any further chains in the file are ignored.
				Chain ch = structure.getChain(0);
				HomodellerUtils.removeHetatoms(ch);
				TreeMap<Integer,Angle> angles = HomodellerUtils.getAngles(ch);
				// The secondary-structure annotation comes from the angles computed on the chain
				// after its hetero atoms are removed.
				StructureAnnotatedSequence sequence = AngleConverter.convertToSecondaryStructure(ch.getSequence(), angles);
				sequence.setName(structure.getPDBCode() + ch.getName());
				// Empty sequences are named but never stored, so they never reach the output file.
				if (sequence.length() > 0)
					structureDB.addSequence(sequence);
				// The post-increment counts every file that got this far, so only the first five
				// files, counting empty ones, print and are compared.
				if (i++ < 5) {
					System.out.println(sequence);
					SeqSeeDB db = SeqSeeDB.getInstance();
					if (db.containsSequence(sequence.getName())) {
						Sequence result = db.getSequence(sequence.getName());
						System.out.println(result);
					}
				}
				// Each checkpoint rewrites the whole file from the start, so an interrupted run
				// still leaves the sequences collected up to the last multiple of 1000.
				if (structureDB.size() % 1000 == 0) {
					PrintStream writer = new PrintStream(outputFile);
					writeDB(structureDB.sequenceIterator(), writer);
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalIDException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		System.out.println("DB has " + structureDB.size() + " sequences");
		try {
			// The final write replaces any checkpoint file with the complete database.
			PrintStream writer = new PrintStream(outputFile);
			writeDB(structureDB.sequenceIterator(), writer);
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void writeDB(SequenceIterator sequenceIterator, PrintStream writer) {
		try {
			while (sequenceIterator.hasNext()) {
				Sequence sequence = sequenceIterator.nextSequence();
				String seqName = sequence.getName();
				// A four-character name gets '_' appended, so "1ABC" becomes "1ABC_".
				if (seqName.length()==4) 
					seqName = seqName + '_';
				writer.println(">" + seqName);
				String structStr = null;
				if (sequence instanceof StructureAnnotatedSequence) {
					structStr = ((StructureAnnotatedSequence) sequence).getStructureAnnotation().seqString();
				}
				// The structure string is written in chunks of 50 states; for length 120 that
				// gives lines of 50, 50 and 20.
				for (int i = 0; i < sequence.length(); i += 50) {
					assert (structStr != null);
					String line = structStr.substring(i, Math.min(i + 50, structStr.length()));
					// Upper-case the states and write strands as B
					line = line.toUpperCase().replace("E", "B");
					// Add spaces like SeqSee
					line = line.replaceAll("(\\w{10})", "$1 ");
					writer.println(line);
				}
				// Add an extra line between sequences
				writer.println();
			}
		} catch (BioException e) {
			e.printStackTrace();
		}
	}
}
