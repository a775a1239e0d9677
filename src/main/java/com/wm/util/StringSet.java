package com.wm.util;

public class StringSet {
}
