package com.wm.app.b2b.server;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

/**
 * Static facade over the store installed in OutboundPasswordStore; every call goes through
 * getPasswordManager(), so init must run before any store, retrieve or remove.
 */
public class OutboundPasswordManager {
	
	private static final String secEventType  = "PASSWORDS";
	private static final String SUCCESS		  = "SUCCESS";
	private static final String FAILURE		  = "FAILURE";
	private static final int MSG_MAJOR_CODE   = 14;
	/**
	 * Message IDs are built as component ID, then "14", then the minor number, so 28 becomes
	 * "<component>.14.28".
	 */
	private static final String MSG_CODE_PREFIX		 = JournalLogger.getComponentId(MSG_MAJOR_CODE) 
															+ "." + Integer.toString(MSG_MAJOR_CODE) + ".";
	public static final String MSG_BUNDLE     = "com.wm.resources.B2BServMsgBundle";
	public static final String OPE_ADMIN_HANDLE_PREFIX = "wm.is.admin";

	/**
	 * Initializes OutboundPasswordManager with given password manager.
	 * 
	 * @param inMgr the password manager
	 * @throws PasswordManagerException if inMgr is null
	 */
	public static void init(PasswordManager inMgr) throws PasswordManagerException {
		if (inMgr == null) {
			// Minor code 28 of major 14 identifies the null-manager failure in the message bundle.
			String msgId = MSG_CODE_PREFIX + Integer.toString(28);
			throw new PasswordManagerException(msgId, OutboundPasswordManager.MSG_BUNDLE, "OutboundPasswordManager.init( NULL )");
		}
		// The store is set only after the null check, so a failed init leaves the previous store
		// in place.
		OutboundPasswordStore.init(inMgr);
	}
	
	/**
	 * Stores a password for given handle without an encryption code.
	 *
	 * @param inHandle handle for the password
	 * @param inPw the secure password string
	 * @return true if password stored
	 * @throws PasswordManagerException
	 */
	public static boolean storePassword(String inHandle, WmSecureString inPw) throws PasswordManagerException {
		return OutboundPasswordManager.storePassword(inHandle, inPw, null);
	}

	/**
	 * Stores a password for given handle with an optional encryption code.
	 * A successful store is written to the security audit log.
	 *
	 * @param inHandle handle for the password
	 * @param inPw the secure password string
	 * @param inCode optional encryption code
	 * @return true if password stored
	 * @throws PasswordManagerException
	 */
	public static boolean storePassword(String inHandle, WmSecureString inPw, String inCode) throws PasswordManagerException {
		// Passing a null code stores the password without an encryption code; the two-argument
		// overload relies on this.
		boolean status = OutboundPasswordManager.getPasswordManager().storePassword(inHandle, inPw, inCode);
		// Only successful stores are audited; a false result or an exception leaves no security
		// log entry.
		if (AuditLogManager.isSecurityLogEnabled() && status)
			AuditLogManager.securityLog(secEventType, "94", SUCCESS, new Object[]{inHandle});
		return status;
	}

	/**
	 * Returns the password stored for the handle.
	 *
	 * @param inHandle
	 * @return secure string the password
	 * @throws PasswordManagerException
	 */
	public static WmSecureString retrievePassword(String inHandle) throws PasswordManagerException {
		return OutboundPasswordManager.getPasswordManager().retrievePassword(inHandle);
	}

	/**
	 * Returns the password code for given handle.
	 *
	 * @param inHandle
	 * @return the password code for the handle.
	 * @throws PasswordManagerException
	 */
	public static String retrieveEncryptionCode(String inHandle) throws PasswordManagerException {
		return OutboundPasswordManager.getPasswordManager().retrieveEncryptionCode(inHandle);
	}

	/**
	 * Deletes record for given handle from the password store.
	 * A successful removal is written to the security audit log.
	 *
	 * @param inHandle handle for the password to be deleted.
	 * @return true if deleted
	 * @throws PasswordManagerException
	 */
	public static boolean removePassword(String inHandle) throws PasswordManagerException {
		// As with storePassword, only a removal that returns true is written to the security log.
		boolean status = OutboundPasswordManager.getPasswordManager().removePassword(inHandle);
		if (AuditLogManager.isSecurityLogEnabled() && status)
			AuditLogManager.securityLog(secEventType, "92", SUCCESS, new Object[]{inHandle});
		return status;
	}

	/**
	 * Returns true if the handle is in use.
	 *
	 * @param inHandle
	 * @return true if there is a password stored with this handle
	 * @throws PasswordManagerException
	 */
	public static boolean handleInUse(String inHandle) throws PasswordManagerException {
		return OutboundPasswordManager.getPasswordManager().handleInUse(inHandle);
	}

    /**
     * Returns whatever OutboundPasswordStore holds; before init this is not set by this class.
     */
    public static PasswordManager getPasswordManager() {
        return OutboundPasswordStore.getStore();
    }

}
