/* Stand-in for the mail server connection: no outgoing mail server is set up here, so each mail is logged instead of sent. */
package mail;

import java.util.logging.Logger;

public final class MailSender {
    private MailSender() {
    }

    public static void send(String to, String subject, String body) {
        Logger.getLogger(MailSender.class.getName()).info("Mail to " + to + ": " + subject + "\n" + body);
    }
}
