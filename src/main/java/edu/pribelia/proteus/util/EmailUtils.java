package edu.pribelia.proteus.util;

import edu.pribelia.proteus.logging.ProteusLogger;
import edu.pribelia.proteus.program.transsec.Config;

import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Contains utilities for sending email. 
 */
public class EmailUtils {
	static ProteusLogger logger = ProteusLogger.getLogger();
		
	/**
	 * Send a message from the given from address to the given to address 
	 * with the given subject and content.
	 * @param from The from address of the message
	 * @param to The to address of the message
	 * @param subject  The subject of the message
	 * @param content The content of the message
	 */
	public static void sendMessage(final String from, final String to, final String subject, final String content) {
		// This returns at once. Any failure happens on the new thread, so the caller never sees
		// it.
		new Thread() {
			public void run() {
				sendMessageInternal(from, to, subject, content);
			}
		}.start();
	}
	
	private static void sendMessageInternal(String from, String to, String subject, String content) {
		// Obtain session and properties
		Properties props = new Properties();
		
		// Get email server
		String emailServer = null;
		try {
			// A missing key surfaces as IllegalArgumentException and is treated like an absent
			// server.
			emailServer = Config.getConfig().getStringValue("emailServer");
		}
		catch (IllegalArgumentException e) {
			logger.warn(e.getMessage());
		}

		if (emailServer != null) {
			props.put("mail.smtp.host", emailServer);
		}
		else {
			// Email server not defined: 
			// can't send emails
			logger.warn("Can't send email - Email server not found in config file");
			return;
		}

		// The JavaMail default session is created once and reused. A changed `emailServer` is not
		// picked up by later calls in the same JVM.
		Session sess = Session.getDefaultInstance(props, null);

		// Create message
		try {
			Message message = new MimeMessage(sess);
			message.setFrom(new InternetAddress(from));
			InternetAddress[] toAddr = new InternetAddress[1];
			toAddr[0] = new InternetAddress(to);

			message.setRecipients(Message.RecipientType.TO, toAddr);
			message.setSubject(subject);
			message.setContent(content, "text/html");
			
			// Send the message
			Transport.send(message);
		} 
		catch (SendFailedException e) {
			// Bad addresses are only logged. Other messaging errors end the sending thread with a
			// RuntimeException.
			logger.warn("Could not send email." + e.getMessage() + "\nBad address(es): " + Arrays.toString(e.getInvalidAddresses()));
		}
		catch (MessagingException e) {
			throw new RuntimeException("Could not send email!", e);
		}		
	}
}
