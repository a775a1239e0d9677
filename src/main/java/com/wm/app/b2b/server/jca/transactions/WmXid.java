package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import javax.transaction.xa.Xid;

/** Implementation of the Xid interface. An Xid is a generic
 *  way the transaction manager can get information about a resource
 *  and its associated XA resource.
 *
 *  The XID consists of three components:
 *  <ol type=1>
 *
 *  <li>A format identifier. This format identifier is ISA specific and
 *  global transaction ID specific.  The value 0xffffffff denotes a
 *  null XID.  This implementation always returns a formatId of 45744
 *
 *  <li>The global transaction identifier is a byte array containing a
 *  value unique to the global transaction. The length of the GTRID array
 *  must not exceed 64 bytes.  This implementation uses the server
 *  name plus a nextId variable to complete the XID.
 *
 *  <li>The branch qualifier is a byte array containing a value unique to
 *  the branch within a global transaction.  It is empty unless the Xid
 *  was created for a branch of another Xid.
 *  */
public class WmXid implements javax.transaction.xa.Xid, java.io.Serializable {


    /** The bundle containing the localized text */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");

    /** The format ID for this Xid */
    private static final int  WEBM_FORMAT_ID = 45744;

    /** The next transaction number id to use */
    private static long nextId = System.currentTimeMillis();

    /** Branch qualifier for a transaction */
    private static byte[] NO_BRANCH_QUALIFIER = new byte[0];

    /** Holder for my server name - used to create transaction id's */
    private static String servername;
    static {
        // If the below fails, default to localhost.  The server name is only used
    	// to make the id unique.  It is not a critical function.
        try {
            // Host names are cut to 49 characters so that the name, the slash and the decimal id
            // together stay within the 64 byte limit on a global transaction id.
            servername = InetAddress.getLocalHost().getHostName();
            if (servername.length() > 49) {
                servername = servername.substring(0, 49);
            }
        } catch (UnknownHostException uhe) {
            // Falling back to a fixed name keeps class loading from failing, but Xids built on
            // different hosts that all fall back can then share the same prefix.
            servername = "localhost";
        }
    }

    /** Numeric unique ID for this transaction */
    private long id;

    /** The id of the previous branch within this transaction */
    private int  lastBranchId = 0;

    /** Global transaction identifier */
    private byte[] globalTransactionId = new byte[0];

    /** The branch qualifier (defaults to none) */
    private byte[] branchQualifier = NO_BRANCH_QUALIFIER;

    /**
    * The global transaction form of the <B>globalTransactionId</B> used 
    * while creating the <B>WmXid</B> object via the constructor that 
    * accepts this value as a parameter.
    * The purpose of this variable is to avoid the inherent byte-to-
    * -String conversion/manipulation when the <B>globalTransactionId</B>
    * is passed-in as a <B>String</B>.
    */
    private String globalTransactionIdString = null;
    
    /**
     * Basic constructor for the WmXid.  Generates a transaction id
     * from the server name and a nextId number.
     * */
    public WmXid() {
        // Get the next ID
        id = getNextId();

        // The id text looks like "host/1700000000000", and the String(String) constructor parses
        // it back by the last part after the first slash.
        globalTransactionIdString = servername + "/" + Long.toString(id);
        globalTransactionId  = globalTransactionIdString.getBytes();
    }

    /**
     * Constructor for the WmXid.  Generates a transaction id
     * from the xid string.
     * */
    public WmXid(String xid) {
        // A null or empty string leaves the global id empty and the id at zero, so every such Xid
        // hashes alike and compares equal on the global part.
        if (xid != null && xid.length() > 0) {
        // need to parse the id as long value
            int  charPos = xid.indexOf("/");
            if (charPos != -1) {
               try {
                   // Only the text after the first slash is parsed. A host part that contains a
                   // slash puts extra text into idStr, the parse fails and id stays zero.
                   String idStr = xid.substring(charPos + 1);
                   id = Long.parseLong(idStr);
                   System.out.println("WmXid---> the id=" + id);
               } catch (Exception e) {
                   // just ignore the id as it is not a critical function.
               }
            }
            // The given string is kept as it is whether or not the id part parsed, so equality
            // still follows the full text.
            globalTransactionIdString = xid;
            globalTransactionId  = globalTransactionIdString.getBytes();
        }
    }

    /** Copy constructor for the WmXid, a straight copy of everything. 
    * The variable globalTransactionIdString is initialized to the value
    * present within the globalTransactionIdString variable of the xid,
    * in order to avoid the byte-to-String conversion/manipulation of the
    * globalTransactionId, byte[].
    * */
    WmXid(WmXid xid) {
        this.id                       = xid.id;
        // A copy does not share the branch of its source. It takes the next numbered qualifier,
        // which also advances the source's branch counter.
        this.branchQualifier          = xid.getNextBranchQualifier();
        this.globalTransactionId      = xid.getGlobalTransactionId();
        this.globalTransactionIdString= xid.getGlobalTransactionIdAsString();
    }

    /** This constructor creates a new WmXid with the branchqual specified.  It creates a
    * copy of xid, but with the branch qualifier replaced with newBranchQualifier.
    * The variable globalTransactionIdString is initialized to the value
    * present within the globalTransactionIdString variable of the xid,
    * in order to avoid the byte-to-String conversion/manipulation of the
    * globalTransactionId, byte[].
    * */
    WmXid(WmXid xid, byte[] newBranchQualifier) {
        this.id                         = xid.id;
        // The array is stored without a copy, so a caller that changes it later also changes this
        // Xid's qualifier and its equality.
        this.branchQualifier            = newBranchQualifier;
        this.globalTransactionId        = xid.getGlobalTransactionId();
        this.globalTransactionIdString  = xid.getGlobalTransactionIdAsString();
    }

