package edu.pribelia.proteus.util;

import edu.pribelia.proteus.program.transsec.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.xml.sax.InputSource;

/**
 * Design Pattern:
 * Wrapper, Adaptor, Proxy, Caching
 * 
 * A wrapper class for the xalign external program.
 * <p>
 * <i>"Adapt a component so as to employ it in a context different from the one
 * for which it was designed"</i>
 * <ul>
 * <li>XAlign is a black box we are adapting to fit our purposes
 * </ul>
 * <p>
 * <i>"A surrogate or placeholder for another object to control access to it"</i>
 * <ul>
 * <li>This program is a proxy for the XAlign Perl application.
 * <li>This class controls access to the application, does any preprocessing that
 * needs to be done beforehand and any postprocessing afterwards.
 * <li>Our program does not need to be (tightly) coupled to the XAlign
 * application.
 * </ul>
 * <p>
 * Caching
 * <ul>
 * <li>This design pattern will attempt to fetch an alignment from the database
 * before actually running the XAlign program when caching is enabled.
 * </ul>
 */
public class XAlignRunner extends AlignmentProgramRunner
{
	/**
	 * When true, the output stream opened after parsing stays assigned and cleanup defers deleting
	 * the .out file to JVM exit, which getOutput relies on.
	 */
	private boolean keepOutput				= false;	// If true, the XAlign output file is kept until exit
	private FileInputStream output 			= null;
	private Map < String, Map < String, Double > > ppshMap;

	
// ----------------------------------------------------------- CONSTRUCTOR --
	
	/**
	 * Creates an XAlignRunner instance.
	 * @param query The query sequence; used to store the alignment result in the
	 * XAlignDB
	 * @param roughAlignment the rough alignment to be realigned.
	 */
	public XAlignRunner(Sequence query, List roughAlignment)
	{
		// Must be non-empty: writeInputFile and the failure fallback both read element 0.
		assert roughAlignment.size()>0: "Can't pass in blast sequences < 1";
		querySequence = query;
		blastSequences = roughAlignment;
	}
	
	/**
	 * Gets the alignment that XAlign calculated. Throws ProcessNotCompleteException
	 * if no alignment is available yet.
	 */
	@Override
	public Alignment getAlignment()
	{	
		if(alignment == null)
			throw new ProcessNotCompleteException(
					"XAlign has not finished running yet or there was an error assigning the alignment!");
		return alignment;
	}

	/* (Javadoc Inherited)
	 * If XAlign fails, it will retry once by running the method again.
	 */
	@Override
	public void run()
	{
		run(false);
	}
	
