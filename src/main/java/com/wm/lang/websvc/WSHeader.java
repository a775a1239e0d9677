package com.wm.lang.websvc;

import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

/** A header a message declares: its element name and the record it is coded by. */
public class WSHeader
{
    private String name;
    private QName qName;
    private NSRecord record;
    private boolean required;

    /**
     * The name and the element name are stored separately, unchecked. Nothing here ties them
     * together.
     */
    public WSHeader(String name, QName qName, NSRecord record, boolean required)
    {
        this.name = name;
        this.qName = qName;
        this.record = record;
        this.required = required;
    }

    public String getName()
    {
        return name;
    }

    public QName getQName()
    {
        return qName;
    }

    public NSRecord getNSRecord()
    {
        return record;
    }

    public boolean isRequired()
    {
        return required;
    }
}
