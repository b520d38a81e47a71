/*
 * Scores secondary-structure predictions for structure-annotated sequences against their known
 * annotation, reporting Q3 and SOV for each prediction method. Sequences are loaded from a
 * StructureDB, either by index range or by IDs read one per line from a file, and passed to
 * run(List, double) or runAveraging(List, double). For each sequence of length 10 to 2000, the
 * predictor's own output and the stored JNET, PSIPRED, PROTEUS and TRANSSEC predictions are scored
 * through getScore. A homolog search is then overlaid, and the results for that sequence go into a
 * PredictionData row. outputTable writes these rows as a tab-separated file, to an intermediate
 * file whenever the record index is a multiple of ten and to a final file at the end.
 */
package edu.pribelia.proteus.program.transsec;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.transsec.test.AveragingPredictor;
import edu.pribelia.proteus.sequence.ScoreAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.Score;
import edu.pribelia.proteus.util.StructureDB;
import edu.pribelia.proteus.util.db.DBType;
import edu.pribelia.proteus.util.db.PredictionDB;
import edu.pribelia.proteus.util.db.PredictionDBFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;

public class ExternalEvaluator {

	/**
	 * Name of the StructureDB that each loading overload opens to look sequences up by index or
	 * ID.
	 */
	private String databaseName;

	public boolean keepProteus = false;

	/**
	 * E-value that the range and file overloads pass on as the evalue argument of the homolog
	 * search.
	 */
	private static final double MAX_EVALUE = 1e-40;

	public ExternalEvaluator(String dbName) {
		databaseName = dbName;
	}

	/**
	 * Both -1 arguments fall back to the defaults below, so the whole database is evaluated.
	 */
	public void run() {
		run(-1, -1);
	}

