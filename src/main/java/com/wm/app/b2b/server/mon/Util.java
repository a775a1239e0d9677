package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.util.RepoStorageService;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Static helpers for the monitoring layer: status constants, service invocation under the right
 * identity, resource bundle lookups and attribute persistence in the repository store.
 */
public class Util
{
	// Possible version, state, and severity values
	public static final String OBJECT_STATUS_OPERATIONAL = "OPERATIONAL";
	/**
	 * These status strings are plain values; compare them with equals, not by reference.
	 */
	public static final String OBJECT_STATUS_INACTIVE = "INACTIVE";
	public static final String OBJECT_STATUS_FAILED = "FAILED";
	public static final String OBJECT_STATUS_UNKNOWN = "UNKNOWN";

    // Some default values
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Shared zero-length arrays so callers can return an empty result instead of null without
     * allocating each time.
     */
    public static final MessageKey[] EMPTY_MSGKEY_ARRAY = new MessageKey[0];
    public static final LString[] EMPTY_LSTRING_ARRAY = new LString[0];
	public static final String[][] EMPTY_STRING_2DIMARRAY = new String[0][0];

	// The attributes in records we save in the store.
	static final String ATTRIBUTE_VALUE = "AttributeValue";
	/**
	 * Language and country are stored only when the saved LString carries a locale;
	 * getAttributeFromStore treats a missing language as "no locale".
	 */
	static final String ATTRIBUTE_LOCALE_LANGUAGE = "AttributeLocaleLanguage";
	static final String ATTRIBUTE_LOCALE_COUNTRY = "AttributeLocaleCountry";
    /**
     * Store contexts are built as this prefix, "_", the sub-context, "_", then the server
     * location, so each server keeps its own attributes.
     */
    static final String WM_MANAGER_CTX = "WM_MANAGER_";

	/**
	 * Both flags stay false until init() runs; serviceInvoke and auditLog read them without
	 * reloading the configuration.
	 */
	static boolean useSecureMode;
	static boolean auditPerCall;

	// Initialize them in static area so we don't have to the operation multiple times.
	static void init() {
		// Boolean.valueOf yields true only for "true" in any case; any other text turns secure
		// mode off.
		useSecureMode = Boolean.valueOf(Config.getProperty("false", "watt.server.mon.auth")).booleanValue();
		// When false, auditLog returns at once and no per-call audit records are written.
		auditPerCall = Boolean.valueOf(Config.getProperty("false", "watt.server.mbean.auditPerCall")).booleanValue();
	}

	/**
	 * This method returns the default locale. We first check
	 * the session first. If there's no session available,
	 * we will just use the system default.
	 */
	public static Locale getLocale() {
		// A session locale wins over the JVM default so messages follow the caller's language.
		Session s = Service.getSession();
		if (s != null) {
			return s.getLocale();
		}

		// there is no session, just use the system default
		return Locale.getDefault();
	}

    // A wrapper for ServiceManager.permitInvoke
	static boolean permitInvoke(NSName svc) {
        InvokeState is = InvokeState.getCurrentState();
	    // Calls outside an invoke, before the server is running, or with no user on the session
	    // are allowed without an ACL check.
	    if (is == null || !Server.isRunning() || InvokeState.getCurrentSession().getUser() == null)
		    return true;

        User u = Service.getUser();
        BaseService bs = Namespace.getService(svc);
		return ServiceManager.permitInvoke(u, bs);
	}

	static void auditLog(NSName svc) {
        // Cheapest check first, so a disabled audit costs no invoke-state or namespace lookup.
        if(!auditPerCall)
			return;

        InvokeState is = InvokeState.getCurrentState();
	    if (is == null)
		    return;

        // No pipeline means nothing to audit, so nothing is logged at all rather than a partial
        // record.
        IData pipeline = is.getPipeline();
        BaseService bs = Namespace.getService(svc);

        if(pipeline != null) {
		    // audit both the request (1) and the response (2)
		    AuditLogManager.auditLog(bs, pipeline, 1);
		    // The request is written before the response so the two records appear in call order.
		    AuditLogManager.auditLog(bs, pipeline, 2);
		}
	}



	/**
	 * Only a call with secure mode off and no invoke state runs as the administrator; any call
	 * inside an invoke always runs under its own session.
	 */
	static IData serviceInvoke(NSName svc, IData input) throws ResourceAccessException, ISMException {
		// Without secure mode and without an invoke state, run the service as the administrator
		InvokeState is = InvokeState.getCurrentState();
		if (!useSecureMode && is == null) {
			return adminServiceInvoke(svc, input);
		} else {
			return sessionServiceInvoke(svc, input);
		}
	}