	/**
	 * This method gets called by the other run() method. The extra boolean
	 * variable lets us know if it has already run once via a recursive method
	 * call (retry -- each XAlign program that runs will have a unique file
	 * name, so two instances of the application will not conflict).  If the
	 * first call failed, retry it once.
	 */
	public void run(boolean isRecursiveCall)
	{
		// On a cache hit the alignment and PPSH map come from XAlignDB and no process is started.
		XAlignDB xAlignDB = null;
		if(useCache)
		{
			xAlignDB = XAlignDB.getInstance();
			if(useCache && xAlignDB.contains(querySequence))
			{
				alignment = xAlignDB.get(querySequence);
				ppshMap = xAlignDB.getPSSHMap(querySequence);
				finished = true;
				return;
			}
		}
		finished = false;
		
		try
		{
			String fname = getUniqueIdentifier();
			
			// Both file names share one unique prefix, so concurrent runs and the retry do not
			// overwrite each other's files.
			String infile = fname+".db";
			writeInputFile(infile);
			
			String outfile = fname+".out";
			
			System.out.println(
					"Running XAlign on " + blastSequences.size() + " sequences...");
			String xalignCmd =
				Config.getConfig().getStringValue("xalign.command");
			File xalignProg = new File(xalignCmd);
			assert xalignProg.exists() : "XAlign file specified does not exist";
			File dir = xalignProg.getParentFile().getAbsoluteFile();
			
			// TODO: LINUX dependent
			xalignProg = new File("");
			// The process runs with the XAlign directory as its working directory, so the input
			// and output paths are made absolute against the JVM's current directory.
			String curdir = xalignProg.getAbsolutePath()+"/";
			
			infile = curdir+infile;
			outfile = curdir+outfile;
			String cmdArgs[] = new String[] {"perl", xalignCmd, "-d", infile, "-o", outfile, "> tmp.out"};
			
			Process xalignProc = Runtime.getRuntime().exec(cmdArgs, null, dir);
			
			// Both pipes are drained on their own threads; otherwise a full stdout or stderr
			// buffer could block the Perl process and waitFor would never return.
			StreamHandler errorReader  = 
				new StreamHandler( xalignProc.getErrorStream(), "ERROR" );
			StreamHandler outputReader = 
				new StreamHandler( xalignProc.getInputStream(), "OUTPUT" );

			errorReader.start();
			outputReader.start();
			
			// Write params to perl process
			String xalignCommands = "1\n1\n1\n";
			BufferedWriter writer = 
				new BufferedWriter(new OutputStreamWriter(xalignProc.getOutputStream()));
			// Answers the program's interactive prompts with "1", followed by blank lines.
			writer.write("1\n");
			writer.write("1\n");
			writer.write("1\n");
			writer.write("1\n\n\n");
			try
			{
				writer.close();
			}
			catch(IOException e)
			{
				// XAlign may not read its input and may already have closed it
			}
		
			try
			{
				int exitVal = xalignProc.waitFor();
				System.out.println("XAlign ExitValue: " + exitVal);
				if (exitVal == 0)
				{
					XAlignParser oParser = new XAlignParser();
					try
					{
						output = new FileInputStream(outfile);
						oParser.parse(new InputSource(output));
						alignment = oParser.getAlignment();
						addSubjectDescriptionsToSequences();
					}
					catch(Exception e)
					{
						// The retry, if any, has set the alignment; nothing of this run is kept.
						handleError(xalignCmd, dir, isRecursiveCall);
						e.printStackTrace();
						cleanup(fname);
						return;
					}
					// The output file is opened a second time because the first stream was
					// consumed by the parser.
					if(addToDB)
					{
						output = new FileInputStream(outfile);
						AlignmentDB.getInstance().add(querySequence, alignment);
						if(null == xAlignDB)
							xAlignDB = XAlignDB.getInstance();

						xAlignDB.add(querySequence, output);
					}
					// Unless keepOutput is set, the stream reference is dropped, so getOutput can
					// only be used with keepOutput true.
					if(!keepOutput)
						output = null;
					
					cleanup(fname);
		
					ppshMap = oParser.getPPSHMap();
					return;
				}
				else
				{
					System.out.println("XAlign failed");
					System.out.println("Cmd: " + xalignCmd + 
							"\n Dir: " + dir);
					
					System.out.println( errorReader.getInputString() );
					System.out.println( outputReader.getInputString() );
					
					cleanup(fname);
					
					// Retries at most once, and the retry's result stands. A failed retry sets the
					// alignment to one holding only the first rough-alignment sequence.
					if(! isRecursiveCall)
					{
						System.out.println("Running XAlign Again...");
						run(true);
						return;
					}
					
					Map < String, SymbolList > sequenceCollection = new HashMap< String, SymbolList >();
					sequenceCollection.put(blastSequences.get(0).getName(), blastSequences.get(0));
					alignment = new SimpleAlignment(sequenceCollection);
				}
			}
			catch(IOException e) 
			{
				handleError(xalignCmd, dir, isRecursiveCall);
				e.printStackTrace();
				return;
			}
		}
		catch(Throwable t)
		{
			// Rerun only if we haven't retried; avoid infinite recursion
			if(! isRecursiveCall)
			{
				System.out.println("Running XAlign Again...");
				run(true);
			}
			t.printStackTrace();
		}
		finally
		{
			// Set even after a failure, so callers must still check getAlignment, which throws
			// while alignment is null.
			finished = true;
		}
	}

	/**
	 * Prints xalign.log from the XAlign directory and, on a first attempt, reruns once.
	 */
	private void handleError(String xalignCmd, File dir, 
			boolean isRecursiveCall) throws IOException
	{
		System.out.println("Error running XAlign");
		System.out.println("Cmd: " + xalignCmd );
		
		BufferedReader r = new BufferedReader(new FileReader( dir.getAbsolutePath()
						 + "/xalign.log" ));
		String line;
		while( null != (line = r.readLine()) ) 
			System.out.println(line);
		
		if(! isRecursiveCall)
		{
			// Only rerun if we haven't retried
			System.out.println("Running XAlign Again...");
			run(true);
		}
	}

