package edu.pribelia.proteus.util.test;

import edu.pribelia.proteus.util.ProteusTools;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.SimpleSymbolList;

/**
 * Alphabet test program. Tests creating a structure-based sequence in the
 * custom structure alphabet
 * 
 */
public class AlphabetTest extends TestCase {

	/**
	 * Tests loading the structure alphabet and tokenizing a sequence
	 * 
	 * @throws BioException
	 */
	public void testDavesAlphabet() throws BioException {

		// The alphabet must be registered before the name lookups below can find it.
		ProteusTools.loadDavesAlphabet();

		Alphabet dalphabet = AlphabetManager
				.alphabetForName("DAVES_STRUCTURE");
		dalphabet = AlphabetManager.alphabetForName("STRUCTURE");

		SymbolTokenization st;
		String ssString = "GSSA";
		st = AlphabetManager.alphabetForName(
				"DAVES_STRUCTURE").getTokenization("token");
		// The string is lowercased before tokenizing, so the "token" tokenization must accept
		// lowercase symbols.
		SimpleSymbolList ss = new SimpleSymbolList(st, ssString.toLowerCase());
	}
}
