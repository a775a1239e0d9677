package com.wm.lang.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the XML library asks of the program hosting it: fetching the resource a URL names (an
 * external DTD, a document to load). The server installs its own at start.
 */
public interface XmlHostServices
{
    /**
     * Opens the resource the URL names; throws IOException when it cannot be read.
     */
    public InputStream getInputStream(String url) throws IOException;
}
