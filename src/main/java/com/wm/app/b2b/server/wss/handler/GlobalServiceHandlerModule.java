package com.wm.app.b2b.server.wss.handler;

public class GlobalServiceHandlerModule
{
}
