package com.wm.util.xform;

public class StringDT {
}
