/*
 * Struts front controller that sets up the application configuration at startup and also receives
 * session events. init first starts Struts, then loads Config from the servlet context and creates
 * the storage directory that the actions and result storage use. Each GET request passes straight
 * to Struts.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;

public class ProteusActionServlet extends ActionServlet implements HttpSessionListener {
	
	private static final Logger logger = Logger.getLogger(ProteusActionServlet.class);
	
	public void init() throws ServletException
	{
		super.init();		
		ServletContext servletContext = getServletContext();
		
		// The storage path below is read from Config, so Config has to be loaded first.
		Config.initializeFromWebContext(servletContext);
		
		File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
		if (!storageDirectory.exists())
			storageDirectory.mkdir();
		
		logger.info("Proteus initialized");
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		super.doGet(request, response);
	}
	
	public void sessionCreated(HttpSessionEvent event) 
	{
		logger.debug("Session "+event.getSession().getId()+" created");
		
	}
	

	/**
	 * Invalidating a session that is already being destroyed can throw IllegalStateException,
	 * which is only logged at debug level.
	 */
	public void sessionDestroyed(HttpSessionEvent event) 
	{
		
		HttpSession session = event.getSession();
		try {
			session.invalidate();
		} catch (IllegalStateException e) {
			logger.debug("Session "+session.getId()+" already invalidated");
		}
	}

}
