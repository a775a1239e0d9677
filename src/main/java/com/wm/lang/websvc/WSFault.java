package com.wm.lang.websvc;

import com.wm.lang.ns.NSRecord;

/** A fault an operation declares: its name and the record its detail is coded by. */
public class WSFault
{
    private String name;
    private NSRecord record;
    private boolean addedByClient;

    /**
     * Nothing is checked. The getters return exactly what was passed, null included.
     */
    public WSFault(String name, NSRecord record, boolean addedByClient)
    {
        this.name = name;
        this.record = record;
        this.addedByClient = addedByClient;
    }

    public String getName()
    {
        return name;
    }

    public NSRecord getNSRecord()
    {
        return record;
    }

    /** True for a fault added to the descriptor by hand rather than read from its WSDL. */
    public boolean isAddedByClient()
    {
        return addedByClient;
    }
}
