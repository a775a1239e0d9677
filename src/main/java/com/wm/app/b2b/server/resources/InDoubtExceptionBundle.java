/*
 * Holds the English texts used to report failures in the in-doubt resolver's database work, keyed
 * by the numbers 9001 to 9015 as strings. getContents returns the key/text table to the
 * B2BListResourceBundle base class, and getProdComponent and getFacility give its fixed codes.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class InDoubtExceptionBundle extends B2BListResourceBundle{
		
	public static final String SQL_ERR_MESSAGE =  String.valueOf(9001);
	public static final String NO_CONNECTION	= String.valueOf(9002);
	public static final String GETTING_CONNECTION	= String.valueOf(9003);
	public static final String REMOVING_CONNECTION	= String.valueOf(9004);
	public static final String QUERYING_UUIDS	= String.valueOf(9005);
	public static final String INVALID_ARGUEMENT	= String.valueOf(9006);
	public static final String INSERTING_UUIDS	= String.valueOf(9007);
	public static final String DELETING_UUIDS	= String.valueOf(9008);
    /**
     * These three texts are fragments rather than whole messages. The leading "; " on the code and
     * state parts lets them be joined after ERROR_MESSAGE, as in "Error Message: x; Error Code: y;
     * SQLState: z".
     */
    public static final String ERROR_MESSAGE	= String.valueOf(9009);
    public static final String ERROR_CODE	= String.valueOf(9010);
    public static final String ERROR_STATE	= String.valueOf(9011);
    public static final String DELETING_EXPIRED_UUIDS	= String.valueOf(9012);
	public static final String EXCEPTION_EXECUTING_SERVICE	= String.valueOf(9013);
	public static final String NULL_ARGUEMENTS	= String.valueOf(9014);
	public static final String NO_JDBC_POOL     = String.valueOf(9015);
    
	
	
    public String getProdComponent() 
    {
        return "S";
    }
    public int getFacility() 
    {
        // Facility 128, where the e-mail bundle uses 25.
        return 128;
    }
  
	public Object [][] getContents() {		
		// Returns the static table itself rather than a copy.
		return contents;
	}
	
   /**
    * Only SQL_ERR_MESSAGE, INVALID_ARGUEMENT and EXCEPTION_EXECUTING_SERVICE carry a {0}
    * placeholder. The rest are fixed phrases such as "getting connection" that name the step being
    * performed.
    */
   final static Object[][] contents = {
   	{SQL_ERR_MESSAGE, "SQL Exception: {0}"},
    {NO_CONNECTION, "Unable to get Connection"},
    {GETTING_CONNECTION, "getting connection"},
    {REMOVING_CONNECTION,"releasing connection"},
    {QUERYING_UUIDS, "querying for uuid"},
    {INVALID_ARGUEMENT, "Invalid arguement supplied for:{0}"},
    {INSERTING_UUIDS,"inserting uuid"},
    {DELETING_UUIDS,"deleting uuid"},
    {ERROR_MESSAGE,"Error Message: "},
    {ERROR_CODE,"; Error Code: "},
    {ERROR_STATE,"; SQLState: "},
    {DELETING_EXPIRED_UUIDS,"deleting expired uuids"},
	{EXCEPTION_EXECUTING_SERVICE,"Exception while executing in doubt resolver service:{0}"},
	{NULL_ARGUEMENTS,"null arguements"},
	{NO_JDBC_POOL,"No JDBC Connection Pool available."}
   };   

}