	/**
	 * Runs the service under the caller's session with access checks on; an AccessException
	 * becomes ResourceAccessException and any other failure an ISMException.
	 */
	static IData sessionServiceInvoke(NSName svc, IData input) throws ResourceAccessException, ISMException {
		try {
            InvokeState is = InvokeState.getCurrentState();

			if(is != null) {
				// Forces the ACL check for this invoke; without it the service could run without
				// checking the caller's rights.
				is.setCheckAccess(true);
			}

		    // We may actually throw Service exception
			IData out = Service.doInvoke(svc, input);
			return out;
		} catch (AccessException ae) {
			// Only the service name is kept; the access exception's own detail is dropped.
			throw new ResourceAccessException( svc.toString());
        } catch (Exception e) {
		    throw new ISMException(ISMExceptionBundle.SERVICE_EXCEPTION, new Object[]{e.getLocalizedMessage()});
		}
	}

	/**
	 * Runs the service as the first member of the admin group, falling back to the user named
	 * "Administrator", in a fresh "system" session.
	 */
	static IData adminServiceInvoke(NSName svc, IData input) throws ResourceAccessException, ISMException {
		try {
			// Access exceptions become resource access exceptions; any other
			// failure is wrapped in an ISMException.
            Group adminGroup = UserManager.getAdminGroup();
            User admin = null;
            if (adminGroup != null) {
                Vector names = adminGroup.membershipNames();
                if (names != null) {
                    // firstElement throws on an empty vector; that lands in the generic catch and
                    // becomes an ISMException.
                    String name = (String) names.firstElement();
                    if (name != null) {
                        admin = UserManager.getUser(name);
                    }
                }
            }
            if (admin == null) {
                admin = UserManager.getUser("Administrator");
            }
			// A new session per call, so nothing from the caller's session carries over to the
			// admin invoke.
			Session ssn = new Session("system", 0L, "ism");
			IData out = ssn.invoke(admin, svc, Values.use(input));
			return out;
		} catch (AccessException ae) {
			throw new ResourceAccessException( svc.toString());
		} catch (Exception e) {
		    throw new ISMException(ISMExceptionBundle.SERVICE_EXCEPTION, new Object[]{e.getLocalizedMessage()});
		}
	}

    // We try to give the default Locale in most cases. But if a locale is provided, we should
    // use that instead obviously.

	/**
	 *  Given the key for the resource bundle, return the corresponding
	 *  string in the resource bundle that matches the supplied key. The
	 *  bundle is created using the default locale. If the string cannot
	 *  be found, just the key is returned.
	 */
	public static String getStringFromBundle(String key) {
	   // One-argument form always reads ISMExceptionBundle with the current locale.
	   return getStringFromBundle("com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", key);
	}

	/**
	 *  Given the name of the resource bundle and the key, return the corresponding
	 *  string in the resource bundle that matches the supplied key. The
	 *  bundle is created using the default locale. If the string cannot
	 *  be found, just the key is returned.
	 */
	public static String getStringFromBundle(String bundleId, String key) {
		// The locale comes from getLocale, so the session's locale is used when there is one.
		return getStringFromBundle(bundleId, key, Util.getLocale());
	}

	/**
	 *  Given the name of the resource bundle, the key, and a locale,
	 *  return the corresponding
	 *  string in the resource bundle that matches the supplied key. The
	 *  bundle is created using the given locale. If the string cannot
	 *  be found, just the key is returned.
	 */
	public static String getStringFromBundle(String bundleId, String key, Locale locale) {
		// Never throws: a missing bundle, a missing key or any other failure returns the key
		// itself, so callers always get a printable string.
		try	{
			ResourceBundle bundle = ResourceBundle.getBundle(bundleId, locale);
			if (bundle == null) {
				return key;
			}
			try {
				return bundle.getString(key);
			} catch(MissingResourceException mre) {
				return key;
			}
		} catch(Exception e) {
			return key;
		}
	}

    // We try to give the default Locale in most cases. But if a locale is provided, we should
    // use that instead obviously.
	/**
	 *  Given the key for the resource bundle and a set of arguments to
	 *  be formatted into the key string, return the corresponding
	 *  string in the resource bundle that matches the supplied key. The
	 *  bundle is created using the default locale. If the string cannot
	 *  be found, just the key is returned. If not all arguments are properly
	 *  formatted, the first unformatted argument (and all remaining) will
	 *  appear as is in the final message.
	 */
	public static String formatStringFromBundle(String key, Object[] params) {
	   // Same as the three-argument form but fixed to ISMExceptionBundle.
	   return formatStringFromBundle("com.wm.app.b2b.server.mon.resources.ISMExceptionBundle", key, Util.getLocale(), params);
	}

