package com.wm.lang.websvc;

import com.wm.lang.ns.NSRecord;

/**
 * The body of a request or response message: the record its content is coded by, and what owns
 * that record.
 */
public class WSBody
{
    /** No record: the service works on the SOAP message itself. */
    public static final int OWNER_NONE = 0;
    /** The record is the service's input or output signature. */
    public static final int OWNER_SERVICE = 1;
    /** The record is a document type. */
    public static final int OWNER_DOCUMENT = 2;
    /** The body is XML the service reads and writes itself. */
    public static final int OWNER_XML = 3;

    private NSRecord record;
    private int ownerType;

    /**
     * Neither argument is checked. ownerType is meant to be one of the OWNER_ constants, and
     * record may be null, as with OWNER_NONE.
     */
    public WSBody(NSRecord record, int ownerType)
    {
        this.record = record;
        this.ownerType = ownerType;
    }

    public NSRecord getNSRecord()
    {
        return record;
    }

    public int get_nsOwnerType()
    {
        return ownerType;
    }
}
