package edu.pribelia.proteus.biojava;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.biojava.bio.structure.Structure;

/**
 * The project's PDB reader: the library parser, with a header that always holds the
 * "technique" key (an empty string when the file has no EXPDTA record), so callers can test it
 * with contains() directly.
 */
public class PDBFileParser extends org.biojava.bio.structure.io.PDBFileParser {

	public PDBFileParser() {
	}

	public Structure parsePDBFile(BufferedReader buf) throws IOException {
		Structure s = super.parsePDBFile(buf);
		Map<String, Object> header = s.getHeader() == null ? new HashMap<String, Object>() : s.getHeader();
		if (header.get("technique") == null) {
			header.put("technique", "");
		}
		s.setHeader(header);
		return s;
	}
}