    /** This method returns the formatId for this WmXid.  Since there is only
     *  one format id for this implementation of the Xid, this method
     *  always returns the WEBM format id.
     *  */
    public int getFormatId() {
        // Every instance reports the same format id, so equals never has to compare format ids.
        return WEBM_FORMAT_ID;
    }

    /** Returns a copy of the global transaction identifier portion of the
     *  XID as a byte array.  This array will not exceed 64 bytes.
     *  @return A byte array containing the global transaction id.
     *  */
    public byte[] getGlobalTransactionId() {
        // Clone it, otherwise one could change the contents of Xid
        byte[] newXid = globalTransactionId.clone();
        // The caller gets its own array, so changing it cannot change this Xid's identity.
        return newXid;
    }

    /** Returns a copy of the branch qualifier portion of the XID as a
     *  byte array.  This array will not exceed 64 bytes.
     *  @return A byte array containing the branch qualifier.
     *  */
    public byte[] getBranchQualifier() {
        // Don't clone an empty qualifier
        if (branchQualifier.length == 0) return branchQualifier;
        // Clone it, otherwise one could change the contents of Xid
        byte[] newBranchQualifier = branchQualifier.clone();
        // A shared zero-length array can be returned as it is because it has no contents that
        // could be changed.
        return newBranchQualifier;
    }

    /** Determines if two WmXid's are equal. */
    public boolean equals(Object xid) {
        // Only another WmXid can be equal. A different Xid implementation with the same bytes is
        // not.
        if (!(xid instanceof WmXid)) {
            return false;
        }
        WmXid wmxid = (WmXid)xid;
        // First check to see if the global transaction id's are the same length.
        if (globalTransactionId.length != wmxid.globalTransactionId.length) {
            return false;
        }
        // Check if branch qualifiers are the same length.
        if (branchQualifier.length != wmxid.branchQualifier.length) {
            return false;
        }
        // Next check the global transaction contents, byte by byte.
        for (int i = 0; i < globalTransactionId.length; i++) {
            if (globalTransactionId[i] != wmxid.globalTransactionId[i]) {
                return false;
            }
        }
        // Next check the branch qualifier, byte by byte.
        for (int i = 0; i < branchQualifier.length; i++) {
            if (branchQualifier[i] != wmxid.branchQualifier[i]) {
                return false;
            }
        }
        // If we get here, the WmXIds must be equals.
        return true;
    }

    /** Returns the global transaction identifier encoded as a displayable string.
    * An alternative to dealing with objects of type byte array.
    * @return Global transaction identifier.
    */
    public String getGlobalTransactionIdAsString() {

        // The string is built from the bytes with the platform charset only when no string was
        // kept, which happens when the String(String) constructor got an empty or null argument.
        if (   globalTransactionIdString == null 
            || globalTransactionIdString.length() == 0)
        {        
            globalTransactionIdString= new String(globalTransactionId);
        }
        return globalTransactionIdString;
    }    
    
    /**
     * Gets the next transaction branch qualifier.
     * @return A 64 byte array containing the id.
     * */
    public synchronized byte[] getNextBranchQualifier() {

        // Qualifiers count up from 1 for each Xid, and the counter is per instance, so branches
        // are unique only within one parent.
        byte[] bidBytes = Long.toString(++lastBranchId).getBytes();
        // The qualifier is always 64 bytes, the text of the number followed by zero bytes. For
        // branch 7 that is the byte for '7' and then 63 zeros. toString trims the zeros off again.
        byte[] bid = new byte[64];

        // Use copy to get the bytes into our fixed size byte array.
        System.arraycopy(bidBytes, 0, bid, 0, bidBytes.length);
        return bid;
    }

    /** Gets the next global transaction id.  This id is only unique within this server.
     * */
    private static synchronized long getNextId() {
        // The sequence starts at the class-load time in milliseconds, so ids from an earlier run
        // of the server are unlikely to repeat after a restart.
        return nextId++;
    }

    /**
    * Returns the string representation of this WmXid.  This is
    * basically the same as the util.Object::toString(), but using
    * this method gives more debugging info.
    *
    * @return The string representation of this WmXid object.
    */
    public String toString() {
        // Get localized versions of text bits
        String FORMATID_STR = bundle.getString(TranBundle.FORMATID);
        // The labels are looked up on every call, so a missing key surfaces here as a
        // MissingResourceException.
        String GLOBALID_STR = bundle.getString(TranBundle.GLOBALID);
        String BRANCHQUAL_STR = bundle.getString(TranBundle.BRANCHQUAL);
        
        // Return the string
        return "[" + 
               FORMATID_STR + "=" + getFormatId() + ", " + 
               GLOBALID_STR + "=" + new String(getGlobalTransactionId()) + ", " + 
               BRANCHQUAL_STR + "=" + new String(getBranchQualifier()).trim() + 
               "]";
    }

    /**
     * The hash uses only the numeric id, not the bytes that equals compares. Equal Xids still
     * share a hash, because copies and branches keep the id and equal global strings parse to the
     * same id.
     */
    @SuppressWarnings("all")
    public int hashCode() {
        Long l = Long.valueOf(this.id);
        // The long is cut to its low 32 bits, which is enough to spread the time-based ids.
        return l.intValue();
    }

}
