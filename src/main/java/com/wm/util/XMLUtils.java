package com.wm.util;

public class XMLUtils {
}
