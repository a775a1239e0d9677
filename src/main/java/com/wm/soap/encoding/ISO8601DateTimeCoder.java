package com.wm.soap.encoding;

public class ISO8601DateTimeCoder
{
}
