package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.SecurityUtil;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.Codable;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
  * Abstract base class that support User and Group Objects.
  */
public abstract class UGClass implements Codable, IDataPortable {
    /*--------------------------------------------------------------------------
     * Variables
     *-------------------------------------------------------------------------*/
    Values data;  /* must implement Codable to be storable */
    String name;
    /**
     * Holds plain text, or a Credential.HASH-prefixed digest when hashing was on at the time it
     * was set.
     */
    String pass;

    boolean enabled = true;
    
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    protected HashMap members = new HashMap();

    Credentials credentials;
    Credential dummy;
    /**
     * Returned in place of the real password. setPassword ignores it, so writing back what was
     * read keeps the stored password.
     */
    protected static final String SECRET = "(secret)";

    public static final int WM   = 1;
    public static final int NIS  = 2;
    public static final int LDAP = 3;
    public static final int CDS  = 4;
    public static final int OTHER= 5;

    /**
     * Only WM checks against pass; every other source checks against credentials.
     */
    int source = 1;  // WM, NIS, LDAP, CDS
    
    
    /*--------------------------------------------------------------------------
     * Constructors
     *-------------------------------------------------------------------------*/
    protected UGClass() {
        credentials = new Credentials();
        // Reused by checkPassword for non-WM sources; its value is overwritten on each check.
        dummy = new Credential(1, "hello");
    }
    protected UGClass(String name) {
        this();
        this.name = name;
    }

    /*--------------------------------------------------------------------------
     *  Codable methods (allow class to be storable and objects visible via
     *  the Admin UI)*-------------------------------------------------------------------------*/
    private String[] oldValueKeys = {"name", "pass", "pass64", "members", "enabled"};
    /**
     * setValues applies keys in this order, so name is set before any password value that is
     * hashed with it.
     */
    private String[] newValueKeys = {"name", "pass", "passHash", "members", "enabled"};
    
    /** 
     * @exclude 
     */
    public String[] getValueKeys() { 
	return UserManager.useHash ? newValueKeys : oldValueKeys;
    } 

    /** 
     * @exclude 
     */
    public Object getValue(String vn) {
	if (vn.equals("name")) {
	    return name;
        } else if (vn.equals("pass")) {
	    // The stored password is never exposed under this key.
	    return SECRET;
	} else if (vn.equals("pass64")) {
	    return EncUtil.getNetBytes(pass);
	} else if (vn.equals("passHash")) {
	    return getPassword();
	} else if (vn.equals("members")) {
	    return ValuesUtil.getValues(members);
	} else if (vn.equals("enabled")) {
            return String.valueOf(this.isEnabled());
        }
	return null;
    } 

    /** 
     * @exclude 
     */
    public void setValue(String vn, Object value) {
	if (vn.equals("name")) {
	    name = (String)value;
        } else if (vn.equals("pass")) {
	    setPassword((String)value);  // expose encryption to admin
	} else if (vn.equals("pass64")) {
	    setPassword(Base64.decode((String)value));  // expose encryption to admin
	} else if (vn.equals("passHash")) {
	    setPassword((String)value);  // expose hashing to admin (but automatically)
	    // Loading a stored hash turns hashing on for the whole UserManager.
	    UserManager.setUseHash(true);
	} else if (vn.equals("members")) {
	    members = ValuesUtil.getHashMap((Values)value);
	} else if (vn.equals("enabled")) {
            // Anything other than "true" or "false", including null, leaves the state as is.
            if (String.valueOf(value).equals("true"))
                this.setEnabled(true);
            else if (String.valueOf(value).equals("false"))
                this.setEnabled(false);
        }
    } 

    protected void setValues(Values values) {
        String[] keys = getValueKeys();
        for (int i = 0; i < keys.length; i++) setValue(keys[i], values.get(keys[i]));
    }

    protected Values getValues() {
        Values val = new Values();
        String[] keys = getValueKeys();
        for (int i = 0; i < keys.length; i++) val.put(keys[i], getValue(keys[i]));
        return val;
    }

