package com.wm.soap.coder;

public interface ITypeCoder
{
}
