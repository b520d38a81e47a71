/*
 * Runs a protein BLAST search for one sequence posted through BlastForm and hands the runner to
 * the view. execute parses the posted text as a single FASTA record with parseFasta, then builds
 * BlastSettings for a blastp search. The search runs against the database named by the "PDB"
 * configuration value with an e-value cutoff of 0.01. The search runs synchronously and each hit
 * is printed, then the runner is stored as the request attribute "blast" before forwarding to
 * "success".
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.BlastRunner;
import edu.pribelia.proteus.util.BlastSettings;
import edu.pribelia.proteus.util.ProteusTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;

public class BlastAction extends Action {
	
	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ClassNotFoundException, BioException {
		BlastForm blastAction = (BlastForm)actionForm;
		
		String sequence = blastAction.getSequence();
		
		
	    System.out.println("Running BLAST Web Interface...");
	    // The "token" tokenization maps one-letter amino-acid codes to protein symbols, so a
	    // letter outside the protein alphabet makes parseFasta throw IllegalSymbolException, which
	    // leaves execute as a BioException.
	    SymbolTokenization tokenization = ProteinTools.getAlphabet().getTokenization("token");
	    BlastSettings settings = new BlastSettings();
	    settings.setSequence(parseFasta(new StringReader(sequence), tokenization));
	    settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
	    settings.setDatabase(Config.getConfig().getStringValue("PDB"));
	    settings.setEvalue(0.01);
	    BlastRunner runner = new BlastRunner(settings);
    
		// run blocks the request thread until the search ends, so the hits are ready to read below
		// and in the forwarded view.
		runner.run();
		List<Sequence> alignment = runner.getUnalignedResult();
		Iterator<Sequence> it = alignment.iterator();
		while(it.hasNext()) {
			Sequence seq = it.next();
			Annotation annotation = seq.getAnnotation();
		    // Each hit carries its e-value as a Double in the "e-value" annotation property; here
		    // it is read only to be printed.
		    Double evalue = (Double)annotation.getProperty("e-value");
		    System.out.println(seq.getName() + ": " + evalue + " : " + seq.seqString());
		}
		
		
		request.setAttribute("blast", runner);
		
		return actionMapping.findForward("success");
	}
	/**
	 * Reads one FASTA record: an optional ">" header line, then every remaining line joined into a
	 * single sequence string, cleaned by ProteusTools.cleanSequence and tokenized.
	 */
	private Sequence parseFasta(Reader reader, SymbolTokenization tokenization) throws IOException, IllegalSymbolException
	{
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder buffer = new StringBuilder();
		String line;
		String header;
		
		line = bufferedReader.readLine();
		if (line != null)
			line = line.replaceAll("\\s+","");
		// Skips blank lines before the header; lines read here are not stripped, so a line holding
		// only spaces ends the loop and is treated as the first line.
		while (line != null && line.equals("")) {
			line = bufferedReader.readLine();
			if (line == null)
				break;
		}
		
		header = "";
		if (line != null && line.startsWith(">")) {
			header = line.substring(1);
		} else if (line != null)
			buffer.append(line);
		
		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
		}
			
		String seqStr = ProteusTools.cleanSequence(buffer.toString());
		SimpleSymbolList newList = new SimpleSymbolList(tokenization, seqStr);
		// The header becomes the sequence name, with an empty URN and no annotation.
		return new SimpleSequence(newList, "", header, null);
	}
}
