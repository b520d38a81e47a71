/*
 * Struts action for the sequence submission form. It copies the three checkbox options into the
 * form, hands the request and form to ProteusSubmitHandler, and forwards to "success". Symbol and
 * argument errors raised during submission become an "inputFailed" forward, with the message and
 * stack trace set as request attributes. The private helpers build a short sequence ID, read FASTA
 * text into a BioJava sequence and normalise a raw sequence string.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;

public class SubmitAction extends Action {

	private static final Logger logger = Logger.getLogger(InfoAction.class);
	
	/**
	 * Read from Config once, when the class is loaded.
	 */
	private static boolean testing = Config.getConfig().getBooleanValue("testing");
	
	@Override
	public ActionForward execute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		ActionForward successForward = actionMapping.findForward("success");

		SubmitForm submitForm = (SubmitForm) actionForm;

		try {

			// Runs before the handler so the bound file is cleared, and getFile then falls back to
			// the multipart "file" element.
			submitForm.reset(actionMapping, request);

			// An unchecked HTML checkbox sends no parameter at all, so presence alone means
			// checked. This replaces the true defaults in SubmitForm.
			submitForm.setRunHomodeller(request.getParameter("runHomodeller") != null);
			submitForm.setRunEnergyMinimization(request.getParameter("runEnergyMinimization") != null);
			submitForm.setRunSecondaryStructure(request.getParameter("runSecondaryStructure") != null);
			

			ProteusSubmitHandler.handleSubmission(request, submitForm);

			return successForward;
		} catch (IllegalSymbolException e) {
			return handleInputError(request, e, actionMapping);
		} catch (IllegalArgumentException e) {
			return handleInputError(request, e, actionMapping);
		}
	}

	/**
	 * Prints the stack trace into a string so the error view can show it next to the message.
	 */
	private ActionForward handleInputError(HttpServletRequest request, Exception e, ActionMapping actionMapping) {
		request.setAttribute("message", e.getMessage());
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		e.printStackTrace(writer);
		request.setAttribute("trace", out.toString());
		return actionMapping.findForward("inputFailed");
	}

	/**
	 * Appends the thread ID to the millisecond clock and keeps the last 7 characters. For example,
	 * a clock ending in 4567890 with thread ID 12 gives ...456789012, so the result is 6789012.
	 * The longer the thread ID, the fewer clock digits survive.
	 */
	private String getUniqueSeqID() {
		String seqID = String.valueOf(System.currentTimeMillis()) +
		String.valueOf(Thread.currentThread().getId());
		seqID = seqID.substring(seqID.length() - 7);
		return seqID;
	}

	private Sequence parseFasta(Reader reader, SymbolTokenization tokenization) throws IOException, IllegalSymbolException {
		BufferedReader bufferedReader = new BufferedReader(reader);

		StringBuilder buffer = new StringBuilder();

		String line = bufferedReader.readLine().replaceAll("\\s+", "");
		// Skips blank lines until the first non-empty one, or until the input ends and line is
		// null.
		while ((line.equals(""))) {
			line = bufferedReader.readLine();
			if (line == null) {
				break;
			}
		}
		String header = getUniqueSeqID();

		// A first line starting with '>' supplies the header. Otherwise that line is already
		// sequence data.
		if (line != null && line.startsWith(">")) {
			// keep at most the first 7 characters of the header line
			if (line.length() > 7) {
				header = line.substring(0, 7);
			} else {
				header = line;
			}
		} else {
			buffer.append(line);
		}

		// The remaining lines are joined with no separator, so line breaks inside the sequence
		// vanish.
		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
		}

		String seqStr = ProteusTools.cleanSequence(buffer.toString());

		// SimpleSymbolList throws IllegalSymbolException for any character outside the
		// tokenization's alphabet.
		SimpleSymbolList newList = new SimpleSymbolList(tokenization, seqStr);

		return new SimpleSequence(newList, "", header.substring(1), null);
	}

	// TODO is it possible to specify the symbol tokenization so this algorithm
	// is not needed to clean up the sequence?
	private String cleanSequence(String seqStr) {
		// Null input gives null output.
		if (seqStr == null) {
			return null;
		}
		seqStr = seqStr.toUpperCase();
		seqStr = seqStr.replaceAll("\\s", "");
		seqStr = seqStr.replaceAll(" ", "");
		seqStr = seqStr.replace("\\w+", "");
		if (seqStr.matches("\\W|\\d|[JZOBUXa-z]")) {
			return null;
		}
		return seqStr;
	}

}
