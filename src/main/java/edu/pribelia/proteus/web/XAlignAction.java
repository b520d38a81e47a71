/*
 * Handles the XAlign web form. The pasted FASTA text is split into protein sequences, and
 * XAlignRunner aligns them with caching and database storage turned off and its output kept. Each
 * aligned row is echoed to standard output, and the runner is then placed in the request as
 * "xalign" before forwarding to "success".
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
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
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.SimpleSymbolList;

public class XAlignAction extends Action {
	public ActionForward execute(ActionMapping actionMapping,
							 ActionForm actionForm,
							 HttpServletRequest request,
							 HttpServletResponse response)
	throws IOException, ClassNotFoundException, BioException {
		XAlignForm xAlignForm = (XAlignForm)actionForm;
		String sequenceList = xAlignForm.getSequenceList();

		System.out.println("Running XAlign Web Interface...");

		XAlignRunner runner = new XAlignRunner(null, readFastaList(sequenceList));

		runner.setUseCache(false);
		runner.setAddToDB(false);
		runner.setKeepOutput(true);
		runner.run();

		Alignment alignment = runner.getAlignment();

    // Each alignment row is cast to Sequence so its name and residues can be printed to the server
    // log.
    Iterator it = alignment.symbolListIterator();

    while (it.hasNext()) {
      Sequence seq = (Sequence) it.next();
      System.out.println(seq.getName() + ": " + seq.seqString());
    }

		// Stores the whole runner, not just the alignment, so the forwarded page can reach
		// everything the run kept.
		request.setAttribute("xalign", runner);

		return actionMapping.findForward("success");
	}

	/**
	 * Splits FASTA text into records, each ending at the next line containing ">" or at end of
	 * input. For example, ">a", "MKV", "LL", ">b", "GG" gives "a" with "MKVLL" and "b" with "GG",
	 * after cleanSequence.
	 */
	private List<Sequence> readFastaList(String sequenceList) throws BioException, IOException {
		ArrayList<Sequence> result = new ArrayList<Sequence>();
		BufferedReader reader = new BufferedReader(new StringReader(sequenceList));

		SymbolTokenization tokenizer = ProteinTools.getAlphabet().getTokenization("token");
		
		String line = null;
		String header;
		StringBuilder sequenceStr;
		
		while (true) {
			// A header line left over by the inner loop is still pending, so a new line is read
			// only when none is held.
			if (line == null) line = reader.readLine();
			if (line == null) break;
			// Removing all whitespace also affects headers, so "> my seq" becomes the header
			// "myseq".
			line = line.replaceAll("\\s+", "");
			
			header = "";
			sequenceStr = new StringBuilder();
			
			if (line != null && line.startsWith(">")) {
				// Starting a new sequence
				header = line.substring(1);
			} else {
				// Appending to previous sequence
				sequenceStr.append(line);
			}
			
			while ((line = reader.readLine()) != null) {
				// Any line containing ">" ends the record. The outer loop treats it as a header
				// only if it starts with ">" after whitespace removal; otherwise it starts a
				// sequence with an empty header.
				if (line.contains(">")) {
					// Still need to process this line in outer loop!
					break;
				}
				
				sequenceStr.append(line);
			}
			
			// Lines from the inner loop are appended without whitespace removal, so cleanSequence
			// receives them as they were typed.
			String seqStr = ProteusTools.cleanSequence(sequenceStr.toString());
			
			SimpleSymbolList newList = new SimpleSymbolList(tokenizer, seqStr);
			// The header becomes the sequence name, and the URN is left empty.
			Sequence sequence = new SimpleSequence(newList, "", header, null);
			result.add(sequence);
		}
		
		return result;
	}
}
