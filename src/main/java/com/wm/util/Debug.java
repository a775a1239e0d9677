package com.wm.util;

public class Debug {
}
