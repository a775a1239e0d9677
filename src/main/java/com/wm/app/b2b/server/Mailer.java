/*
 * Holds the parts of one message and, when run, sets up a JavaMail session for the given SMTP
 * host, builds a MIME message from the fields and hands it to Transport to send. Nothing is
 * returned, so a failure shows only in the journal log.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail from the server through its SMTP server, as a scheduled task. The text goes in
 * the charset watt.server.email.charset names. A mail that cannot be sent is logged.
 */
public class Mailer implements Runnable
{
    private final String smtpServer;
    private final String smtpPort;
    private final String to;
    private final String from;
    private final String subject;
    private final String body;

    public Mailer(String smtpServer, String smtpPort, String to, String from, String subject, String body)
    {
        this.smtpServer = smtpServer;
        this.smtpPort = smtpPort;
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.body = body;
    }

    public void run()
    {
        try {
            Properties p = new Properties();
            p.put("mail.smtp.host", smtpServer);
            // A null or empty port leaves mail.smtp.port unset, so JavaMail uses its own default
            // port.
            if (smtpPort != null && smtpPort.length() > 0) {
                p.put("mail.smtp.port", smtpPort);
            }
            Session session = Session.getInstance(p);
            MimeMessage m = new MimeMessage(session);
            m.setFrom(new InternetAddress(from));
            // InternetAddress.parse reads a comma-separated list, so one Mailer can send to
            // several recipients.
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // The subject and body are both encoded in this charset.
            String charset = Config.getProperty("utf-8", "watt.server.email.charset");
            m.setSubject(subject, charset);
            m.setText(body, charset);
            m.setSentDate(new Date());
            Transport.send(m);
        } catch (Exception e) {
            // Any exception, whether a bad address, a bad charset or an SMTP failure, ends the run
            // here.
            JournalLogger.logError(9998, 25, e.toString());
        }
    }
}
