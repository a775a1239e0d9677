package com.wm.util;

public class TimedMap {
}
