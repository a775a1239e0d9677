package com.wm.app.b2b.server.util.security;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/*
 * This is the class that checks to see whether the Outbound Password Master Password entry is fresh.
 * If it is fresh, it does nothing. Otherwise, it will notify the appropriate parties of its status.
 */
public class ExpiredMasterChecker implements Runnable {

	/*
	 * The format used for dates in notifications.
	 */
	public final static String EXPIRE_DATE_FORMAT = Trace.DEFAULT_DATE_FORMAT;
	
	/*
	 * The major code (type) for log messages
	 */
	private final static int MSG_MAJOR_CODE = 14;
	
	/*
	 * The minor code for the master-has-expired warning
	 */
	private final static String EXPIRED_MSG_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(25);
	/*
	 * The minor code for the master-will-expire-soon warning
	 */
	private final static String EXPIRE_SOON_MSG_CODE = String.valueOf(MSG_MAJOR_CODE) + "." + String.valueOf(26);
	
	/*
	 * The name of the bundle used to generate the body of notification email messages
	 */
	private static final String EMAIL_BUNDLE_NAME = "com.wm.app.b2b.server.resources.EmailMessageBundle";
	
	/*
	 * The actual bundle for generating notification email messages
	 */
	private static final ResourceBundle EMAIL_BUNDLE = ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);
	
	/**
	 * Expired takes priority, so at most one notification is sent per run. Any Throwable is logged
	 * rather than rethrown, which keeps the thread running this Runnable alive.
	 */
	public void run() {
		try {
			if (isMasterExpired() == true) {
				notifyExpiration();
			} else if (doesMasterExpireSoon() == true) {
				notifyImpendingExpiration();
			}
			} catch (Throwable t) {
				// These three values fill the parameters of log message 39.
				String[] msgParams = { "check/notify master expiry", t.getClass().getName(), t.getMessage() };
				JournalLogger.logCritical(39, MSG_MAJOR_CODE, msgParams);
			}
	}
	
	private void notifyExpiration() throws PasswordManagerException {
		Locale loc = InvokeState.getCurrentLocale();
		SimpleDateFormat df = new SimpleDateFormat(EXPIRE_DATE_FORMAT, loc);
		// The date shown in the notification is the last-changed date, together with the interval,
		// rather than getMasterExpirationDate().
		Date expDate = getMasterLastChangedDate();
		int expireInterval = getMasterExpirationInterval();
		// The same parameters fill both the subject and the body patterns: {0} is the date and {1}
		// is the interval.
		Object[] params = { df.format(expDate), String.valueOf(expireInterval) };
		
		notifyByEmail(EmailMessageBundle.OPE_MASTER_EXPIRED_SUBJECT, params, EmailMessageBundle.OPE_MASTER_EXPIRED_BODY, params);
		JournalLogger.logCritical(25, MSG_MAJOR_CODE, params);
	}
	
	private void notifyImpendingExpiration() throws PasswordManagerException {
		int daysToExpire = getDaysUntilMasterExpires();
		String[] params = { String.valueOf(daysToExpire) };

		notifyByEmail(EmailMessageBundle.OPE_MASTER_EXPIRES_SOON_SUBJECT, params, EmailMessageBundle.OPE_MASTER_EXPIRES_SOON_BODY, params);
		JournalLogger.logCritical(26, MSG_MAJOR_CODE, params);
	}

	/*
	 * Sends a notification e-mail message through the server.
	 */
	private void notifyByEmail(String inSubjectMsgId, Object[] inSubjectParams, String inBodyMsgId, Object[] inBodyParams) {
		// getString throws MissingResourceException if an ID is absent from the email bundle;
		// run() catches and logs it.
		String subjectForm = EMAIL_BUNDLE.getString(inSubjectMsgId);
		String subject = MessageFormat.format(subjectForm, inSubjectParams);
		String bodyForm = EMAIL_BUNDLE.getString(inBodyMsgId);
		String body = MessageFormat.format(bodyForm, inBodyParams);

		Server.sendMail(subject, body);
	}
	
	private int getMasterExpirationInterval() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getMasterExpirationInterval();
	}

	private Date getMasterLastChangedDate() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getMasterLastChangedDate();
	}

	private Date getMasterExpirationDate() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getMasterExpirationDate();
	}

	private int getDaysUntilMasterExpires() throws PasswordManagerException {
		return OutboundPasswordAdministrator.getDaysUntilMasterExpires();
	}

	private boolean isMasterExpired() throws PasswordManagerException {
		return OutboundPasswordAdministrator.isMasterExpired();
	}

	private boolean doesMasterExpireSoon() throws PasswordManagerException {
		return OutboundPasswordAdministrator.doesMasterExpireSoon();
	}
}
