package edu.pribelia.proteus.program.tmhmm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Parses the output of TMHMM output format.
 * Sample output from the TMHMM server:
 * 
 * Translated_549_residues\tlen=549\tExpAA=66.56\tFirst60=0.90\tPredHel=3\tTopology=i70-92o107-124i131-153o
 *
 */
public class TMHMMReader {
	private Logger logger = Logger.getLogger(TMHMMReader.class);

	/**
	 * Parse the output from the tmhmm runs.
	 *
	 * @param file  the TMHMM short-format output
	 * @return SymbolList representation of the transmembranous regions from the tmhmm
	 * @throws IOException if the TMHMM output is empty or in an unexpected format
	 */
	public SymbolList parseTMHMMOutput(Reader file) throws IOException {
		String regions = "";
		int length = 0;

		BufferedReader bReader = new BufferedReader(file);
		String line = null;

		try {

        // Only the first line is read, so with multi-record output only the first sequence is
        // parsed.
        line = bReader.readLine();

        if (line == null)
            throw new IOException("could not parse TMHMM output file, BufferedReader returns null, File may be empty!");

        // A line without "Topology" is not parsed, so length stays 0 and an empty list is
        // returned.
        if (line.length() > 0 && line.contains("Topology")) {
            String strings[] = line.split("\t");
            for (String chunk : strings) {
                // Any tab field containing "len" is read as "len=N". substring(4) drops the "len="
                // prefix, so "len=549" gives 549.
                if (chunk.contains("len"))
                    length = Integer.parseInt(chunk.substring(4));

                if (line.contains("Topology")) {
                    String[] newLine = line.split("Topology=");
                    // Turning the i/o markers into "; " and cutting the leading "; " and the last
                    // ";" gives, for example, "i70-92o107-124i131-153o" -> "70-92; 107-124;
                    // 131-153". A bare "o" becomes "; ", so lastIndex is 0 and regions stays
                    // empty.
                    String str = newLine[1].replace("i","; ");
                    str = str.replace("o","; ");
                    int lastIndex = str.lastIndexOf(";");
                    int beginIndex = 2;
                    if (lastIndex > 0  )
                        regions = str.substring(beginIndex,lastIndex);
                }
            }
        }

        return parseRegions(regions, length);

    }
    catch (Exception e) {
        // Any parse failure, such as a bad number or a region beyond len, is logged with the
        // offending line and rethrown as IOException.
        logger.error("Error parsing TMHMM output file", e);
        if (line == null || line.length() == 0)
            logger.error("Output was null");
        else
            logger.error(line);
        throw new IOException("Error parsing TMHMM output file");
    }
  }

	/*
	 * Parse the regions string:
	 *   0-7 ; 23-46 ; 152-160 ; 343-360
	 * Into a symbol list as follows
	 *   TTTTTTTT___________________TTTTTTTTTTTTTTTTTTTTTTTT_______..
	 */
	private SymbolList parseRegions(String regionStr, int length) {
		// The pattern tolerates spaces around ';'. An empty string splits to one empty field,
		// which adds no regions.
		String regions[] = regionStr.split("\\s*;\\s*");

		// initial array is filled with '_' symbols, meaning no transmembrane region
		Symbol symbols[] = new Symbol[length];
        StructureTools tools = new StructureTools();
		Arrays.fill(symbols, tools.get_());

		// fill in the T regions.
		for (String s : regions) {
			String strings[] = s.split("-");
			if (strings.length == 2) {
				// Start and end are used directly as inclusive array indices, so an end of length
				// or more throws.
				int start = Integer.parseInt(strings[0]);
				int end = Integer.parseInt(strings[1]);

				for (int i = start; i <= end; i++)
					symbols[i] = tools.getT();
			}
		}

		return new SimpleSymbolList(symbols, length, tools.getStructure());
	}
}