    /** 
     * @exclude 
     */
    public IData getAsData() {
	return getValues().getIData();  // Maintain order
    }
    /** 
     * @exclude 
     */
    public void setFromData(IData data) {
	setValues(Values.use(data));
    }

    /** 
     * @exclude 
     */
    public Values getData() { 
	return data;
    } 

    /** 
     * @exclude 
     */
    public void setData(Values data) { 
	this.data = data;
    } 

    /*--------------------------------------------------------------------------
     * Public instance methods
     *-------------------------------------------------------------------------*/

    /**
    * @param pass The new password for User or Group
    */
    public void setPassword(String pass) {
	// Null is stored as given, without hashing. A value already starting with Credential.HASH is
	// kept unchanged, so a stored hash is never hashed again.
	if (pass != null) {
            if (pass.equals(SECRET)) {
            	return;
            } else if (UserManager.useHash && !pass.startsWith(Credential.HASH)) {
	        try {
	            // The name is part of the digest input, so the stored hash matches only while the
	            // name stays the same.
	            pass = Credential.HASH +
		        new String(Base64.encode(
		            Util.getDigest(EncUtil.getNetBytes(name + pass))));
	        } catch (Exception e) {
		    e.printStackTrace();
	        }
            }
        }

	// Only log for the user class;
	// don't log if password is the same
	if (AuditLogManager.isSecurityLogEnabled() && this instanceof User) {
	    // Only Users are audited, and only on an actual change. An unchanged password returns
	    // early without assigning.
	    if((this.pass == null) || !this.pass.equals(pass))
		AuditLogManager.securityLog(secEventType,
					    "126",
					    SUCCESS,
					    new Object[] {this.getName()});
	    else
		return;
	}

	this.pass = pass;
    }

    /**
     * @return The password for User or Group
     */
    public String getPassword() {
	return pass;
    }

    /**
     * @param guess The guess for User or Group
     */
    public boolean checkPassword(String guess) {
	boolean match = false;

	// Non-WM sources ignore pass and check the guess through credentials.
	if (source != WM) {
	    dummy.setValue(guess);
	    return credentials.check(dummy);
	}

	if (UserManager.useHash) {
	    String hash = null;
	    String passwd = name + guess;
	    
	    // Prints provider diagnostics only; it does not affect the result.
	    if ("true".equals(Config.getProperty("watt.server.debugFIPS"))) {
		    try {
                    MessageDigest digest = null;
                    String fp = SecurityUtil.getFipsProvider();
                    System.err.println("    FIPS provider: " + fp);
                    digest = MessageDigest.getInstance("SHA", fp);
                    System.err.println("    digest: " + digest);
                }catch (Exception q) {
                }
	    }
	    
	    try {
		hash = Credential.HASH +
		    new String(Base64.encode(
		      Util.getDigest(EncUtil.getNetBytes(passwd))));
	    } catch (Exception e) {
		System.err.println("FATAL ERROR: Unable to check password");
		e.printStackTrace();
	    }
	    // With no stored password, only a null or empty guess matches. If hashing failed, hash is
	    // null and nothing matches.
	    match = (pass == null) ? (guess == null || guess.length() == 0) : equalStrings(pass, hash);     // hashed...
        } else {
	    match = (pass == null) ? (guess == null || guess.length() == 0) : equalStrings(pass, guess);  // not hashed...
	}
	return match;
    }

    /**
     * A null actual never matches; callers already ensure expected is non-null.
     */
    private static boolean equalStrings(String expected, String actual) {
	if (actual == null) {
	    return false;
	}
	return MessageDigest.isEqual(EncUtil.getNetBytes(expected),
				     EncUtil.getNetBytes(actual));
    }

    /**
    * @return The name of the User or Group
    */
    public String getName() {
	return name;
    }

    /**
    * @param name The name for a User or Group
    */
    public void setName(String name) {
	this.name = name;
    }

    /**
     * Add a Group to this User or Group
     */
    public UGClass add(UGClass member) {
	return add(member, true);
    }

    /**
     * Add a name to this User or Group
     */
    public synchronized String add(String name) {
    	members.put(name, name);
    	return name;
    }

