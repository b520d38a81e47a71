/*
 * Accepts protein sequence submissions from the web form or from other actions and queues one
 * prediction job per sequence. The form entry point parses the sequences and an optional structure
 * template file, then sends a single sequence down the local path and a list of any other size to
 * MultipleSubmissionHandler. The local path builds ProteusSettings from the form, creates a
 * ProteusImpl, and stores it in the HTTP session under its ID. It then queues the job and attaches
 * a completion listener that sends result or error e-mails and writes the logger to the storage
 * directory.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.predictSPTM.Organism;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.CompletionListener;
import edu.pribelia.proteus.util.EmailUtils;
import edu.pribelia.proteus.util.PDBFileDownloader;
import edu.pribelia.proteus.util.ProteusTools;
import edu.pribelia.proteus.util.SeqSeeDB;
import edu.pribelia.proteus.util.StructureDB;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.FastaFormat;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.seq.io.SequenceBuilder;
import org.biojava.bio.seq.io.SequenceBuilderFactory;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.utils.ChangeVetoException;

public class ProteusSubmitHandler {

	/**
	 * Read once when the class loads, so a change to the "testing" config value needs a restart;
	 * it is copied into every job's settings.
	 */
	private static boolean testing = Config.getConfig().getBooleanValue("testing");
	
	/**
	 * Static counter shared by all requests; it is only printed along with the queue length.
	 */
	private static int submissionCount = 0;

	/**
	 * Form entry point: sequences are parsed before the template file, so a missing sequence fails
	 * before any template download or temp file is made.
	 */
	public static void handleSubmission(HttpServletRequest request,
			SubmitForm submitForm) throws BioException, IOException {
		List<Sequence> sequences = getSequenceList(submitForm);
		File PDBFIle = null;
		if (submitForm != null) {
			PDBFIle = getPDBFile(submitForm);
		}

		// Exactly one sequence takes the local path; any other count, including zero, goes to
		// MultipleSubmissionHandler with the same template file.
		if (sequences.size() == 1) {
			handleSubmission(request, submitForm, sequences.get(0), PDBFIle);
		} else {
			MultipleSubmissionHandler.handleSubmission(request, submitForm,
					sequences, PDBFIle);
		}
	}
	
	/**
	 * Form-less entry point: the job runs with all methods, energy minimization on, the eukaryotic
	 * organism, no e-mail and no template.
	 */
	public static void handleSubmission(HttpServletRequest request, Sequence sequence) {
		handleSubmission(request, null, sequence, null);
	}

	/**
	 * Same defaults as above, but with a structure template file.
	 */
	public static void handleSubmission(HttpServletRequest request, Sequence sequence, File PDBFile) {
		handleSubmission(request, null, sequence, PDBFile);
	}

	
	public static void handleSubmission(HttpServletRequest request,
			SubmitForm submitForm, Sequence sequence, File PDBFile) {
		System.out.printf("Submissions: %d, Queue Length: %d\n", ++submissionCount, SubmissionQueue.length());

		// Checked before the try block, so this exception reaches the caller as is rather than
		// being wrapped in a RuntimeException.
		if (sequence.length() > 2000) {
			throw new IllegalArgumentException(
					"Sequence is > 2000 residues - too long!");
		}

			try {
				HttpSession session = request.getSession();
				final ProteusSettings settings = new ProteusSettings();

				String tmp_toEmail = null;
				if (submitForm != null) {
					tmp_toEmail = submitForm.getEmailInput();
				}
				// A final copy is needed because the anonymous completion listener below reads the
				// address after this method returns.
				final String toEmail = tmp_toEmail;
				// Stored even when null, so a later request in the session sees whether this
				// submission gave an address.
				session.setAttribute("email", toEmail);

				final boolean sendEmail = toEmail != null && !toEmail.equals("");

				// Any method string other than the three known ones selects ALL; homology
				// modelling, template ID and secondary structure flags come only from the form.
				if (submitForm != null) {
					String method = submitForm.getMethod();
					if (method.equals("psipred")) {
						settings.setMethod(MethodSettings.PSIPRED);
					} else if (method.equals("jnet")) {
						settings.setMethod(MethodSettings.JNET);
					} else if (method.equals("transsec")) {
						settings.setMethod(MethodSettings.TRANSSEC);
					} else {
						settings.setMethod(MethodSettings.ALL);
					}
					settings.setRunHomodeller(submitForm.getRunHomodeller());
					settings.setTemplateID(submitForm.getTemplateID());
					settings.setRunSecondaryStructure(submitForm.getRunSecondaryStructure());
				}else {
					settings.setMethod(MethodSettings.ALL);
				}
				settings.setTesting(testing);
				settings.setSequence(sequence);
				settings.setStructure(PDBFile);

				settings.setID(getUniqueSeqID());
				// With no form, energy minimization is always on; otherwise the form's checkbox
				// decides.
				settings.setRunEnergyMinimization(submitForm == null
						|| submitForm.isRunEnergyMinimization());
				// A null or unrecognised organism string falls back to EUKARYOTIC in getOrganism.
				settings.setOrganism(getOrganism(submitForm != null ? submitForm.getOrganism() : null));

				final ProteusImpl proteus = new ProteusImpl(settings);
				request.setAttribute("proteus_id", proteus.getID());

				// The key includes the ID, so several jobs can live in one session without
				// overwriting each other.
				session.setAttribute("proteus_object" + proteus.getID(), proteus);

				
				final PersistentProteusLogger logger = proteus.getLogger();
				request.setAttribute("logger", logger);

				Annotation annotation = sequence.getAnnotation();
				String seqName;
				// A "sequence_name" annotation, when present, is preferred over the BioJava
				// sequence name for the logged name.
				if (annotation != null
						&& annotation.containsProperty("sequence_name")) {
					seqName = (String) annotation.getProperty("sequence_name");
				} else {
					seqName = sequence.getName();
				}
				logger.logObject("sequence_name", seqName);
				logger.logObject("submit_time", new Date());

				handleStats(request);

				// The job is queued before the listener is attached; the listener then handles
				// every completion outcome.
				SubmissionQueue.addToQueue(proteus);
				
				// Log request for statistics
				WebHitCounter.logSubmission(request, sequence, toEmail,
						proteus.getID());

				proteus.addCompletionListener(new CompletionListener() {
					// Runs when the job finishes: the user mail goes only when an address was
					// given, the admin mail only on failure, and storage is attempted in every
					// case.
					public void onComplete(boolean successful, String msg) {
						if (sendEmail) {
							String returnEmail = Config.getConfig().getStringValue(
									"email");
							String message = buildMessage(proteus.getLogger(),
									successful);

							EmailUtils.sendMessage(returnEmail, toEmail,
									"Proteus2 done", message);
							System.out.println("Sending email to : " + toEmail);
						}
						if (!successful) {
							String returnEmail = Config.getConfig().getStringValue(
									"email");
							PersistentProteusLogger logger = proteus.getLogger();
							EmailUtils.sendMessage(returnEmail, returnEmail,
									"Proteus error",
									"Check the server log, there was an error. \n"
											+ logger.getErrorBuffer().toString()
											+ "\n" + msg + "\n ID = "
											+ proteus.getID());
							System.out.println("ERROR! Sending error email to : "
									+ returnEmail);
						}
						
						try {
							// mkdir creates only the last directory level; storage failures are
							// printed and not rethrown, so no e-mail step is undone.
							File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
							if(!storageDirectory.exists()){
								storageDirectory.mkdir();
							}
							System.out.println(storageDirectory);
							PersistentProteusResultStorage.store(proteus.getID(), proteus.getLogger(), storageDirectory);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}

						

					}

					// Builds the HTML body of the user mail inside a pre block; on success it adds
					// a result link and a one-entry StructureDB summary of the final prediction.
					private String buildMessage(PersistentProteusLogger logger,
							boolean successful) {
						StringBuilder sb = new StringBuilder();
						sb.append("<pre>");
						if (successful) {
							sb
									.append("Proteus 2.0 has completed its prediction on your sequence. <br><br>\n");
							sb.append("You can obtain your detailed results from ");
							String serverAddress = Config.getConfig().getStringValue(
									"serverAddress");
							serverAddress = serverAddress.replace("http://", "");
							if (!serverAddress.endsWith("/")) {
								serverAddress += "/";
							}
							sb.append("http://").append(serverAddress).append(
									"Result.do?ID=").append(proteus.getID());
							sb.append('\n');
							sb
									.append("A short summary of the prediction is available below:\n");
							// The homology-refined prediction ("final_w_hom") is preferred; the
							// plain "final" one is used when the former was never logged.
							StructureAnnotatedSequence finalSequence = (StructureAnnotatedSequence) logger
									.getLogObject("final_w_hom");
							if (finalSequence == null) {
								finalSequence = (StructureAnnotatedSequence) logger
										.getLogObject("final");
							}
							if (finalSequence != null) {
								// a copy takes the link name: the logged prediction is stored after this
								finalSequence = finalSequence.clone();
								String name = finalSequence.getName();
								// An unnamed sequence is labelled with the job ID so the summary
								// link always has text.
								if (name == null || name.length() == 0) {
									name = proteus.getID();
								}

								StructureDB db = new StructureDB();
								// Comments are turned off so the mailed summary holds only the
								// database entry itself.
								db.setWriteComments(false);
								name = "<a href=\"http://" + serverAddress
										+ "/Result.do?ID=" + proteus.getID()
										+ "\">" + name + "</a>";
								finalSequence.setName(name);
								try {
									db.addSequence(finalSequence);
								} catch (BioException e) {
									e.printStackTrace();
								}
								// writeDB writes to a print stream, so it is captured in memory
								// and appended as text.
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								db.writeDB(new PrintStream(stream));
								String summary = stream.toString();
								sb.append(stream.toString());
							}
						} else {
							sb
									.append("Proteus encountered an error during the prediction of your sequence.  Please try resubmitting.  The server maintainers have been notified of the error.");
						}
						sb.append("</pre>");
						return sb.toString();
					}
				});
			} catch (Throwable t) {
				t.printStackTrace();
				throw new RuntimeException(t);
			}
	}

	/**
	 * Maps the form's organism string: "gram-" and "gram+" select the bacterial types; null or
	 * anything else gives EUKARYOTIC.
	 */
	protected static Organism getOrganism(String organism) {
		if (organism == null)
			return Organism.EUKARYOTIC;
		if (organism.equals("gram-"))
			return Organism.GRAM_NEGATIVE;
		else if (organism.equals("gram+"))
			return Organism.GRAM_POSITIVE;
		else
			return Organism.EUKARYOTIC;
	}

	/**
	 * Only prints the client address and user-agent to standard output; nothing is stored.
	 */
	protected static void handleStats(HttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();
		System.out.println("remoteAddr = " + remoteAddr);

		String header = request.getHeader("user-agent");
		System.out.println("header = " + header);
	}

	/**
	 * Returns a temp copy of the structure template, or null when there is none: an uploaded file
	 * wins; otherwise a non-empty template ID is trimmed to its first four characters and
	 * downloaded.
	 */
	private static File getPDBFile(SubmitForm submitForm) throws IOException {
		InputStream fileInputStream = null;
		if (submitForm != null && submitForm.getTemplate3d() != null) {
			fileInputStream = submitForm.getTemplate3d().getInputStream();
		}
		// The upload counts as missing when it has no stream or a file size of 0, in which case
		// the template ID path is tried.
		if (submitForm != null
				&& (fileInputStream == null
						|| submitForm.getTemplate3d() == null || submitForm
						.getTemplate3d().getFileSize() == 0)) {
			if (submitForm.getTemplateID() != null) {
				String templateID = submitForm.getTemplateID();
				if (templateID.length() > 0) {
					templateID = templateID.substring(0, Math.min(4, templateID.length()));
					fileInputStream = PDBFileDownloader
							.downloadPDBFile(templateID);
				}
			}
		}

		if (fileInputStream == null)
			return null;

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				fileInputStream));

		// Copying line by line with println turns the stream into a local .pdb file whose path can
		// be handed to the settings.
		File rv = File.createTempFile("download", ".pdb");

		PrintWriter writer = new PrintWriter(rv);
		String line;
		int totalSize = 0;
		boolean copied = false;
		try {
			while ((line = reader.readLine()) != null) {
				totalSize += line.length();
				writer.println(line);
			}
			copied = true;
		} finally {
			writer.close();
			if (!copied) {
				rv.delete();
			}
			reader.close();
		}

		// totalSize counts characters without line breaks, so a file of only blank lines also
		// counts as empty and yields null.
		if (totalSize == 0) {
			rv.delete();
			rv = null;
		}

		return rv;
	}

	/**
	 * A non-empty uploaded file takes precedence over the text field; both are parsed by
	 * ProteusTools.parseFasta, which may return several sequences.
	 */
	private static List<Sequence> getSequenceList(SubmitForm submitForm)
			throws IOException, BioException {

		InputStream seqIn = null;

		if (submitForm != null && submitForm.getFile() != null) {
			seqIn = submitForm.getFile().getInputStream();
		}

		if (seqIn != null && submitForm.getFile().getFileSize() > 0) {
			Reader reader = new BufferedReader(new InputStreamReader(seqIn));
			try {
				return ProteusTools.parseFasta(reader);
			} finally {
				reader.close();
			}
		}
		assert (submitForm != null);
		String seqStr = submitForm.getSequence();
		// A blank text field with no usable upload is rejected with "inputFailed".
		if (seqStr == null || seqStr.equals(""))
			throw new IllegalArgumentException("inputFailed");

		return ProteusTools.parseFasta(new StringReader(seqStr));
	}

	private static Sequence getSequence(SubmitForm submitForm)
			throws BioException, IOException {

		Sequence seq;

		if (testing) {
			SeqSeeDB db = SeqSeeDB.getInstance();
			seq = db.getSequence(0);
		} else {
			SymbolTokenization protTokens = ProteinTools.getAlphabet()
					.getTokenization("token");
			InputStream seqIn = null;

			if (submitForm != null && submitForm.getFile() != null) {
				seqIn = submitForm.getFile().getInputStream();
			}

			if (seqIn != null && submitForm.getFile().getFileSize() > 0) {

				Reader reader = new BufferedReader(new InputStreamReader(seqIn));

				FastaFormat formatter = new FastaFormat();
				SequenceBuilderFactory builderFactory = SeqIOTools
						.getFastaBuilderFactory();

				SequenceBuilder builder = builderFactory
						.makeSequenceBuilder();
				try {
					formatter.readSequence((BufferedReader) reader, protTokens,
							builder);
					seq = builder.makeSequence();
				} catch (IllegalSymbolException e) {
					submitForm.getFile().getInputStream().reset();
					reader = new InputStreamReader(submitForm.getFile()
							.getInputStream());
					seq = parseFasta(reader, protTokens);
				}

			} else {
				assert (submitForm != null);
				String seqStr = submitForm.getSequence();
				if (seqStr == null || seqStr.equals(""))
					throw new IllegalArgumentException("inputFailed");

				seq = parseFasta(new StringReader(seqStr), protTokens);
			}
		}
		if (seq == null || seq.length() < 5)
			throw new IllegalSymbolException(
					"Sequence is too small (<5 residues)");

		return seq;

	}

	private static ActionForward handleInputError(HttpServletRequest request,
			IllegalSymbolException e, ActionMapping mapping) {
		request.setAttribute("message", e.getMessage());
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		e.printStackTrace(writer);
		request.setAttribute("trace", out.toString());
		return mapping.findForward("inputFailed");
	}

	/**
	 * Builds a 7-character ID from the last 7 characters of the current milliseconds followed by a
	 * random decimal number, for example "1000000000000" plus "12.5" gives "100000000000012.5" and
	 * the ID "00012.5".
	 */
	protected static String getUniqueSeqID() {
		String seqID = String.valueOf(System.currentTimeMillis())
				+ String.valueOf(Thread.currentThread().getId() % Math.random()
						* 100);
		seqID = seqID.substring(seqID.length() - 7);
		return seqID;
	}

	private static Sequence parseFasta(Reader reader,
			SymbolTokenization tokenization) throws IOException,
			IllegalSymbolException {
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder buffer = new StringBuilder();

		String line = bufferedReader.readLine().replaceAll("\\s+", "");
		while (line.equals("")) {

			if (((line = bufferedReader.readLine()) == null)) {
				break;
			}
		}
		String header = getUniqueSeqID();
		String sequenceName = "";

		if (line != null && line.startsWith(">")) {
			if (line.length() > 7) {
				sequenceName = line.substring(1);
				header = line.substring(0, 7);
			} else {
				sequenceName = line.substring(1);
				header = line;
			}

		} else {
			buffer.append(line);
		}

		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
		}

		String seqStr = ProteusTools.cleanSequence(buffer.toString());
		SimpleSymbolList newList = new SimpleSymbolList(tokenization, seqStr);

		Annotation annotation = new SimpleAnnotation();
		try {
			annotation.setProperty("sequence_name", sequenceName);

		} catch (ChangeVetoException e) {
			e.printStackTrace();
		}
		return new SimpleSequence(newList, "", header.substring(1), annotation);
	}

	private String cleanSequence(String seqStr) {
		if (seqStr == null)
			return null;
		seqStr = seqStr.toUpperCase();
		seqStr = seqStr.replaceAll("\\s", ""); // remove all "white space"
		// characters
		seqStr = seqStr.replaceAll(" ", ""); // remove all "white space"
		// characters
		seqStr = seqStr.replace("\\w+", "");
		if (seqStr.matches("\\W|\\d|[JZOBUXa-z]")) {
			return null;
		} else
			return seqStr;
	}
}
