/*
 * Struts form bean holding one submission: the uploaded sequence and 3D template files, the pasted
 * sequence, the template ID, which analysis steps to run, and the method, output, organism and
 * email choices. Fields start with defaults (all steps on, method "all", output "web", organism
 * "gram-") that remain unless the request sets them. reset clears only the uploaded file. getFile
 * falls back to the multipart handler's "file" element when no file has been bound.
 */
package edu.pribelia.proteus.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class SubmitForm extends ActionForm {

	private transient FormFile file;
	private transient FormFile template3d;
	/**
	 * These three defaults are overwritten by SubmitAction on every submission, based on whether
	 * each checkbox parameter is present.
	 */
	private transient boolean runEnergyMinimization = true;
	private transient boolean runHomodeller = true;
	private transient boolean runSecondaryStructure = true;
	private transient String templateID;
	private transient String method = "all";
	
	private transient String sequence;

	private transient String outputMethod = "web";

	private transient String organism = "gram-";
	
	private transient String emailInput;

	public String getOrganism() {
		return organism;
	}

	public void setOrganism(String organism) {
		this.organism = organism;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	/**
	 * When nothing is bound and the request is multipart, returns the "file" upload element
	 * directly. That element may be null if no part has that name.
	 */
	public FormFile getFile() {
		if (file == null && getMultipartRequestHandler() != null) {
			FormFile f = (FormFile)getMultipartRequestHandler().getFileElements().get("file");
			return f;
		}
		return file;
	}

	public void setFile(FormFile file) {
		this.file = file;
	}

	/**
	 * Only the file is cleared, so every other field keeps whatever it holds, including its
	 * default.
	 */
	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
		file = null;
	}

	public FormFile getTemplate3d() {
		return template3d;
	}

	public void setTemplate3d(FormFile template3d) {
		this.template3d = template3d;
	}


	public boolean isRunEnergyMinimization() {
		return runEnergyMinimization;
	}

	public void setRunEnergyMinimization(boolean runEnergyMinimization) {
		this.runEnergyMinimization = runEnergyMinimization;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getOutputMethod() {
		return outputMethod;
	}

	public void setOutputMethod(String output) {
		this.outputMethod = output;
	}

	public String getEmailInput() {
		return emailInput;
	}

	public void setEmailInput(String emailInput) {
		this.emailInput = emailInput;
	}

	public boolean getRunHomodeller() {
		return runHomodeller;
	}
	
	public void setRunHomodeller(boolean runHomodeller) {
		this.runHomodeller = runHomodeller;
	}

	public boolean getRunSecondaryStructure() {
		return runSecondaryStructure;
	}

	public void setRunSecondaryStructure(boolean runSecondaryStructure) {
		this.runSecondaryStructure = runSecondaryStructure;
	}
}
