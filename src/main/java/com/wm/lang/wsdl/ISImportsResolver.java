package com.wm.lang.wsdl;

import com.wm.lang.ns.NSWSDescriptor;

import java.io.ByteArrayInputStream;
import java.net.URI;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * Reads a descriptor's WSDL and the documents it imports: the WSDL itself from the bytes given,
 * an import from the descriptor's own sources when it has one of that URI, else from the URI
 * resolved against the one it is imported from.
 */
public class ISImportsResolver implements WSDLLocator
{
    private NSWSDescriptor wsd;
    private byte[] baseSourceBytes;
    private String baseURI;
    private String latestImportURI;

    public ISImportsResolver(NSWSDescriptor wsd, byte[] baseSourceBytes, String baseURI)
    {
        this.wsd = wsd;
        this.baseSourceBytes = baseSourceBytes;
        this.baseURI = baseURI;
    }

    public InputSource getBaseInputSource()
    {
        // A new stream on each call lets the parser read the base more than once.
        InputSource in = new InputSource(new ByteArrayInputStream(baseSourceBytes));
        // The system id lets relative imports resolve against the base URI.
        in.setSystemId(baseURI);
        return in;
    }

    public String getBaseURI()
    {
        return baseURI;
    }

    public InputSource getImportInputSource(String parentLocation, String importLocation)
    {
        String resolved = importLocation;
        try
        {
            // Without a parent, the import location is used as written. A malformed URI also falls
            // back to it.
            if (parentLocation != null)
                resolved = new URI(parentLocation).resolve(importLocation).toString();
        }
        catch (Exception e)
        {
            resolved = importLocation;
        }
        // Recorded before the lookup, so it holds the resolved URI whether the content comes from
        // stored sources or from the URI.
        latestImportURI = resolved;
        WSDLSource[] sources = wsd == null ? null : wsd.getExternalWSDLSources();
        for (int i = 0; sources != null && i < sources.length; i++)
        {
            // Needs exact string equality with the context URI. Sources with no content are
            // skipped.
            if (resolved.equals(sources[i].getContextURI()) && sources[i].getContent() != null)
            {
                InputSource in = new InputSource(new ByteArrayInputStream(sources[i].getContent()));
                in.setSystemId(resolved);
                return in;
            }
        }
        // Only a system id is given, so the parser fetches the URI itself.
        return new InputSource(resolved);
    }

    public String getLatestImportURI()
    {
        return latestImportURI;
    }

    /**
     * Nothing to release: the streams here read byte arrays.
     */
    public void close()
    {
    }
}
