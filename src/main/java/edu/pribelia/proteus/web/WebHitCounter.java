/*
 * Records web page hits and sequence submissions in a static in-memory map keyed by arrival time,
 * and mirrors that map to an XML file in the configured storage directory. The first log call runs
 * ensureLoaded, which fixes the file path and reads earlier records back through load. Each later
 * log call adds one record, bumps the matching counter and has writeLog rewrite the whole file.
 * The map is the shared state, and every change to it or walk over it in this class holds the
 * map's own lock.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.biojava.bio.seq.Sequence;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WebHitCounter {
	/**
	 * Maps the arrival time of each record to the record, and also serves as the lock object for
	 * every read and write of the map in this class.
	 */
	private static HashMap<Date, WebHit> hits = new HashMap<Date, WebHit>();
	private static File storageFile;
	/**
	 * Counts HIT records here and all other records in submissions; load adds the restored records
	 * to these counts rather than resetting them.
	 */
	private static int numHits;
	private static int submissions;

	/**
	 * Formats and parses the "time" attribute at one-second precision, so a key read back by load
	 * has lost its milliseconds.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

	/**
	 * Holds one logged request; fields a caller never sets stay null, such as email, ID and
	 * sequence for a plain HIT.
	 */
	public static class WebHit {
		public enum Type { HIT, SUBMISSION, RESULT }
		
		public String address;
		public String email;
		public String remoteAddr;
		public String userAgent;
		public Type type;
		public String sequence;
		public String ID;
	}

	/**
	 * A null storageFile means nothing has been loaded yet, so the path is built and load runs
	 * only on the first call; mkdir creates just the last directory in the configured path.
	 */
	public static void ensureLoaded() {
		if (storageFile == null) {
			File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
			if (!storageDirectory.exists()) {
				storageDirectory.mkdir();
			}

			storageFile = new File(storageDirectory.getAbsolutePath() + "/" + "webCounter");
			System.out.println("Using webcounter file " + storageFile.getAbsolutePath());
			load();
		}
	}

	/**
	 * Records a page view: the client address is turned into a host name where possible, and the
	 * user agent and request URI are stored with it.
	 */
	public static void logHit(HttpServletRequest request) {
		ensureLoaded();
		WebHit webHit = new WebHit();
		webHit.remoteAddr = request.getRemoteAddr();
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(webHit.remoteAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// If getByName fails, addr stays null and the raw address string from the request is kept.
		if (addr != null) {
			webHit.remoteAddr = addr.getHostName();
		}
		webHit.userAgent = request.getHeader("user-agent");
		webHit.type = WebHit.Type.HIT;
		webHit.address = request.getRequestURI();

		// The put and the counter update share one lock, so writeLog and load never see a record
		// without its count.
		synchronized (hits) {
			hits.put(new Date(), webHit);
			numHits++;
		}

		// Runs after the lock is released; writeLog takes the lock again and rewrites the entire
		// file on every hit.
		writeLog();
	}

	public static void logSubmission(HttpServletRequest request, Sequence sequence, String email, String ID) {
		ensureLoaded();
		WebHit webHit = new WebHit();
		webHit.remoteAddr = request.getRemoteAddr();
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(webHit.remoteAddr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if (addr != null) {
			webHit.remoteAddr = addr.getHostName();
		}
		webHit.userAgent = request.getHeader("user-agent");
		// Keeps the residues as a plain string, which writeLog emits as a nested sequence element.
		webHit.sequence = sequence.seqString();
		webHit.type = WebHit.Type.SUBMISSION;
		webHit.address = request.getRequestURI();
		webHit.email = email;
		webHit.ID = ID;

		synchronized (hits) {
			hits.put(new Date(), webHit);
			submissions++;
		}

		writeLog();
	}

	/**
	 * Builds a new DOM from every record and overwrites storageFile, so nothing is ever appended
	 * and the file mirrors the map at that moment. Hit elements follow HashMap iteration order,
	 * not time order.
	 */
	public static void writeLog() {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();

			DOMImplementation impl = builder.getDOMImplementation();
			doc = impl.createDocument(null, "web_access_log", null);
			Element root = doc.getDocumentElement();

			Date today = new Date();
			Attr date = doc.createAttribute("updated");
			date.setValue(today.toString());
			root.getAttributes().setNamedItem(date);

			synchronized(hits) {
				for (Date key: hits.keySet()) {
					WebHit record = hits.get(key);
					// A failure while building one record is printed, and the loop goes on to the
					// next record.
					try {
						Element recordElement = doc.createElement("hit");
						recordElement.setAttribute("type", record.type.toString());
						recordElement.setAttribute("time", dateFormat.format(key));
						recordElement.setAttribute("userAgent", record.userAgent);
						recordElement.setAttribute("remoteAddr", record.remoteAddr);
						recordElement.setAttribute("address", record.address);
						recordElement.setAttribute("email", record.email);
						// String.valueOf writes a null ID as the text "null", and load reads that
						// text back as the ID.
						recordElement.setAttribute("ID", String.valueOf(record.ID));
						root.appendChild(recordElement);

						// Only submissions get a child element, and load reads it back as the
						// first child node of the hit.
						if (record.type == WebHit.Type.SUBMISSION) {
							Element seqElement = doc.createElement("sequence");
							seqElement.setTextContent(record.sequence);
							recordElement.appendChild(seqElement);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Serializing while still holding the lock keeps the file consistent with the map
				// it was built from.
				Source source = new DOMSource(doc);
				Result result = new StreamResult(storageFile);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(source, result);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the map's contents with the records in storageFile. A missing file only prints a
	 * message and returns, leaving the map unchanged.
	 */
	public static void load() {
		try {
			InputStream in = null;
			try {
				in = new FileInputStream(storageFile);
				System.out.println("Loading web hits... using storage file " + storageFile);
			} catch (FileNotFoundException e) {
				System.out.println("Can't find storage file " + storageFile);
				System.out.println("Making new one...");
			}

			if (in == null)
				return;

			synchronized (hits) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				Document doc;
				DocumentBuilder builder = null;
				// The clear happens only after the file has opened, so an absent file never wipes
				// records already in memory.
				hits.clear();

				try {
					// The log never contains a DOCTYPE; refuse one to keep external entities out
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					builder = factory.newDocumentBuilder();
					doc = builder.parse(in);
					Element root = doc.getDocumentElement();

					// The name test keeps only hit elements and passes over other child nodes,
					// such as whitespace text between elements.
					for (int i = 0; i < root.getChildNodes().getLength(); i++) {
						Node node = root.getChildNodes().item(i);
						if (node.getNodeName().equals("hit")) {
							WebHit webHit = new WebHit();
							Date date = null;

							// Attributes are matched by name in any order, and unknown names are
							// ignored; a time that fails to parse leaves date null, and the record
							// is then stored under a null key.
							for (int j = 0; j < node.getAttributes().getLength(); j++) {
								Attr attr = (Attr) node.getAttributes().item(j);
								if (attr.getName().equals("type")) {
									webHit.type = WebHit.Type.valueOf(attr.getValue());
								}
								if (attr.getName().equals("time")) {
									try {
										date = dateFormat.parse(attr.getValue());
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}

								if (attr.getName().equals("userAgent"))
									webHit.userAgent = attr.getValue();
								if (attr.getName().equals("remoteAddr"))
									webHit.remoteAddr = attr.getValue();
								if (attr.getName().equals("email"))
									webHit.email = attr.getValue();
								if (attr.getName().equals("ID"))
									webHit.ID = attr.getValue();
								if (attr.getName().equals("address"))
									webHit.address = attr.getValue();
							}

							// Any type other than HIT, including RESULT, counts as a submission
							// and takes its sequence text from the first child node.
							if (webHit.type == WebHit.Type.HIT) {
								numHits++;
							} else {
								submissions++;
								Node seqNode = node.getChildNodes().item(0);
								webHit.sequence = seqNode.getTextContent();
							}

							hits.put(date, webHit);
						}
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static int getNumHits() {
		return numHits;
	}

	public static int getSubmissions() {
		return submissions;
	}

	public static HashMap<Date, WebHit> getHits() {
		return hits;
	}
}
