/*
 * Struts action for a test page that runs checks against the local sequence database and submits
 * sample jobs. When sequenceID is given, it BLASTs that stored sequence against the configured PDB
 * database and reports whether the sequence's own name is among the hits. Each checkbox sequence0
 * to sequence3 submits the stored sequence whose numeric ID is in id0 to id3, and sequence4
 * submits a built-in protein named "Transmembrane". Outcomes go into the "errors" and "success"
 * request lists, and the action forwards to "success" unless the BLAST check throws.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.SeqSeeDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

public class TestAction extends Action {

	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ClassNotFoundException, BioException {

		SeqSeeDB db = SeqSeeDB.getInstance();
		String sequenceID = request.getParameter("sequenceID");
		String sequence0 = request.getParameter("sequence0");
		String sequence1 = request.getParameter("sequence1");
		String sequence2 = request.getParameter("sequence2");
		String sequence3 = request.getParameter("sequence3");
		String sequence4 = request.getParameter("sequence4");
		String id0 = request.getParameter("id0");
		String id1 = request.getParameter("id1");
		String id2 = request.getParameter("id2");
		String id3 = request.getParameter("id3");

		// The lists are attached before they are filled. The request holds the same objects, so
		// later adds still reach the view, and an empty list means nothing was reported.
		List<String> errors = new ArrayList<>();
		request.setAttribute("errors", errors);
		List<String> success = new ArrayList<>();
		request.setAttribute("success", success);

		// An empty sequenceID is treated the same as an absent one.
		if (sequenceID != null && !sequenceID.equals("")) {
			Sequence seq = db.getSequence(sequenceID);

			BlastSettings settings = new BlastSettings();
			settings.setSequence(seq);
			settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
			settings.setDatabase(Config.getConfig().getStringValue("PDB"));
			// Passes an E-value cutoff of 0.01 in the BLAST settings.
			settings.setEvalue(0.01);
			BlastRunner runner = new BlastRunner(settings);
			runner.run();
			List<Sequence> alignment = runner.getUnalignedResult();
			boolean found = false;
			for (Sequence s : alignment) {
				// Case-insensitive name match. One matching hit is enough, so the loop stops
				// there.
				if (sequenceID.equalsIgnoreCase(s.getName())) {
					found = true;
					break;
				}
			}

			if (!found) {
				errors.add("Sequence "
						+ sequenceID
						+ " not found in BLAST result - reduced PDB database and SeqSeeDB must differ");
			} else {
				success.add("Sequence " + sequenceID + " found");
			}
		}

		// "on" is the value a checkbox without an explicit value attribute sends.
		if (sequence0 != null && sequence0.equals("on")) {
			try {
				// Integer.parseInt throws on a missing or non-numeric ID. The catch below records
				// that message, so one bad entry does not stop the other submissions.
				ProteusSubmitHandler.handleSubmission(request, db
						.getSequence(Integer.parseInt(id0)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}

		if (sequence1 != null && sequence1.equals("on")) {
			try {
				ProteusSubmitHandler.handleSubmission(request, db
						.getSequence(Integer.parseInt(id1)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}

		if (sequence2 != null && sequence2.equals("on")) {
			try {
				ProteusSubmitHandler.handleSubmission(request, db
						.getSequence(Integer.parseInt(id2)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}

		if (sequence3 != null && sequence3.equals("on")) {
			try {
				ProteusSubmitHandler.handleSubmission(request, db
						.getSequence(Integer.parseInt(id3)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}

		if (sequence4 != null && sequence4.equals("on")) {
			try {
				// A fixed protein string built from concatenated literals. createProteinSequence
				// throws if any character is not a protein symbol, and that message lands in
				// errors.
				String tmSequence = "LQFYRNLGKSGLRVSCLGLGTWVTFGGQITDEMAEHLMTLAYDNGINLFDTAEVYAAGKAEVVLGNIIKK" +
					"KGWRRSSLVITTKIFWGGKAETERGLSRKHIIEGLKASLERLQLEYVDVVFANRPDPNTPMEETVRAMTHVINQG" +
					"MAMYWGTSRWSSMEIMEAYSVARQFNLIPPICEQAEYHMFQREKVEVQLPELFHKIGVGAMTWSPLACGIVSGKY" +
					"DSGIPPYSRASLKGYQWLKDKILSEEGRRQQAKLKELQAIAERLGCTLPQLAIAWCLRNEGVSSVLLGASNAEQL" +
					"MENIGAIQVLPKLSSSIVHEIDSILGNKPYS";
				ProteusSubmitHandler.handleSubmission(request, ProteinTools.createProteinSequence(tmSequence, "Transmembrane"));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}

		return actionMapping.findForward("success");
	}

}
