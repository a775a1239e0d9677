package com.wm.soap.encoding;

public class CharacterCoder
{
}
