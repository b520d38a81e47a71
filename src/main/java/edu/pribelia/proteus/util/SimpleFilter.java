/*
 * Smooths a predicted structure string by repeated regular-expression rewrites. Both filter
 * overloads upper-case the annotation, run it through internalFilter, store
 * ProteusTools.createStructure of the result back on the object they were given and return that
 * same object. internalFilter maps C to - and E to B, then runs a fixed rule list twice forward
 * and twice on the reversed string, and finally maps the letters back.
 */
package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.PredictionFilter;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

/**
 * A PredictionFilter that smooths a predicted structure string using
 * substitution rules.
 *
 */
public class SimpleFilter implements PredictionFilter {

	/**
	 * Filters a ScoreAnnotatedSequence.
	 */
	public ScoreAnnotatedSequence filter(ScoreAnnotatedSequence
			unfilteredPrediction) {
		
		String unfilteredStr = 
			unfilteredPrediction.getStructureAnnotation().seqString(
					).toUpperCase(); 
		
		unfilteredStr = internalFilter(unfilteredStr);
		
			
		// The caller's object is changed in place rather than copied, so it carries the new
		// annotation after the call.
		unfilteredPrediction.setStructureAnnotation(ProteusTools.createStructure(
				unfilteredStr));
		
		return unfilteredPrediction;
	}
	
	/**
	 * Filters a StructureAnnotatedSequence.
	 */
	public StructureAnnotatedSequence filter(StructureAnnotatedSequence
			unfilteredPrediction) {
		
		// These are the same steps as the ScoreAnnotatedSequence overload, applied to a
		// StructureAnnotatedSequence.
		String unfilteredStr = 
			unfilteredPrediction.getStructureAnnotation().seqString(
					).toUpperCase(); 
		
		unfilteredStr = internalFilter(unfilteredStr);
		
			
		unfilteredPrediction.setStructureAnnotation(ProteusTools.createStructure(
				unfilteredStr));
		
		return unfilteredPrediction;
	}
	
