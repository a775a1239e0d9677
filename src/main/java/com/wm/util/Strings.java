package com.wm.util;

public class Strings {
}
