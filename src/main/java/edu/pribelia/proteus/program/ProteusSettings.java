/*
 * Holds the options for one prediction run as a serializable bean of getters and setters. Defaults
 * are method ALL, organism EUKARYOTIC and runSecondaryStructure true. testing, runOnlyTM,
 * runEnergyMinimization, runHomodeller and evaluating start false. sequence, structure, ID and
 * templateID start null. The copy constructor copies each of the twelve fields by reference, so a
 * copy shares its base's Sequence and File objects.
 */
package edu.pribelia.proteus.program;

import edu.pribelia.proteus.program.predictSPTM.Organism;

import java.io.File;
import java.io.Serializable;

import org.biojava.bio.seq.Sequence;

public class ProteusSettings implements Serializable{
/*
 * A Java bean class for the settings for a run
 */
	private Sequence sequence = null;
	private File structure = null;
	private boolean testing = false;
	private String ID;
	private MethodSettings method = MethodSettings.ALL;
	private boolean runEnergyMinimization;
	private boolean runHomodeller;
	private String templateID = null;
	private boolean evaluating;
	private Organism organism = Organism.EUKARYOTIC;
	/**
	 * The only boolean that starts true.
	 */
	private boolean runSecondaryStructure = true;
	
	private boolean runOnlyTM = false;
	
	public Sequence getSequence() {
		return sequence;
	}

	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}

	public File getStructure() {
		return structure;
	}

	public void setStructure(File structure) {
		this.structure = structure;
	}

	public boolean isTesting() {
		return testing;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public MethodSettings getMethod() {
		return method;
	}

	public void setMethod(MethodSettings method) {
		this.method = method;
	}

	public void setRunEnergyMinimization(boolean runEnergyMinimization) { 
		this.runEnergyMinimization = runEnergyMinimization;
	}

	public boolean isRunEnergyMinimization() { 
		return runEnergyMinimization;
	}

	public boolean isRunHomodeller() {
		return runHomodeller;
	}

	public void setRunHomodeller(boolean runHomodeller) {
		this.runHomodeller = runHomodeller;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getTemplateID() {
		return templateID;
	}
	
	/**
	 * Leaves every field at its declared default.
	 */
	public ProteusSettings() { }
	
	/**
	 * A field added to this class must also be assigned here, or copies will get its default
	 * instead of the base's value.
	 */
	public ProteusSettings(ProteusSettings baseSettings) {
		this.sequence = baseSettings.sequence;
		this.structure = baseSettings.structure;
		this.testing = baseSettings.testing;
		this.ID = baseSettings.ID;
		this.method = baseSettings.method;
		this.runEnergyMinimization = baseSettings.runEnergyMinimization;
		this.runHomodeller = baseSettings.runHomodeller;
		this.templateID = baseSettings.templateID;
		this.evaluating = baseSettings.evaluating;
		this.organism = baseSettings.organism;
		this.runSecondaryStructure = baseSettings.runSecondaryStructure;
		this.runOnlyTM = baseSettings.runOnlyTM;
	}

	public void setEvaluating(boolean evaluating) {
		this.evaluating = evaluating;
	}

	public boolean isEvaluating() {
		return evaluating;
	}

	public void setOrganism(Organism organism) {
		this.organism = organism;
	}

	public Organism getOrganism() {
		return organism;
	}

	public void setRunSecondaryStructure(boolean runSecondaryStructure) {
		this.runSecondaryStructure = runSecondaryStructure;
	}

	public boolean isRunSecondaryStructure() {
		return runSecondaryStructure;
	}

	public boolean isRunOnlyTM() {
		return runOnlyTM;
	}

	public void setRunOnlyTM(boolean runOnlyTM) {
		this.runOnlyTM = runOnlyTM;
	}
	
}
