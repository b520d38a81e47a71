package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;

public class ProteusHelperUtils {
	/**
	 * Get the structure annotation for a Proteus log using
	 * the Method.
	 *
	 * @param logger the logger.
	 * @return the structure annotation for Proteus.
	 *
	 */
	public static StructureAnnotatedSequence getStructureForStats(
			PersistentProteusLogger logger) {
		// The "settings" entry must be logged, or getMethod throws. The prediction entries may be
		// missing.
		ProteusSettings settings =
			(ProteusSettings) logger.
				getLogObject("settings");

		MethodSettings method =
			settings.getMethod();

		ScoreAnnotatedSequence combined =
			(ScoreAnnotatedSequence) logger.
				getLogObject("final");

		ScoreAnnotatedSequence psipred = null,
				jnet = null, proteusSequence = null;

		psipred = (ScoreAnnotatedSequence)
				logger.getLogObject
				("psipred");
		jnet = (ScoreAnnotatedSequence)
				logger.getLogObject("jnet");
		proteusSequence = (ScoreAnnotatedSequence)
				logger.getLogObject("transsec");

		/*
		 * fall back to the "proteus" log object
		 */
		if (proteusSequence == null)
			proteusSequence = (ScoreAnnotatedSequence) logger.
				getLogObject("proteus");

		StructureAnnotatedSequence structureForStats;

		// Methods not listed here use the combined prediction.
		switch (method) {
		case ALL:
			structureForStats = combined;
			break;
		case PSIPRED:
			structureForStats = psipred;
			break;
		case JNET:
			structureForStats = jnet;
			break;
		case TRANSSEC:
			structureForStats = proteusSequence;
			break;
		default:
			structureForStats = combined;
			break;
		}

		/*
		 * fall back to the combined prediction if the method's one is missing
		 */
		if (structureForStats == null)
			structureForStats = combined;

		// Still null when "final" is missing as well.
		return structureForStats;
	}
}
