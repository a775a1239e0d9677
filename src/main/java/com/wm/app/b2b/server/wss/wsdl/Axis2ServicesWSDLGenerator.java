package com.wm.app.b2b.server.wss.wsdl;

public class Axis2ServicesWSDLGenerator
{
}
