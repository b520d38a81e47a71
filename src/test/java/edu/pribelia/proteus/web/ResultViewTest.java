package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.impl.SimpleGappedSequence;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application (src/main/webapp: web.xml, struts-config.xml, the JSPs) in an embedded Jetty,
 * asked over HTTP as a browser asks it: the result of a finished run, stored as the submit
 * handler stores it, through Result.do and Download.do, and Result.do's error paths.
 */
public class ResultViewTest extends TestCase {

	private static final String SEQUENCE = "MKTAYIAKQRQISFVKSHFSRQLEERLGLIEVQAPILSRVGDGTQDNLSGAEKAVQVKVK";

	private Server server;
	private String base;

	protected void setUp() throws Exception {
		WebAppContext webApp = new WebAppContext(new File(System.getProperty("basedir", "."), "src/main/webapp").getPath(), "/");
		// JSPs: Jasper started as the plugin starts it, with the Struts taglibs' TLDs from the class path
		webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/struts-taglib-[^/]*\\.jar$");
		webApp.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		webApp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webApp.addBean(new ServletContainerInitializersStarter(webApp), true);

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(webApp);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	protected void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * A run with its prediction logged as "final", finished and stored under its ID as the
	 * submit handler's listener does: the result page shows it coloured, the download gives it in
	 * the StructureDB layout. Its logged alignment has five rows, as BLAST's homologs give it.
	 */
	public void testStoredResultShowsAndDownloads() throws Exception {
		ProteusSettings settings = new ProteusSettings();
		settings.setSequence(ProteinTools.createProteinSequence(SEQUENCE, "QUERY"));
		settings.setID("1234567");
		settings.setRunSecondaryStructure(false);
		settings.setRunHomodeller(false);
		ProteusImpl proteus = new ProteusImpl(settings);
		String structure = "CCCHHHHHHHHCCCEEEEECC";
		StringBuilder ss = new StringBuilder(), scores = new StringBuilder();
		while (ss.length() < SEQUENCE.length())
			ss.append(structure);
		ss.setLength(SEQUENCE.length());
		for (int i = 0; i < SEQUENCE.length(); i++)
			scores.append(i % 10);
		proteus.getLogger().logObject("final", new ScoreAnnotatedSequence(settings.getSequence(), ss.toString(), scores.toString()));
		List<GappedSequence> rows = new ArrayList<GappedSequence>();
		for (int i = 0; i < 5; i++)
			rows.add(new SimpleGappedSequence(ProteinTools.createProteinSequence(SEQUENCE, "HOMOLOG" + i)));
		proteus.getLogger().logObject("alignment", ProteusTools.createAlignment(rows));
		proteus.run();
		// where the started application keeps its results (web.xml: storageDir)
		File storageDir = new File(Config.getConfig().getStringValue("storageDir"));
		PersistentProteusResultStorage.store(proteus.getID(), proteus.getLogger(), storageDir);
		new File(storageDir, proteus.getID()).deleteOnExit();
		Alignment alignment = (Alignment) PersistentProteusResultStorage.restore(proteus.getID(), storageDir).getLogObject("alignment");
		assertEquals(((Alignment) proteus.getLogger().getLogObject("alignment")).getLabels(), alignment.getLabels());
		assertEquals(SEQUENCE, alignment.symbolListForLabel("HOMOLOG4").seqString());

		String page = get("Result.do?ID=1234567");
		assertTrue(page, page.contains("<font color = \"red\">HHHHHHHH"));
		assertTrue(page, page.contains("href=\"Download.do?ID=1234567\""));

		String text = get("Download.do?ID=1234567");
		assertTrue(text, text.startsWith(">QUERY\n"));
		assertTrue(text, text.contains("\nMKTAYIAKQR QISFVKSHFS RQLEERLGLI EVQAPILSRV GDGTQDNLSG \n"
				+ "CCCHHHHHHH HCCCBBBBBC CCCCHHHHHH HHCCCBBBBB CCCCCHHHHH \n"));
	}

	/**
	 * No stored result: the "fail" page; an ID that names another folder: the same page at once; no
	 * ID: the error page.
	 */
	public void testResultErrorPaths() throws Exception {
		assertTrue(get("Result.do?ID=7654321").contains("No stored result for job 7654321"));
		assertTrue(get("Result.do?ID=..").contains("No stored result"));
		assertTrue(get("Result.do").contains("<h1>error</h1>"));
	}

	private String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		assertEquals(path, 200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}
}