	/**
	 *  Given the name of the resource bundle, the key, and a set of arguments to
	 *  be formatted into the key string, return the corresponding
	 *  string in the resource bundle that matches the supplied key. The
	 *  bundle is created using the default locale. If the string cannot
	 *  be found, just the key is returned. If not all arguments are properly
	 *  formatted, the first unformatted argument (and all remaining) will
	 *  appear as is in the final message.
	 */
	public static String formatStringFromBundle(String bundleId, String key, Object[] params) {
		return formatStringFromBundle(bundleId, key, Util.getLocale(), params);
	}

	/**
	 *  Given the name of the resource bundle, the key, a locale, and a set of arguments to
	 *  be formatted into the key string, return the corresponding
	 *  string in the resource bundle that matches the supplied key. The
	 *  bundle is created using the given locale. If the string cannot
	 *  be found, just the key is returned. If not all arguments are properly
	 *  formatted, the first unformatted argument (and all remaining) will
	 *  appear as is in the final message.
	 */
	public static String formatStringFromBundle(String bundleId, String key, Locale locale, Object[] params) {
		// Any failure, including a missing key or a bad pattern, returns the raw key, not a partly
		// formatted text.
		try	{
			ResourceBundle bundle = ResourceBundle.getBundle(bundleId, locale);
			if (bundle == null) {
				return key;
			}
			// Format the message and replace the parameters.

			String format = bundle.getString(key);
			if (format == null) {
				return key;
			}

            // With null params the pattern is returned unformatted, so any {0} placeholders stay
            // literal.
            if (params == null) {
			    return format;
            }

			MessageFormat mf = new MessageFormat(format);
			// Repeats what the constructor already did; the pattern is the same either way.
			mf.applyPattern(format);
			return mf.format(params).toString();
		} catch(Exception e) {
			return key;
		}
	}

    // We need to save an attribute in the store
    static void saveAttributeToStore(String subCtx, String key, LString value) {
        // The server location is read once and used for the store context.
        String systemName = ISServer.getServerLocation().getValue();
        // A failed repository connection gives up without throwing; any other
        // repository error rolls back and gives up without throwing.
        for (;;) {
            RepoStorageService rh = null;
			try {
				// Example: subCtx "Port" gives "WM_MANAGER__Port_" followed by the server
				// location; note the double underscore.
				rh = new RepoStorageService(WM_MANAGER_CTX + "_" + subCtx + "_" + systemName);
                Values v = new Values();
                v.put(ATTRIBUTE_VALUE, value.toString());
                if (value.getLocale() != null) {
    			    v.put(ATTRIBUTE_LOCALE_LANGUAGE, value.getLocale().getLanguage());
    			    v.put(ATTRIBUTE_LOCALE_COUNTRY, value.getLocale().getCountry());
                }
    			rh.put(key, v);
                // The write is only durable after commit; break is reached only on success.
                rh.commit();
    			break;
			} catch (RepositoryConnFailedException rcfe) {
			    // Connection failure is logged and the save is abandoned.
			    rcfe.printStackTrace();
			    break;
            } catch (RepositoryException re) {
				if (rh != null) {
					rh.rollback(true);
				}
				re.printStackTrace();
                break;
            }
        }
    }

    // Use this function to retrieve an attribute from store
    static LString getAttributeFromStore(String subCtx, String key) {
        // Same context name as saveAttributeToStore, so reads find what was saved for this server.
        String systemName = ISServer.getServerLocation().getValue();
        // A failed connection returns null; other repository errors roll back and return
        // null.
        for (;;) {
            RepoStorageService rh = null;
			try {
				rh = new RepoStorageService(WM_MANAGER_CTX + "_" + subCtx + "_" + systemName);
                Values v = null;
                try {
                    // A missing key is not an error: v stays null and the method returns null
                    // after committing.
                    v = (Values)rh.get(key);
                }
                catch (RepositoryNoEntryException rnee) {
                }
                rh.commit();
                if (v == null)
                    return null;
                String defaultValue = (String)v.get(ATTRIBUTE_VALUE);
                String defaultLocaleLanguage = (String)v.get(ATTRIBUTE_LOCALE_LANGUAGE);
                String defaultLocaleCountry = (String)v.get(ATTRIBUTE_LOCALE_COUNTRY);
                LString result;
                if (defaultLocaleLanguage == null) {
                    result = new LString(defaultValue);
                }
                else {
                    // Country may be null if the record was written without it; only the language
                    // decides whether a locale is built.
                    result = new LString (defaultValue, new Locale (defaultLocaleLanguage, defaultLocaleCountry));
                }
    			return result;
			} catch (RepositoryConnFailedException rcfe) {
			    rcfe.printStackTrace();
			    break;
            } catch (RepositoryException re) {
				if (rh != null) {
					rh.rollback(true);
				}
				re.printStackTrace();
                break;
            }
        }
        return null;
    }
}
