/*
 * Runs the external XAlign Perl program to align a structure-annotated query against a template
 * sequence. run writes both sequences to an input file, starts the program in its own directory,
 * writes fixed replies to its standard input and, on exit code 0, parses the output file with
 * XAlignParser into an Alignment and a nested score map. A failed attempt can start one retry
 * through run(true). The inherited finished flag is cleared at the start and set when run returns,
 * so the getters are meaningful only after that.
 */
package edu.pribelia.proteus.program.thrifty;

import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.GenericProgramRunner;
import edu.pribelia.proteus.util.ProcessNotCompleteException;
import edu.pribelia.proteus.util.StreamHandler;
import edu.pribelia.proteus.util.XAlignParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.xml.sax.InputSource;

public class FastXAlignRunner extends GenericProgramRunner {
	private StructureAnnotatedSequence query;
	private Sequence template;
	private Alignment alignment;
	private Map<String, Map<String, Double>> ppshMap;

	public FastXAlignRunner(StructureAnnotatedSequence query, Sequence template) {
		this.query = query;
		this.template = template;
	}

	/**
	 * Throws ProcessNotCompleteException instead of returning null whenever no parse has
	 * succeeded, including after a run whose attempts all failed.
	 */
	public Alignment getAlignment() {
		if (alignment == null) throw new ProcessNotCompleteException(
			"XAlign has not finished running yet or there was an error assigning the alignment!");

		return alignment;
	}


	@Override
	public void run() {
		run(false);
	}

