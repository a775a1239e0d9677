package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes Values as the XML document of IDataXMLCoder and reads them back.
 */
public class XMLCoder extends Coder
{
    protected IDataXMLCoder coder;

    /**
     * Default IDataXMLCoder settings; XMLCoder(true) asks for indented output.
     */
    public XMLCoder()
    {
        coder = new IDataXMLCoder();
    }

    /**
     * @param pretty whether the document is indented, one element a line
     */
    public XMLCoder(boolean pretty)
    {
        coder = new IDataXMLCoder(pretty);
    }

    public void setUseOIDs(boolean useOIDs)
    {
        coder.setUseOIDs(useOIDs);
    }

    public void setPriorityClassLoader(ClassLoader loader)
    {
        coder.setPriorityClassLoader(loader);
    }

    public String getContentType()
    {
        return "text/xml";
    }

    public void encode(OutputStream os, Values data) throws IOException
    {
        coder.encode(os, data);
    }

    public Values decode(InputStream is) throws IOException
    {
        return Values.use(coder.decode(is));
    }

    /**
     * Writes the IData as it is, with no Values around it; decode still returns Values.
     */
    public void encode(OutputStream os, IData data) throws IOException
    {
        coder.encode(os, data);
    }
}
