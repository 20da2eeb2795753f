/* Stand-in for the mail server: no mail server is set up, so each mail is logged, not sent. */
package mail;

import java.util.logging.Logger;

public final class MailSender {
	private MailSender() {
	}

	public static void send(String to, String subject, String body) {
		Logger.getLogger(MailSender.class.getName()).info("Mail to " + to + ": " + subject + "\n" + body);
	}
}
