package com.wm.soap.coder;

public abstract class StyleDecoder
{
}
