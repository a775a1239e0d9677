package com.wm.util;

public class StringParser {
}
