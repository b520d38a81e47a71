package edu.pribelia.proteus.util;

import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * The structure flat-file DB's writer and reader: StructureDB with no argument
 * reads pdbstruct.fa from the working folder (target/work) and writes it in its
 * own format to stdout; that text is read back, and counted with -size.
 */
public class StructureDBTest extends TestCase {

	private static final String LONG = "MKVLAGHHTEGSTWEKLLAAMKVLAGHHTEGSTWEKLLAAMKVLAGHHTEGSTWEKLLAA";
	private static final String LONG_SS = "CHHHHHHHHCCCEEEEECCCCCCHHHHHHHHHHHCCEEEECCEEEECCCHHHHHHHHHCC";

	public void testWrittenDBReadsBack() throws Exception {
		PrintStream file = new PrintStream(new FileOutputStream("pdbstruct.fa"));
		file.println(">1abc");
		file.println(LONG);
		file.println(LONG_SS);
		file.println(">2xyzB");
		file.println("GSTWE KLLAA");
		file.println("CCBBB BHHHH");
		file.close();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed));
			StructureDB.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// a four-letter name gets an underscore; strands are written as B, 50 residues a block
		assertTrue(text, text.contains(">1abc_\n#BRKHAVN ID: 1abc_\n#NUM RESIDU: 60\n\n"
				+ "MKVLAGHHTE GSTWEKLLAA MKVLAGHHTE GSTWEKLLAA MKVLAGHHTE \n"
				+ "CHHHHHHHHC CCBBBBBCCC CCCHHHHHHH HHHHCCBBBB CCBBBBCCCH \n\n"
				+ "GSTWEKLLAA \nHHHHHHHHCC \n\n"));

		file = new PrintStream(new FileOutputStream("written.db"));
		file.print(text.substring(text.indexOf('>')));
		file.close();
		StructureDB db = new StructureDB("written.db");
		assertEquals(2, db.size());
		StructureAnnotatedSequence seq = (StructureAnnotatedSequence) db.getSequence("1abc");
		assertEquals("1abc_", seq.getName());
		assertEquals(LONG, seq.seqString());
		assertEquals(LONG_SS, seq.getStructureAnnotation().seqString().toUpperCase());
		seq = (StructureAnnotatedSequence) db.getSequence("2xyzB");
		assertEquals("GSTWEKLLAA", seq.seqString());
		assertEquals("CCEEEEHHHH", seq.getStructureAnnotation().seqString().toUpperCase());

		printed.reset();
		try {
			System.setOut(new PrintStream(printed));
			StructureDB.main(new String[] { "-size", "written.db" });
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().endsWith("\nDB has 2 sequences"));
	}
}