    /**
      * @exclude 
      */
    synchronized UGClass add(UGClass member, boolean recurse) {
	// Members are stored by name only, as both key and value. The reverse add passes false, so
	// linking stops after one hop.
	members.put(member.getName(), member.getName());
	if (recurse) {
	    member.add(this, false);
	}
	return member;
    }

    /**
     * Returns true if the User or Group is a direct member of this User or Group
     * @param member User or Group to check for membership in this User or Group
     * @return boolean true if in group, else false
     */
    public boolean hasMember(UGClass member) {
	return (member != null) && (hasMember(member.getName()));
    }

    /**
     * Returns true if the named User or Group is a direct member of this User or Group
     * @param member User or Group to check for membership in this User or Group
     * @return boolean true if in group, else false
     */
    public boolean hasMember(String member) {
	return (member != null) && (members.get(member) != null);
    }

    /**
     * remove a member from this User or Group
     * @param member User or Group to remove
     * @return The users or Groups name if removed
     */
    public String remove(UGClass member) {
	return remove(member, true);
    }

    /**
     * @exclude 
     */
    synchronized String remove(UGClass member, boolean recurse) {
	// Returns null when member is not listed here. With recurse, the result is that of the reverse
	// removal, which is null if the member did not list this one.
	if (member == null) return null;
	String t = (String)members.get(member.getName());
	if (t == null) return null;
	String ug = (String)(members.remove(member.getName()));
	if (recurse) {
	    return member.remove(this, false);
	}
	return ug;
    }

    /**
    * @exclude 
    */
    public Enumeration membership() {
	// Works on a copy so that later membership changes do not affect the enumeration. A User lists
	// its own names; a group is resolved through UserManager.
	HashMap cloneHM = (HashMap)members.clone();
	if (this instanceof User) {
	    return Collections.enumeration(cloneHM.keySet());
	} 
	return Collections.enumeration(UserManager.listUsers(cloneHM)); // resolve for group
    } 

    /**
    * @exclude 
    */
    public Vector<String> membershipNames() {
	return new Vector<String>(UserManager.listUsers(members));        // resolve for group
    } 

    /** 
      * @exclude 
      */
    public int getSource() {
	return source;
    } 

    /** 
      * @exclude 
      */
    public void setSource(int src) {
	// Values outside WM..CDS, including OTHER, are stored as WM.
	source = (src < WM || src > CDS) ? WM : src;
    } 

    /** 
     * Get the Credentials objects associated with this User or Group
     */
    public Credentials getCredentials() {
	return credentials;
    } 

    /** 
     * Sets the Credentials objects associated with this User or Group
     */
    public void setCredentials(Credentials creds) {
	credentials = creds;
    } 

    /** 
     * Add the specified Credential object to this User or Group
     * @param cred The Credential object to add.
     */
    public void addCredential(Credential cred) {
	credentials.add(cred);
    } 

    /** 
     * Checks the Credential object against the Credentials for this User or Group
     * @param cred The Credential object to check.
     * @return boolean true is the Credential is valid
     */
    public boolean check(Credential cred) {
	return credentials.check(cred);
    } 

    /** 
      * @exclude 
      */
    public String toString() {
	return name;
    } 

    /**
     * Set the enabled state for the group or user
     * @param enabled The enabled state for the group or user
     */
    public void setEnabled(boolean enabled) {
	// Log group or user enabled state change
	if(!this.enabled == enabled) {
	    // Logging happens only when the state actually changes, but the assignment below always
	    // runs.
	    if(AuditLogManager.isSecurityLogEnabled()) {
		if(enabled == true)
		    AuditLogManager.securityLog(secEventType,
						"17",
						SUCCESS,
						new Object[] {this.getName(), "enabled"});
		else
		    AuditLogManager.securityLog(secEventType,
						"17",
						SUCCESS,
						new Object[] {this.getName(), "disabled"});
	    }
	}
	this.enabled = enabled;
    }

    /**
     * get the enabled state for the group or user
     * @return boolean The enabled state for the group or user
     */
    public boolean isEnabled() {
	return this.enabled;
    }

}
