/*
 * Struts form bean carrying the raw FASTA text for XAlignAction; reset sets it to null before the
 * framework fills it from each request.
 */
package edu.pribelia.proteus.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class XAlignForm extends ActionForm {
	private transient String sequenceList;

	public String getSequenceList() {
		return sequenceList;
	}

	public void setSequenceList(String s) {
		this.sequenceList = s;
	}

	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
		this.sequenceList = null;
	}
}
