package com.wm.util;

public class VersionComparator {
}
