package com.wm.util;

public interface TimedCallback {
}