	/**
	 * For each sequence in then xalign output, add their described attributes
	 * from the blast/rough alignment input:
	 * e-value
	 * score
	 * subject description
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void addSubjectDescriptionsToSequences()
	{
		// Fill in the e-value/score for the alignments for later processing
		try
		{
			// Copies Score, e-value and subjectDescription from every rough-alignment sequence
			// whose name exactly matches an aligned sequence; later matches overwrite earlier
			// ones.
			for (Iterator it = alignment.symbolListIterator(); it.hasNext();) 
			{
				Sequence seq = (Sequence)it.next();

				// Find every blast sequence with the same name
				for(Iterator it2 = blastSequences.iterator(); it2.hasNext();)
				{
					Sequence s2 = (Sequence)it2.next();
					
					if(s2.getName().equals(seq.getName()))
					{
						if( s2.getAnnotation().containsProperty("Score"))
							seq.getAnnotation().setProperty("Score", s2.getAnnotation().getProperty("Score"));
						if( s2.getAnnotation().containsProperty("e-value"))
							seq.getAnnotation().setProperty("e-value", s2.getAnnotation().getProperty("e-value"));
						if( s2.getAnnotation().containsProperty("subjectDescription"))
							seq.getAnnotation().setProperty("subjectDescription", s2.getAnnotation().getProperty("subjectDescription"));
					}
				}
			}
		} catch (ChangeVetoException e){}
	}
	

	/**
	 * Write the blast input sequences to a file in XAlign format.
	 * 
	 * @param infile The filename to write the sequences to
	 */
	@SuppressWarnings("unchecked")
	private void writeInputFile(String infile) throws IOException
	{
		// Don't allow alignments that only contain one sequence
		if(blastSequences.size() < 2)
		{
			Sequence duplicate = new SimpleSequence(
					(Sequence)blastSequences.get(0), "", "DUPLI", null);
			blastSequences.add(duplicate);
		}
		
		// Don't allow alignments that only contain the query sequence
		boolean allowDuplicates = false;
		for(Iterator sequences = blastSequences.iterator(); 
		sequences.hasNext();)
		{
			Sequence seq = (Sequence)sequences.next();
			if(! seq.getName().equals(
					((Sequence)blastSequences.get(0)).getName()))
			{
				allowDuplicates = true;
				break;
			}
		}
		// Reached when every sequence has the same name as the first; the appended "DUPLI" copy
		// supplies a second name.
		if(! allowDuplicates)
		{
			Sequence duplicate = new SimpleSequence(
					(Sequence)blastSequences.get(0), "", "DUPLI", null);
			blastSequences.add(duplicate);
		}
		
		File f = new File(infile);
		f.deleteOnExit();
		
		PrintWriter pw = new PrintWriter(new FileWriter(f));
		
		HashMap<String, String> seqNames = new HashMap<String, String>();
		for(Iterator i = blastSequences.iterator(); i.hasNext();)
		{
			Sequence seq = (Sequence)i.next();	
			// Only the first sequence with a given name is written.
			if(seqNames.containsKey(seq.getName()))
				// Skip duplicate names
				continue;
			seqNames.put(seq.getName(), null);
			
			String name = seq.getName();
			// Sequence names are limited to 7 characters
			if(name.length()>7)
				name = name.substring(0,6);
			pw.println(">"+name);
			
			String str = seq.seqString();
			if(str.length() > 65)
			{
				// Split long sequences over two lines
				int lineBreak = (int)(58 + Math.round(Math.random() * 5));
				pw.println(str.substring(0,lineBreak));
				pw.println(str.substring(lineBreak));
			}
			else
			if(str.length() > 15)
			{
				// For 16 to 65 residues the last 10 to 15 go on a second line, e.g. 20 residues
				// with 12 gives 8 and 12.
				int lineBreak = (int)(10 + Math.round(Math.random() * 5));
				pw.println(str.substring(0,
						(str.length() - lineBreak)));
				pw.println(str.substring(
						(str.length() - lineBreak)));
			}
			else
			{
				pw.println(str);
			}
			pw.println();
		}
		
		pw.close();
	}
	
	/**
	 * Delete the input and output files 
	 * @param filename
	 */
	private void cleanup(String filename)
	{
		// The .db file is always deleted; the .out file survives until exit only when keepOutput
		// is set.
		File f = new File(filename+".db");
		f.delete();
		f = new File(filename+".out");
		if(keepOutput)
			f.deleteOnExit();
		else
			f.delete();
	}

	
	/*
	 * Runs blast, then alignment, and prints result
	 */
	public static void main(String[] args)
	{
		Sequence sequence = null;
		try
		{
			sequence = SeqSeeDB.getInstance().getSequence("1EF5A");
		}
		catch (BioException e)
		{
			e.printStackTrace();
		}
		
		BlastSettings settings = new BlastSettings();
		settings.setSequence(sequence);
		BlastRunner blastRunner = new BlastRunner(settings);
		settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
		settings.setEvalue(.001);
		blastRunner.run();
		
		while(! blastRunner.isFinished())
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e){}
		}
		
		List<Sequence> blastSequences = blastRunner.getUnalignedResult();
		try
		{
			assert sequence != null;
			sequence.getAnnotation().setProperty("description_line", "QUERY");
		}
		catch(ChangeVetoException e)
		{
			e.printStackTrace();
		}
		
		blastSequences.add(sequence);
		
		Alignment alignment = null;
		XAlignRunner runner = new XAlignRunner(sequence, 
				blastSequences);
		runner.setUseCache(false);
		runner.run();
		alignment = runner.getAlignment();
		
		for(Iterator it = alignment.symbolListIterator(); it.hasNext();)
		{
			Sequence seq = (Sequence)it.next();
			System.out.println(seq.getName() + ": " + seq.seqString());
		}
	}

	/**
	 * Reads the remaining content of the kept output stream; needs a finished run with keepOutput
	 * set.
	 */
	public String getOutput() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		if(output.getFD().valid())
		{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(output));
			String line;
			while((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
			return sb.toString();
		}
		throw new IOException("Output File descriptor is not valid");
	}

	/**
	 * Throws until a run or a cache hit has set the map.
	 */
	public Map < String, Map < String, Double > > getPPSHMap() 
	{
		if(null == ppshMap)
			throw new IllegalStateException("PSSH Map is null!  " +
					"XAlign didn't return one, or we didn't ask the parser for one.");
		return ppshMap;
	}
	
	/**
	 * If true, the XAlign output file is kept until exit
	 * @param b
	 */
	public void setKeepOutput(boolean b)
	{
		keepOutput = b;
	}
}
