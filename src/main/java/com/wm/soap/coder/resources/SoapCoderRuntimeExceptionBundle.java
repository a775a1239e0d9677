package com.wm.soap.coder.resources;

public class SoapCoderRuntimeExceptionBundle
{
}
