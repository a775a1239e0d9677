package com.wm.lang.wsdl;

/**
 * A WSDL document a descriptor was made from: its text and the URI its relative imports are
 * resolved against.
 */
public class WSDLSource
{
    private String contextURI;
    private byte[] content;

    /**
     * Keeps the array itself, so later changes by the caller show through getContent.
     */
    public WSDLSource(String contextURI, byte[] content)
    {
        this.contextURI = contextURI;
        this.content = content;
    }

    public String getContextURI()
    {
        return contextURI;
    }

    public byte[] getContent()
    {
        return content;
    }
}
