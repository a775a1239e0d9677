package com.wm.io.comm;

/**
 * Handles a message that came over a link; a reply goes back over the same link.
 */
public interface IMessageHandler
{
    public void handleMessage(ILink link, IMessage msg);
}
