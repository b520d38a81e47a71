/*
 * Runs an external BLAST program on the query sequence held in a BlastSettings and collects the
 * hits. run() chooses one of three private methods by BLAST type. Each writes the query to a
 * temporary FASTA file and builds a command line from Config defaults, which the settings
 * override. It then starts the process, waits for it and parses its output into seqList or
 * gappedSeqList. Each run method ends by adding seqList to BlastDB under the query's name and
 * setting finished. Most failures are printed rather than thrown, so callers call run() first and
 * then read the result getters.
 */
package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.util.BlastSettings.BLASTTYPE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.program.sax.BlastLikeSAXParser;
import org.biojava.bio.program.sax.blastxml.BlastXMLParserFacade;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BlastRunner extends GenericProgramRunner {
	private List<Sequence> seqList;
	private List<GappedSequence> gappedSeqList;
	/**
	 * Only runPSIBlast fills this map, with the .pos, .chk and absolute .out paths;
	 * cleanupTempFiles deletes whatever it holds.
	 */
	private Map<OUTPUT_FILE_TYPE, String>  outputFileMap = new HashMap<OUTPUT_FILE_TYPE, String>();
	/**
	 * Stays null unless a PSI-BLAST run finds getKeepOutput() true and reads the whole output file
	 * in here.
	 */
	private String output = null;
	private BlastSettings s;
	public static final String OUTPUT_SUFFIX = ".out";
	public static final String PSSM_SUFFIX = ".pos";
	public static final String CHKPOINT_SUFFIX = ".chk";
	public static final String BLUNT_END_OUTPUT_FLAG = "-m7";
	public static final String XML_OUTPUT_FLAG = "-m6";
	/**
	 * Passed as both -b and -v in the PSI-BLAST command, so up to 1000 alignments and descriptions
	 * are reported.
	 */
	static final int NUM_SEQUENCES_TO_SHOW = 1000;
	private Logger logger = Logger.getLogger(BlastRunner.class);
	
	/**
	 * Identifiers for files that will contain the result of executing psiblast
	 */
	public enum OUTPUT_FILE_TYPE
	{
		PSSM, FREQUENCY, CHECKPOINT, OUTPUT;
	}

	public String getOutput() throws IOException
	{
		return output;
	}
	
	/**
	 * finished starts false and is set true only at the end of each run method.
	 */
	public BlastRunner(BlastSettings s){
		this.s = s;
		finished = false;
	}
	
	/**
	 * Runs synchronously on the calling thread; a null or NONE type throws before any file is
	 * written.
	 */
	public void run(){
		
		if (s.getBlasttype()== null || (s.getBlasttype() == BLASTTYPE.NONE)){
			throw new IllegalStateException("Blast type not set");
		}
		
		if (s.getBlasttype() == BLASTTYPE.BLASTP){
			runBlastp();
		}
		else if (s.getBlasttype() == BLASTTYPE.PSIBLAST){
			runPSIBlast();
		}
		else if (s.getBlasttype() == BLASTTYPE.OWN_BLASTPARSER_BLASTP){
			runBlastPOwnParser();
		}
	}
	
	public BlastSettings getSettings(){
		return s;
	}
	
	
	/**
	 * Runs blastpgp, which writes its report straight to runID.out through -o, so only stderr is
	 * drained. Its -Q and -C options write the PSSM and checkpoint files named in outputFileMap,
	 * which are left on disk for later use or cleanupTempFiles.
	 */
	private void runPSIBlast(){
		String runID = getUniqueIdentifier();
		String fname  = runID+".blast";
		String blastCmd = null;
		File	outputFile	= new File(runID + OUTPUT_SUFFIX);
		try{
			//Write the sequence to a temporary file
			writeBlastInputFile(fname);
			// Reset before the process starts so the IOException path below can still register an
			// empty list.
			seqList = new ArrayList<Sequence>();
			Config config=Config.getConfig();
			
			String 	blastCmdName 	=config.getStringValue("blastpgp.command");
			String blastDBName 	=config.getStringValue("blast.dbname");
			if (s.getDatabase() !=null){
				blastDBName = s.getDatabase();
			}
			// -1 is the "no override" sentinel; after setEvalue(0.01) the flag becomes "-e 0.01",
			// otherwise the Config value blast.evalue is used.
			String evalue 		= null;
			if (s.getOverriddenEvalue() != -1){
				evalue = String.valueOf(s.getOverriddenEvalue());
			}
			else{
				evalue 		= config.getStringValue("blast.evalue"); 
			}
			
			outputFileMap.put(OUTPUT_FILE_TYPE.PSSM, runID + PSSM_SUFFIX);
			outputFileMap.put(OUTPUT_FILE_TYPE.CHECKPOINT, runID + CHKPOINT_SUFFIX);
			outputFileMap.put(OUTPUT_FILE_TYPE.OUTPUT, outputFile.getAbsolutePath());
			
			//Get # threads
			int numCPUs = Runtime.getRuntime().availableProcessors();
			
			String outputFlag = null;
			// Chooses BLAST's report format flag from the alignment view: XML gives -m7 and
			// BLUNT_ENDS gives -m6, and the parse step below must match it.
			switch(s.getAlignmentView()){
				case XML:
					outputFlag = "-m7";
					break;
				case BLUNT_ENDS:
					outputFlag = "-m6";
					break;
				default:
					outputFlag = "-m7";
			}
			
				
			
			// For example, with command "blastpgp", 4 CPUs, e-value "0.01" and runID r1 this
			// yields "blastpgp -m7 -a 4 -b1000 -v1000 -e 0.01 -j 3 -h 0.001 -Q r1.pos -d db -i
			// r1.blast -C r1.chk -o /abs/r1.out".
			blastCmd = String.format(blastCmdName+" %s -a %d -b%d -v%d -e %s -j 3 -h 0.001 -Q %s -d %s -i %s -C %s -o %s",	outputFlag,
																														numCPUs,NUM_SEQUENCES_TO_SHOW, NUM_SEQUENCES_TO_SHOW,
																														evalue,outputFileMap.get(OUTPUT_FILE_TYPE.PSSM),
																														blastDBName,fname,
																														outputFileMap.get(OUTPUT_FILE_TYPE.CHECKPOINT), outputFileMap.get(OUTPUT_FILE_TYPE.OUTPUT));
			
			
			// The matrix is always appended; the gap options are added only when they are not the
			// -1 sentinel, leaving BLAST's own defaults otherwise.
			blastCmd += " -M "+s.getMatrix();
			
			if (s.getGapPenalty()!=-1){
				blastCmd += " -G "+s.getGapPenalty();
			}
			
			if (s.getGapExtensionPenalty()!=-1){
				blastCmd += " -E "+s.getGapExtensionPenalty();
			}
			
			
			
			Process blastProc = Runtime.getRuntime().exec(blastCmd);
			StreamHandler errorReader 	= new StreamHandler(blastProc.getErrorStream(), "ERROR");
			
			errorReader.start();
			
			// Blocks until BLAST exits; a non-zero exit is only printed, and parsing still goes on
			// over whatever output file exists.
			int exitVal = blastProc.waitFor();
			System.out.println("ExitValue: " + exitVal);
			
			if (exitVal != 0){
				System.out.println("BLAST failed");
				System.out.println(errorReader.getInputString());
			}
			
			if (s.getKeepOutput()){
				BufferedReader reader = new BufferedReader(new FileReader(outputFile));
				StringBuilder builder = new StringBuilder();
				String line;
				while((line = reader.readLine()) !=null){
					builder.append(line).append('\n');
				}
				reader.close();
				output = builder.toString();
			}
		} 
		catch (IOException e){
			logger.error("BLAST failed - Error running blast, reason: " + e);
			logger.error(blastCmd);
			e.printStackTrace();
			File f = new File(fname);
			f.delete();
			BlastDB.add(s.getSequence().getName(), seqList);
			finished = true;
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e){
			logger.error("Error running PSI-BLAST - not enough memory");
			throw e;
		}finally{
			//delete temporary blast file
			File f = new File(fname);
			f.delete();
		}	
		
		// Runs only when parsing is on. XML output is parsed into plain hit sequences in seqList,
		// while blunt-ended output is aligned against the query into gappedSeqList, so in that
		// case seqList stays empty.
		try{
			if (s.isParse()){
			switch(s.getAlignmentView()){
				case XML:
					XMLReader oParser = new BlastXMLParserFacade();
					BlastParser parser = new BlastParser();
					parser.parseBlastResult(oParser, new FileReader(outputFile), seqList);
					break;
					
				case BLUNT_ENDS:
					gappedSeqList = new ArrayList<GappedSequence>();
					MyBlastParser myParser = new MyBlastParser();
					myParser.parseBlastResult(s.getSequence(), outputFile, gappedSeqList);
				break;
			}
			}
		} catch (IllegalSymbolException ex) {
			ex.printStackTrace();
		}catch (BioException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		} catch (ChangeVetoException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) {
			logger.error("Out of memory parsing BLAST result");
			e.printStackTrace();
			throw e;
		}finally{
			BlastDB.add(s.getSequence().getName(), seqList);
			finished = true;
		}
	}
	
	/**
	 * Runs blastall -p blastp and reads its report from stdout into memory instead of an output
	 * file. It then parses that text with a lazy BlastLikeSAXParser into seqList, whether or not
	 * parsing is turned on.
	 */
	private void runBlastp(){
		try{
		//Create temporary file
		String runID = getUniqueIdentifier();
		String fname  = runID+".blast";
		
			//Write the sequence to a temporary file
			writeBlastInputFile(fname);
			seqList = new ArrayList<Sequence>();
			StreamHandler outputReader = null;
			try{
				Config config=Config.getConfig();
				
				String 	blastCmdName 	=config.getStringValue("blastall.command");
				String blastDBName  = null;
				if (s.getDatabase() == null){
					blastDBName = config.getStringValue("blast.dbname");
				}
				else{
					blastDBName = s.getDatabase();
				}
				String evalue 		= null;
				if (s.getOverriddenEvalue() != -1){
					evalue = String.valueOf(s.getOverriddenEvalue());
				}
				else{
					evalue 		= config.getStringValue("blast.evalue"); 
				}
				
				//Get # threads
				int numCPUs = Runtime.getRuntime().availableProcessors();
				// -FF turns off query filtering; e.g. "blastall -p blastp -a 4 -e 0.01 -d db -FF
				// -i r1.blast -M BLOSUM62".
				String blastCmd = blastCmdName+" -p blastp -a "+numCPUs+" -e "+evalue+" -d "+blastDBName+" -FF -i "+fname;
				
				blastCmd += " -M "+s.getMatrix();
				
				if (s.getGapPenalty()!=-1){
					blastCmd += " -G "+s.getGapPenalty();
				}
				
				if (s.getGapExtensionPenalty()!=-1){
					blastCmd += " -E "+s.getGapExtensionPenalty();
				}
				
				// -1 keeps BLAST's default hit counts; otherwise the same number caps both
				// alignments (-b) and descriptions (-v).
				if (s.getMaxHits() != -1){
					blastCmd += " -b "+s.getMaxHits()+" -v "+s.getMaxHits();
				}
	
				
				Process blastProc = Runtime.getRuntime().exec(blastCmd);
				StreamHandler errorReader = new StreamHandler(blastProc.getErrorStream(), "ERROR" );
				// Both streams are drained on their own threads so BLAST cannot stall on a full
				// pipe while waitFor blocks.
				outputReader = new StreamHandler(blastProc.getInputStream(), "OUTPUT" );
				errorReader.start();
				outputReader.start();
				
				int exitVal = blastProc.waitFor();
				System.out.println("Blast ExitValue: " + exitVal);
				
				if (exitVal != 0){
					System.out.println("BLAST failed");
					System.out.println(errorReader.getInputString());
				}
				
			}
			catch (IOException e){
				logger.error("BLAST failed - Error running blast, reason: "+e);
				File f = new File(fname);
				f.delete();
				// The outer finally still registers the empty seqList and sets finished after this
				// return.
				return;
			}
			finally{
				//delete temporary blast file
				File f = new File(fname);
				f.delete();
			}
			XMLReader oParser = new BlastLikeSAXParser();
			((BlastLikeSAXParser)oParser).setModeLazy();
			// Feature errors are only reported, so parsing goes on with the parser's default
			// features.
			try{
				// allow the SAX2 features for namespace-prefixes
				oParser.setFeature("http://xml.org/sax/features/namespaces",true);
				oParser.setFeature("http://xml.org/sax/features/namespace-prefixes",true);		  
			}catch (Exception e){
				System.out.println("WARNING: ignoring attempt to set illegal combination of parser features");
				System.out.println(e);
			}
			
			BlastParser parser = new BlastParser();
			// waitFor returning does not mean the reader thread has consumed all of stdout, so
			// this polls every 100 ms until it has.
			while (!outputReader.isFinished()){
				Thread.sleep(100);
			}
			parser.parseBlastResult(oParser, new StringReader(outputReader.getInputString()), seqList);
			
			// This throw happens after parsing and is caught by the Throwable handler below, so
			// the parsed hits are still registered.
			if (s.getKeepOutput()){
				throw new IllegalStateException("Not implemented - need to write code for reading output file.");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		finally{
			// Adds whatever seqList holds, possibly empty, even when parsing is off.
			BlastDB.add(s.getSequence().getName(), seqList);
			finished = true;
		}
	}
	
	/**
	 * Runs blastall with -m 6 and streams its stdout through a StreamHandler into runID.out.
	 * MyBlastParser then reads that file and aligns the hits against the query into gappedSeqList,
	 * after which the file is deleted.
	 */
	private void runBlastPOwnParser(){
		try{
		//Create temporary file
		String runID = getUniqueIdentifier();
		String fname  = runID+".blast";
		
			//Write the sequence to a temporary file
			writeBlastInputFile(fname);
			gappedSeqList = new ArrayList<GappedSequence>();
			StreamHandler outputReader = null;
			File	outputFile	= new File(runID + OUTPUT_SUFFIX);
			try{
				Config config=Config.getConfig();
				
				String 	blastCmdName 	=config.getStringValue("blastall.command");
				String blastDBName  = null;
				if (s.getDatabase() == null){
					blastDBName = config.getStringValue("blast.dbname");
				}
				else{
					blastDBName = s.getDatabase();
				}
				String evalue 		= null;
				if (s.getOverriddenEvalue() != -1){
					evalue = String.valueOf(s.getOverriddenEvalue());
				}
				else{
					evalue 		= config.getStringValue("blast.evalue"); 
				}
				
				//Get # threads
				int numCPUs = Runtime.getRuntime().availableProcessors();
				String blastCmd = blastCmdName+" -m 6 -p blastp -a "+numCPUs+" -e "+evalue+" -d "+blastDBName+" -FF -i "+fname;
				
				blastCmd += " -M "+s.getMatrix();
				
				if (s.getGapPenalty()!=-1){
					blastCmd += " -G "+s.getGapPenalty();
				}
				
				if (s.getGapExtensionPenalty()!=-1){
					blastCmd += " -E "+s.getGapExtensionPenalty();
				}
				
				if (s.getMaxHits() != -1){
					blastCmd += " -b "+s.getMaxHits()+" -v "+s.getMaxHits();
				}
	
				
				Process blastProc = Runtime.getRuntime().exec(blastCmd);
				StreamHandler errorReader = new StreamHandler(blastProc.getErrorStream(), "ERROR" );
				FileOutputStream fos = new FileOutputStream(outputFile);
				// The reader copies BLAST's stdout into fos as it reads.
				outputReader = new StreamHandler(blastProc.getInputStream(), "OUTPUT", fos); 
				
				errorReader.start();
				outputReader.start();
				int exitVal = blastProc.waitFor();
				System.out.println("Blast ExitValue: " + exitVal);
				
				if (exitVal != 0){
					System.out.println("BLAST failed");
					System.out.println(errorReader.getInputString());
				}
				
				// The copy may still be running after the process exits; closing fos before it
				// finishes would leave a truncated file for the parser.
				while (!outputReader.isFinished()){
					System.out.println("Waiting for outputReader... (BlastP)");
					Thread.sleep(100);
				}
				fos.close();
			}
			catch (IOException e){
				logger.error("BLAST failed - Error running blast, reason: "+e);
				File f = new File(fname);
				f.delete();
				return;
			}
			finally{
				//delete temporary blast file
				File f = new File(fname);
				f.delete();
			}
			
			MyBlastParser parser = new MyBlastParser();
			parser.parseBlastResult(s.getSequence(), outputFile, gappedSeqList);

			/**
			 * We will delete the temporary file to conserve disk space
			 */
			if (s.getKeepOutput()){
				throw new IllegalStateException("Not implemented - need to write code for reading output file.");
			}
			else{
				outputFile.delete();
			}
			
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			logger.error("BLAST can't allocate any more memory");
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		finally{
			BlastDB.add(s.getSequence().getName(), seqList);
			finished = true;
		}
	}
	
	
	/**
	 * Writes the sequence to a temporary file as input to BLAST
	 * @param fname Name for temporary BLAST file
	 * @throws IOException
	 */
	private void writeBlastInputFile(String fname) throws IOException
	{
		// The file is deleted by the finally block of whichever run method wrote it.
		FileOutputStream blastfile = new FileOutputStream(fname);
		SeqIOTools.writeFasta(blastfile, s.getSequence());
		blastfile.close();
	}
	
	
	/**
	 * Returns seqList as the last run left it: null before any run and empty after a failed run.
	 * It throws when parsing is off, even though runBlastp parses anyway.
	 */
	public List<Sequence> getUnalignedResult()
	{
		if (s.isParse()){
			return seqList;
		}
		else{
			throw new IllegalStateException("Can't get a result - BlastRunner is set to not parse its result.");
		}
	}
	
	/**
	 * gappedSeqList is only assigned by a BLUNT_ENDS PSI-BLAST run or the own-parser blastp run,
	 * so after any other run this returns null.
	 */
	public List<GappedSequence> getAlignedResult() 
	{
		if (s.isParse()){
		return gappedSeqList;
		}
		else{
			throw new IllegalStateException("Can't get a result - BlastRunner is set to not parse its result.");
		}
	}
	
	/**
	 * Demo: fetches a stored sequence by a fixed id, runs blastp against the database named by the
	 * Config key PDB and prints each hit. It then aligns the query and hits with ClustalW and
	 * prints each hit's gapped row from that alignment.
	 */
	public static void main(String [] args){
		
		SeqSeeDB db = SeqSeeDB.getInstance();
		try {
			Sequence seq = db.getSequence(35);
			
			BlastSettings settings = new BlastSettings();
			settings.setSequence(seq);
			settings.setBlasttype(BLASTTYPE.BLASTP);
			settings.setEvalue(0.01);
			settings.setDatabase(Config.getConfig().getStringValue("PDB"));
			
			BlastRunner blastRunner = new BlastRunner(settings);	
			blastRunner.run();
			List <Sequence> blastSequences = blastRunner.getUnalignedResult();
			System.out.println("BlastP results: ");
			for (Sequence sequence: blastSequences){
				System.out.println(sequence.getName() + ": "+ sequence.seqString());
			}
			
			ClustalWRunner runner = new ClustalWRunner(seq,blastSequences);
			runner.setAddToDB(false);
			runner.setUseCache(false);
			runner.run();
			Alignment alignment = runner.getAlignment();
			for (Sequence homologSequence: blastSequences){
				SymbolList homolog = alignment.symbolListForLabel(homologSequence.getName());
				GappedSequence gappedHomolog = ProteinTools.createGappedProteinSequence(homolog.seqString(), homologSequence.getName());
				System.out.println(gappedHomolog.seqString() );
			}	
		} catch (BioException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes all the temporary files associated with this file run
	 */
	public void cleanupTempFiles() {
		// The loop variable shadows the settings field s. An empty map, as after any non-PSI-BLAST
		// run, deletes nothing, and a failed delete is only reported, noting whether the file
		// still exists.
		for (String s: outputFileMap.values()){
			File	f = new File(s);

			if (!f.delete()){
				if (f.exists()){
					   System.out.print(f + " exists...");
				}
				System.out.println("BlastRunner.cleanupTempFiles(): Error deleting "+f);
			}
		}
	}
	
	/**
	 * Returns a map of FILETYPE to filename of that file type
	 * @return map containing file type and filenames
	 */
	public Map<OUTPUT_FILE_TYPE, String> getOutputFileMap()
	{
		// Returns the live field, so changes made by the caller also change what cleanupTempFiles
		// deletes.
		return outputFileMap;
	}
}
