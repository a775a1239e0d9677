package com.wm.soap.coder;

public class SoapCoderRuntimeException extends RuntimeException
{
}
