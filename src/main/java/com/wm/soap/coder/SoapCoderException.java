package com.wm.soap.coder;

public class SoapCoderException extends Exception
{
}
