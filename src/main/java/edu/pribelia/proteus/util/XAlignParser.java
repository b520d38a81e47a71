package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.xml.sax.InputSource;

/**
 * Reads the output of XAlign: after an "ALIGNMENT" line, one "name gapped-row" line for each
 * sequence; after an "IDENTITY" line, "name1 name2 percent" lines giving the percent pairwise
 * identity (PPSH) of every pair, the diagonal included. Other lines are skipped.
 */
public class XAlignParser
{
	private Map<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
	private Map<String, Map<String, Double>> ppshMap = new HashMap<String, Map<String, Double>>();

	/**
	 * Reads one XAlign output. The stream is left open.
	 *
	 * @throws IOException when it cannot be read or holds no alignment
	 * @throws IllegalSymbolException when a row holds a symbol that is not a protein residue
	 */
	public void parse(InputSource source) throws IOException, IllegalSymbolException
	{
		Reader r = source.getCharacterStream();
		if (r == null)
			r = new InputStreamReader(source.getByteStream());
		BufferedReader reader = new BufferedReader(r);
		String section = "";
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.equals("ALIGNMENT") || line.equals("IDENTITY"))
			{
				section = line;
				continue;
			}
			String[] fields = line.split("\\s+");
			if (section.equals("ALIGNMENT") && fields.length == 2)
			{
				// Terminal gaps of the rows print as '~', inner gaps as '-'; both become the
				// alphabet's gap ('-'), the one removeGaps and PSSM's gapped structures expect.
				rows.put(fields[0], ProteinTools.createGappedProteinSequence(fields[1].replace('~', '-'), fields[0]));
			}
			else if (section.equals("IDENTITY") && fields.length == 3)
			{
				Map<String, Double> identities = ppshMap.get(fields[0]);
				if (identities == null)
				{
					identities = new HashMap<String, Double>();
					ppshMap.put(fields[0], identities);
				}
				identities.put(fields[1], Double.valueOf(fields[2]));
			}
		}
		if (rows.isEmpty())
			throw new IOException("No alignment in XAlign output");
	}

	/**
	 * @return the gapped sequences, labelled by name
	 */
	public Alignment getAlignment()
	{
		return new SimpleAlignment(rows);
	}

	/**
	 * @return percent identity (0-100) by the name of one sequence, then of the other
	 */
	public Map<String, Map<String, Double>> getPPSHMap()
	{
		return ppshMap;
	}
}
