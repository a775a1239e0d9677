package com.wm.lang.websvc;

public class JMSTransportInfo
{
}
