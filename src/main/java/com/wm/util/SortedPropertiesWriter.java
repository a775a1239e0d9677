package com.wm.util;

public class SortedPropertiesWriter {
}
