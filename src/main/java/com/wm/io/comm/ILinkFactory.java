package com.wm.io.comm;

/**
 * Makes the two ends of one kind of link: the server that accepts links and the client link.
 */
public interface ILinkFactory
{
    public ILinkServer startLinkServer(ILinkParameters p) throws CommException;

    public ILink openLink(ILinkParameters p) throws CommException;

    public String getDescription();

    /**
     * The parameters the links understand, as {name, description} rows.
     */
    public String[][] getSupportedParameters();
}
