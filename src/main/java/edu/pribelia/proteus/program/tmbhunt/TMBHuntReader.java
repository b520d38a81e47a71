package edu.pribelia.proteus.program.tmbhunt;

import edu.pribelia.proteus.logging.PersistentProteusLogger;

import java.io.BufferedReader;
import java.io.Reader;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * 
 * Parse the output of TMBHunt
 * 
 *
 */
public class TMBHuntReader {

	/** Instance of Logger */
	private Logger logger;

	/** PersistentProteusLogger */
	public PersistentProteusLogger pLogger;

	/**
	 * 
	 * Class constructor
	 * 
	 */
	public TMBHuntReader() {
		logger = Logger.getLogger(TMBHuntReader.class);
		pLogger = new PersistentProteusLogger();
	}

	/**
	 * Parse the TMBHunt outputfile
	 * 
	 * @param tmbhuntReader
	 *            The {@link Reader} containing output from TMBHunt.
	 * @return
	 * 			  Whether the protein is a TM-beta barrel.
	 * @throws ParseException
	 */
	public boolean parseTMBHuntOutput(Reader tmbhuntReader) throws ParseException {

		// Every line longer than one character is scanned. A later match overwrites an earlier
		// one, and a field never found stays 0.0.
		String descriptionLine;
		
		double ratio = 0.0;
		double eValue = 0.0;

		try {
			BufferedReader br = new BufferedReader(tmbhuntReader);
			while ((descriptionLine = br.readLine()) != null) {

				if (descriptionLine.length() > 1) {

					descriptionLine.substring(1);

					// Fields are separated by two whitespace characters
					String[] str = descriptionLine.split("\\s\\s");
					for (String str2 : str) {
						if (str2.contains("ExpDataBBTM_ratio:")) {
							// The key is 18 characters long, so index 19 also skips one separator.
							// Both keys must start their field.
							ratio = Double.parseDouble(str2.substring(19));
						}
						if (str2.contains("ExpDataE-value:")) {
							// Index 15 is exactly the key length; parseDouble trims any leading
							// space.
							eValue = Double.parseDouble(str2.substring(15));
						}
					}

					System.out.println("TMB-Hunt Prediction: Score is " + ratio
							+ " Evalue is " + eValue);
					logger.info("TMB-Hunt Prediction: Score is " + ratio
							+ " Evalue is " + eValue);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a malformed number, becomes a ParseException at offset 0, and
			// the cause is only printed.
			throw new ParseException("Error parsing TMB-Hunt output file", 0);
		}

		boolean isbbtm = isProteinBbtm(ratio, eValue);

		return isbbtm;
	}

	/**
	 * Check if the protein is a TM-beta barrel.
	 * 
	 * @param ratio
	 * 				The TMB-Hunt score ratio.
	 * @param eValue
	 * 				The TMB-Hunt E-value.
	 * @return
	 * 				True to denote the protein is a TM-beta barrel.
	 */
	public boolean isProteinBbtm(double ratio, double eValue) {
		boolean isbbtm = false;

		// Both bounds are inclusive. The values are logged persistently only for a positive call.
		if (ratio >= 6.0 && eValue <= 0.10) {
			isbbtm = true;
			pLogger.logObject("TMBHUNT_EVALUE", String.valueOf(eValue));
			pLogger.logObject("TMBHUNT_SCORE", String.valueOf(ratio));
		}

		return isbbtm;
	}

}