	/*
	 * Convenience method to only write the regular expression checking once
	 * to save lines.
	 */
	private String internalFilter(String unfilteredStr) {
		// The rules are written with - and B, so this mapping lets them cover C and E. H, T and
		// other letters pass through unchanged. A - or B already present in the input cannot be
		// told apart afterwards and comes out as C or E.
		unfilteredStr = unfilteredStr.replace('C', '-'); // C -> -
		unfilteredStr = unfilteredStr.replace('E', 'B'); // E -> B
	
		// The rules are applied to the string and then to its reverse.
		for (int j = 0; j < 2; j++) {
			// The rule list runs twice in each direction because replaceAll does not rescan text
			// it has replaced. For example, --(B|H)-- turns --H--H-- into -----H--, since the
			// first match uses up the dashes that the second one needs.
			for (int i = 0; i < 2; i++) {
				// A lone B or H with two dashes on each side becomes dashes.
				unfilteredStr = unfilteredStr.replaceAll("--(B|H)--", "-----");
				
				// $ anchors these rules at the end of the string; after the reversal below, the
				// same rules act on the start.
				unfilteredStr = unfilteredStr.replaceAll("-B$|-H$", "--"); 
				unfilteredStr = unfilteredStr.replaceAll("--B-$|--H-$", "----");
				// Single-dash gaps inside runs of one letter are filled, while mixed patterns such
				// as H-B-H further down are erased.
				unfilteredStr = unfilteredStr.replaceAll("B-B-B", "BBBBB");
				unfilteredStr = unfilteredStr.replaceAll("H-H-H", "HHHHH");
				
				unfilteredStr = unfilteredStr.replaceAll("-B-B-", "-BBB-");
				unfilteredStr = unfilteredStr.replaceAll("-H-H-", "-HHH-");
				unfilteredStr = unfilteredStr.replaceAll("HHB-", "HH--");
				unfilteredStr = unfilteredStr.replaceAll("-HBB", "--BB");
				unfilteredStr = unfilteredStr.replaceAll("-B-BB", "-BBBB");
				unfilteredStr = unfilteredStr.replaceAll("-H-HH", "-HHHH");
				unfilteredStr = unfilteredStr.replaceAll("-H-BB", "---BB");
				unfilteredStr = unfilteredStr.replaceAll("-B-HH", "---HH");
				
				// Short mixed fragments between dashes are erased entirely.
				unfilteredStr = unfilteredStr.replaceAll("--H-B-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--B-H-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HB-|--BH-", "-----");
				unfilteredStr = unfilteredStr.replaceAll("H-B-H|B-H-B", "-----");
				
				unfilteredStr = unfilteredStr.replaceAll("BB-BB-", "BBBBB-");
				unfilteredStr = unfilteredStr.replaceAll("HH-HH-", "HHHHH-");
				
				unfilteredStr = unfilteredStr.replaceAll("HBH", "HHH");
				unfilteredStr = unfilteredStr.replaceAll("BHB", "BBB");
				unfilteredStr = unfilteredStr.replaceAll("BBBH-", "BBBB-");
				unfilteredStr = unfilteredStr.replaceAll("HHHB-", "HHHH-");
				unfilteredStr = unfilteredStr.replaceAll("--BH--", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HB--", "------");
				
					// extend before deletion
				unfilteredStr = unfilteredStr.replaceAll("BBHHBB", "BBBBBB");
				unfilteredStr = unfilteredStr.replaceAll("HHBBHH", "HHHHHH");
				unfilteredStr = unfilteredStr.replaceAll("--HH--", "------");
				unfilteredStr = unfilteredStr.replaceAll("BBHH-", "BB---");
				// A long B run followed directly by a long H run gets a one-dash break: BBBBHHHH
				// becomes BBB-HHHH.
				unfilteredStr = unfilteredStr.replaceAll("BBBBHHHH", 
						"BBB-HHHH");
				// From here the rules repeat with T in place of B, so each H rule runs twice in
				// every pass.
				unfilteredStr = unfilteredStr.replaceAll("--(T|H)--", "-----");
				
				unfilteredStr = unfilteredStr.replaceAll("-T$|-H$", "--"); 
				unfilteredStr = unfilteredStr.replaceAll("--T-$|--H-$", "----");
				unfilteredStr = unfilteredStr.replaceAll("T-T-T", "TTTTT");
				unfilteredStr = unfilteredStr.replaceAll("H-H-H", "HHHHH");
				
				unfilteredStr = unfilteredStr.replaceAll("-T-T-", "-TTT-");
				unfilteredStr = unfilteredStr.replaceAll("-H-H-", "-HHH-");
				unfilteredStr = unfilteredStr.replaceAll("HHT-", "HH--");
				unfilteredStr = unfilteredStr.replaceAll("-HTT", "--TT");
				unfilteredStr = unfilteredStr.replaceAll("-T-TT", "-TTTT");
				unfilteredStr = unfilteredStr.replaceAll("-H-HH", "-HHHH");
				unfilteredStr = unfilteredStr.replaceAll("-H-TT", "---TT");
				unfilteredStr = unfilteredStr.replaceAll("-T-HH", "---HH");
				
				unfilteredStr = unfilteredStr.replaceAll("--H-T-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--T-H-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HT-|--TH-", "-----");
				unfilteredStr = unfilteredStr.replaceAll("H-T-H|T-H-T", "-----");
				
				unfilteredStr = unfilteredStr.replaceAll("TT-TT-", "TTTTT-");
				unfilteredStr = unfilteredStr.replaceAll("HH-HH-", "HHHHH-");
				
				unfilteredStr = unfilteredStr.replaceAll("HTH", "HHH");
				unfilteredStr = unfilteredStr.replaceAll("THT", "TTT");
				unfilteredStr = unfilteredStr.replaceAll("TTTH-", "TTTT-");
				unfilteredStr = unfilteredStr.replaceAll("HHHT-", "HHHH-");
				unfilteredStr = unfilteredStr.replaceAll("--TH--", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HT--", "------");
				
					// extend before deletion
				unfilteredStr = unfilteredStr.replaceAll("TTHHTT", "TTTTTT");
				unfilteredStr = unfilteredStr.replaceAll("HHTTHH", "HHHHHH");
				unfilteredStr = unfilteredStr.replaceAll("--HH--", "------");
				unfilteredStr = unfilteredStr.replaceAll("TTHH-", "TT---");
				unfilteredStr = unfilteredStr.replaceAll("TTTTHHHH", 
						"TTT-HHHH");
			}
		
			// Reversing lets the one-sided rules, such as the $-anchored ones or HHB-, work from
			// the other end. After two reversals, the string is back in its original order.
			StringBuffer sb = new StringBuffer(unfilteredStr);
			unfilteredStr = sb.reverse().toString();
		}
		// Mapping back makes the output use C and E, the letters of the input, while H and T are
		// unchanged.
		unfilteredStr = unfilteredStr.replace('-', 'C'); // - -> C
		unfilteredStr = unfilteredStr.replace('B', 'E'); // B -> E
		return unfilteredStr;
	}
}
