/*
 * Struts action that chooses a protein structure for viewing and stores it in the session under
 * "PDB". It gets the job's logger either from a live ProteusImpl in the session under
 * "proteus_object" plus ID, or by restoring stored results from the configured storage directory.
 * IDs that resolve outside that directory are rejected. From the logged aligned homolog list it
 * finds the homolog named PDBID and asks Threading2D for that structure over the aligned query's
 * non-gap span. It falls back to Threading2D's no-argument result when no homolog matches or the
 * file is missing. With no homolog list, it loads a fixed structure over the range 0 to 1000.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.util.Threading2D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Structure;

public class ViewPDBAction extends Action {

	private static final Logger logger = Logger.getLogger(InfoAction.class);

	@Override
	public ActionForward execute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		HttpSession session = request.getSession();

		ActionForward forward = actionMapping.findForward("success");

		Structure PDB = null;

		String ID = request.getParameter("ID");
		String PDBID = request.getParameter("PDBID");

		ProteusImpl proteus = (ProteusImpl) session.getAttribute("proteus_object" + ID);
		// This local shadows the static log4j logger, which is why that one is written as
		// ViewPDBAction.logger below.
		PersistentProteusLogger logger;
		if (proteus == null) {
			File storageDirectory = new File(
					Config.getConfig().getStringValue("storageDir"));
			if (!storageDirectory.exists()) {
				// mkdir creates only the last directory level. The parent must already exist.
				storageDirectory.mkdir();
			}

			try {
				// The check runs before restore, so an ID such as ../other is reported as
				// nonexistent instead of being read from outside the storage directory.
				if (!isInStorageDirectory(ID, storageDirectory)) {
					throw new IOException("Invalid Proteus ID " + ID);
				}
				logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
			} catch (IOException e) {
				System.out.println(e);
				ViewPDBAction.logger.error(e);
				request.setAttribute("message", "Proteus ID " + ID + " does not exist");
				request.setAttribute("trace", e.getStackTrace());
				return actionMapping.findForward("globalException");
			}
		} else {
			logger = proteus.getLogger();
		}

		List<GappedStructureAnnotatedSequence> homologList = null;

		// A null logger leaves homologList null, which leads to the fixed-structure branch below.
		if(logger != null) {
			homologList = (List<GappedStructureAnnotatedSequence>) logger
					.getLogObject("all_aligned_homolog_list");
		}

		Sequence  homologSequence = null;

		if (homologList != null) {
			for (Sequence seq : homologList) {
				GappedStructureAnnotatedSequence seq2 = (GappedStructureAnnotatedSequence) seq;

				// Exact, case-sensitive name match, and the first match wins.
				if (seq2.getName().equals(PDBID)) {
					homologSequence = seq2;
					break;
				}

			}

			GappedStructureAnnotatedSequence alignedQuery = (GappedStructureAnnotatedSequence) logger
					.getLogObject("alignedQuery");

			Threading2D threading2D = new Threading2D();

			try {
				if (homologSequence != null) {
					request.setAttribute("PDBName", homologSequence.getName());
					// The aligned query's first and last non-gap positions are passed as the range
					// for the homolog's structure.
					int queryFirstNonGap = alignedQuery.firstNonGap();
					int lastNonGap = alignedQuery.lastNonGap();

					PDB = threading2D.getResult(
							homologSequence.getName(), queryFirstNonGap,
							lastNonGap);
				} else {
					PDB = threading2D.getResult();
				}
			} catch (FileNotFoundException e) {
				ViewPDBAction.logger.warn(e.getMessage());
				session.setAttribute("error", e.getMessage());
				try {
					PDB = threading2D.getResult();
				} catch (FileNotFoundException e3) {
					logger.warn(e3.getMessage());
					session.setAttribute("error", e3.getMessage());
				}

			}
			// Stored even when null, replacing any structure from an earlier request in this
			// session.
			session.setAttribute("PDB", PDB);
		} else {
			Threading2D threading2D = new Threading2D();
			PDB = threading2D.getResult("1K9JA", 0, 1000);
			session.setAttribute("PDB", PDB);
		}

		return forward;
	}

	/**
	 * A null ID returns true. Canonical paths resolve ".." and symbolic links. Requiring the base
	 * plus a separator as the prefix rejects the base itself and sibling names: with base
	 * .../store, the ID ../store2/x becomes .../store2/x, which fails because "store" must be
	 * followed by the separator.
	 */
	private static boolean isInStorageDirectory(String id, File storageDirectory) throws IOException {
		if (id == null) {
			return true;
		}
		File base = storageDirectory.getCanonicalFile();
		File target = new File(base, id).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

}
