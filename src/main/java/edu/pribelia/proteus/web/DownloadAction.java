/*
 * Finds a Proteus run by the ID request parameter and exposes its logger to the download view. A
 * run still held in the session as "proteus_object"+ID supplies its logger, ID and settings.
 * Otherwise the logger is read back from the storage directory, where no settings are available. A
 * missing stored result forwards to "globalException" with a message and the stack trace.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.transsec.Config;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DownloadAction extends Action {
	
	private static final Logger log4jlogger = Logger.getLogger(DownloadAction.class);
	
	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String ID = request.getParameter("ID");
		HttpSession session = request.getSession();
		// Running jobs are found only under this session key, so an ID from another session falls
		// through to the file store.
		ProteusImpl proteus = (ProteusImpl)session.getAttribute("proteus_object"+ID);
		
		if (proteus != null) {
			PersistentProteusLogger logger = proteus.getLogger();
			request.setAttribute("logger", logger);
			request.setAttribute("proteus_id", proteus.getID());
			request.setAttribute("proteus_settings", proteus.getSettings());
			return actionMapping.findForward("success");
		} else {
			File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
			if (!storageDirectory.exists())
				storageDirectory.mkdir();
			try {
				PersistentProteusLogger logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
				request.setAttribute("logger", logger);
				request.setAttribute("proteus_id", ID);
				return actionMapping.findForward("success");
			} catch (IOException e) {
				System.out.println(e);
				request.setAttribute("message", "Proteus ID "+ID+" does not exist");
				request.setAttribute("trace", e.getStackTrace());
				return actionMapping.findForward("globalException");
			}
		}
	}
}
