package com.wm.util;

public class StringMatcher {
}
