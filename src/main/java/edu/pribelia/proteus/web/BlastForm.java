/*
 * Struts form bean that holds the raw sequence text posted to BlastAction.
 */
package edu.pribelia.proteus.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class BlastForm extends ActionForm {
	private transient String sequence;

	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	
	/**
	 * Struts calls reset before filling the form from each request, so a missing parameter leaves
	 * null rather than an earlier value.
	 */
	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
		sequence = null;
	}
}
