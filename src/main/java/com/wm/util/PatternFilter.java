package com.wm.util;

public class PatternFilter {
}
