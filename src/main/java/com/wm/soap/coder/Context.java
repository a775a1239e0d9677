package com.wm.soap.coder;

public class Context
{
}
