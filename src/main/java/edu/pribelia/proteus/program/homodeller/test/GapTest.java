/*
 * Tests check which query residues LoopInserter reports as gaps between a query and a database
 * protein sequence, each given as an aligned string. Each case builds two gapped BioJava protein
 * sequences, reads the template structure "102L" through HomodellerImpl.readTemplateStructure, and
 * passes all three to a LoopInserter. It then calls findGaps and compares each Gap's query
 * residues with an expected string, in order. Most cases go through testGaps, which also checks
 * the gap count and returns the inserter so that later tests can pass a second findGaps result to
 * mergeGaps and check the merged list.
 */
package edu.pribelia.proteus.program.homodeller.test;

import edu.pribelia.proteus.program.homodeller.Gap;
import edu.pribelia.proteus.program.homodeller.HomodellerImpl;
import edu.pribelia.proteus.program.homodeller.LoopInserter;

import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * JUnit 3 test case: every public void method whose name starts with "test" runs as a test, and
 * each one rereads the template structure, which is why every test declares IOException.
 */
public class GapTest extends TestCase {
	/**
	 * Unlike testGaps, this checks only the first eight gaps by index and never the total count,
	 * so extra gaps after the eighth would go unnoticed.
	 */
	public void testFindGaps2() throws IOException, IllegalSymbolException  {
		String query =    "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAA-AKSELDKA-GRNTNGVITKDEA--LFNQDVDAAVRGILRNAKLKPVYDSLDAVRRAALINMVFQMGETGVAGFTNSLRMLQQKRWDEAAVNLAKSRWYNQTPNRAKRVITTFRTGTWDAYKNL";
		String database = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLFNQDVDAAV-GILRNAKLKP-YDSLDAVRRAALINMVFQMGETGVAGFTNS--MLQQKRWDEAAVNLAKSRWY--TPNRAKRVITTFRTGTWDAYK~~";
		
		GappedSequence querySeq = ProteinTools.createGappedProteinSequence(query, "Query");
		GappedSequence databaseSeq = ProteinTools.createGappedProteinSequence(database, "DB");
		
		Structure structure = HomodellerImpl.readTemplateStructure("102L");
		LoopInserter loopInserter = new LoopInserter(structure, querySeq, databaseSeq);
		// The setters receive the same sequences as the constructor, before findGaps is called.
		loopInserter.setQuerySeq(querySeq);
		loopInserter.setDatabaseSeq(databaseSeq);
		
		// The regex adds a space after each full block of ten characters, so "MNIFEMLRIDEGLR"
		// prints as "MNIFEMLRID EGLR", which makes alignment columns easy to count by eye.
		System.out.println(querySeq.seqString().replaceAll("(.{10})", "$1 "));
		System.out.println(databaseSeq.seqString().replaceAll("(.{10})", "$1 "));
		
		List<Gap> gaps = loopInserter.findGaps();
		for(Gap g:gaps) {
			System.out.print(g);
			// BioJava subStr is 1-based and inclusive, so this prints the ungapped query residues
			// from getAdjustedStart()+1 through getAdjustedEnd(), a second view to set beside the
			// gap's own query sequence.
			System.out.println(",  " + querySeq.getSourceSymbolList().subStr(g.getAdjustedStart()+1, g.getAdjustedEnd()));
		}
		
		Gap gap = gaps.get(0);
		// The query reads "NAA-AKS", with the single gap column opposite the database K, and the
		// expected gap is "AAK".
		assertEquals("AAK", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(1);
		assertEquals("AGR", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(2);
		assertEquals("ALF", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(3);
		assertEquals("VRG", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(4);
		assertEquals("PVY", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(5);
		assertEquals("SLR", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(6);
		assertEquals("YNQ", gap.getQueryGapSequence().seqString());
		
		gap = gaps.get(7);
		// The last gap, "NL", covers the final two query residues, which sit opposite the two
		// trailing "~" characters of the database string.
		assertEquals("NL", gap.getQueryGapSequence().seqString());
	}

	/**
	 * Expected strings are varargs, so a call with one empty string ("") expects exactly one gap
	 * whose query residues are empty.
	 */
	private LoopInserter testGaps(String query, String database, String ... expectedGaps) throws IllegalSymbolException, IOException {
		GappedSequence querySeq = ProteinTools.createGappedProteinSequence(query, "Query");
		GappedSequence databaseSeq = ProteinTools.createGappedProteinSequence(database, "DB");

		Structure structure = HomodellerImpl.readTemplateStructure("102L");
		LoopInserter loopInserter = new LoopInserter(structure, querySeq, databaseSeq);
		loopInserter.setQuerySeq(querySeq);
		loopInserter.setDatabaseSeq(databaseSeq);
		
		System.out.println(querySeq.seqString().replaceAll("(.{10})", "$1 "));
		System.out.println(databaseSeq.seqString().replaceAll("(.{10})", "$1 "));

		List<Gap> gaps = loopInserter.findGaps();
		for(Gap g:gaps) {
			System.out.print(g);
			System.out.println(",  " + g.getQueryGapSequence().seqString());
		}
		
		// The number of found gaps must match the number of expected strings, then each found
		// gap is compared with its expected entry in order.
		assertEquals(expectedGaps.length, gaps.size());
		for (int i=0; i<gaps.size(); i++) {
			Gap gap = gaps.get(i);
			assertEquals(expectedGaps[i], gap.getQueryGapSequence().seqString());
		}
		// Returned so that callers can run findGaps again on the same inserter and pass the result
		// to mergeGaps.
		return loopInserter;
	}
	
	public void testFindGaps2A() throws IOException, IllegalSymbolException  {
		String query =    "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAA-AKSELDKANL";
		String database = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKSAAELDKA~~";
		// A shortened form of testFindGaps2 that keeps only the first gap and the trailing "~~"
		// end, and expects exactly those two gaps.
		testGaps(query, database, "AAK", "NL");
	}

	
	public void testFindGaps3() throws IOException, IllegalSymbolException  {
		String query    = "MNIFEMLRIDEGLR---YK";
		String database = "MNI---LRIDEGLRLKIYK";
		testGaps(query, database, "IFEMLR", "RYK");
	}

	public void testFindGaps3A() throws IOException, IllegalSymbolException  {
		String query =    "EGLR---YK";
		String database = "EGLRLKIYK";
		// Three query gap columns after "EGLR" give "RYK": the query residue R before the gap and
		// the two residues Y and K after it.
		testGaps(query, database, "RYK");
	}

	public void testFindGaps4() throws IOException, IllegalSymbolException  {
		String query =    "MNIFEMLRIDEGLRL--YK";
		String database = "MNI---LRIDEGLRLKIYK";
		testGaps(query, database, "IFEMLR", "LYK");
	}

	public void testFindGaps5() throws IOException, IllegalSymbolException  {
		String query =    "MNIFEMLRIDEGLRL---K";
		String database = "MNI---LRIDEGLRLKIYK";
		testGaps(query, database, "IFEMLR", "RLK");
	}

	public void testFindGaps6() throws IOException, IllegalSymbolException  {
		String query    = "MNI---LRIDEGLRLKIYK";
		String database = "MNIFEMLRIDEGLRL---K";
		// Here the database has the gaps, so the query residues opposite them appear in the
		// result: "LKIYK" holds KIY from opposite the database gap, with L and K on either side.
		testGaps(query, database, "ILR", "LKIYK");
	}

	public void testFindGaps6A() throws IOException, IllegalSymbolException  {
		String query = "LRLKIYK";
		String database = "LRL---K";
		testGaps(query, database, "LKIYK");
	}

	
	public void testFindGaps7() throws IOException, IllegalSymbolException  {
		String query =    "---LRIDEGLRLKIYK";
		String database = "FEMLRIDEGLRL---K";
		// A gap at the very start of the query has no query residue before it, and it yields an
		// empty first gap. The same holds for the two-column and one-column leading gaps in the
		// next two tests.
		testGaps(query, database, "", "LKIYK");
	}
	
	public void testFindGaps8() throws IOException, IllegalSymbolException  {
		String query =    "--LRIDEGLRLKIYK";
		String database = "FELRIDEGLRL---K";
		testGaps(query, database, "", "LKIYK");
	}
	
	public void testFindGaps8A() throws IOException, IllegalSymbolException  {
		String query =    "-LRIDEGLRLKIYK";
		String database = "ELRIDEGLRL---K";
		testGaps(query, database, "", "LKIYK");
	}

	
	public void testFindGaps9() throws IOException, IllegalSymbolException  {
		String query =    "FEL-----LRLKIYK";
		String database = "FELRIDEGLRL---K";
		testGaps(query, database, "LLR", "LKIYK");
	}

	
	public void testFindGaps10() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRL---KR";
		String database = "FEL-----LRLKIYKR";
		// The five database gap columns lie opposite query RIDEG, and the expected gap "LRIDEGLR"
		// extends that span to include L before it and LR after it.
		testGaps(query, database, "LRIDEGLR", "LKR");
	}

	
	public void testFindGaps11() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRL---KRERGER";
		String database = "FEL-----LRLKIYKRERG--";
		// The two trailing database gap columns opposite query "ER" add a third gap, "ER".
		testGaps(query, database, "LRIDEGLR", "LKR", "ER");
	}

	public void testFindGaps12() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRLKRERR";
		String database = "FELLRLKIYKRERG--";
		// The query string has no gap characters, and only the trailing database gaps opposite
		// "RR" yield a gap.
		testGaps(query, database, "RR");
	}

	public void testFindGaps12A() throws IOException, IllegalSymbolException  {
		String query = "F-LRIDE"+"GLRLKRERRE";
		String database="FELLR-K"+"IYKRERG---";
		testGaps(query, database, "LRI", "IDE", "RRE");
	}

	public void testFindGaps12B() throws IOException, IllegalSymbolException  {
		String query = "F-LRIDE"+"GLRLKRERREA";
		String database="FELLR-K"+"IYKRERG---A";
		// This is the same as 12A with one extra aligned "A" at the end of both strings, and the
		// last gap changes from "RRE" to "ERREA".
		testGaps(query, database, "LRI", "IDE", "ERREA");
	}

	public void testFindGaps12C() throws IOException, IllegalSymbolException  {
		String query = "FELRID"+"EGLRLKRERRE";
		String database="---LR-K"+"IYKRERG---";
		testGaps(query, database, "FEL", "IDE", "RRE");
	}

	public void testFindGaps13() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRLKRE--";
		String database = "FELLRLKIYKRERG"+"RR";
		// Two trailing query gap columns opposite database "RR" give exactly one gap, with no
		// query residues.
		testGaps(query, database,"");
	}
	public void testFindGaps14() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRLKRE-";
		String database = "FELLRLKIYKRERG"+"R";
		testGaps(query, database,"");
	}
	public void testFindGaps15() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRLKRE-";
		String database = "-"+"ELLRLKIYKRERG"+"R";
		// A single leading database gap opposite query F adds the gap "F" ahead of the empty
		// trailing gap. Tests 16 and 17 widen this to "FE" and "FEL".
		testGaps(query, database,"F", "");
	}
	public void testFindGaps16() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRLKRE-";
		String database = "--"+"LLRLKIYKRERG"+"R";
		testGaps(query, database,"FE", "");
	}
	public void testFindGaps17() throws IOException, IllegalSymbolException  {
		String query =    "FELRIDEGLRLKRE-";
		String database = "---"+"LRLKIYKRERG"+"R";
		testGaps(query, database,"FEL", "");
	}
	
	public void testFindGaps18() throws IOException, IllegalSymbolException  {
		String query =    "YNIDLKARCQ";
		String database = "KN"+"LDKKN-C~";
		testGaps(query, database,"ARC", "Q");
	}

	public void testFindGaps19() throws IOException, IllegalSymbolException  {
		String query =    "NLYQFKNMIKC"+"TVPS-RSW"+"WDFADYGCYCGRGGSGTPVDDLDRCCQV"+
		                   "HDNCYNEA" +"EKISGCWPYFKTYSYECSQGTLT"+"CKGDNNACAASVCDCDRLAAICF"+
		                   "AGAPYND"+"NNYNIDLKARCQ";
		String database = "AL"+"WQFNGMIKC"+"KIPSSEPL"+"LDFNNYGCYCGLGGSGTPVDDLDRCCQTHDNCY"+
		                   "KQAK" + "KLDSCK-VL"+"NNYSYSCSNNEITC"+"SSENNACEAFICNCDRNAAICF"+
        "SK" + "VPYNKEHKNLDKKN-C"+"~";
		// testGaps has already asserted the four unmerged gaps "SRS", "WPY", "ARC" and "Q".
		LoopInserter loopInserter = testGaps(query, database,"SRS", "WPY", "ARC", "Q");
		
		// findGaps runs a second time on the same inserter, and the list that mergeGaps returns
		// replaces it for the checks below.
		List<Gap> gaps = loopInserter.findGaps();
		gaps = loopInserter.mergeGaps(gaps);
		
		for(Gap g:gaps) {
			System.out.print(g);
			System.out.println(",  " + g.getQueryGapSequence().seqString());
		}
		
		// After merging, the third gap reads "RCQ", where before merging it read "ARC" and a
		// separate "Q" came after it.
		assertEquals("RCQ", gaps.get(2).getQueryGapSequence().seqString());
	}

	public void testFindGaps20() throws IOException, IllegalSymbolException  {
		String query = "F"+"ELR"+"IDE"+"GLRLKRERRE";
		String database="-E"+"-LR"+"-KIYKRERG---";
		LoopInserter loopInserter = testGaps(query, database,"F", "ELR", "IDE", "RRE");
		
		List<Gap> gaps = loopInserter.findGaps();
		gaps = loopInserter.mergeGaps(gaps);
		
		for(Gap g:gaps) {
			System.out.print(g);
			System.out.println(",  " + g.getQueryGapSequence().seqString());
		}
		
		// The first three gaps, "F", "ELR" and "IDE", become one gap, "FELRID", which is the first
		// six query residues. "RRE" stays separate as the second gap.
		assertEquals("FELRID", gaps.get(0).getQueryGapSequence().seqString());
		assertEquals("RRE", gaps.get(1).getQueryGapSequence().seqString());
	}
	public void testFindGaps21() throws IOException, IllegalSymbolException  {
		String query = "FE"+"-R"+"IDE"+"GLRLKRERRE";
		String database="-E"+"KLR"+"-KIYKRERG---";
		LoopInserter loopInserter = testGaps(query, database,"F", "ERI", "IDE", "RRE");
		
		List<Gap> gaps = loopInserter.findGaps();
		gaps = loopInserter.mergeGaps(gaps);
		
		for(Gap g:gaps) {
			System.out.print(g);
			System.out.println(",  " + g.getQueryGapSequence().seqString());
		}
		
		// The query residues are F E R I D E, and merging "F", "ERI" and "IDE" gives "FERID", the
		// first five of them.
		assertEquals("FERID", gaps.get(0).getQueryGapSequence().seqString());
		assertEquals("RRE", gaps.get(1).getQueryGapSequence().seqString());
	}
	public void testFindGaps22() throws IOException, IllegalSymbolException  {
		String query = "FE"+"--"+"II"+"DE"+"GLRLKRERRE";
		String database="-E"+"KLRR"+"-KIYKRERG---";
		LoopInserter loopInserter = testGaps(query, database,"F", "EII", "IDE", "RRE");
		
		List<Gap> gaps = loopInserter.findGaps();
		gaps = loopInserter.mergeGaps(gaps);
		
		for(Gap g:gaps) {
			System.out.print(g);
			System.out.println(",  " + g.getQueryGapSequence().seqString());
		}
		
		// Merging "F", "EII" and "IDE" over the query residues FEIIDE gives "FEIID". Unlike the
		// earlier cases, only the first merged gap is checked.
		assertEquals("FEIID", gaps.get(0).getQueryGapSequence().seqString());
	}
	public void testFindGaps23() throws IOException, IllegalSymbolException  {
		String query = "FE"+"--"+"ID"+"EGLRLKRERRE";
		String database="-E"+"KLR"+"-KIYKRERG---";
		LoopInserter loopInserter = testGaps(query, database,"F", "EID", "DEG", "RRE");
		
		List<Gap> gaps = loopInserter.findGaps();
		gaps = loopInserter.mergeGaps(gaps);
		
		for(Gap g:gaps) {
			System.out.print(g);
			System.out.println(",  " + g.getQueryGapSequence().seqString());
		}
		
		// Merging "F", "EID" and "DEG" over the query residues FEIDEG gives "FEID".
		assertEquals("FEID", gaps.get(0).getQueryGapSequence().seqString());
	}
	
	public void testFindGaps24() throws IOException, IllegalSymbolException  {
		String query =    "----DEGLRLKRERRE";
		String database = "EKLR-KIYKRERG---";
		// Four leading query gap columns give an empty first gap. The query D, which sits opposite
		// the database gap column, then forms the gap "D", and the trailing gap is "RRE".
		testGaps(query, database,"", "D", "RRE");
	}

	
}
