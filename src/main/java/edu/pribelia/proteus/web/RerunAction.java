/*
 * Re-submits an earlier job by ID, using the submission records kept by WebHitCounter. The shared
 * hit map is read under its own lock, the dates are sorted, and the first record with the
 * requested ID is rebuilt into a SubmitForm holding only its e-mail and sequence. That form goes
 * through ProteusSubmitHandler as a new submission, and the action forwards to "success" whether
 * or not a record matched.
 */
package edu.pribelia.proteus.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.BioException;

public class RerunAction extends Action {
	public RerunAction() {
		super();
	}
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ClassNotFoundException {
		String ID = request.getParameter("ID");
		if(ID.contains(";")){
			ID = ID.substring(0, ID.indexOf(';'));//drop anything after ';'
		}
		
		System.out.println("Re-running " + ID);
		
		Object[] dates;
		// Keys are copied under the map's lock so the sort and loop run on a snapshot; each lookup
		// locks again because other requests may add hits meanwhile.
		synchronized (WebHitCounter.getHits()) {
			dates = WebHitCounter.getHits().keySet().toArray();
		}
		// Dates sort chronologically, so the earliest matching submission is the one rerun.
		Arrays.sort(dates);
		
		for (Object date : dates) {
			Date key = (Date) date;
			WebHitCounter.WebHit webHit;
			synchronized (WebHitCounter.getHits()) {
				webHit = WebHitCounter.getHits().get(key);
			}
			if(!ID.equals(webHit.ID)) continue;// visits (HIT) have no ID
			// Method, organism and template options are not restored; only the e-mail and sequence
			// come from the record.
			SubmitForm submitForm = new SubmitForm();
			submitForm.setEmailInput(webHit.email);
			submitForm.setSequence(webHit.sequence);
			try {
				ProteusSubmitHandler.handleSubmission(request, submitForm);
			} catch (BioException e) {
				e.printStackTrace();
				throw (IOException) new IOException("Resubmission of " + ID + " failed").initCause(e);
			}
			break;
		}
		return mapping.findForward("success");
	}
	
}