	/**
	 * A negative start becomes 0 and a negative end becomes db.size(), and the range is half-open,
	 * so run(5, 8) loads indices 5, 6 and 7; a sequence that throws BioException is printed and
	 * left out, so the list can be shorter than end - start.
	 */
	public void run(int start, int end) {
		StructureDB db = new StructureDB(databaseName);
		if (start < 0)
			start = 0;
		if (end < 0)
			end = db.size();

		List<StructureAnnotatedSequence> sequences = new ArrayList<StructureAnnotatedSequence>();
		for (int i = start; i < end; i++) {
			try {
				StructureAnnotatedSequence seq = (StructureAnnotatedSequence) db
						.getSequence(i);
				sequences.add(seq);
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		run(sequences, MAX_EVALUE);
	}

	public void run(File list) {
		run(list, -1, -1);
	}

	public void run(File list, int start, int end) {
		List<StructureAnnotatedSequence> sequences = new ArrayList<StructureAnnotatedSequence>();
		StructureDB db = new StructureDB(databaseName);
		if (start < 0)
			start = 0;
		if (end < 0)
			end = db.size();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(list));
			String line;
			int count = 0;
			while ((line = br.readLine()) != null) {
				boolean toAdd = false;
				if (count >= start && count <= end)
					toAdd = true;
				count++;
				if (toAdd) {
					try {
						// An ID the database does not know throws IllegalIDException, which only
						// prints a message, so reading continues with the next line.
						sequences.add((StructureAnnotatedSequence) db
								.getSequence(line));
					} catch (IllegalIDException e) {
						System.out.println(line + " does not exist");
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the reader even when reading fails partway.
			closeQuietly(br);
		}

		run(sequences, MAX_EVALUE);

	}

	/**
	 * MainPredictor runs with stored networks in evaluating mode, while the comparison predictions
	 * come from the runtime PredictionDB.
	 */
	public void run(List<StructureAnnotatedSequence> sequences, double evalue) {
		PersistentProteusLogger logger = new PersistentProteusLogger();
		MainPredictor pred = new MainPredictor(logger);
		pred.useStoredNN = true;
		pred.setEvaluating(true);
		PredictionDB predictionDB = PredictionDBFactory.getRunTimeDB(true);

		Score finalScore = new Score();
		Score jnetScore = new Score();
		Score psipredScore = new Score();
		Score proteusScore = new Score();
		Score transsecScore = new Score();
		Score homologScore = new Score();

		int hitCount = 0;
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(4);
		// Slots line up with the input list; skipped or failed records stay null, and outputTable
		// leaves them out.
		PredictionData[] scores = new PredictionData[sequences.size()];

		System.out.println("Running on " + sequences.size() + " sequences");

		int validCount = 0;
		int transsecCount = 0;
		for (int x = 0; x < sequences.size(); x++) {
			StructureAnnotatedSequence seq = sequences.get(x);
			boolean counted = false;
			try {
				if (seq.length() < 10 || seq.length() > 2000) {
					System.out.println("Skipping " + seq.getName());
					continue;
				}
				System.out.println("Record: " + x);
				System.out.println(seq.getName());
				Date start = new Date();
				ScoreAnnotatedSequence predicted = pred.predict(seq);
				ScoreAnnotatedSequence jnetAss = predictionDB.get(seq, "JNET");
				ScoreAnnotatedSequence psipred = predictionDB.get(seq,
						"PSIPRED");
				ScoreAnnotatedSequence proteus = predictionDB.get(seq,
						"PROTEUS");
				ScoreAnnotatedSequence transsec = predictionDB.get(seq,
						"TRANSSEC");
				// The row is created only after the prediction and all four lookups succeed, so an
				// exception before this point leaves the slot null.
				scores[x] = new PredictionData();
				scores[x].sequence = seq;
				Score s;

				// Each getScore call here gets a fresh Score, so the running totals change only
				// through the addScore calls further down, after every score for the record has
				// been computed.
				s = getScore("PSIPRED", seq, psipred, new Score(), f);
				scores[x].psipred = s;

				s = getScore("JNET", seq, jnetAss, new Score(), f);
				scores[x].jnet = s;

				s = getScore("PROTEUS", seq, proteus, new Score(), f);
				scores[x].proteus = s;

				// Only TRANSSEC is guarded; a null JNET, PSIPRED or PROTEUS result reaches
				// getScore, which fails on it, and the catch below then drops the record.
				if (transsec != null) {
					s = getScore("TRANSSEC", seq, transsec, new Score(), f);
					scores[x].transsec = s;
				}
				s = getScore("FINAL", seq, predicted, new Score(), f);
				scores[x].finalScore = s;

				// The combiner is a shared instance, so its logger is reset to this run's logger
				// on every record.
				HomologCombiner comb = HomologCombiner.getInstance();
				comb.setLogger(logger);

				ScoreAnnotatedSequence homolog = comb
						.searchAndOverlayHomolog(predicted, 0.0000001, evalue,
								null);

				Date end = new Date();
				// The time is in milliseconds and is divided as a long, so 2500 ms prints as 2s.
				long timeTaken = end.getTime() - start.getTime();
				System.out.println("Sequence length: " + seq.length());
				System.out.println("Time taken: " + timeTaken / 1000 + "s");

				if (homolog != null) {
					s = getScore("HOMOLOG", seq, homolog, new Score(), f);
					Annotation ann = homolog.getAnnotation();
					System.out.printf("Homolog: %s Evalue: %e\n%s\n", homolog
							.getName(), (Double) ann.getProperty("e-value"),
							homolog);
					scores[x].homologScore = s;
					// The homolog ID is stored only when the annotation carries it, and
					// outputTable writes the ID and e-value columns only when it is set.
					if (ann.containsProperty("homolog"))
						scores[x].homologID = (String) ann
								.getProperty("homolog");
					scores[x].homologEvalue = (Double) ann
							.getProperty("e-value");
					hitCount++;
				}
				addScore(psipredScore, scores[x].psipred);
				addScore(jnetScore, scores[x].jnet);
				addScore(proteusScore, scores[x].proteus);
				addScore(transsecScore, scores[x].transsec);
				addScore(finalScore, scores[x].finalScore);
				// addScore skips null scores, so records without a TRANSSEC prediction or a
				// homolog add nothing to those totals.
				addScore(homologScore, scores[x].homologScore);
				validCount++;
				if (scores[x].transsec != null)
					transsecCount++;
				// Set after the totals and counters are updated, so an exception from the dump
				// below keeps this row rather than nulling it.
				counted = true;

				// periodically dump the table so far
				if (x % 10 == 0)
					outputTable(new PrintStream("PDBAnalysis_intermediate.tab"),
							scores);
			} catch (Throwable t) {
				// A record that failed before counted was set is removed from the table; its
				// partial scores never reached the totals.
				if (!counted)
					scores[x] = null;
				t.printStackTrace();
			}

		}
		// These averages divide by validCount, while the TRANSSEC line divides by transsecCount and
		// the HOMOLOGS line by hitCount, which count only sequences with that prediction.
		System.out.println("JNET:\tQ3:"
				+ f.format(jnetScore.q3 / validCount) + "\tSOV: "
				+ f.format(jnetScore.sov / validCount));
		System.out.println("PSIPRED:\tQ3: "
				+ f.format(psipredScore.q3 / validCount) + "\tSOV: "
				+ f.format(psipredScore.sov / validCount));
		System.out.println("PROTEUS:\tQ3: "
				+ f.format(proteusScore.q3 / validCount) + "\tSOV: "
				+ f.format(proteusScore.sov / validCount));
		System.out.println("TRANSSEC:\tQ3: "
				+ f.format(transsecScore.q3 / transsecCount) + "\tSOV: "
				+ f.format(transsecScore.sov / transsecCount));
		System.out.println("FINAL:\tQ3: "
				+ f.format(finalScore.q3 / validCount) + "\tSOV: "
				+ f.format(finalScore.sov / validCount));
		System.out.println("HOMOLOGS:\tQ3: "
				+ f.format(homologScore.q3 / hitCount) + "\tSOV: "
				+ f.format(homologScore.sov / hitCount));
		System.out.println(hitCount + " sequences had homologs");
		// Integer arithmetic with Math.max guarding an empty list, so 7 out of 9 prints 77 %.
		System.out.println(validCount + " out of " + sequences.size()
				+ " passed (" + ((validCount * 100) / Math.max(sequences.size(), 1)) + " %)");
		
		try {
			outputTable(new PrintStream("PDBAnalysis.tab"), scores);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each row holds the name, then a Q3/SOV pair for PSIPRED, JNET, PROTEUS, TRANSSEC and FINAL,
	 * with two empty tab fields standing in for a missing pair to keep columns aligned; the
	 * homolog pair and the ID/e-value pair are appended only when present, so rows without them
	 * are shorter. The stream is closed at the end.
	 */
	private void outputTable(PrintStream ps, PredictionData[] scores2) {
		for (PredictionData pd : scores2) {
			if (pd == null)
				continue;
			ps.printf("%s\t", pd.sequence.getName());
			if (pd.psipred == null) {
				ps.print("\t\t");
			} else {
				ps.printf("%1.3f\t%1.3f\t", pd.psipred.q3, pd.psipred.sov);
			}
			if (pd.jnet == null) {
				ps.print("\t\t");
			} else {
				ps.printf("%1.3f\t%1.3f\t", pd.jnet.q3, pd.jnet.sov);
			}
			if (pd.proteus == null) {
				ps.print("\t\t");
			} else {
				ps.printf("%1.3f\t%1.3f\t", pd.proteus.q3, pd.proteus.sov);
			}
			if (pd.transsec == null) {
				ps.print("\t\t");
			} else {
				ps.printf("%1.3f\t%1.3f\t", pd.transsec.q3, pd.transsec.sov);
			}
			if (pd.finalScore == null) {
				ps.print("\t\t");
			} else {
				ps.printf("%1.3f\t%1.3f\t", pd.finalScore.q3,
						pd.finalScore.sov);
			}
			if (pd.homologScore != null)
				ps.printf("%1.3f\t%1.3f\t", pd.homologScore.q3,
						pd.homologScore.sov);
			if (pd.homologID != null)
				ps.printf("%s\t%e\t", pd.homologID, pd.homologEvalue);
			ps.println();
		}
		ps.close();
	}

	/**
	 * Adds one record's Q3 and SOV into a running total, ignoring null so that absent predictions
	 * do not count.
	 */
	private void addScore(Score total, Score s) {
		if (s != null) {
			total.q3 += s.q3;
			total.sov += s.sov;
		}
	}

	/**
	 * Closes the reader if one was opened, printing any IOException instead of throwing it.
	 */
	private static void closeQuietly(BufferedReader br) {
		if (br == null)
			return;
		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes Q3 and SOV of the predicted structure annotation against the original through
	 * ProteusTools, adds both into previous, prints them with the predicted sequence, and returns
	 * them as a new Score. Callers decide what previous is: run passes a throwaway, runAveraging
	 * passes its running totals.
	 */
	private Score getScore(String name, StructureAnnotatedSequence original,
			StructureAnnotatedSequence predicted, Score previous,
			NumberFormat f) {
		assert predicted != null : "Passed null sequence";
		assert predicted.getStructureAnnotation() != null : "Structure annotation on predicted sequence is null!";
		double q3Score = ProteusTools.q3Score(original
				.getStructureAnnotation(), predicted.getStructureAnnotation());
		double sovScore = ProteusTools.sovScore(original
				.getStructureAnnotation(), predicted.getStructureAnnotation());
		previous.q3 += q3Score;
		previous.sov += sovScore;
		System.out.println(name + "\t" + "Q3: " + f.format(q3Score)
				+ "\tSOV: " + f.format(sovScore));
		System.out.println(predicted);
		return new Score(q3Score, sovScore);
	}

	/**
	 * Follows the same per-record steps as run(List, double), but with an AveragingPredictor and a
	 * DB4O prediction database, and it adds to the totals directly inside getScore.
	 */
	public void runAveraging(List<StructureAnnotatedSequence> sequences,
			double evalue) {
		PersistentProteusLogger logger = new PersistentProteusLogger();
		AveragingPredictor pred = new AveragingPredictor(logger);
		pred.setEvaluating(true);

		Score finalScore = new Score();
		Score jnetScore = new Score();
		Score psipredScore = new Score();
		Score proteusScore = new Score();
		Score transsecScore = new Score();
		Score homologScore = new Score();

		int hitCount = 0;
		PredictionDB predictionDB = PredictionDBFactory.getDB(DBType.DB4O);
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setMaximumFractionDigits(4);
		PredictionData[] scores = new PredictionData[sequences.size()];

		System.out.println("Running on " + sequences.size() + " sequences");

		int validCount = 0;
		for (int x = 0; x < sequences.size(); x++) {
			StructureAnnotatedSequence seq = sequences.get(x);
			boolean counted = false;
			try {
				if (seq.length() < 10 || seq.length() > 2000) {
					System.out.println("Skipping " + seq.getName());
					continue;
				}
				System.out.println("Record: " + x);
				System.out.println(seq.getName());
				ScoreAnnotatedSequence predicted = pred.predict(seq);
				ScoreAnnotatedSequence jnetAss = predictionDB.get(seq, "JNET");
				ScoreAnnotatedSequence psipred = predictionDB.get(seq,
						"PSIPRED");
				ScoreAnnotatedSequence proteus = predictionDB.get(seq,
						"PROTEUS");
				ScoreAnnotatedSequence transsec = predictionDB.get(seq,
						"TRANSSEC");
				scores[x] = new PredictionData();
				scores[x].sequence = seq;
				Score s;

				// Because the totals grow here, scores computed before a later exception in the
				// same record stay in the totals even though the row is nulled.
				s = getScore("PSIPRED", seq, psipred, psipredScore, f);
				scores[x].psipred = s;

				s = getScore("JNET", seq, jnetAss, jnetScore, f);
				scores[x].jnet = s;

				s = getScore("PROTEUS", seq, proteus, proteusScore, f);
				scores[x].proteus = s;

				if (transsec != null) {
					s = getScore("TRANSSEC", seq, transsec, transsecScore, f);
					scores[x].transsec = s;
				}
				s = getScore("FINAL", seq, predicted, finalScore, f);
				scores[x].finalScore = s;

				// The homolog search is run by the averaging predictor itself rather than by
				// HomologCombiner.
				ScoreAnnotatedSequence homolog = pred.searchAndOverlayHomolog(
						predicted, 0.0000001, evalue, false);

				if (homolog != null) {
					s = getScore("HOMOLOG", seq, homolog, homologScore, f);
					Annotation ann = homolog.getAnnotation();
					System.out.printf("Homolog: %s Evalue: %e\n%s\n", homolog
							.getName(), (Double) ann.getProperty("e-value"),
							homolog);
					scores[x].homologScore = s;
					if (ann.containsProperty("homolog"))
						scores[x].homologID = (String) ann
								.getProperty("homolog");
					scores[x].homologEvalue = (Double) ann
							.getProperty("e-value");
					hitCount++;
				}
				validCount++;
				counted = true;
				// periodically dump the table so far
				if (x % 10 == 0)
					outputTable(new PrintStream("PDBAnalysis_intermediate.tab"),
							scores);
			} catch (Throwable t) {
				if (!counted)
					scores[x] = null;
				t.printStackTrace();
			}

		}
		try {
			outputTable(new PrintStream("PDBAnalysis.tab"), scores);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads IDs exactly as run(File, int, int) does, with the same inclusive line range, then
	 * evaluates them with runAveraging.
	 */
	public void runAveraging(File list, int start, int end) {
		List<StructureAnnotatedSequence> sequences = new ArrayList<StructureAnnotatedSequence>();
		StructureDB db = new StructureDB(databaseName);
		if (start < 0)
			start = 0;
		if (end < 0)
			end = db.size();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(list));
			String line;
			int count = 0;
			while ((line = br.readLine()) != null) {
				boolean toAdd = false;
				if (count >= start && count <= end)
					toAdd = true;
				count++;
				if (toAdd) {
					try {
						sequences.add((StructureAnnotatedSequence) db
								.getSequence(line));
					} catch (IllegalIDException e) {
						System.out.println(line + " does not exist");
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(br);
		}

		runAveraging(sequences, MAX_EVALUE);

	}

	/**
	 * One output row for each evaluated sequence; a null Score field means that prediction was not
	 * available for the sequence.
	 */
	class PredictionData {
		Sequence sequence;

		Score finalScore;

		Score jnet;

		Score psipred;

		Score proteus;

		Score homologScore;

		public Score transsec;

		String homologID;

		/**
		 * Stays 0 when no homolog was found; outputTable prints it only together with homologID.
		 */
		double homologEvalue;
	}
}
