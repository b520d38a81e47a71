/*
 * Holds project-wide string constants and an enum of processing steps; nothing here has behavior.
 * Each constant is a compile-time String that Java inlines into the classes using it, so a changed
 * value only reaches those classes once they are recompiled.
 */
package edu.pribelia.proteus.util;

/**
 * This class contains static data for use across different classes in this project. 
 */
public class Consts {
    public static final String JNET = "jnet";
    public static final String FINAL = "final";
    public static final String PSIPRED = "psipred";
    public static final String PROTEUS = "proteus";
    public static final String TRANSSEC = "transsec";
    /**
     * Values need not match names: this one is "final_w_hom", and HOMOLOG_EVALUES below is
     * "hom_evalue", in the singular.
     */
    public static final String FINAL_WITH_HOMOLOGY = "final_w_hom";
    public static final String ALIGNMENT = "alignment";
    public static final String REDUCED_SEQUENCES = "reduced_sequences";
    public static final String BLAST_SEQUENCES = "blast_sequences";
    public static final String HOMOLOG_EVALUES = "hom_evalue";
    public static final String ALIGNED_QUERY = "alignedQuery";
    public static final String ALIGNED_HOMOLOG = "alignedHomolog";
    public static final String HOMOLOG_LIST = "homolog_list";
    public static final String ALIGNED_HOMOLOG_LIST = "aligned_homolog_list";
    public static final String LOGGER = "logger";
    public static final String PROTEUS_OBJECT = "proteus_object";
    public static final String PROTEUS_ID = "proteus_id";
    public static final String SETTINGS = "settings";
    public static final String HOMODELLER_RESULTS = "homodeller_results";
    public static final String HOMODELLER_TEMPLATE_BAD = "homodeller_template_bad";
    public static final String PROTEUS_SETTINGS = "proteus_settings";
    public static final String TIME_ELAPSED = "time_elapsed";
    /**
     * The value keeps its mixed case, "is_TM", so a string compared with equals must match that
     * case exactly.
     */
    public static final String IS_TM = "is_TM";
    public static final String ALL_ALIGNED_HOMOLOG_LIST = "all_aligned_homolog_list";
    public static final String IMAGE_NAME = "image_name";
    public static final String SEQUENCE_NAME = "sequence_name";
    public static final String SUBMIT_TIME = "submit_time";
    public static final String SEQSEE_DB = "seqsee_db";
    
	// Reload DB Timer
	public static final String DB_RELOAD_INTERVAL = "DB_RELOAD_INTERVAL";

    /**
     * From here through TMBHUNT_EVALUE each value repeats the constant's name exactly, unlike most
     * of the values above.
     */
    public static final String HOMODELLER = "HOMODELLER";
    public static final String THRIFTY = "THRIFTY";
    public static final String QUERY = "QUERY";
    public static final String TRANSMEMBRANE = "TRANSMEMBRANE";
    public static final String SIGNAL_PEPTIDE = "SIGNAL_PEPTIDE";
    public static final String MINIMIZED_STRUCTURE = "MINIMIZED_STRUCTURE";
    public static final String TM_HOMOLOGS = "TM_HOMOLOGS";
    public static final String ALIGNED_TM_HOMOLOG = "ALIGNED_TM_HOMOLOG";
    public static final String TRANSMEMBRANE_HOMOLOG = "TRANSMEMBRANE_HOMOLOG";
    public static final String TM_IMAGE_NAME = "TM_IMAGE_NAME";
    public static final String HOMODELLER_ERROR = "HOMODELLER_ERROR";
    public static final String TM_HOMOLOG = "TM_HOMOLOG";
    public static final String TMBHUNT_SCORE = "TMBHUNT_SCORE";
    public static final String TMBHUNT_EVALUE = "TMBHUNT_EVALUE";	
    public static final String IS_BBTM = "is_BBTM";

	/**
	 * Declaration order fixes each step's ordinal and the order of values(). Step names are not
	 * the string keys: Steps.PSIPRED.name() gives "PSIPRED" while Consts.PSIPRED is "psipred", so
	 * one cannot stand in for the other.
	 */
	public enum Steps {TM_SEARCH, BLAST, XALIGN, PSIPRED, JNET, PROTEUS, HOMOLOG, HOMODELLER, ENERGY_MINIMIZATION};
}