	/**
	 * isRecursiveCall marks the retry; a call made with true never starts another run.
	 */
	public void run(boolean isRecursiveCall) {
		finished = false;
		try {
			String fname = getUniqueIdentifier();	// unique file name
			String infile = fname + ".db";
			File file = writeInputFile(infile);

			String outfile = fname + ".out";

			Process xalignProc;
			String xalignCmd = Config.getConfig().getStringValue("xalign.command");
			try {
				File xalignProg = new File(xalignCmd);
				assert xalignProg.exists() : "XAlign file specified does not exist";
				// The program runs with its own directory as working directory, so the input and
				// output names are rebuilt as absolute paths under the JVM's current directory
				// (new File("").getAbsolutePath()); otherwise they would resolve against the
				// program's directory.
				File dir = xalignProg.getParentFile().getAbsoluteFile();
				xalignProg = new File("");
				String curdir = xalignProg.getAbsolutePath() + "/";
				infile = curdir + infile;
				outfile = curdir + outfile;

				String[] cmdArgs = {"perl", xalignCmd, "-d", infile, "-o", outfile, "> tmp.out"};
				xalignProc = Runtime.getRuntime().exec(cmdArgs, null, dir);
				
				StreamHandler errorReader = new StreamHandler(xalignProc.getErrorStream(), "ERROR");
				StreamHandler outputReader = new StreamHandler(xalignProc.getInputStream(), "OUTPUT");
				
				// Both stream handlers are started before stdin is written and before waitFor, so
				// the child's output is read while it runs; their captured text is printed on
				// failure.
				errorReader.start();
				outputReader.start();
				
				// dump in the input
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(xalignProc.getOutputStream()));
				// Fixed replies, one per line, go to the program's standard input; closing the
				// writer afterwards ends that input.
				writer.write("1\n");
				writer.write("1\n");
				writer.write("1\n");
				writer.write("1\n");
				writer.write("\n");
				writer.write("\n");
				try {
					writer.close();
				} catch (IOException e) {
					// XAlign may not read its input and may already have closed it
				}
				int exitVal;
				try {
					exitVal = xalignProc.waitFor();
					// Exit code 0 is the only path that sets alignment and ppshMap; a failure
					// while parsing goes to handleError, which prints the program log and may
					// retry.
					if (exitVal == 0) {
						XAlignParser oParser = new XAlignParser();
						try {
							FileInputStream output = new FileInputStream(outfile);
							try {
								oParser.parse(new InputSource(output));
							} finally {
								output.close();
							}
							alignment = oParser.getAlignment();
							ppshMap = oParser.getPPSHMap();
						} catch(Exception e) {
							handleError(xalignCmd, dir, isRecursiveCall);
							e.printStackTrace();
						}
					} else {
						System.out.println("XAlign ExitValue: " + exitVal);
						System.out.println("XAlign failed");
						System.out.println("Cmd: " + xalignCmd + "\n Dir: " + dir);
						System.out.println("perl " + xalignCmd + " -d " + infile + " -o " + outfile);
						System.out.println(errorReader.getInputString());
						System.out.println(outputReader.getInputString());
						// A nonzero exit prints the command and captured streams, then retries
						// once unless this call is already the retry.
						if (!isRecursiveCall) {
							System.out.println("Running XAlign Again...");
							run(true);
						}
					}
				} catch (IOException e) {
					handleError(xalignCmd, dir, isRecursiveCall);
					e.printStackTrace();
				}
			} finally {
				file.delete();
				new File(outfile).delete();
			}
		} catch (Throwable t) {
			if (!isRecursiveCall) {
				System.out.println("Running XAlign Again...");
				run(true);
			}
			t.printStackTrace();
		} finally {
			finished = true;
		}
	}

	/**
	 * Prints xalign.log from the program's directory, then retries on a first call; if the log
	 * cannot be opened it throws IOException before any retry.
	 */
	private void handleError(String xalignCmd, File dir,
			boolean isRecursiveCall) throws IOException {
		System.out.println("Error running XAlign");
		System.out.println("Cmd: " + xalignCmd);
		BufferedReader r = new BufferedReader(new FileReader(dir.getAbsolutePath() + "/xalign.log"));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				System.out.println(line);
			}
		} finally {
			r.close();
		}
		if (!isRecursiveCall) {
			System.out.println("Running XAlign Again...");
			run(true);
		}
	}
	/**
	 * An AssertionError from the length check, raised only with assertions enabled, is turned into
	 * ProcessNotCompleteException after the writer is closed.
	 */
	private File writeInputFile(String infile) throws IOException {
		File f = new File(infile);
		f.deleteOnExit();
		PrintWriter pw = new PrintWriter(new FileWriter(f));
		try {
			writeSequence(query, pw);
		} catch(AssertionError e) {
			pw.close();
			throw new ProcessNotCompleteException(e);
		}
		try {
			writeSequence(template, pw);
		} catch(AssertionError e) {
			pw.close();
			throw new ProcessNotCompleteException(e);
		}
		pw.close();
		return f;
	}

	/**
	 * Writes a ">name" line, then, for each block of up to 50 residues, a dash line of the same
	 * length, the residues and, for a StructureAnnotatedSequence, the matching structure letters.
	 * For 120 residues the blocks cover 0–49, 50–99 and 100–119.
	 */
	private void writeSequence(Sequence sequence, PrintWriter pw) {
		pw.println(">" + sequence.getName());
		String seqStr = sequence.seqString();
		String structStr = null;
		
		if (sequence instanceof StructureAnnotatedSequence) {
			structStr = ((StructureAnnotatedSequence) sequence).getStructureAnnotation().seqString();
		}
		if (structStr != null) {
			if (seqStr.length() != structStr.length()) {
				// A structure string exactly one letter shorter than the sequence is padded with a
				// trailing 'c'; any other mismatch is left to the assertion.
				if (seqStr.length() - structStr.length() == 1) {
					structStr += "c";
				}
			}
			assert seqStr.length() == structStr.length() : "Different lengths of sequence and structure";
		}
		for (int i = 0; i < sequence.length(); i += 50) {
			String line = seqStr.substring(i, Math.min(i + 50, seqStr.length()));
			char [] c = new char[line.length()];
			Arrays.fill(c, 0, line.length(), '-');
			pw.println(c);
			pw.println(line);
			if (structStr != null)  {
				line = structStr.substring(i, Math.min(i + 50, seqStr.length()));
				// Only the written copy changes: letters are upper-cased and each E becomes B.
				line = line.toUpperCase().replace("E", "B");
				pw.println(line);
			}
		}
		pw.println();
	}

	public Map<String, Map<String, Double>> getPpshMap() {
		return ppshMap;
	}

}
