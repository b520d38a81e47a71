package edu.pribelia.proteus.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the sequences that BioJava's ClustalWAlignmentSAXParser reports (a Sequence element
 * with a sequenceName attribute around the gapped residues) into an alignment of gapped protein
 * sequences, labelled by sequence name. BioJava's parser knows the "CLUSTAL W (1.x)" header line
 * only; the header of ClustalW 2 ("CLUSTAL 2.1 multiple sequence alignment") reaches here as a
 * sequence named CLUSTAL, which is skipped.
 */
public class ClustalWAdapter extends DefaultHandler
{
	private Map<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
	private String name = null;
	private StringBuilder residues = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		if (isSequence(localName, qName))
		{
			name = atts.getValue("sequenceName");
			if (name == null)
				name = atts.getValue("biojava:sequenceName");
			residues.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (name != null)
			residues.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (name != null && isSequence(localName, qName))
		{
			if (name.equals("CLUSTAL"))
			{
				name = null;
				return;
			}
			try
			{
				// Terminal gaps of the rows print as '~', inner gaps as '-'.
				rows.put(name, ProteinTools.createGappedProteinSequence(
						residues.toString().replaceAll("\\s", ""), name));
			}
			catch (IllegalSymbolException e)
			{
				throw new SAXException(e);
			}
			name = null;
		}
	}

	private static boolean isSequence(String localName, String qName)
	{
		String local = localName != null && localName.length() > 0
			? localName : qName.substring(qName.indexOf(':') + 1);
		return local.equals("Sequence");
	}

	/**
	 * @return the sequences read so far, in the order of the ClustalW output
	 */
	public Alignment getAlignment()
	{
		return new SimpleAlignment(rows);
	}
}
