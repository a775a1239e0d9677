package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.LString;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/** Event object for failed services.
 */	
public class ISServiceErrorEvent extends ISAuditEvent
{

	/**
     * This is the name of the service that caused the event.
	 */
	String gServiceName;

	/**
     * This is the error message associated with the event.
	 */
	String gErrorMessage;

	/**
     * This is the stack trace dump associated with the event.
	 */
	String gStackTrace;

	public ISServiceErrorEvent(IData pub)
	{
		super(pub);
		// Event code 4 marks service errors. The type key is resolved in the server's locale when
		// the event is built.
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.SERVICE_EXCEPTION_EVENT), Util.getLocale(), ISMExceptionBundle.SERVICE_EXCEPTION_EVENT, null);
		gEventCode = 4;
	
		// A null payload leaves all three fields null, and the getters then return null.
		if (pub != null)
        {
            IDataCursor idc = pub.getCursor();

            // Each key is optional and read separately. A non-String value fails the cast with a
            // ClassCastException.
            if (idc.first("ErrStackTrace"))
            {
                gStackTrace = (String) idc.getValue();
            }

            if (idc.first("ErrorMessage"))
            {
                gErrorMessage =(String) idc.getValue();
            }

            if (idc.first("ServiceName"))
            {
                gServiceName =(String) idc.getValue();

            }

        }
	}


	/** 
	 *	Gets the name of the failing service which generated the exception as a 
     *  LString object.
	 * 
	 *	@return The name of the failing service
	 */
	public LString getService()
	{
		// Wraps the name even when it is null, so callers always receive an LString.
		return(new LString (gServiceName));
	}


	/** 
	 *	Gets the error message of the failing service.
	 * 
	 *	@return The error message
	 */
	public String getExceptionMessage()
	{
		return (gErrorMessage);
	}


   /**
     * Gets the error message of the failing service.
     *
     * @return The error message
     */
    public String getLocalizedExceptionMessage()
    {
        // Returns the same text as getExceptionMessage. No localization is applied here.
        return (gErrorMessage);
    }

	/** Gets the stack dump of the exception thrown by the service
	 */
	public String getErrorDump()
	{
		return(gStackTrace);
	}

	/** Gets the type of the error thrown by the service, reported as its
	 * error message
	 */
	public String getErrorType()
	{
		// No separate error type is kept, so this returns the error message.
		return(gErrorMessage);
	}

}
