/*
 * Parses web.xml into maps of context and init parameters, backs ServletContext and ServletConfig
 * with dynamic proxies over those maps and a shared attribute map, then runs init and destroy and
 * reads the module Struts stored under Globals.MODULE_KEY. setUp picks a fresh temporary
 * storageDir, which startServlet passes in as a context parameter. tearDown puts back the shared
 * Config value and removes the folders. The mapping test also reads the action classes' source
 * files under src/main/java to find the forward names they look up.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.apache.struts.Globals;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.ForwardConfig;
import org.apache.struts.config.ModuleConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts ProteusActionServlet as the container does, from src/main/webapp/WEB-INF/web.xml (its
 * context parameters, the servlet's init parameters and name), with the web application's files
 * as the context's resources, so Struts reads struts-config.xml itself.
 */
public class ProteusActionServletTest extends TestCase {

	/**
	 * Without the basedir property, paths resolve against the current folder.
	 */
	private static final File BASE = new File(System.getProperty("basedir", "."));

	private static final File WEBAPP = new File(BASE, "src/main/webapp");

	/**
	 * Only its parent temporary folder exists after setUp; the start-up test checks that init
	 * creates this "storage" folder itself.
	 */
	private File storageDir;
	private String storageDirBefore;

	protected void setUp() throws Exception {
		// Saved before init, because start-up copies the test's storageDir into the shared Config.
		storageDirBefore = Config.getConfig().getStringValue("storageDir");
		storageDir = new File(Files.createTempDirectory("proteus").toFile(), "storage");
	}

	/** Start-up copied the test's storageDir into the shared Config: put back the one before. */
	protected void tearDown() {
		Config.getConfig().setStringValue("storageDir", storageDirBefore);
		// File.delete removes only empty folders, so the child goes first and then its parent; a
		// failure is silent.
		storageDir.delete();
		storageDir.getParentFile().delete();
	}

	/**
	 * Start-up registers the module read from struts-config.xml and creates storageDir.
	 */
	public void testStartUpReadsStrutsConfigAndCreatesStorageDir() throws Exception {
		ModuleConfig module = startServlet();
		assertTrue(storageDir.isDirectory());
		assertNotNull(module.findActionConfig("/Result"));
		assertEquals("submitForm", module.findActionConfig("/Submit").getName());
	}

	/**
	 * Each mapping names a class that loads, each forward name its action's source looks up is mapped, and each view exists.
	 */
	public void testMappingsMatchTheActions() throws Exception {
		ModuleConfig module = startServlet();
		// Matches only literal calls such as findForward("success"); a name built at run time, or
		// one with non-word characters, is not checked.
		Pattern findForward = Pattern.compile("findForward\\(\"(\\w+)\"\\)");

		for (FormBeanConfig form : module.findFormBeanConfigs())
			Class.forName(form.getType());
		for (ForwardConfig forward : module.findForwardConfigs())
			assertView(forward.getPath());

		ActionConfig[] actions = module.findActionConfigs();
		// Pinned to the mapping count in struts-config.xml, so adding or removing an action needs
		// this number changed too.
		assertEquals(9, actions.length);
		for (ActionConfig action : actions) {
			// For example, a type a.b.SubmitAction maps to src/main/java/a/b/SubmitAction.java.
			String source = action.getType().replace('.', '/') + ".java";
			Class.forName(action.getType());
			String text = new String(Files.readAllBytes(new File(BASE, "src/main/java/" + source).toPath()));
			Matcher m = findForward.matcher(text);
			while (m.find()) {
				String name = m.group(1);
				// A name passes if either the action's own forwards or the module's global
				// forwards define it.
				assertTrue(action.getPath() + " has no forward " + name,
						action.findForwardConfig(name) != null || module.findForwardConfig(name) != null);
			}
			for (ForwardConfig forward : action.findForwardConfigs())
				assertView(forward.getPath());
			if (action.getInput() != null)
				assertView(action.getInput());
		}
	}

	private static void assertView(String path) {
		assertTrue(path, new File(WEBAPP, path).isFile());
	}

	/**
	 * Runs init and destroy; returns the default module that init registered.
	 */
	private ModuleConfig startServlet() throws Exception {
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(WEBAPP, "WEB-INF/web.xml"));
		final Map<String, String> contextParams = params(webXml.getElementsByTagName("context-param"));
		// Replaces web.xml's storageDir, so start-up creates its folder under the temporary
		// directory.
		contextParams.put("storageDir", storageDir.getPath());
		// Only the first servlet element is used for the class, name and init parameters.
		final Element servlet = (Element) webXml.getElementsByTagName("servlet").item(0);
		final Map<String, String> initParams = params(servlet.getElementsByTagName("init-param"));
		assertEquals(ProteusActionServlet.class.getName(), text(servlet, "servlet-class"));

		final Map<String, Object> attributes = new HashMap<String, Object>();
		final ServletContext context = (ServletContext) proxy(ServletContext.class, new InvocationHandler() {
			public Object invoke(Object p, Method method, Object[] args) throws Exception {
				String name = method.getName();
				if (name.equals("getInitParameter"))
					return contextParams.get(args[0]);
				if (name.equals("getInitParameterNames"))
					return Collections.enumeration(contextParams.keySet());
				if (name.equals("getAttribute"))
					return attributes.get(args[0]);
				// Enumerates a copy, so a setAttribute call made while Struts walks the names
				// cannot change the map under the enumeration.
				if (name.equals("getAttributeNames"))
					return Collections.enumeration(new HashMap<String, Object>(attributes).keySet());
				if (name.equals("setAttribute"))
					return attributes.put((String) args[0], args[1]);
				if (name.equals("removeAttribute"))
					return attributes.remove(args[0]);
				// Resolves a resource path under WEBAPP: "/WEB-INF/struts-config.xml" becomes
				// src/main/webapp/WEB-INF/struts-config.xml, because File treats the child path as
				// relative to its parent folder.
				File file = args != null && args[0] instanceof String ? new File(WEBAPP, (String) args[0]) : null;
				if (name.equals("getResource"))
					return file.isFile() ? file.toURI().toURL() : null;
				if (name.equals("getResourceAsStream"))
					return file.isFile() ? Files.newInputStream(file.toPath()) : null;
				// Every other container method answers null.
				return null;
			}
		});
		ServletConfig config = (ServletConfig) proxy(ServletConfig.class, new InvocationHandler() {
			public Object invoke(Object p, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getServletContext"))
					return context;
				if (name.equals("getServletName"))
					return text(servlet, "servlet-name");
				if (name.equals("getInitParameter"))
					return initParams.get(args[0]);
				if (name.equals("getInitParameterNames"))
					return Collections.enumeration(initParams.keySet());
				return null;
			}
		});

		ProteusActionServlet actionServlet = new ProteusActionServlet();
		actionServlet.init(config);
		// Read after init has run, then destroy is still called before the result is checked.
		ModuleConfig module = (ModuleConfig) attributes.get(Globals.MODULE_KEY);
		actionServlet.destroy();
		assertNotNull("no module registered", module);
		return module;
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/**
	 * If a param-name appears twice, the later value replaces the earlier one.
	 */
	private static Map<String, String> params(NodeList list) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			map.put(text(e, "param-name"), text(e, "param-value"));
		}
		return map;
	}

	/**
	 * Takes the first matching descendant and trims the whitespace of indented XML; if the tag is
	 * missing, item(0) is null and the call fails with NullPointerException.
	 */
	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
