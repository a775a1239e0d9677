package com.wm.app.b2b.server.jaxrpc;

public class MessageContext
{
}
