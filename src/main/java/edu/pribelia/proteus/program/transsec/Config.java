package edu.pribelia.proteus.program.transsec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles the startup configuration for the entire system
 * It is accessed by using the getConfig function.
 * initializeFromWebContext has been implemented to provide transparent usage
 * on the web as well as from the command line
 *
 */
public class Config extends DefaultHandler {

	/**
	 * Created lazily and shared by all instances. getStringValue searches every entry when a name
	 * is missing locally.
	 */
	private static Map<String, Config> configMap = null;
	public static String DEFAULT_FILE = "proteus.config";
	private static String filename = DEFAULT_FILE;
	private static final String DEFAULT = "DEFAULT";

	private Map<String, String> parameters = new TreeMap<String, String>();
	private boolean changed = false;
	/** The file a config obtained by name was loaded from; null for the DEFAULT config. */
	private String configFile = null;

	/**
	 * The lookup order is a file-system path, then the classpath root, then a path relative to
	 * this class's package. If none is found, the config stays empty and every required lookup
	 * throws. Parse errors are only printed, and parameters read before the error remain.
	 */
	private synchronized void init(String filename) {
		try {
			InputStream istream;

			try {
				istream = new FileInputStream(filename);
			} catch (FileNotFoundException e) {
				istream = null;
			}

			if (istream == null)
				istream = getClass().getResourceAsStream("/" + filename);

			if (istream == null)
				istream = getClass().getResourceAsStream(filename);

			// Try to read the parameters
			if (istream != null) {
				try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Do not resolve external entities in the config file
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = spf.newSAXParser();
				parser.parse(istream, this);
				} finally {
					istream.close();
				}
			} else
				System.out.println("Can't find file " + filename + " for configuration");
                          
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
        } catch (SAXException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Gets the DEFAULT config object
	 * @return The DEFAULT Config object
	 */
	public static Config getConfig() {
		// The first call loads from the static filename, so setConfigFile must be called before
		// it. Later calls return the cached instance.
		if (configMap == null)
                        configMap = new HashMap<String, Config>();
		if (!configMap.containsKey(DEFAULT)) {
			Config config = new Config();
			config.init(filename);
			configMap.put(DEFAULT, config);
		}

		return configMap.get(DEFAULT);
	}
	
	/**
	 * Gets the Config object registered under configName, loading it from filename if needed
	 * @return The Config object
	 */
	public static Config getConfig(String configName, String filename) {
		// the DEFAULT config is loaded first, so the one-argument lookups can fall back on it
		getConfig();
		// An existing entry is returned unchanged, even if filename differs from the one it was
		// loaded from.
		if (!configMap.containsKey(configName)) {
			Config config = new Config();
			config.init(filename);
			config.configFile = filename;
			configMap.put(configName, config);
		}
		
		return configMap.get(configName);
		
	}
	
	
	public synchronized String getStringValue(String paramName) {
		synchronized (parameters) {
			if (!parameters.containsKey(paramName)) {
				System.out.println("Parameter "+paramName+" not found in config file, looking in other config files");
                                // HashMap order is unspecified, so if several other configs define
                                // the name, which one answers is not fixed.
                                for (Iterator keys = configMap.keySet().iterator(); keys.hasNext();) {
					String name = (String)keys.next();
					Config config = configMap.get(name);
					if (config.contains(paramName))
						return config.getStringValue(paramName);
				}
				throw new IllegalArgumentException("Parameter "+paramName+" not found in config file");
			}
			return parameters.get(paramName);
		}
	}

	public boolean contains(String paramName) {
		synchronized (parameters) {
			return parameters.containsKey(paramName);
		}
	}

	/**
	 * Unlike the one-argument form, this method and both getIntValue methods do not search other
	 * configs.
	 */
	public synchronized String getStringValue(String paramName, String defaultString) {
		synchronized (parameters) {
			if (!parameters.containsKey(paramName)) {
				return defaultString;
			}
			return parameters.get(paramName);
		}
	}

	/**
	 * Returns the default both when the name is missing and when the value is not an integer.
	 */
	public synchronized int getIntValue(String paramName, int defaultValue) {
		if (!parameters.containsKey(paramName)) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(parameters.get(paramName));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}


	public synchronized int getIntValue(String paramName) {
		if (!parameters.containsKey(paramName)) {
			throw new IllegalArgumentException("Parameter "+paramName+" not found in config file");
		}

		try {
			return Integer.parseInt(parameters.get(paramName));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Parameter " + paramName + " is not a valid integer", e);
		}
	}


	public synchronized String setStringValue(String paramName, String value) {
		// Marks the config as changed and returns the previous value, or null if there was none.
		changed = true;
		return parameters.put(paramName, value);
	}

	/**
	 * Clearing here makes a reparse replace the parameters rather than merge them.
	 */
	public synchronized void startDocument() throws SAXException {
		parameters.clear();
	}

	public void endDocument() throws SAXException {}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		synchronized(parameters) {
			if (qName.equals("param")) {
				String name = null, value = null;
				for (int i = 0; i < atts.getLength(); ++i) {
					String attribute = atts.getQName(i);
					if (attribute.equals("name"))
						name = atts.getValue(i);
					else if (attribute.equals("value"))
						value = atts.getValue(i);
				}
				// Only param elements with both name and value attributes count. A later duplicate
				// name overwrites an earlier one.
				if (name != null && value != null)
					parameters.put(name, value);
			} // else "config" or the root XML element, other XML elements
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

	/**
	 * @param s the parameter name
	 * @return true only if the parameter exists and is set to "true"
	 */
	public boolean getBooleanValue(String s) {
		String stringValue;
		try {
			// This uses the searching lookup, so a value found in another config also counts.
			stringValue = getStringValue(s);
		} catch (IllegalArgumentException e) {
			stringValue = "false";
		}
		// The match is case-sensitive, so "TRUE" or " true" reads as false.
		return stringValue.equals("true");
	}

	public void writeConfig() {
		try {
			System.err.print("Writing config...");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = null;
			builder = factory.newDocumentBuilder();
            
			// Create a new document holding the parameters
			DOMImplementation impl = builder.getDOMImplementation();
			Document doc = impl.createDocument(null, "ProteusConfig", null);
			Element root = doc.getDocumentElement();

			synchronized(parameters) {
				// TreeMap keys come out sorted, so the file lists parameters alphabetically. The
				// reader accepts any root element, so the file can be read back.
				for (String key: parameters.keySet()) {
					String value = parameters.get(key);
					Element recordElement = doc.createElement("param");
					recordElement.setAttribute("name", key);
					recordElement.setAttribute("value", value);
					root.appendChild(recordElement);
				}
			}
            // Write the document to the config file
            Source source = new DOMSource(doc);
            // A config obtained by name goes back to its own file, the DEFAULT config to the
            // static filename.
            File file = new File(configFile != null ? configFile : filename);
            Result result = new StreamResult(file);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
            System.err.println("Done");
        } catch (ParserConfigurationException e) {
        	e.printStackTrace();
        } catch (TransformerException e) {
        	e.printStackTrace();
        }

	}

	public boolean isChanged() {
		return changed;
	}
	
	public static void setConfigFile(String file)
	{
		// Only affects a DEFAULT config that has not been loaded yet.
		filename = file;
	}

	/**
	 * Initialize configuration parameters from the ServletContext's parameter map
	 * 
	 * @param ctx
	 */
	public static void initializeFromWebContext(ServletContext ctx) {
		// Loads the default config first, then overrides its values. Attributes are applied after
		// init parameters, so an attribute wins over an init parameter with the same name.
		Enumeration<?> names = ctx.getInitParameterNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			String value = ctx.getInitParameter(name);
			Config.getConfig().setStringValue(name, value);
		}
		names = ctx.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			Object value = ctx.getAttribute(name);
			Config.getConfig().setStringValue(name, value.toString());
		}
	}

}
