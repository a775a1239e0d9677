package com.wm.util;

public class ValuesUtil {
}
