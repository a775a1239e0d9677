package com.wm.util;

public class ClasspathUtils {
}
