/*
 * Builds a query protein annotated with a string of c, h and b states, aligns it with
 * FastXAlignRunner against a template that has no annotation, and prints each aligned row together
 * with that row's map entry for the name "QUERY". Nothing is asserted, so the test fails only if a
 * call throws.
 */
package edu.pribelia.proteus.program.thrifty.test;

import edu.pribelia.proteus.program.thrifty.FastXAlignRunner;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;

import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;

public class FastXAlignRunnerTest extends TestCase {
	public void testGetAlignment() throws Exception {
		String sequence = "SRTEYDPLKFWPITHYCPHSARKDTYPERFYANMPKLDNQGPLSTYPLSTQWPIIVDTASATLMS";
		String structure = "cchhhhhhhhhchhhhhhhccccccccccbbbbccccccccccccchhhhhhcbbbbbbcccccc";
		// The state string is turned into a symbol list and paired with the residues to make the
		// annotated query.
		SimpleSymbolList symbolList = ProteusTools.createStructure(structure);
		Sequence protein = ProteinTools.createProteinSequence(sequence, "QUERY");
		StructureAnnotatedSequence query = new StructureAnnotatedSequence(protein, symbolList);
		String template = "SRSELDPLKFMPLPITYCGHSAREATYPERDDANMPKLENSTGPLQTYPLLSYQCPIIVDTAKHLLNS";
		Sequence templateSequence = ProteinTools.createProteinSequence(template, "TEMPL");
		FastXAlignRunner runner = new FastXAlignRunner(query, templateSequence);
		runner.run();
		Alignment alignment = runner.getAlignment();
		// The map is looked up first by alignment label and then by sequence name, so the inner
		// lookup below uses the query's name "QUERY".
		Map<String, Map<String, Double>> ppshMap = runner.getPpshMap();
		for (String label : alignment.getLabels()) {
			SymbolList seq = alignment.symbolListForLabel(label);
			System.out.println(label + ": " + seq.seqString());
			System.out.println(ppshMap.get(label).get("QUERY"));
		}
	}

	public static Test suite() {
		return new TestSuite(FastXAlignRunnerTest.class);
	}
}
