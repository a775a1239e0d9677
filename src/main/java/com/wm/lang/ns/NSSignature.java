/*
 * Pairs a service's input and output records and converts them to and from a definition under the
 * keys "sig_in" and "sig_out". create builds both records through NSRecord.createRecord in the
 * given namespace. getValues writes back only the sides that are set.
 */
package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * The input and output records of a service.
 */
public class NSSignature
{
    static final String KEY_IN = "sig_in";
    static final String KEY_OUT = "sig_out";

    private NSRecord input;
    private NSRecord output;

    public NSSignature(NSRecord input, NSRecord output)
    {
        this.input = input;
        this.output = output;
    }

    /** The signature a definition describes; an empty one for none. */
    public static NSSignature create(Namespace ns, Values v)
    {
        // A null definition still yields a signature, with both sides null, so callers get an
        // object rather than null.
        if (v == null)
            return new NSSignature(null, null);
        return new NSSignature(NSRecord.createRecord(ns, v.getValues(KEY_IN)),
                               NSRecord.createRecord(ns, v.getValues(KEY_OUT)));
    }

    public NSRecord getInput()
    {
        return input;
    }

    public void setInput(NSRecord input)
    {
        this.input = input;
    }

    public NSRecord getOutput()
    {
        return output;
    }

    public void setOutput(NSRecord output)
    {
        this.output = output;
    }

    public Values getValues()
    {
        Values v = new Values();
        if (input != null)
            v.put(KEY_IN, input.getValues());
        if (output != null)
            v.put(KEY_OUT, output.getValues());
        return v;
    }
}
