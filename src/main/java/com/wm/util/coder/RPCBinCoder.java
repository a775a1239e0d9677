/*
 * Fits the IData binary coder to the Values-based Coder for remote invokes. encode hands the
 * Values straight to the inner coder, and any reference manager passed in goes to that coder as
 * well.
 */
package com.wm.util.coder;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The binary coder of remote invokes: Values in the IData binary form.
 */
public class RPCBinCoder extends Coder
{
    protected IDataBinCoder coder;

    public RPCBinCoder()
    {
        coder = new IDataBinCoder();
    }

    public RPCBinCoder(ReferenceManager mgr)
    {
        coder = new IDataBinCoder(mgr);
    }

    public void setEncodeUnkAsString(boolean b)
    {
        coder.setEncodeUnkAsString(b);
    }

    public String getContentType()
    {
        return "application/x-wmrpcbin";
    }

    public void encode(OutputStream os, Values data) throws IOException
    {
        coder.encode(os, data);
    }

    public Values decode(InputStream is) throws IOException
    {
        // Values.use makes the IData read back fit the Values return type of this coder.
        return Values.use(coder.decode(is));
    }
}
