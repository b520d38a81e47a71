/*
 * Serializable holder for the outcome of one homodeller run: result, log and output file paths,
 * percent homology, template ID, an error message and a success flag. It only stores and returns
 * values through plain getters and setters. Every field is a String or a primitive, so the object
 * serializes without extra handling.
 */
package edu.pribelia.proteus.program.homodeller;

import java.io.Serializable;

public class HomodellerResults implements Serializable {
    private String resultsFile;
    private String outputLogFile;
	/**
	 * Stays 0.0 until setPercentHomology is called, so an unset value cannot be told apart from a
	 * real zero.
	 */
	private double percentHomology = 0.0;
	private String templateID;
	private String errorString;
    private String outputFile;
    /**
     * Defaults to false. The class never sets it from errorString, or the reverse, so callers keep
     * the two consistent.
     */
    private boolean succeeded;


    public String getResultsFile() {
		return resultsFile;
	}

	public void setResultsFile(String resultsFile) {
		this.resultsFile = resultsFile;
	}

	public double getPercentHomology() {
		return percentHomology;
	}

	public void setPercentHomology(double percentHomology) {
		this.percentHomology = percentHomology;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

    public String getOutputLogFile() {
        return outputLogFile;
    }

    public void setOutputLogFile(String outputLogFile) {
        this.outputLogFile = outputLogFile;
    }

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }
}
