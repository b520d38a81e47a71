package edu.pribelia.proteus.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.Sequence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Cache of XAlign results keyed by query sequence name. It is stored in xalign.db.gz as
 * gzip-compressed XML: under the root, one record element per query, with the query's name as
 * its ID attribute and XAlign's raw output as its text (TranssecRunner reads the file directly).
 */
public class XAlignDB
{
	private static final String DB_FILE = "xalign.db.gz";

	private static XAlignDB db = null;

	/** XAlign output by query name, in the order added. */
	private Map<String, String> records = new LinkedHashMap<String, String>();

	/**
	 * Returns the XAlignDB, loading it on first use.
	 */
	public static synchronized XAlignDB getInstance()
	{
		if (db == null)
			db = loadDB();
		return db;
	}

	/**
	 * Search order: the file in the working directory, then the classpath root, then next to this
	 * class. With no stored file this returns an empty database; the first add creates the file.
	 */
	private static XAlignDB loadDB()
	{
		XAlignDB rv = new XAlignDB();
		InputStream in = null;
		try
		{
			in = new FileInputStream(DB_FILE);
		}
		catch (FileNotFoundException e)
		{
			//swallow
		}
		if (in == null)
			in = XAlignDB.class.getResourceAsStream('/' + DB_FILE);
		if (in == null)
			in = XAlignDB.class.getResourceAsStream(DB_FILE);
		if (in == null)
		{
			System.out.println("XAlign database does not exist... creating a new one.");
			return rv;
		}
		System.out.println("Loading XAlign DB...");
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(new GZIPInputStream(in));
			for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
				if (node.getNodeName().equals("record"))
					rv.records.put(((Element) node).getAttribute("ID"), node.getTextContent());
		}
		catch (Exception e)
		{
			// Records read before an error stay in the returned database.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				//swallow
			}
		}
		return rv;
	}

	/**
	 * Returns true if the database holds a result for a sequence of this name.
	 */
	public synchronized boolean contains(Sequence sequence)
	{
		return records.containsKey(sequence.getName());
	}

	/**
	 * Gets the stored alignment of the query, or null when there is none.
	 */
	public Alignment get(Sequence sequence)
	{
		XAlignParser parser = parse(sequence);
		return parser == null ? null : parser.getAlignment();
	}

	/**
	 * Gets the stored percent pairwise identities of the query's alignment, or null when there
	 * are none.
	 */
	public Map<String, Map<String, Double>> getPSSHMap(Sequence sequence)
	{
		XAlignParser parser = parse(sequence);
		return parser == null ? null : parser.getPPSHMap();
	}

	private synchronized XAlignParser parse(Sequence sequence)
	{
		String output = records.get(sequence.getName());
		if (output == null)
			return null;
		XAlignParser parser = new XAlignParser();
		try
		{
			parser.parse(new InputSource(new StringReader(output)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Stored XAlign output of " + sequence.getName()
					+ " cannot be read", e);
		}
		return parser;
	}

	/**
	 * Stores XAlign's output for the query, replacing any earlier one, and rewrites the file in
	 * the working directory. The stream is read to its end and left open.
	 */
	public synchronized void add(Sequence querySequence, InputStream xalignOutput) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(xalignOutput));
		String line;
		while ((line = reader.readLine()) != null)
			sb.append(line).append('\n');
		records.put(querySequence.getName(), sb.toString());
		writeDB();
	}

	/**
	 * Writes the whole database out.
	 */
	private void writeDB() throws IOException
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("xalign");
			doc.appendChild(root);
			for (Map.Entry<String, String> record : records.entrySet())
			{
				Element element = doc.createElement("record");
				element.setAttribute("ID", record.getKey());
				element.setTextContent(record.getValue());
				root.appendChild(element);
			}
			OutputStream out = new GZIPOutputStream(new FileOutputStream(DB_FILE));
			try
			{
				TransformerFactory.newInstance().newTransformer().transform(
						new DOMSource(doc), new StreamResult(out));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Cannot write " + DB_FILE, e);
		}
	}
}
