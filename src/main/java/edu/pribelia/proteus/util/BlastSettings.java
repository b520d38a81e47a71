/*
 * Holds the parameters for one BlastRunner run: the query sequence, BLAST type, database, matrix,
 * alignment view, whether to parse, and optional e-value, gap and hit limits. Numeric options use
 * -1 to mean "not set", and in that case BlastRunner falls back to Config or leaves the flag off.
 * Defaults are XML view, parsing on and BLOSUM62.
 */
package edu.pribelia.proteus.util;

import org.biojava.bio.seq.Sequence;

public class BlastSettings {

	/**
	 * The one value above the normal limits that the gap setters accept.
	 */
	public static final int MAX_PENALTY = 32767;
	
	private BLASTTYPE blasttype;
	
	/**
	 * The available flavours of BLAST supported by this program
	 *
	 */
	public enum BLASTTYPE{
		NONE,PSIBLAST,BLASTP,OWN_BLASTPARSER_BLASTP;
	}

	public static enum ALIGNMENT_VIEW{
		BLUNT_ENDS,XML;
	}
	
	private ALIGNMENT_VIEW alignmentView = ALIGNMENT_VIEW.XML;
	private boolean keepOutput = false;
	/**
	 * When null, BlastRunner uses the Config value blast.dbname.
	 */
	private String database;
	private double overriddenEvalue = -1;
	private boolean parse = true;
	private Sequence sequence;
	private String matrix = "BLOSUM62";
	private int gapPenalty = -1;
	private int gapExtensionPenalty = -1;
	private int maxHits = -1;
	public void setBlasttype(BLASTTYPE blasttype) {
		this.blasttype = blasttype;
	}
	
	public void setOverriddenEvalue(double overriddenEvalue) {
		this.overriddenEvalue = overriddenEvalue;
	}

	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}

	public boolean isKeepOutput() {
		return keepOutput;
	}

	public String getDatabase() {
		return database;
	}

	public double getOverriddenEvalue() {
		return overriddenEvalue;
	}

	public boolean isParse() {
		return parse;
	}

	public Sequence getSequence() {
		return sequence;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public ALIGNMENT_VIEW getAlignmentView() {
		return alignmentView;
	}

	public void setAlignmentView(ALIGNMENT_VIEW alignmentView) {
		this.alignmentView = alignmentView;
	}

	
	/**
	 * Sets the e-value cutoff
	 * @param evalue E-value cutoff to use.
	 */
	public void setEvalue(double evalue) {
		// Writes the same field as setOverriddenEvalue.
		this.overriddenEvalue = evalue;
		
	}

	
	public Sequence getQuerySequence(){
		return sequence;
	}
	
	public boolean getKeepOutput(){
		return keepOutput;
	}
	
	public void setKeepOutput(boolean b){
		// Always throws, so keepOutput can never leave false through this class.
		throw new IllegalStateException("Not supported since we took out the memory retention of BLAST files");
	}

	public BLASTTYPE getBlasttype() {
		return blasttype;
	}
	
	/**
	 * Same effect as setBlasttype.
	 */
	public void setBlastType(BLASTTYPE type){
		this.blasttype = type;
	}
	
	public void setParse(boolean b){
		this.parse = b;
	}

	public String getMatrix() {
		return matrix;
	}

	public void setMatrix(String matrix) {
		this.matrix = matrix;
	}

	public int getGapPenalty() {
		return gapPenalty;
	}

	public void setGapPenalty(int gapPenalty) {
		// Only the upper bound is checked: 11 throws, while 10, 32767, negatives and the -1 "omit"
		// sentinel are accepted.
		if(gapPenalty != MAX_PENALTY){
			if (gapPenalty > 10){
				throw new IllegalArgumentException("Invalid gap penalty.  Run \"blastall\" for more information");
			}
		}	
		
		this.gapPenalty = gapPenalty;
	}

	public int getGapExtensionPenalty() {
		return gapExtensionPenalty;
	}

	public void setGapExtensionPenalty(int gapExtensionPenalty) {
		// Same rule as setGapPenalty with a limit of 2: 3 throws, while 2, 32767 and -1 are
		// accepted.
		if(gapExtensionPenalty != MAX_PENALTY){
			if (gapExtensionPenalty > 2){
				throw new IllegalArgumentException("Invalid gap extension penalty.  Run \"blastall\" for more information");
			}
		}				
		this.gapExtensionPenalty = gapExtensionPenalty;
	}

	public int getMaxHits() {
		return maxHits;
	}

	public void setMaxHits(int maxHits) {
		this.maxHits = maxHits;
	}
}
