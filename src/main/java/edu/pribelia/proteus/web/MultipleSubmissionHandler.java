/*
 * Accepts a batch of sequences from one web submission and runs each as its own Proteus job in the
 * background. handleSubmission sets request attributes and records stats, then starts a thread so
 * the request can return at once. That thread builds shared settings from the form and queues one
 * ProteusImpl per sequence. It then waits until each queued job's completion listener has stored
 * its result to disk and recorded its final sequence. When all have reported and an address was
 * given, buildMessage turns the results into an emailed table with one link per job.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.MethodSettings;
import edu.pribelia.proteus.program.ProteusImpl;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.CompletionListener;
import edu.pribelia.proteus.util.EmailUtils;
import edu.pribelia.proteus.util.StructureDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.biojava.bio.seq.Sequence;

public class MultipleSubmissionHandler extends ProteusSubmitHandler {
	
	/**
	 * Read once when the class loads, so a later change to the "testing" setting does not reach
	 * new submissions.
	 */
	private static boolean testing = Config.getConfig().getBooleanValue("testing");
	/**
	 * Counts calls to handleSubmission since the class loaded; it is only printed.
	 */
	private static int submissionCount = 0;

	public static void handleSubmission(final HttpServletRequest request, final SubmitForm submitForm, final List<Sequence> sequences, final File PDBFile) {
		System.out.printf("Submissions: %d, Queue Length: %d\n", ++submissionCount, SubmissionQueue.length());
		
		PersistentProteusLogger logger = new PersistentProteusLogger();
		// This logger belongs to no job; it only carries the batch name and submit time for this
		// request.
		logger.logObject("sequence_name", "<Multiple>");
		logger.logObject("submit_time", new Date());
		request.setAttribute("logger", logger);
		request.setAttribute("multiple", true);
		request.setAttribute("numSequences", sequences.size());
		
		final HttpSession session = request.getSession();
		final String toEmail = (submitForm != null ? submitForm.getEmailInput() : null);
		session.setAttribute("email", toEmail);
		request.setAttribute("email", toEmail);
		
		handleStats(request);
	
		// The container may recycle the request once the response is sent, so the thread logs the
		// submissions with the values WebHitCounter reads, taken now.
		final String remoteAddr = request.getRemoteAddr();
		final String userAgent = request.getHeader("user-agent");
		final String requestURI = request.getRequestURI();
		// The wrapper answers only the three overridden calls from the copies; every other call
		// still goes to the original request, and getHeader returns null for any header but
		// user-agent.
		final HttpServletRequest submission = new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteAddr() { return remoteAddr; }
			@Override
			public String getHeader(String name) { return name.equalsIgnoreCase("user-agent") ? userAgent : null; }
			@Override
			public String getRequestURI() { return requestURI; }
		};
		
		// The jobs are queued on this thread, so the request returns before any sequence is
		// submitted.
		new Thread() { 
			@Override
			public void run() { 
				handleSubmissionInternal(submission, submitForm, PDBFile, sequences);
			}
		}.start();
	}
	
	private static void handleSubmissionInternal(final HttpServletRequest request, final SubmitForm submitForm, final File PDBFile, final List<Sequence> sequences) {
		final String toEmail = (submitForm != null ? submitForm.getEmailInput() : null);
		// A null form or an empty address both mean no email is sent, though the jobs still run.
		final boolean sendEmail = (toEmail != null && !toEmail.equals(""));
		
		try {
			ProteusSettings baseSettings = new ProteusSettings();
			
			if (submitForm != null) {
				String method = submitForm.getMethod();
				// Any method value other than these three names selects MethodSettings.ALL.
				if (method.equals("psipred"))
					baseSettings.setMethod(MethodSettings.PSIPRED);
				else if (method.equals("jnet"))
					baseSettings.setMethod(MethodSettings.JNET);
				else if (method.equals("transsec"))
					baseSettings.setMethod(MethodSettings.TRANSSEC);
				else
					baseSettings.setMethod(MethodSettings.ALL);
			
				baseSettings.setRunHomodeller(submitForm.getRunHomodeller());
				baseSettings.setTemplateID(submitForm.getTemplateID());
				baseSettings.setRunSecondaryStructure(submitForm.getRunSecondaryStructure());
			} else {
				baseSettings.setMethod(MethodSettings.ALL);
			}
			
			baseSettings.setTesting(testing);			
			baseSettings.setStructure(PDBFile);
			// Without a form, energy minimization is on and the organism is left unset.
			baseSettings.setRunEnergyMinimization(submitForm == null || submitForm.isRunEnergyMinimization());
			if (submitForm != null)
				baseSettings.setOrganism(getOrganism(submitForm.getOrganism()));
			
			final Map<String, StructureAnnotatedSequence> proteusIDs = new HashMap<String, StructureAnnotatedSequence>();
			// number of sequences actually submitted
			int i = 0;
			for (final Sequence sequence : sequences) {
				// Sequences longer than 2000 symbols get no job, no log entry and no row in the
				// email.
				if (sequence.length() > 2000) {
					continue;
				}
				
				// Each job gets its own copy of the shared settings, so setting its sequence and
				// ID does not touch the other jobs.
				ProteusSettings settings = new ProteusSettings(baseSettings);
				settings.setSequence(sequence);
				settings.setID(getUniqueSeqID());
				
				final ProteusImpl proteus = new ProteusImpl(settings);
				SubmissionQueue.addToQueue(proteus);
				i++;

				WebHitCounter.logSubmission(request, sequence, toEmail, proteus.getID());
				
				// The listener ignores the success flag and records a result either way, so a
				// failed job still counts toward the wait below.
				proteus.addCompletionListener(new CompletionListener() {
					@Override
					public void onComplete(boolean successful, String message) {
						PersistentProteusLogger logger = proteus.getLogger();
						// The "final_w_hom" object is preferred over "final"; if neither was
						// logged, null is recorded, which still counts as done and is left out of
						// the email.
						StructureAnnotatedSequence finalSequence = (StructureAnnotatedSequence)logger.getLogObject("final_w_hom");
						if (finalSequence == null)
							finalSequence = (StructureAnnotatedSequence)logger.getLogObject("final");
						proteusIDs.put(proteus.getID(), finalSequence);
						try {
							File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
							if (!storageDirectory.exists())
								storageDirectory.mkdir();
														
							System.out.println(storageDirectory);
							
							// Saved in a file named by the job ID, which DownloadAction and
							// InfoAction restore from when the session does not hold the job.
							PersistentProteusResultStorage.store(proteus.getID(), proteus.getLogger(), storageDirectory);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			// Polls once a second until every queued job has reported; with no job queued it falls
			// through at once and the email carries an empty table.
			while (proteusIDs.size() < i) {
				Thread.sleep(1000);
			}
	
			if (sendEmail) {
				String returnEmail = Config.getConfig().getStringValue("email");
				String message = buildMessage(proteusIDs);
				EmailUtils.sendMessage(returnEmail, toEmail, "Proteus done", message);
				System.out.println("Sending email to : "+toEmail);
			} else {
				System.out.println("Not sending email... why not");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Builds the HTML email body: each non-null result has its name replaced by a link to the
	 * Result.do page for its ID and is added to a StructureDB, which is written out as text
	 * between pre tags.
	 */
	private static String buildMessage(Map<String, StructureAnnotatedSequence> proteusIDs) { 
		StringBuilder sb = new StringBuilder();
		sb.append("<pre>");
		sb.append("Proteus 2.0 has completed its prediction on your sequence. <br><br>\n");
		
		String serverAddress = Config.getConfig().getStringValue("serverAddress");
		serverAddress = serverAddress.replace("http://", "");
		if (!serverAddress.endsWith("/"))
			serverAddress += "/";
		
		StructureDB db = new StructureDB();
		db.setWriteComments(false);
		for(String id : proteusIDs.keySet()) {
			try {
				StructureAnnotatedSequence finalSequence = proteusIDs.get(id);
				
				if (finalSequence != null) {
					String name = finalSequence.getName();
					// A result with no name is listed under its job ID instead.
					if (name == null || name.length() == 0)
						name = id;
					
					name = "<a href=\"http://"+serverAddress+"Result.do?ID=" + id + "\">" + name + "</a>";
					finalSequence.setName(name);
					
					db.addSequence(finalSequence);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		db.writeDB(new PrintStream(stream));
		stream.toString();
		
		sb.append(stream.toString());
		sb.append("</pre>");
		return sb.toString();
	}
}
