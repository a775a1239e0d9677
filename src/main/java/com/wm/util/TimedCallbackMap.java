package com.wm.util;

public class TimedCallbackMap {
}
