package com.wm.util;

public class URIParser {
}
